/*
 * Checks an X.509 certificate against the revocation lists (CRLs) named in its CRL distribution
 * points extension. checkCert validates the certificate's dates and calls loadCRLs. loadCRLs gets
 * URLs from getCRLUrls, downloads and parses each list, and checkCert then scans the lists and
 * reduces the outcome to an integer code. The crlReceived flag is state shared across calls:
 * loadCRLs sets it, and checkCert and checkCRL read it, so loadCRLs must run first on the same
 * instance. checkCRL separately checks the freshness and issuer signature of loaded lists against
 * a key store.
 */
package kz.fenlelin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

import kz.gamma.jce.provider.X509CRLParser;
import kz.gamma.util.StreamParsingException;

public class CheckUtils {

	/**
	 * OID расширения "точки распространения СОС" (CRL distribution points)
	 */
	private static final String CRL_EXTENSION = "2.5.29.31";

	/**
	 * Cleared by loadCRLs before each list is parsed.
	 */
	private boolean crlOK;
	/**
	 * True only after loadCRLs has fetched and parsed every URL without an exception; false when
	 * no URL was found or any step failed.
	 */
	private boolean crlReceived;

	/**
	 * Извлекает адреса СОС из расширения сертификата: сначала http, затем ftp, затем остальные.
	 */
	private List getCRLUrls(X509Extension cert) {

		// getExtensionValue returns the encoded extension bytes, so URLs are found by plain text
		// search in the decoded string rather than by ASN.1 parsing; a certificate without the
		// extension yields an empty list.
		byte[] bytes = cert.getExtensionValue(CRL_EXTENSION);
		String s;
		LinkedList httpCRLS = new LinkedList();
		LinkedList ftpCRLS = new LinkedList();
		LinkedList otherCRLS = new LinkedList();

		if (bytes == null) {
			return httpCRLS;
		}

		try {
			s = new String(bytes, "UTF8");
		} catch (UnsupportedEncodingException uee) {
			s = new String(bytes);
		}

		// indexes holds the positions of the four scheme names from pos; after sorting, the first
		// non-negative entry is the earliest URL start, e.g. {-1, 40, -1, 12} sorts to {-1, -1,
		// 12, 40} and x becomes 12.
		int pos = 0, x = -1, y, indexes[] = new int[4];
		String crl;
		String crlEnding = ".crl";

		while (pos >= 0) {
			x = -1;
			indexes[0] = s.indexOf("http", pos);
			indexes[1] = s.indexOf("ldap", pos);
			indexes[2] = s.indexOf("file", pos);
			indexes[3] = s.indexOf("ftp", pos);

			Arrays.sort(indexes);
			for (int i = 0; i < indexes.length; i++) {
				if (indexes[i] >= 0) {
					x = indexes[i];
					break;
				}
			}

			if (x >= 0) {
				// The URL is taken up to the next NUL character, stopping one character before it,
				// and a trailing '0' is then dropped; with no NUL the rest of the string is taken.
				y = s.indexOf(0, x);

				if (y > x)
					crl = s.substring(x, y - 1);
				else
					crl = s.substring(x);

				if ((y > x) && (crl.endsWith("0"))) {
					crl = crl.substring(0, (crl.length() - 1));
				}

				String crlTest = crl.trim().toLowerCase();
				if (crlTest.startsWith("http")) {
					// HTTP URLs are cut just after the first ".crl", so any bytes following the
					// file name are discarded.
					int ending = crl.indexOf(crlEnding);
					httpCRLS.add(ending < 0 ? crl : crl.substring(0, (ending + crlEnding.length())));
				} else if (crlTest.startsWith("ftp")) {
					ftpCRLS.add(crl);
				} else {
					otherCRLS.add(crl);
				}

				// The next scan starts at the next "http" after this match, so URLs of other
				// schemes lying between the two are not visited; with no further "http", pos
				// becomes -1 and the loop ends.
				y = s.indexOf("http", x + 1);
				pos = y;
			} else {
				pos = -1;
			}
		}

		// The result order is all http URLs, then ftp, then the rest, and loadCRLs tries them in
		// this order.
		httpCRLS.addAll(ftpCRLS);
		httpCRLS.addAll(otherCRLS);

		return httpCRLS;

	}

	/**
	 * Collects the parsed lists from every URL in order; any failure stops the loop, sets
	 * crlReceived to false and returns the lists gathered so far.
	 */
	protected List loadCRLs(X509Certificate cert, String phost, String pport) throws IOException, StreamParsingException {
		X509CRLParser crlParser = new X509CRLParser();
		X509CRL crl;

		List urls;
		InputStream crlStream = null;
		List crls = new LinkedList();

		try {
			urls = getCRLUrls(cert);

			// setting proxy-related data
			if ((phost != null) && (phost.length() > 0) && (pport != null) && (pport.length() > 0)) {
				Properties props = System.getProperties();
				props.put("http.proxyHost", phost);
				props.put("http.proxyPort", pport);
			}
			if (urls.size() > 0) {
				System.out.println("CRL urls size = " + urls.size());
			} else {
				setCrlReceived(false);
				return crls;
			}
			Iterator iter = urls.iterator();

			while (iter.hasNext()) {
				String urlName = iter.next().toString();
				System.out.println("Next url in CRL list: " + urlName);
				URL url = new URL(urlName);
				crlStream = url.openStream();
				// One parser is reused across URLs and re-initialised with each new stream.
				crlParser.engineInit(crlStream);

				setCrlOK(false);
				Collection parsedCRLs = crlParser.engineReadAll();
				System.out.println("CRLParser returnes elements: " + parsedCRLs.size());

				Iterator iter2 = parsedCRLs.iterator();
				while (iter2.hasNext()) {
					crl = (X509CRL) iter2.next();
					crls.add(crl);
				}

				// finally closes crlStream again, which covers the case where opening or parsing
				// threw before this line.
				crlStream.close();
			}
			setCrlReceived(true);
			System.out.println("CRL received = " + isCrlReceived());
		} catch (Exception e) {
			System.out.println("Couldn't get CRL. Exception message:\n" + e.getLocalizedMessage());
			setCrlReceived(false);
			return crls;
		} finally {
			if (crlStream != null) {
				crlStream.close();
			}

		}
		return crls;

	}

	/**
	 * Returns true only if crlReceived is set and every list meets four conditions: its nextUpdate
	 * is not past, its issuer's certificate is in keystore, that certificate is within its
	 * validity period, and the list's signature verifies with its key. Any failure makes the
	 * result false, but the loop still visits the remaining lists. With crlReceived set and an
	 * empty list, the result is true.
	 */
	protected boolean checkCRL(KeyStore keystore, List crls) throws Exception {

		boolean crlOk = true;

		if (this.isCrlReceived()) {
			Iterator iter = crls.iterator();
			while (iter.hasNext()) {
				X509CRL crl = (X509CRL) iter.next();

				if (crl.getNextUpdate().before(Calendar.getInstance().getTime())) {
					crlOk = false;
				}

				X500Principal crlPrincipal = crl.getIssuerX500Principal();
				X509Certificate crlCert = findCert(keystore, crlPrincipal);
				if (crlCert == null) {
					crlOk = false;
					continue;
				}

				try {
					crlCert.checkValidity();
					crl.verify(crlCert.getPublicKey());
				} catch (GeneralSecurityException e) {
					crlOk = false;
				}

			}
		} else {
			crlOk = false;
		}
		return crlOk;

	}

	/**
	 * Returns 4 on any exception, including an expired or not-yet-valid certificate. Returns 3 if
	 * no lists were received, or if a list has another issuer or is past its nextUpdate. Returns 5
	 * if a matching current list revokes the certificate, and otherwise 0. 5 wins over 3 in either
	 * order: [stale, revoking] gives 3 then 5, and [revoking, stale] keeps 5.
	 */
	public int checkCert(X509Certificate cert, String phost, String pport) {
		if (cert == null) {
			throw new IllegalArgumentException("Certificate can't be null");
		}

		X509CRL crl;
		List crls;
		int res = 0;

		try {
			cert.checkValidity();
			crls = loadCRLs(cert, phost, pport);
			if (this.isCrlReceived()) {

				Iterator iter = crls.iterator();

				while (iter.hasNext()) {
					crl = (X509CRL) iter.next();
					// СОС другого издателя или устаревший СОС не принимается; подпись СОС здесь
					// проверить нечем: сертификата издателя нет (см. checkCRL)
					if (!crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal())
							|| crl.getNextUpdate().before(Calendar.getInstance().getTime())) {
						if (res != 5) {
							res = 3;
						}
					} else if ((this.isCrlReceived()) && crl.isRevoked(cert)) {
						res = 5;
					}
				}
			} else {
				res = 3;
			}

		} catch (Exception e) {
			res = 4;
		}

		return res;

	}

	/**
	 * Linear scan over the key store aliases, comparing each subject DN string from getName()
	 * exactly with the requested name; returns the first match or null, and key store exceptions
	 * propagate to the caller.
	 */
	protected X509Certificate findCert(KeyStore trust, Principal certPrincipal) throws Exception {
		Enumeration aliases = trust.aliases();
		String subj = certPrincipal.getName();
		System.out.println("Searching " + subj);
		String dn;
		X509Certificate aCert;
		String alias = null;
		boolean found = false;

		while (aliases.hasMoreElements()) {

			alias = aliases.nextElement().toString();

			aCert = (X509Certificate) trust.getCertificate(alias);
			dn = aCert.getSubjectX500Principal().getName();
			if (dn.equals(subj)) {
				found = true;
				break;
			}

		}
		System.out.println("Search result: " + (found ? alias : "null"));
		return found ? (X509Certificate) trust.getCertificate(alias) : null;

	}

	public boolean isCrlOK() {
		return crlOK;
	}

	public void setCrlOK(boolean crlOK) {
		this.crlOK = crlOK;
	}

	public boolean isCrlReceived() {
		return crlReceived;
	}

	public void setCrlReceived(boolean crlReceived) {
		this.crlReceived = crlReceived;
	}


}
