/*
 * Drives Signer32's string interface with a real profile from the FENLELIN_PROFILES folder. init()
 * comes first in every test.
 */
package kz.fenlelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

public class Signer32Test {

	@Test
	public void signsAndVerifiesWithProfile() throws Exception {
		// verifyString takes the certificate as Base64 of the whole DER file.
		String cert = Base64.toBase64String(Files.readAllBytes(Paths.get(System.getenv("FENLELIN_PROFILES"), "ESEDO004-3.cer")));
		Signer32 signer = new Signer32();
		signer.init();
		String sign = signer.signString("top_secret", "ESEDO004-3", "", "");
		assertEquals(1, signer.verifyString("top_secret", cert, sign));
		// Changed data with the same signature is expected to give 0.
		assertEquals(0, signer.verifyString("top_secret2", cert, sign));
	}

	@Test
	public void unknownProfileIsRefused() {
		Signer32 signer = new Signer32();
		signer.init();
		// A profile that cannot be initialised gives an empty string, with the reason left in
		// getLastError.
		assertEquals("", signer.signString("top_secret", "NO-SUCH-PROFILE", "", ""));
		assertTrue(signer.getLastError().startsWith("Профайл NO-SUCH-PROFILE не может быть инициализирован"));
	}

	@Test
	public void listsProfilesAndVersion() {
		Signer32 signer = new Signer32();
		signer.init();
		assertEquals("profile://ESEDO004-3;profile://ESEDO005-1;", signer.getProfileNames(";"));
		assertEquals("3.2.0", signer.getFenlelinCSPVersion());
	}
}
