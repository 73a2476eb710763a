/*
 * Applet front end over a FenlelinCSP32 object that offers profile initialisation, signing and
 * verification, plus string variants that take UTF-8 data and use Base64 for signatures and
 * certificates. The CSP object is created lazily: init and every entry point call initCSP when the
 * field is null, and destroy clears it. The string sign methods initialise a profile, sign,
 * deinit, and record a message in error, which getLastError returns; an empty error means the last
 * such call succeeded. main runs the same sequence as a console check.
 */
package kz.fenlelin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.swing.JApplet;

import kz.gamma.asn1.ASN1Sequence;
import kz.gamma.asn1.x509.TBSCertificateStructure;
import kz.gamma.util.encoders.Base64;

public class Signer32 extends JApplet {

	private static final long serialVersionUID = -5821067105652562947L;

	/**
	 * Null until initCSP runs, and null again after destroy.
	 */
	private FenlelinCSP32 fenlelinCSP;
	/**
	 * Empty when the last operation succeeded; otherwise a user-facing message in Russian.
	 */
	private String error = "";
	
	public void init() {
		super.init();
		System.out.println("applet init called");

		initCSP();
	}

	public void start() {
		System.out.println("applet start called");
		super.start();
	}

	public void stop() {
		System.out.println("applet stop called");
		super.stop();
	}

	public void destroy() {
		System.out.println("applet destroy called");
		fenlelinCSP = null;
		error = "";
		super.destroy();
	}

	/**
	 * Creates a new CSP object on every call; error then reflects only whether loadProvider
	 * succeeded.
	 */
	private void initCSP() {
		fenlelinCSP = new FenlelinCSP32();

		boolean r = fenlelinCSP.loadProvider();
		if (r) {
			error = "";
		} else {
			error = "Необходимые библиотеки не обнаружены. Проверьте значение переменной PATH!";
		}
		System.out.println(error);
	}
	
	
	public static void main(String[] args) {
		Signer32 csp = new Signer32();
		
		System.out.println(csp.getProfileNames(";"));
		System.out.println(csp.getFenlelinCSPVersion());
		try {
			csp.initProfile("profile://ESEDO004-3");
			byte[] data = "top_secret_or3".getBytes("UTF-8");
			byte[] sign = csp.signString(data);
			csp.deinit();
			
			File f = new File("E:\\distr\\Fenlelin CSP level_2_ver3.2\\test3\\test.cer");
			FileInputStream fis = new FileInputStream(f);
			
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate c = (X509Certificate) cf.generateCertificate(fis);
			fis.close();
			
			// Only the raw public key bits from the certificate's SubjectPublicKeyInfo are passed
			// to verify, not the whole certificate.
			byte[] cb = new TBSCertificateStructure((ASN1Sequence)ASN1Sequence.fromByteArray(c.getTBSCertificate())).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
			System.out.println("cert = " + new String(Base64.encode(cb)));
			
			int res = csp.verifyString(data, cb, sign);
			
			String secretSign = new String(Base64.encode(sign));
			// Verifies again after a Base64 round trip of the signature, as the string API does; a
			// verify result of 1 counts as success.
			boolean ok = csp.verifyString("top_secret_or3".getBytes(), cb, Base64.decode(secretSign)) == 1;
			System.out.println("ok = " + ok);
			System.out.println("verifing result = " + res);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public int initProfile(String name) {
		if (fenlelinCSP == null) {
			initCSP();
		}
		return fenlelinCSP.initProfile(name);
	}

	public void deinit() {
		fenlelinCSP.deinit();
	}

	public byte[] signString(byte[] data) {
		if (fenlelinCSP == null) {
			initCSP();
		}

		return fenlelinCSP.sign(data);
	}

	public int verifyString(byte[] data, byte[] cert, byte[] sign) {
		if (fenlelinCSP == null) {
			initCSP();
		}

		// The argument order differs from this method's own: verify takes the signature before the
		// key bytes.
		return fenlelinCSP.verify(data, sign, cert);
	}


	/**
	 * Signs fixed text through signString(String), which deinitialises the profile afterwards.
	 * Returns the Base64 signature, or an empty string with error set when initProfile returns a
	 * value that is not positive or signing throws.
	 */
	public String signSecretString(String profile, String pass, String cert){
		String signed;
		int prov = initProfile(profile);
		if(prov > 0){
			try {
				signed = signString("top_secret_or3");
				System.out.println("sign: " + signed);	
				error = "";
				return signed;
			} catch (Throwable e) {
				e.printStackTrace();
				error = "Ошибка авторизации! Подключите ключевой контейнер, при повторной ошибке обратитесь к разработчику.";
			}
		} else {
			error = "Профайл " + profile + " не может быть инициализирован. Подключите ключевой контейнер и проверьте настройки конфигуратора Тумар!";
		}
		return "";
	}
	
	/**
	 * Same flow as signSecretString, but for the caller's text, with a signing-specific error
	 * message.
	 */
	public String signString(String str, String profile, String pass, String cert){
		String signed;
		int prov = initProfile(profile);
		if(prov > 0){
			try {
				signed = signString(str);
				error = "";
				return signed;
			} catch (Throwable e) {
				e.printStackTrace();
				error = "Ошибка при подписании данных. Подключите ключевой контейнер, при повторной ошибке обратитесь к разработчику.";
			}
		} else {
			error = "Профайл " + profile + " не может быть инициализирован. Подключите ключевой контейнер и проверьте настройки конфигуратора Тумар!";
		}
		return "";
	}
	
	/**
	 * deinit runs only after a successful sign, so a later signature needs initProfile again; if
	 * sign throws, the profile stays initialised.
	 */
	public String signString(String data) throws Exception {
		if (fenlelinCSP == null) {
			initCSP();
		}
		byte[] b = data.getBytes("UTF-8"); 
		byte[] sign = fenlelinCSP.sign(b);
		String res = new String(Base64.encode(sign));
		deinit();
		return res;
	}

	/**
	 * Expects the certificate and signature as Base64 text; returns 0 on any exception, otherwise
	 * the CSP's verify result.
	 */
	public int verifyString(String data, String cert, String sign) {
		try {
			if (fenlelinCSP == null) {
				initCSP();
			}
			
			byte[] d = data.getBytes("UTF-8");
			
			byte[] cs = Base64.decode(cert.getBytes());
			ByteArrayInputStream bis = new ByteArrayInputStream(cs);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate c = (X509Certificate) cf.generateCertificate(bis);
			bis.close();
			
			// Extracts only the public key bits, as main does, because verify takes key bytes
			// rather than a certificate.
			byte[] cb = new TBSCertificateStructure((ASN1Sequence)ASN1Sequence.fromByteArray(c.getTBSCertificate())).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
			System.out.println("cert = " + new String(Base64.encode(cb)));
			
			
			byte[] s = Base64.decode(sign.getBytes());
			
			return fenlelinCSP.verify(d, s, cb);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public String getProfileNames(String delim) {
		if (fenlelinCSP == null) {
			initCSP();
		}

		return fenlelinCSP.getProfileNames(delim);
	}

	public String getFenlelinCSPVersion() {
		if (fenlelinCSP == null) {
			initCSP();
		}

		return fenlelinCSP.getFenlelinCSPVersion();
	}

	public String getLastError() {
		return error;
	}
	
}
