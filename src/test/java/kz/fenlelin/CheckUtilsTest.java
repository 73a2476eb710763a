/*
 * Tests CheckUtils against a throwaway certificate authority. One RSA key pair, made once per
 * class, signs every certificate and list, and a loopback HTTP server answers every request with
 * whatever DER bytes the static served field holds at that moment. Each test sets served before it
 * calls checkCert, so all tests share that field and the server. The cert and crl helpers set
 * their dates relative to the current clock. The expected codes are 0 for a good certificate, 5
 * for a revoked one, 4 for an expired one, and 3 when no current list can be had.
 */
package kz.fenlelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class CheckUtilsTest {

	/**
	 * Milliseconds in a day, 86,400,000. The L keeps the product in long arithmetic.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * The same name is the issuer of every certificate and list, and the subject of the
	 * self-signed CA certificate in the checkCRL test, so list and certificate issuers always
	 * match.
	 */
	private static final X500Name CA = new X500Name("CN=Test CA");

	private static KeyPair caKeys;
	private static ContentSigner caSigner;
	private static HttpServer server;
	/** What the test server answers to any request. */
	private static volatile byte[] served;

	@BeforeClass
	public static void setUp() throws Exception {
		caKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		caSigner = new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
		// Port 0 lets the system pick a free port; crlUrl and the tests read it back through
		// getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context matches every path, and the handler ignores method and path, so
		// /test.crl, /latest and proxied requests all get the same bytes.
		server.createContext("/", exchange -> {
			// served must be set before the first request, because its length is read here.
			exchange.sendResponseHeaders(200, served.length);
			exchange.getResponseBody().write(served);
			exchange.close();
		});
		server.start();
	}

	@AfterClass
	public static void tearDown() {
		server.stop(0);
	}

	private static String crlUrl(String host) {
		return "http://" + host + ":" + server.getAddress().getPort() + "/test.crl";
	}

	/** A certificate of CA; without a distribution point when crlUrl is null. */
	private static X509Certificate cert(long serial, String crlUrl, long notAfter) throws Exception {
		// notBefore is two days back and notAfter is now plus notAfter, so -DAY gives a
		// certificate that expired a day ago.
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(CA, BigInteger.valueOf(serial),
				new Date(now - 2 * DAY), new Date(now + notAfter), new X500Name("CN=User " + serial), caKeys.getPublic());
		if (crlUrl != null) {
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
			DistributionPoint point = new DistributionPoint(new DistributionPointName(names), null, null);
			// Added as a non-critical extension with one distribution point, whose full name is
			// the URI.
			builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { point }));
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(caSigner));
	}

	/** A list in CA's name that revokes serial 99, signed by signer. */
	private static X509CRL crl(long nextUpdate, ContentSigner signer) throws Exception {
		long now = System.currentTimeMillis();
		// thisUpdate is two days back; a negative nextUpdate below gives a list that is already
		// stale.
		X509v2CRLBuilder builder = new X509v2CRLBuilder(CA, new Date(now - 2 * DAY));
		builder.setNextUpdate(new Date(now + nextUpdate));
		// Only serial 99 is listed, revoked a day ago for key compromise.
		builder.addCRLEntry(BigInteger.valueOf(99), new Date(now - DAY), CRLReason.keyCompromise);
		return new JcaX509CRLConverter().getCRL(builder.build(signer));
	}

	@Test
	public void checkCertTellsGoodRevokedUnreachableAndExpired() throws Exception {
		served = crl(DAY, caSigner).getEncoded();
		assertEquals(0, new CheckUtils().checkCert(cert(1, crlUrl("127.0.0.1"), DAY), null, null));
		// Serial 99 is on the served list.
		assertEquals(5, new CheckUtils().checkCert(cert(99, crlUrl("127.0.0.1"), DAY), null, null));
		// Expected to be expired (4) even though the list is current.
		assertEquals(4, new CheckUtils().checkCert(cert(2, crlUrl("127.0.0.1"), -DAY), null, null));

		// Binding and then closing a socket yields a port that nothing listens on, so the fetch is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		String silent = "http://127.0.0.1:" + closed.getLocalPort() + "/test.crl";
		assertEquals(3, new CheckUtils().checkCert(cert(3, silent, DAY), null, null));

		String noSuffix = "http://127.0.0.1:" + server.getAddress().getPort() + "/latest";
		// The URL does not end in .crl, and the list is still expected to be taken.
		assertEquals(0, new CheckUtils().checkCert(cert(5, noSuffix, DAY), null, null));
	}

	@Test
	public void checkCertNeedsACurrentListForEachCertificate() throws Exception {
		// A list whose nextUpdate passed a day ago counts as no usable list.
		served = crl(-DAY, caSigner).getEncoded();
		assertEquals(3, new CheckUtils().checkCert(cert(6, crlUrl("127.0.0.1"), DAY), null, null));

		served = crl(DAY, caSigner).getEncoded();
		CheckUtils utils = new CheckUtils();
		assertEquals(0, utils.checkCert(cert(7, crlUrl("127.0.0.1"), DAY), null, null));
		// Same instance as the success above: a certificate without a distribution point still
		// gives 3, so the earlier list is not expected to carry over.
		assertEquals(3, utils.checkCert(cert(8, null, DAY), null, null));
	}

	@Test
	public void checkCertFetchesThroughProxy() throws Exception {
		served = crl(DAY, caSigner).getEncoded();
		String port = String.valueOf(server.getAddress().getPort());
		assertEquals(0, new CheckUtils().checkCert(cert(4, crlUrl("crl.invalid"), DAY), "127.0.0.1", port));
	}

	@Test
	public void checkCRLTakesOnlyCurrentListsSignedByAKnownIssuer() throws Exception {
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty store.
		keystore.load(null, null);
		// A self-signed certificate for CA, serial 10, carrying the key that signs the lists.
		keystore.setCertificateEntry("ca", new JcaX509CertificateConverter().getCertificate(
				new JcaX509v3CertificateBuilder(CA, BigInteger.TEN, new Date(System.currentTimeMillis() - DAY),
						new Date(System.currentTimeMillis() + DAY), CA, caKeys.getPublic()).build(caSigner)));
		CheckUtils utils = new CheckUtils();
		utils.setCrlReceived(true);
		assertTrue(utils.checkCRL(keystore, Collections.singletonList(crl(DAY, caSigner))));
		assertFalse(utils.checkCRL(keystore, Collections.singletonList(crl(-DAY, caSigner))));

		ContentSigner forger = new JcaContentSignerBuilder("SHA256withRSA").build(
				KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		// Same issuer name, but signed with an unrelated key.
		assertFalse(utils.checkCRL(keystore, Collections.singletonList(crl(DAY, forger))));
		keystore.deleteEntry("ca");
		// With the CA entry removed, even a correctly signed current list is expected to be
		// refused.
		assertFalse(utils.checkCRL(keystore, Collections.singletonList(crl(DAY, caSigner))));
	}
}
