/*
 * Runs the provider wrapper against a real profile. FENLELIN_PROFILES must name a folder holding
 * ESEDO004-3.cer; an unset variable turns the path into "null/ESEDO004-3.cer". The hashing test
 * needs its calls in this order: loadProvider, initProfile, createHash, makeHash, getHash,
 * destroyHash, and only then sign and verify.
 */
package kz.fenlelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.Test;

public class FenlelinCSP32Test {

	/** The public-key bits of profile ESEDO004-3's certificate. */
	private static byte[] profileKey() throws Exception {
		FileInputStream in = new FileInputStream(System.getenv("FENLELIN_PROFILES") + "/ESEDO004-3.cer");
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		in.close();
		// Returns only the key bits inside SubjectPublicKeyInfo, without the algorithm identifier,
		// which is the form verify is given here.
		return SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).getPublicKeyData().getBytes();
	}

	@Test
	public void listsComeInKeyOrder() {
		FenlelinCSP32 csp = new FenlelinCSP32();
		// Each entry, the last included, is followed by the separator.
		assertEquals("1;2;3;4;6;8;", csp.getRevokeReasons(";"));
		assertEquals("1.3.6.1.4.1.6801.1.5.21;1.3.6.1.4.1.6801.1.5.22;1.3.6.1.4.1.6801.1.5.23;1.3.6.1.4.1.6801.1.5.24;",
				csp.getRsaAlgorithms(";"));
		assertEquals("1.3.6.1.4.1.6801.1.5.16;1.3.6.1.4.1.6801.1.5.9;1.3.6.1.4.1.6801.1.5.8;1.3.6.1.4.1.6801.1.5.14;"
				+ "1.3.6.1.4.1.6801.1.5.15;1.3.6.1.4.1.6801.1.5.10;1.3.6.1.4.1.6801.1.5.11;", csp.getGostAlgorithms(";"));
	}

	@Test
	public void hashesSignsAndVerifies() throws Exception {
		byte[] data = "top_secret".getBytes("UTF-8");
		FenlelinCSP32 csp = new FenlelinCSP32();
		assertTrue(csp.loadProvider());
		assertTrue(csp.initProfile("ESEDO004-3") > 0);
		assertTrue(csp.createHash() > 0);
		assertEquals(1, csp.makeHash(data));
		// The provider's hash is expected to equal plain SHA-256 of the same bytes.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), csp.getHash());
		assertEquals(0, csp.destroyHash());
		byte[] sign = csp.sign(data);
		byte[] key = profileKey();
		assertEquals(1, csp.verify(data, sign, key));

		// More rounds than the provider holds contexts: verify must not leave the profile's one open.
		for (int i = 0; i < 300; i++) {
			// The profile is opened again each round before verify.
			assertTrue(csp.initProfile("ESEDO004-3") > 0);
			assertEquals(1, csp.verify(data, sign, key));
		}
	}
}
