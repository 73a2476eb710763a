/*
 * Stand-in for the native crypto service provider that kz.fenlelin.csp.Fenlelin32Wrapper binds to
 * (library FenlelinWrapper). It does the work with OpenSSL's libcrypto: SHA-256 stands in for the
 * provider's hash 0x801D, and signatures are RSA PKCS#1 v1.5 over SHA-256.
 *
 * Profiles: profile NAME is the PEM private key NAME.pem in the folder named by the environment
 * variable FENLELIN_PROFILES; a context acquired for "profile://NAME" holds that key.
 *
 * Handles are positive ints; failures give 0 or null.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

#define MAX_HANDLES 256
#define CRYPT_VERIFYCONTEXT 0xF0000000u
#define CRYPT_FIRST 1
#define PP_VERSION 5
#define PP_ENUMPROFILES 57
#define HP_HASHVAL 2
#define HASH_ALG 0x801D
#define VERSION 0x320
#define PROFILE_PREFIX "profile://"

/* A provider context: its profile's private key (none for a verify context) and where the
 * enumeration of profiles stands. */
struct context {
	int used;
	EVP_PKEY *key;
	int nextProfile;
};

/* A hash (md) or an imported public key (key), held by the context prov; prov 0 is a free slot. */
struct object {
	int prov;
	EVP_MD_CTX *md;
	EVP_PKEY *key;
};

static struct context contexts[MAX_HANDLES + 1];
static struct object objects[MAX_HANDLES + 1];

static struct context *getContext(jint hProv) {
	if (hProv < 1 || hProv > MAX_HANDLES || !contexts[hProv].used)
		return NULL;
	return &contexts[hProv];
}

/* The object h held by the context hProv; NULL when there is none. */
static struct object *getObject(jint hProv, jint h) {
	if (getContext(hProv) == NULL || h < 1 || h > MAX_HANDLES || objects[h].prov != hProv)
		return NULL;
	return &objects[h];
}

static struct object *getHash(jint hProv, jint hHash) {
	struct object *o = getObject(hProv, hHash);
	return o != NULL && o->md != NULL ? o : NULL;
}

static jint newObject(jint hProv, EVP_MD_CTX *md, EVP_PKEY *key) {
	int i;
	for (i = 1; i <= MAX_HANDLES; i++) {
		if (objects[i].prov == 0) {
			objects[i].prov = hProv;
			objects[i].md = md;
			objects[i].key = key;
			return i;
		}
	}
	EVP_MD_CTX_free(md);
	EVP_PKEY_free(key);
	return 0;
}

static void freeObject(struct object *o) {
	EVP_MD_CTX_free(o->md);
	EVP_PKEY_free(o->key);
	o->prov = 0;
	o->md = NULL;
	o->key = NULL;
}

static int isProfile(const struct dirent *e) {
	size_t n = strlen(e->d_name);
	return n > 4 && strcmp(e->d_name + n - 4, ".pem") == 0;
}

/* The name of the index-th profile in name order into name; 0 when there is none. */
static int profileName(int index, char *name, size_t size) {
	struct dirent **list;
	int i, found = 0;
	const char *dir = getenv("FENLELIN_PROFILES");
	int n = dir == NULL ? -1 : scandir(dir, &list, isProfile, alphasort);
	for (i = 0; i < n; i++) {
		if (i == index) {
			snprintf(name, size, "%.*s", (int) (strlen(list[i]->d_name) - 4), list[i]->d_name);
			found = 1;
		}
		free(list[i]);
	}
	if (n >= 0)
		free(list);
	return found;
}

static EVP_PKEY *loadProfileKey(const char *name) {
	char path[4096];
	FILE *f;
	EVP_PKEY *key;
	const char *dir = getenv("FENLELIN_PROFILES");
	if (dir == NULL)
		return NULL;
	snprintf(path, sizeof(path), "%s/%s.pem", dir, name);
	f = fopen(path, "r");
	if (f == NULL)
		return NULL;
	key = PEM_read_PrivateKey(f, NULL, NULL, NULL);
	fclose(f);
	return key;
}

/* The hash's value so far; the hash goes on taking data. */
static int digest(struct object *hash, unsigned char *out, unsigned int *len) {
	EVP_MD_CTX *copy = EVP_MD_CTX_new();
	int ok = copy != NULL && EVP_MD_CTX_copy_ex(copy, hash->md) && EVP_DigestFinal_ex(copy, out, len);
	EVP_MD_CTX_free(copy);
	return ok;
}

/* A key context for RSA PKCS#1 v1.5 over SHA-256, initialised by init; NULL on failure. */
static EVP_PKEY_CTX *rsaContext(EVP_PKEY *key, int (*init)(EVP_PKEY_CTX *)) {
	EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new(key, NULL);
	if (pc != NULL && init(pc) > 0 && EVP_PKEY_CTX_set_rsa_padding(pc, RSA_PKCS1_PADDING) > 0
			&& EVP_PKEY_CTX_set_signature_md(pc, EVP_sha256()) > 0)
		return pc;
	EVP_PKEY_CTX_free(pc);
	return NULL;
}

static jbyteArray toJava(JNIEnv *env, const void *data, jsize len) {
	jbyteArray a = (*env)->NewByteArray(env, len);
	if (a != NULL)
		(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) data);
	return a;
}

/* The first len bytes of a, malloc'ed; NULL with an exception pending when a is shorter. */
static unsigned char *fromJava(JNIEnv *env, jbyteArray a, jint len) {
	unsigned char *buf = malloc(len > 0 ? len : 1);
	if (buf != NULL)
		(*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) buf);
	if ((*env)->ExceptionCheck(env)) {
		free(buf);
		return NULL;
	}
	return buf;
}

JNIEXPORT jint JNICALL Java_kz_fenlelin_csp_Fenlelin32Wrapper_cpAcquireContext(JNIEnv *env, jclass cls,
		jstring container, jint flags, jint provType) {
	int h;
	EVP_PKEY *key = NULL;
	if (((unsigned) flags & CRYPT_VERIFYCONTEXT) != CRYPT_VERIFYCONTEXT) {
		const char *name = (*env)->GetStringUTFChars(env, container, NULL);
		if (name == NULL)
			return 0;
		if (strncmp(name, PROFILE_PREFIX, strlen(PROFILE_PREFIX)) == 0)
			key = loadProfileKey(name + strlen(PROFILE_PREFIX));
		(*env)->ReleaseStringUTFChars(env, container, name);
		if (key == NULL)
			return 0;
	}
	for (h = 1; h <= MAX_HANDLES; h++) {
		if (!contexts[h].used) {
			contexts[h].used = 1;
			contexts[h].key = key;
			contexts[h].nextProfile = 0;
			return h;
		}
	}
	EVP_PKEY_free(key);
	return 0;
}

JNIEXPORT jint JNICALL Java_kz_fenlelin_csp_Fenlelin32Wrapper_cpReleaseContext(JNIEnv *env, jclass cls,
		jint hProv, jint flags) {
	int i;
	struct context *c = getContext(hProv);
	if (c == NULL)
		return 0;
	for (i = 1; i <= MAX_HANDLES; i++) {
		if (objects[i].prov == hProv)
			freeObject(&objects[i]);
	}
	EVP_PKEY_free(c->key);
	c->key = NULL;
	c->used = 0;
	return 1;
}

JNIEXPORT jbyteArray JNICALL Java_kz_fenlelin_csp_Fenlelin32Wrapper_cpGetProvParamData(JNIEnv *env, jclass cls,
		jint hProv, jint param, jint flags) {
	char name[256];
	unsigned char version[4] = { VERSION & 0xff, (VERSION >> 8) & 0xff, 0, 0 };
	struct context *c = getContext(hProv);
	if (c == NULL)
		return NULL;
	if (param == PP_VERSION)
		return toJava(env, version, sizeof(version));
	if (param != PP_ENUMPROFILES)
		return NULL;
	if (flags & CRYPT_FIRST)
		c->nextProfile = 0;
	if (!profileName(c->nextProfile, name, sizeof(name)))
		return NULL;
	c->nextProfile++;
	return toJava(env, name, strlen(name));
}

JNIEXPORT jint JNICALL Java_kz_fenlelin_csp_Fenlelin32Wrapper_cpCreateHash(JNIEnv *env, jclass cls,
		jint hProv, jint alg, jint hKey, jint flags) {
	EVP_MD_CTX *md;
	if (getContext(hProv) == NULL || alg != HASH_ALG)
		return 0;
	md = EVP_MD_CTX_new();
	if (md == NULL || !EVP_DigestInit_ex(md, EVP_sha256(), NULL)) {
		EVP_MD_CTX_free(md);
		return 0;
	}
	return newObject(hProv, md, NULL);
}

JNIEXPORT jint JNICALL Java_kz_fenlelin_csp_Fenlelin32Wrapper_cpDestroyHash(JNIEnv *env, jclass cls,
		jint hProv, jint hHash) {
	struct object *hash = getHash(hProv, hHash);
	if (hash == NULL)
		return 0;
	freeObject(hash);
	return 1;
}

JNIEXPORT jint JNICALL Java_kz_fenlelin_csp_Fenlelin32Wrapper_cpHashData(JNIEnv *env, jclass cls,
		jint hProv, jint hHash, jbyteArray data, jint len, jint flags) {
	unsigned char *buf;
	int ok;
	struct object *hash = getHash(hProv, hHash);
	if (hash == NULL || (buf = fromJava(env, data, len)) == NULL)
		return 0;
	ok = EVP_DigestUpdate(hash->md, buf, len);
	free(buf);
	return ok ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_kz_fenlelin_csp_Fenlelin32Wrapper_cpGetHashParamSize(JNIEnv *env, jclass cls,
		jint hProv, jint hHash, jint param, jint flags) {
	struct object *hash = getHash(hProv, hHash);
	if (hash == NULL || param != HP_HASHVAL)
		return 0;
	return EVP_MD_CTX_get_size(hash->md);
}

JNIEXPORT jbyteArray JNICALL Java_kz_fenlelin_csp_Fenlelin32Wrapper_cpGetHashParamData(JNIEnv *env, jclass cls,
		jint hProv, jint hHash, jint param, jint flags) {
	unsigned char value[EVP_MAX_MD_SIZE];
	unsigned int len;
	struct object *hash = getHash(hProv, hHash);
	if (hash == NULL || param != HP_HASHVAL || !digest(hash, value, &len))
		return NULL;
	return toJava(env, value, len);
}

JNIEXPORT jbyteArray JNICALL Java_kz_fenlelin_csp_Fenlelin32Wrapper_cpSignHashData(JNIEnv *env, jclass cls,
		jint hProv, jint hHash, jint keySpec, jstring password, jint flags) {
	unsigned char value[EVP_MAX_MD_SIZE];
	unsigned int len;
	unsigned char *sig = NULL;
	size_t sigLen = 0;
	jbyteArray result = NULL;
	EVP_PKEY_CTX *pc;
	struct object *hash = getHash(hProv, hHash);
	if (hash == NULL || contexts[hProv].key == NULL || !digest(hash, value, &len))
		return NULL;
	pc = rsaContext(contexts[hProv].key, EVP_PKEY_sign_init);
	if (pc != NULL && EVP_PKEY_sign(pc, NULL, &sigLen, value, len) > 0 && (sig = malloc(sigLen)) != NULL
			&& EVP_PKEY_sign(pc, sig, &sigLen, value, len) > 0)
		result = toJava(env, sig, sigLen);
	free(sig);
	EVP_PKEY_CTX_free(pc);
	return result;
}

JNIEXPORT jint JNICALL Java_kz_fenlelin_csp_Fenlelin32Wrapper_cpImportKey(JNIEnv *env, jclass cls,
		jint hProv, jbyteArray keyData, jint len, jint format, jint keyType) {
	const unsigned char *p;
	unsigned char *buf;
	EVP_PKEY *key;
	if (getContext(hProv) == NULL || (buf = fromJava(env, keyData, len)) == NULL)
		return 0;
	p = buf;
	key = d2i_PublicKey(EVP_PKEY_RSA, NULL, &p, len);
	free(buf);
	return key == NULL ? 0 : newObject(hProv, NULL, key);
}

JNIEXPORT jint JNICALL Java_kz_fenlelin_csp_Fenlelin32Wrapper_cpVerifySignature(JNIEnv *env, jclass cls,
		jint hProv, jint hHash, jbyteArray sig, jint sigLen, jint hKey, jstring description, jint flags) {
	unsigned char value[EVP_MAX_MD_SIZE];
	unsigned int len;
	unsigned char *buf;
	int ok;
	EVP_PKEY_CTX *pc;
	struct object *hash = getHash(hProv, hHash);
	struct object *key = getObject(hProv, hKey);
	if (hash == NULL || key == NULL || key->key == NULL || !digest(hash, value, &len))
		return 0;
	if ((buf = fromJava(env, sig, sigLen)) == NULL)
		return 0;
	pc = rsaContext(key->key, EVP_PKEY_verify_init);
	ok = pc != NULL && EVP_PKEY_verify(pc, buf, sigLen, value, len) == 1;
	EVP_PKEY_CTX_free(pc);
	free(buf);
	return ok ? 1 : 0;
}
