package kz.gamma.asn1.x509;

import kz.gamma.asn1.ASN1Sequence;

/**
 * Stand-in for the provider library's TBSCertificateStructure: Bouncy Castle's, built from the
 * stand-in sequence.
 */
public class TBSCertificateStructure extends org.bouncycastle.asn1.x509.TBSCertificateStructure {

	public TBSCertificateStructure(ASN1Sequence seq) {
		super(seq);
	}
}
