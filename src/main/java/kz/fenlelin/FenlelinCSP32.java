/*
 * An applet that exposes a native signing provider through Fenlelin32Wrapper, keeping one provider
 * context in hProv and at most one hash handle in hHash. initProfile opens a context, createHash,
 * makeHash and getHash or sign work on the hash tied to it, and deinit destroys the hash before
 * releasing the context. verify opens its own verify-only context and releases it at the end, so
 * any profile context opened earlier is dropped. Profile listing, the version query and the static
 * algorithm and revocation-reason tables return separator-joined strings, and failures there are
 * recorded in lastError.
 */
package kz.fenlelin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JApplet;

import kz.gamma.core.UtilCM;
import kz.gamma.util.encoders.Base64;
import kz.fenlelin.csp.Fenlelin32Wrapper;

public class FenlelinCSP32 extends JApplet {
    private static final long serialVersionUID = -5658473811816316822L;
    /**
     * Passed to Fenlelin32Wrapper.initialize by loadProvider.
     */
    private String libraryName = "FenlelinWrapper";//lib name
    /**
     * Passed unchanged to every cpAcquireContext call, and nothing here assigns it.
     */
    private int pVTable = 0;
    /**
     * Stays 0 and is passed as the flags argument to most wrapper calls.
     */
    private int dwFlags = 0;
	/**
	 * Flag for the first enumeration call in getProfiles; each later call passes 0 to continue the
	 * enumeration.
	 */
	private static final int CRYPT_FIRST = 1;
    /** 
     * Получить имена профилей
     */
    private static final int PP_ENUMPROFILES = 57;
	public static final int PP_ENUM_KEYSTORAGE = 44;
	/** enum sign algorithms*/
	public static final int PP_ENUM_SIGN_KEY_ALG = 52; 
	private static final int PP_VERSION = 5;
	public static final int PP_ENUM_LICENSES = 66;
	/** Default hash algorithm */
	public static int hashAlg = 0x801D;
	/** описание используемых алгоритмов шифрования ЭЦП (гост 34310 2004) */
	private static Map<String, String> gostAlgorithms = new TreeMap<String, String>();
	/** описание используемых алгоритмов шифрования ЭЦП (RSA) */
	private static Map<String, String> rsaAlgorithms = new TreeMap<String, String>();
	/**
	 * Used with an empty profile name to open a context that is not bound to a user profile.
	 */
	private static final int CRYPT_VERIFYCONTEXT = 0xF0000000;
	/**
	 * Zero means no context is open; hHash is only used while this is non-zero.
	 */
	private int hProv = 0;
	private int hHash = 0;
	private static final String hexChars = "0123456789ABCDEF";
	/** Идентификатор - в контексте которого надо получить Хэш */
	private static final int AT_SIGNATURE = 2;
	/** описание кодов причин отзыва сертификата */
	private static Map<Integer, String> revokeReasons = new TreeMap<Integer, String>();
	
	/** Static initializer.
	 */	
	static{
		// Exceptions are printed and swallowed here, so a map could be left partly filled. Because
		// the maps are TreeMaps, the separator methods list entries by sorted key and not by
		// insertion order, so RSA_1536 comes before RSA_2048 and EC_256_512_FIPS_PUB_180_2 comes
		// before EC_256_512_GOST_34310_2004_A because F sorts before G.
		try{
			// Параметры алгоритма ЭЦП (гост 34310 2004)
			gostAlgorithms.put("EC_224_448_FIPS_PUB_180_2", "1.3.6.1.4.1.6801.1.5.16");
			gostAlgorithms.put("EC_256_512_GOST_34310_2004_A", "1.3.6.1.4.1.6801.1.5.8");
			gostAlgorithms.put("EC_256_512_GOST_34310_2004_B", "1.3.6.1.4.1.6801.1.5.14");
			gostAlgorithms.put("EC_256_512_GOST_34310_2004_C", "1.3.6.1.4.1.6801.1.5.15");
			gostAlgorithms.put("EC_256_512_FIPS_PUB_180_2", "1.3.6.1.4.1.6801.1.5.9");
			gostAlgorithms.put("EC_384_768_FIPS_PUB_180_2", "1.3.6.1.4.1.6801.1.5.10");
			gostAlgorithms.put("EC_521_1024_FIPS_PUB_180_2", "1.3.6.1.4.1.6801.1.5.11");
			// Параметры алгоритма ЭЦП (RSA)
			rsaAlgorithms.put("RSA_1536", "1.3.6.1.4.1.6801.1.5.21");
			rsaAlgorithms.put("RSA_2048", "1.3.6.1.4.1.6801.1.5.22");
			rsaAlgorithms.put("RSA_3072", "1.3.6.1.4.1.6801.1.5.23");
			rsaAlgorithms.put("RSA_4096", "1.3.6.1.4.1.6801.1.5.24");
			// Коды причин отзыва сертификата
			revokeReasons.put(1, "Компрометация ключа");
			revokeReasons.put(2, "Компрометация Центра Сертификации");
			revokeReasons.put(3, "Изменена информация о владельце сертификата");
			revokeReasons.put(4, "Замена ключа");
			revokeReasons.put(6, "Приостановить действие сертификата");
			revokeReasons.put(8, "Возобновить действие сертификата");
		}
		catch (Exception e) {
			System.out.println("Load exception :"+ e.getMessage());
		}

	}

    public FenlelinCSP32() {
        super();
		// Starting empty means getLastError returns "" and not null before any other call.
		lastError = "";
    }
    
    public void init() {
        super.init();
		
    }
    public void start() {
        super.start();
    }

	/**
	 * A null profile falls back to a verify-only context. Any other name gets the prefix, and then
	 * the previous context is released before the new one is acquired. The method returns the
	 * current hProv, which is 0 if the acquire call threw after deinit had run.
	 */
	public int initProfile(String profile){
		try{
			if (profile == null){
				initProfile();
			}
			else{
				profile = getProfileName(profile,true);
				deinit();
				hProv = Fenlelin32Wrapper.cpAcquireContext(profile, 0, pVTable);
				System.out.println(hProv);
				// deinit already destroyed the old hash, so its handle must not be reused with the
				// new context.
				hHash = 0;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return hProv;
	}
	
    public void initProfile(){
	try{
		deinit();
		hProv = Fenlelin32Wrapper.cpAcquireContext("", CRYPT_VERIFYCONTEXT, pVTable);
		hHash = 0;
	}
	catch(Exception e){
		e.printStackTrace();
	}
    }

    /**
     * The hash is destroyed first because destroyHash acts only while hProv is still non-zero.
     */
    public void deinit() {
	try {
		if(hProv != 0){
			if(hHash != 0){
				destroyHash();
			}
			int status = Fenlelin32Wrapper.cpReleaseContext(hProv, dwFlags);
			System.out.println("hProv released : " + status);
			hProv = 0;
		}
	}
	catch(Exception e){
		e.printStackTrace();
	}
    }
    
    /**
     * The previous hash is destroyed first, so only one hash handle exists at a time. The method
     * returns the new handle, or the unchanged hHash when there is no context, or 0 if creation
     * threw after the destroy.
     */
    public int createHash()
    {
    	System.out.println("createHash()");
    	if(hProv != 0){
    		try{  
		    destroyHash();
		    hHash = Fenlelin32Wrapper.cpCreateHash(hProv, hashAlg, 0, 0);  

    		}
    		catch(Exception e){ 
			e.printStackTrace();
    		}
    	}
    	return hHash; 
    }

    public int destroyHash()
    {
    	System.out.println("destroyHash()");
    	try{
    		if(hProv != 0 && hHash != 0){
    		    Fenlelin32Wrapper.cpDestroyHash(hProv, hHash);
		    hHash = 0;
		}
    	}
	catch(Exception e){ e.printStackTrace();}
	return hHash;
    }
	
    /**
     * Returns the wrapper status, or 0 when no context or hash is open or when the call throws,
     * for example on null data.
     */
    public int makeHash(byte[] data)
    {
	int result = 0;
	try{
		if(hProv != 0 && hHash != 0){
		    result = Fenlelin32Wrapper.cpHashData(hProv, hHash, data, data.length, dwFlags);
		}
	}
	catch(Exception e){ e.printStackTrace();}
	return result;
    }

    /**
     * The size is queried first, and the method returns null when the size is 0 or when no context
     * or hash is open.
     */
    public byte[] getHash()
    {
	byte[] hash = null;
	try{
		if(hProv != 0 && hHash != 0){
			int size = Fenlelin32Wrapper.cpGetHashParamSize(hProv, hHash, AT_SIGNATURE, dwFlags);
			if(size != 0){
			    hash = Fenlelin32Wrapper.cpGetHashParamData(hProv, hHash, AT_SIGNATURE, dwFlags);
			}
		}
	}
	catch(Exception e){ e.printStackTrace();}
	return hash;
    }

    /**
     * Вычислить подпись над данными
     */
    public byte[] sign(byte[] data)
    {
    	// Stays null if there is no context, the hash cannot be created or the hashing status is
    	// not 1.
    	byte[] signature = null;
	try{
		if(hProv != 0){
			// A hash handle made earlier by createHash or sign is destroyed first. A hash status of
			// 1 counts as success.
			destroyHash();
			hHash = Fenlelin32Wrapper.cpCreateHash(hProv, hashAlg, 0, dwFlags);
			if(hHash != 0){
				int hashStatus = Fenlelin32Wrapper.cpHashData(hProv, hHash, data, data.length, dwFlags);
				if(hashStatus == 1){
			    		// Получаем значение хэша, затем подписываем
			    		signature = Fenlelin32Wrapper.cpGetHashParamData(hProv, hHash, AT_SIGNATURE, dwFlags);
			    		// An empty hash value is returned as it is, without attempting to sign.
			    		if(signature != null && signature.length > 0){
							String res = new String(Base64.encode(signature));
							System.out.println("hash: " + res);
							signature = Fenlelin32Wrapper.cpSignHashData(hProv, hHash, AT_SIGNATURE, "", dwFlags);
							// посмотрим результат
							if(signature == null || signature.length == 0){
			    					// The result of this provider query is discarded, so the empty
			    					// or null signature is what gets returned.
			    					Fenlelin32Wrapper.cpGetProvParamData(hProv, 55, dwFlags);
							}
						}
			    	}
			}
		}
	}
	catch(Exception e){
		e.printStackTrace();
	}
	return signature;
    }
    
    /**
     * Проверить подпись
     */
    public int verify(byte[] data, byte[] sign, byte[] cert){
		// Returns 0 on any failure. Afterwards hProv is 0, so a profile must be reopened with
		// initProfile before signing again.
		int result = 0;
		try{
			// Установить соединение с библиотекой CSP (контекст профиля освобождается)
			deinit();
			hProv = Fenlelin32Wrapper.cpAcquireContext("", CRYPT_VERIFYCONTEXT, pVTable);
			System.out.println(hProv);
			// The certificate bytes are imported to get the key handle that cpVerifySignature
			// checks the signature against.
			int pKey = Fenlelin32Wrapper.cpImportKey(hProv, cert, cert.length, 0, 0);
			createHash();
			if(hHash != 0){
				int hashStatus = Fenlelin32Wrapper.cpHashData(hProv, hHash, data, data.length, 0);
				if(hashStatus == 1){
			    		result = Fenlelin32Wrapper.cpVerifySignature(hProv, hHash, sign, sign.length, pKey, "", 0);
			    }
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			// Releases both the hash and the verify-only context on success and on failure.
			deinit();
		}
		return result;
    }
    
    private String getProfileName(String profile,boolean isPrefixNeed){
    	if(isPrefixNeed){
    		if(!profile.trim().startsWith("profile://"))
    			return "profile://"+profile;
    	}
    	else{
    		if(profile.trim().startsWith("profile://"))
    			return profile.substring("profile://".length());
    	}
    	return profile;
    }
    
	/**	Последняя ошибка. */
	private String lastError;
	public String getProfileNames(String separator) {
		lastError = "";
		StringBuilder profiles = new StringBuilder();
		try{
			List<String> profileList = getProfiles();
			for (String prof:profileList) 
				profiles.append(prof).
				append(separator);
		}
		catch (Exception e) {
			lastError = e.getMessage();
			e.printStackTrace();
			return null;
		}
		return profiles.toString();
	}

	/**	Получить список профилей пользователя. */
	private List<String> getProfiles() throws Exception {
		List<String> profilesList = new ArrayList<String>();
		
		// A local handle that shadows the field, so enumerating profiles leaves the object's own
		// context untouched.
		int hProv = 0;
		try {
			hProv = Fenlelin32Wrapper.cpAcquireContext("", CRYPT_VERIFYCONTEXT, pVTable);
			if(hProv != 0){
				byte[] result = null;
				int flags = CRYPT_FIRST;
				// The loop ends when the provider returns null or an empty array.
				do{
					result = Fenlelin32Wrapper.cpGetProvParamData(hProv, PP_ENUMPROFILES, flags);
					
					if ((result != null ) && (result.length == 0))
						result = null;
					
					if(result != null){
						byte[] res = null;
						// Trailing zero bytes are cut off, so {'a','b',0,0} becomes "ab".
						for(int i = result.length - 1; i >= 0; i--){
							if(result[i] != 0){
								res = new byte[i + 1];
								System.arraycopy(result, 0, res, 0, i + 1);
								break;
							}
						}
						
						flags = 0;
						// Decoded with the platform default charset.
						String profile = new String(res);
						profile = getProfileName(profile.trim(),true);
						profilesList.add(profile);
					}
					else
						break;
				} while(result != null);
			}
			return profilesList;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Releases the context even when the acquire call returned 0 or the enumeration threw.
			Fenlelin32Wrapper.cpReleaseContext(hProv, 0);
		}
	}
	
	/**
	 * Compares names after both have been trimmed and prefixed, and rethrows enumeration failures.
	 */
	private Boolean isProfileExists(String profile) throws Exception{
		try {
			String profileLocal = getProfileName(profile.trim(),true);
			List<String> profileList = getProfiles();
			boolean profileExist = false;
			for (String prof:profileList) {
				if(prof.trim().equals(profileLocal)){
					profileExist = true;
					break;
				}
			}
			return profileExist;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/** Получить версию Fenlelin CSP. */
	public String getFenlelinCSPVersion(){
		lastError = "";
		String ver = "";
		byte[] verCSP = null;
		try{
			int hProv = Fenlelin32Wrapper.cpAcquireContext("", CRYPT_VERIFYCONTEXT, pVTable);
			System.out.println(hProv);
			verCSP = Fenlelin32Wrapper.cpGetProvParamData(hProv,PP_VERSION, dwFlags);
			// Released before the null check, so the context is freed in either case.
			Fenlelin32Wrapper.cpReleaseContext(hProv, 0); 
			if(verCSP == null){
				throw new NullPointerException("Cannot get FenlelinCSP version");
			}
			// The low twelve bits are read as three nibbles, so 0x123 gives "1.2.3".
			Integer version = UtilCM.byteToInt(verCSP, 0);
			Integer version1 = (version >> 8)&(0xf);
			Integer version2 = (version >> 4)&(0xf);
			Integer version3 = version&(0xf);
			ver = version1.toString()+"."+version2.toString()+"."+version3.toString(); 
			return ver;
		}
		catch (Exception e) {
			lastError = e.getMessage();
			e.printStackTrace();
			return null;
		}
	}
    
	/**
	 * Produces two uppercase hex digits per byte, so {0x0A, (byte)0xFF} gives "0AFF".
	 */
	private static String array2hex(byte[] value)
	{
		if(value == null)
			throw new NullPointerException("Value to convert must not be null");
		String ret = "";
		for(byte aByte : value)
			ret += toHexByte(aByte);
		return ret;
	}
	
	private static String toHexByte(int val)
	{
		// Masking after the shift strips sign extension, so the byte -1 maps to "FF".
		return "" + hexChars.charAt(val >> 4 & 0xf) + hexChars.charAt(val & 0xf);
	}

	/**	Получить список идентификаторов алгоритмов ГОСТ 34310-2004 */
	public String getGostAlgorithms(String separator){
		try {
			lastError = "";
			StringBuffer result = new StringBuffer();
			for(Map.Entry<String,String> entry : gostAlgorithms.entrySet()){
				result.append(entry.getValue())
				.append(separator);
			}
			return result.toString();
		} catch (Exception e) {
			lastError = e.getMessage();
			e.printStackTrace();
			return null;
		}
	}
	
	/**	Получить список идентификаторов алгоритмов RSA */
	public String getRsaAlgorithms(String separator){
		try {
			lastError = "";
			StringBuffer result = new StringBuffer();
			for(Map.Entry<String,String> entry : rsaAlgorithms.entrySet()){
				result.append(entry.getValue())
				.append(separator);
			}
			return result.toString();
		} catch (Exception e) {
			lastError = e.getMessage();
			e.printStackTrace();
			return null;
		}
	}
	
	/**	Получить алгоритмы ГОСТ 34310-2004 */
	public Map<String,String> getGostAlgorithms(){
		// Returns the static map itself, so changes made through it are seen by every instance and
		// by the separator methods.
		return gostAlgorithms;
	}
	
	/**	Получить алгоритмы RSA */
	public Map<String,String> getRsaAlgorithms(){
		return rsaAlgorithms;
	}
	
	/** Получить описание кодов причин отзыва сертификата */
	public Map<Integer,String> getRevokeReasons(){
		return revokeReasons;
	}
	
	/** Получить коды причин отзыва сертификата */
	public String getRevokeReasons(String separator){
		try{ 
			lastError = "";
			StringBuffer result = new StringBuffer();
			for(Map.Entry<Integer,String> entry : revokeReasons.entrySet()){
				result.append(entry.getKey().toString())
				.append(separator);
			}
			return result.toString();
		}
		catch(Exception e){
			lastError = e.getMessage();
			e.printStackTrace();
			return null;
		}
	}
	
	/** Получить последнюю ошибку */
	public String getLastError(){
		return lastError;
	}
	
	/**
	 * Catches Throwable so that a failure to load the native library is reported as false, with
	 * its message stored in lastError.
	 */
	public boolean loadProvider(){
		try{
			lastError = "";
			Fenlelin32Wrapper.initialize(libraryName);
			return true;
		}
		catch(Throwable e){
			lastError = e.getMessage();
			e.printStackTrace();
			return false;
		}
	}
}
