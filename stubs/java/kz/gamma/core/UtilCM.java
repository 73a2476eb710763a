package kz.gamma.core;

/**
 * Stand-in for the provider library's UtilCM: reads the provider's little-endian DWORDs.
 */
public class UtilCM {

	/** The int of the four bytes at off, least significant first. */
	public static int byteToInt(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}
}
