package kz.gamma.jce.provider;

import java.io.InputStream;
import java.util.Collection;

import kz.gamma.util.StreamParsingException;

/**
 * Stand-in for the provider library's X509CRLParser: Bouncy Castle's parser reads the CRLs.
 */
public class X509CRLParser {

	private final org.bouncycastle.jce.provider.X509CRLParser parser = new org.bouncycastle.jce.provider.X509CRLParser();

	public void engineInit(InputStream in) {
		parser.engineInit(in);
	}

	/** Every X509CRL left in the stream. */
	public Collection engineReadAll() throws StreamParsingException {
		try {
			return parser.engineReadAll();
		} catch (org.bouncycastle.x509.util.StreamParsingException e) {
			throw new StreamParsingException(e.getMessage(), e);
		}
	}
}
