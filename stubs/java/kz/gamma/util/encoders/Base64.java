package kz.gamma.util.encoders;

/**
 * Stand-in for the provider library's Base64 encoder: encode(byte[]), decode(byte[]) and
 * decode(String) are Bouncy Castle's.
 */
public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}
