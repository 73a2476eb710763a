/*
 * Declares static native entry points into a platform library loaded by initialize, covering
 * provider contexts, hashes, signing, key import and signature verification. Handles cross the
 * boundary as plain ints: the provider handle returned by cpAcquireContext is passed as the first
 * argument to every other call, and hash and key handles are passed back in the same way. Every
 * native method declares a checked Exception, so callers must handle or declare it.
 */
package kz.fenlelin.csp;

public class Fenlelin32Wrapper {

	public static native int cpAcquireContext(String pContainerName,
			int pdwFlags, int dwProvType) throws Exception;

	public static native int cpReleaseContext(int phProv, int dwFlags)
			throws Exception;

	public static native byte[] cpGetProvParamData(int phProv,
			int dwParamNumber, int dwFlags) throws Exception;

	public static native int cpCreateHash(int phProv, int dwHashAlg,
			int phHashKey, int dwFlags) throws Exception;

	public static native int cpDestroyHash(int phProv, int phHash)
			throws Exception;

	public static native int cpGetHashParamSize(int phProv, int phHash,
			int dwParam, int dwFlags) throws Exception;

	public static native byte[] cpGetHashParamData(int phProv, int phHash,
			int dwParam, int dwFlags) throws Exception;

	public static native int cpHashData(int phProv, int phHash,
			byte[] pbData, int dwDataLen, int dwFlags) throws Exception;

	public static native int cpSignHashSize(int phProv, int phHash, int dwKeySpec,
			String pKeyPassword, int dwFlags) throws Exception;

	public static native byte[] cpSignHashData(int phProv, int phHash,
			int dwKeySpec, String pKeyPassword, int dwFlags)
			throws Exception;

	public static native int cpImportKey(int phProv, byte[] pbKeyData,
			int dwDataLen, int dwCPFormatVer, int dwKeyType) throws Exception;

	public static native int cpVerifySignature(int phProv, int phHash,
			byte[] pbSignature, int dwSigLen, int phPubKey, String pDescription,
			int dwFlags) throws Exception;

	/**
	 * Must run before any native method is called, or those calls throw UnsatisfiedLinkError;
	 * System.loadLibrary maps the bare name to a platform file, for example name to libname.so on
	 * Linux or name.dll on Windows.
	 */
	public static void initialize(String name) {
		System.loadLibrary(name);
	}

}
