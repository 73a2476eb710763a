package kz.gamma.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.DLSequence;

/**
 * Stand-in for the provider library's ASN1Sequence: a Bouncy Castle sequence parsed from DER.
 */
public class ASN1Sequence extends DLSequence {

	private ASN1Sequence(org.bouncycastle.asn1.ASN1Sequence seq) {
		super(seq.toArray());
	}

	public static ASN1Sequence fromByteArray(byte[] data) throws IOException {
		return new ASN1Sequence(org.bouncycastle.asn1.ASN1Sequence.getInstance(data));
	}
}
