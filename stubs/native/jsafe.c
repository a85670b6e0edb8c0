/*
 * Stand-in for the native "jsafe" library, an outside vendor's crypto toolkit behind
 * a thin JNI layer, which can't be had.  It implements the native methods of the
 * sun.security.jsafe classes (of both 001_sun and 003_sun) and of
 * sun.security.ssl.CipherRC4 and RSAServerKeySig, handing the work on to OpenSSL's
 * libcrypto; MD2, which OpenSSL 3 lacks, is handed on to the JDK's MessageDigest.
 *
 * Native objects live in the Java objects' long fields: a Digest in algorithmObj
 * (digests), a Sig in algObj (signatures), an EVP_PKEY in keyObj (keys), a Cipher in
 * algObj (RSACipher) and an RC4_KEY in keyObj (CipherRC4).
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bn.h>
#include <openssl/dsa.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/rc4.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

/* ---- helpers ---- */

static void throw(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

static jlong getLong(JNIEnv *env, jobject obj, const char *name)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "J");
    return f == NULL ? 0 : (*env)->GetLongField(env, obj, f);
}

static void setLong(JNIEnv *env, jobject obj, const char *name, jlong value)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "J");
    if (f != NULL)
        (*env)->SetLongField(env, obj, f, value);
}

static void setBytes(JNIEnv *env, jobject obj, const char *name, const unsigned char *b, int len)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "[B");
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (f == NULL || a == NULL)
        return;
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) b);
    (*env)->SetObjectField(env, obj, f, a);
}

static jbyteArray newBytes(JNIEnv *env, const unsigned char *b, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) b);
    return a;
}

/* A Java byte[] copied into malloc'd memory; *len gets its length. */
static unsigned char *getBytes(JNIEnv *env, jbyteArray a, int *len)
{
    unsigned char *b;

    if (a == NULL) {
        throw(env, "java/lang/NullPointerException", NULL);
        return NULL;
    }
    *len = (*env)->GetArrayLength(env, a);
    b = malloc(*len + 1);
    if (b != NULL)
        (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) b);
    return b;
}

static BIGNUM *getBN(JNIEnv *env, jbyteArray a)
{
    int len;
    unsigned char *b = getBytes(env, a, &len);
    BIGNUM *n = b == NULL ? NULL : BN_bin2bn(b, len, NULL);

    free(b);
    return n;
}

static void setBN(JNIEnv *env, jobject obj, const char *name, const BIGNUM *n)
{
    unsigned char *b = malloc(BN_num_bytes(n) + 1);
    int len = BN_bn2bin(n, b);

    setBytes(env, obj, name, b, len);
    free(b);
}

/* ---- digests: OpenSSL's, or for MD2 the JDK's ---- */

typedef struct {
    EVP_MD_CTX *ctx;
    const EVP_MD *md;
    jobject java;               /* global ref to a java.security.MessageDigest */
    int size;
} Digest;

static Digest *digestNew(JNIEnv *env, const char *name)
{
    Digest *d = calloc(1, sizeof(Digest));

    if (strcmp(name, "MD2") == 0) {
        jclass c = (*env)->FindClass(env, "java/security/MessageDigest");
        jmethodID m = (*env)->GetStaticMethodID(env, c, "getInstance",
            "(Ljava/lang/String;)Ljava/security/MessageDigest;");
        jobject md = (*env)->CallStaticObjectMethod(env, c, m, (*env)->NewStringUTF(env, name));
        if ((*env)->ExceptionCheck(env)) {
            free(d);
            return NULL;
        }
        d->java = (*env)->NewGlobalRef(env, md);
        d->size = 16;
    } else {
        d->md = EVP_get_digestbyname(name);
        d->ctx = EVP_MD_CTX_new();
        EVP_DigestInit_ex(d->ctx, d->md, NULL);
        d->size = EVP_MD_get_size(d->md);
    }
    return d;
}

static void digestFree(JNIEnv *env, Digest *d)
{
    if (d == NULL)
        return;
    if (d->java != NULL)
        (*env)->DeleteGlobalRef(env, d->java);
    EVP_MD_CTX_free(d->ctx);
    free(d);
}

static void digestUpdate(JNIEnv *env, Digest *d, jbyteArray in, jint off, jint len)
{
    if (d == NULL) {            /* finalized: its owner may still use it from a finalizer */
        throw(env, "java/lang/IllegalStateException", "digest finalized");
        return;
    }
    if (d->java != NULL) {
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, d->java),
            "update", "([BII)V");
        (*env)->CallVoidMethod(env, d->java, m, in, off, len);
    } else {
        unsigned char *b = malloc(len + 1);
        (*env)->GetByteArrayRegion(env, in, off, len, (jbyte *) b);
        if (!(*env)->ExceptionCheck(env))
            EVP_DigestUpdate(d->ctx, b, len);
        free(b);
    }
}

/* Ends the digest into out (d->size bytes) and starts it again; 0 on failure. */
static int digestFinal(JNIEnv *env, Digest *d, unsigned char *out)
{
    if (d == NULL) {            /* finalized: its owner may still use it from a finalizer */
        throw(env, "java/lang/IllegalStateException", "digest finalized");
        return 0;
    }
    if (d->java != NULL) {
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, d->java),
            "digest", "()[B");
        jbyteArray r = (*env)->CallObjectMethod(env, d->java, m);
        if ((*env)->ExceptionCheck(env))
            return 0;
        (*env)->GetByteArrayRegion(env, r, 0, d->size, (jbyte *) out);
        return 1;
    }
    return EVP_DigestFinal_ex(d->ctx, out, NULL) && EVP_DigestInit_ex(d->ctx, d->md, NULL);
}

static void digestReset(JNIEnv *env, Digest *d)
{
    if (d == NULL) {            /* finalized: its owner may still use it from a finalizer */
        throw(env, "java/lang/IllegalStateException", "digest finalized");
        return;
    }
    if (d->java != NULL) {
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, d->java),
            "reset", "()V");
        (*env)->CallVoidMethod(env, d->java, m);
    } else
        EVP_DigestInit_ex(d->ctx, d->md, NULL);
}

/* sun.security.jsafe.JSafeDigest and its MD2, MD5, SHA1 (001_sun) */

static void digestConstruct(JNIEnv *env, jobject self, const char *name)
{
    setLong(env, self, "algorithmObj", (jlong) (intptr_t) digestNew(env, name));
}

JNIEXPORT void JNICALL Java_sun_security_jsafe_MD2_nativeConstructor(JNIEnv *env, jobject self)
{ digestConstruct(env, self, "MD2"); }

JNIEXPORT void JNICALL Java_sun_security_jsafe_MD5_nativeConstructor(JNIEnv *env, jobject self)
{ digestConstruct(env, self, "MD5"); }

JNIEXPORT void JNICALL Java_sun_security_jsafe_SHA1_nativeConstructor(JNIEnv *env, jobject self)
{ digestConstruct(env, self, "SHA1"); }

#define DIGEST(self) ((Digest *) (intptr_t) getLong(env, self, "algorithmObj"))

JNIEXPORT void JNICALL Java_sun_security_jsafe_JSafeDigest_nativeFinalize(JNIEnv *env, jobject self)
{
    digestFree(env, DIGEST(self));
    setLong(env, self, "algorithmObj", 0);
}

JNIEXPORT void JNICALL Java_sun_security_jsafe_JSafeDigest_nativeUpdateBytes(JNIEnv *env,
    jobject self, jbyteArray in, jint off, jint len)
{
    digestUpdate(env, DIGEST(self), in, off, len);
}

JNIEXPORT void JNICALL Java_sun_security_jsafe_JSafeDigest_nativeUpdateByte(JNIEnv *env,
    jobject self, jbyte b)
{
    jbyteArray a = newBytes(env, (unsigned char *) &b, 1);

    if (a != NULL)
        digestUpdate(env, DIGEST(self), a, 0, 1);
}

JNIEXPORT jbyteArray JNICALL Java_sun_security_jsafe_JSafeDigest_nativeDigest(JNIEnv *env, jobject self)
{
    Digest *d = DIGEST(self);
    unsigned char out[EVP_MAX_MD_SIZE];

    if (!digestFinal(env, d, out))
        return NULL;
    return newBytes(env, out, d->size);
}

JNIEXPORT void JNICALL Java_sun_security_jsafe_JSafeDigest_nativeReset(JNIEnv *env, jobject self)
{
    digestReset(env, DIGEST(self));
}

/* ---- keys: an EVP_PKEY in keyObj ---- */

static void setKey(JNIEnv *env, jobject self, EVP_PKEY *key)
{
    EVP_PKEY_free((EVP_PKEY *) (intptr_t) getLong(env, self, "keyObj"));
    setLong(env, self, "keyObj", (jlong) (intptr_t) key);
}

/* The key object of a Java key, set up through its init() if that wasn't done yet. */
static EVP_PKEY *getKey(JNIEnv *env, jobject key)
{
    if (key == NULL) {
        throw(env, "java/security/InvalidKeyException", "no key");
        return NULL;
    }
    if (getLong(env, key, "keyObj") == 0) {
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, key), "init", "()V");
        if (m == NULL)
            return NULL;
        (*env)->CallVoidMethod(env, key, m);
        if ((*env)->ExceptionCheck(env))
            return NULL;
    }
    return (EVP_PKEY *) (intptr_t) getLong(env, key, "keyObj");
}

static void keyFinalize(JNIEnv *env, jobject self)
{
    setKey(env, self, NULL);
}

JNIEXPORT void JNICALL Java_sun_security_jsafe_JSafeKey_finalize(JNIEnv *env, jobject self)
{ keyFinalize(env, self); }

JNIEXPORT void JNICALL Java_sun_security_jsafe_JSafePublicKey_finalize(JNIEnv *env, jobject self)
{ keyFinalize(env, self); }

JNIEXPORT void JNICALL Java_sun_security_jsafe_JSafePrivateKey_finalize(JNIEnv *env, jobject self)
{ keyFinalize(env, self); }

/* RSAPublicKey.native_init(byte[] modulus, byte[] exponent), both parts */
JNIEXPORT void JNICALL Java_sun_security_jsafe_RSAPublicKey_native_1init(JNIEnv *env,
    jobject self, jbyteArray n, jbyteArray e)
{
    RSA *rsa = RSA_new();
    EVP_PKEY *key = EVP_PKEY_new();

    RSA_set0_key(rsa, getBN(env, n), getBN(env, e), NULL);
    EVP_PKEY_assign_RSA(key, rsa);
    setKey(env, self, key);
}

/* RSAPrivateKey.native_init(byte[] pkcs8), both parts: returns the modulus length in bits */
JNIEXPORT jint JNICALL Java_sun_security_jsafe_RSAPrivateKey_native_1init(JNIEnv *env,
    jobject self, jbyteArray pkcs8)
{
    int len;
    unsigned char *b = getBytes(env, pkcs8, &len);
    const unsigned char *p = b;
    EVP_PKEY *key = b == NULL ? NULL : d2i_AutoPrivateKey(NULL, &p, len);

    free(b);
    if (key == NULL || EVP_PKEY_get_base_id(key) != EVP_PKEY_RSA) {
        EVP_PKEY_free(key);
        if (!(*env)->ExceptionCheck(env))
            throw(env, "java/security/InvalidKeyException", "not a PKCS#8 RSA private key");
        return 0;
    }
    setKey(env, self, key);
    return EVP_PKEY_get_bits(key);
}

static EVP_PKEY *dsaKey(JNIEnv *env, jbyteArray p, jbyteArray q, jbyteArray g,
    jbyteArray y, jbyteArray x)
{
    DSA *dsa = DSA_new();
    EVP_PKEY *key = EVP_PKEY_new();
    BIGNUM *bp = getBN(env, p), *bg = getBN(env, g), *by, *bx = NULL;

    if (x != NULL) {
        BN_CTX *ctx = BN_CTX_new();
        bx = getBN(env, x);
        by = BN_new();
        BN_mod_exp(by, bg, bx, bp, ctx);
        BN_CTX_free(ctx);
    } else
        by = getBN(env, y);
    DSA_set0_pqg(dsa, bp, getBN(env, q), bg);
    DSA_set0_key(dsa, by, bx);
    EVP_PKEY_assign_DSA(key, dsa);
    return key;
}

JNIEXPORT void JNICALL Java_sun_security_jsafe_DSAPublicKey_initPublic(JNIEnv *env, jobject self,
    jbyteArray p, jbyteArray q, jbyteArray g, jbyteArray y)
{
    setKey(env, self, dsaKey(env, p, q, g, y, NULL));
}

JNIEXPORT void JNICALL Java_sun_security_jsafe_DSAPrivateKey_initPrivate(JNIEnv *env, jobject self,
    jbyteArray p, jbyteArray q, jbyteArray g, jbyteArray x)
{
    setKey(env, self, dsaKey(env, p, q, g, NULL, x));
}

/* ---- key generation ---- */

static void rsaGen(JNIEnv *env, jobject self, jint bits, jint pubexp)
{
    RSA *rsa = RSA_new();
    BIGNUM *e = BN_new();
    EVP_PKEY *key = EVP_PKEY_new();
    PKCS8_PRIV_KEY_INFO *p8;
    const BIGNUM *n, *pe;
    unsigned char *der = NULL;
    int len;

    BN_set_word(e, (unsigned long) pubexp);
    if (!RSA_generate_key_ex(rsa, bits, e, NULL)) {
        BN_free(e);
        RSA_free(rsa);
        EVP_PKEY_free(key);
        throw(env, "java/security/InvalidParameterException", "RSA key generation failed");
        return;
    }
    BN_free(e);
    RSA_get0_key(rsa, &n, &pe, NULL);
    setBN(env, self, "modulus", n);
    setBN(env, self, "exponent", pe);
    EVP_PKEY_assign_RSA(key, rsa);
    p8 = EVP_PKEY2PKCS8(key);
    len = i2d_PKCS8_PRIV_KEY_INFO(p8, &der);
    setBytes(env, self, "pkcs8", der, len);
    OPENSSL_free(der);
    PKCS8_PRIV_KEY_INFO_free(p8);
    EVP_PKEY_free(key);
}

/* 001_sun: RSAKeyGen.genKeys(int keybits, int pubexp) */
JNIEXPORT void JNICALL Java_sun_security_jsafe_RSAKeyGen_genKeys__II(JNIEnv *env, jobject self,
    jint bits, jint pubexp)
{
    rsaGen(env, self, bits, pubexp);
}

/* 003_sun: RSAKeyGen.genKeys(int keysize, int exponent, byte[] seed) */
JNIEXPORT void JNICALL Java_sun_security_jsafe_RSAKeyGen_genKeys__II_3B(JNIEnv *env, jobject self,
    jint bits, jint pubexp, jbyteArray seed)
{
    int len;
    unsigned char *b = getBytes(env, seed, &len);

    if (b == NULL)
        return;
    RAND_seed(b, len);
    free(b);
    rsaGen(env, self, bits, pubexp);
}

/* 001_sun: DSAKeyGen.genKeys(int size) fills p, q, g, x, y */
JNIEXPORT void JNICALL Java_sun_security_jsafe_DSAKeyGen_genKeys(JNIEnv *env, jobject self, jint bits)
{
    DSA *dsa = DSA_new();
    const BIGNUM *p, *q, *g, *y, *x;

    if (!DSA_generate_parameters_ex(dsa, bits, NULL, 0, NULL, NULL, NULL)
        || !DSA_generate_key(dsa)) {
        DSA_free(dsa);
        throw(env, "java/security/InvalidParameterException", "DSA key generation failed");
        return;
    }
    DSA_get0_pqg(dsa, &p, &q, &g);
    DSA_get0_key(dsa, &y, &x);
    setBN(env, self, "p", p);
    setBN(env, self, "q", q);
    setBN(env, self, "g", g);
    setBN(env, self, "x", x);
    setBN(env, self, "y", y);
    DSA_free(dsa);
}

/* ---- raw RSA with PKCS #1 padding ---- */

/* Block type 1 with the private key, block type 2 with the public one. */
static int rsaEncrypt(EVP_PKEY *key, int private, const unsigned char *in, int inlen,
    unsigned char *out, size_t *outlen)
{
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(key, NULL);
    int ok = ctx != NULL
        && (private ? EVP_PKEY_sign_init(ctx) : EVP_PKEY_encrypt_init(ctx)) > 0
        && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
        && (private ? EVP_PKEY_sign(ctx, out, outlen, in, inlen)
                    : EVP_PKEY_encrypt(ctx, out, outlen, in, inlen)) > 0;

    EVP_PKEY_CTX_free(ctx);
    return ok;
}

static int rsaDecrypt(EVP_PKEY *key, int private, const unsigned char *in, int inlen,
    unsigned char *out, size_t *outlen)
{
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(key, NULL);
    int ok = ctx != NULL
        && (private ? EVP_PKEY_decrypt_init(ctx) : EVP_PKEY_verify_recover_init(ctx)) > 0
        && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
        && (private ? EVP_PKEY_decrypt(ctx, out, outlen, in, inlen)
                    : EVP_PKEY_verify_recover(ctx, out, outlen, in, inlen)) > 0;

    EVP_PKEY_CTX_free(ctx);
    return ok;
}

/* out = op(key, in) as a new byte[], or an exception of class err */
static jbyteArray rsaCall(JNIEnv *env, EVP_PKEY *key, int encrypt, int private,
    jbyteArray in, const char *err)
{
    int len;
    unsigned char *b, *out;
    size_t outlen;
    jbyteArray r = NULL;

    if (key == NULL && !(*env)->ExceptionCheck(env))
        throw(env, err, "RSA key not set");
    if (key == NULL || (b = getBytes(env, in, &len)) == NULL)
        return NULL;
    outlen = EVP_PKEY_get_size(key);
    out = malloc(outlen);
    if (encrypt ? rsaEncrypt(key, private, b, len, out, &outlen)
                : rsaDecrypt(key, private, b, len, out, &outlen))
        r = newBytes(env, out, (int) outlen);
    else
        throw(env, err, encrypt ? "RSA encryption failed" : "RSA decryption failed");
    free(out);
    free(b);
    return r;
}

/* ---- signatures: a Sig in algObj ---- */

typedef struct {
    Digest *digest;
    EVP_PKEY *key;
    int rsa;                    /* RSA, else DSA */
    const char *hash;
} Sig;

/* DER DigestInfo prefixes of PKCS #1 RSA signatures */
static const unsigned char md2Info[] = { 0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, 0x86,
    0x48, 0x86, 0xf7, 0x0d, 0x02, 0x02, 0x05, 0x00, 0x04, 0x10 };
static const unsigned char md5Info[] = { 0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, 0x86,
    0x48, 0x86, 0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10 };

#define SIG(self) ((Sig *) (intptr_t) getLong(env, self, "algObj"))

JNIEXPORT void JNICALL Java_sun_security_jsafe_JSafeSig_initAlg(JNIEnv *env, jobject self)
{
    setLong(env, self, "algObj", (jlong) (intptr_t) calloc(1, sizeof(Sig)));
}

JNIEXPORT void JNICALL Java_sun_security_jsafe_JSafeSig_finalize(JNIEnv *env, jobject self)
{
    Sig *s = SIG(self);

    if (s == NULL)
        return;
    digestFree(env, s->digest);
    EVP_PKEY_free(s->key);
    free(s);
    setLong(env, self, "algObj", 0);
}

static void sigInit(JNIEnv *env, jobject self, EVP_PKEY *key, const char *hash, int rsa)
{
    Sig *s = SIG(self);

    if (key == NULL) {
        if (!(*env)->ExceptionCheck(env))
            throw(env, "java/security/InvalidKeyException", "key not set up");
        return;
    }
    digestFree(env, s->digest);
    EVP_PKEY_free(s->key);
    EVP_PKEY_up_ref(key);
    s->key = key;
    s->rsa = rsa;
    s->hash = hash;
    s->digest = digestNew(env, hash);
}

/* 001_sun: initSign(long keyObj) / initVerify(long keyObj) of MD2RSA, MD5RSA, DSA */
#define INIT_001(cls, hash, rsa) \
JNIEXPORT void JNICALL Java_sun_security_jsafe_##cls##_initSign__J(JNIEnv *env, jobject self, jlong k) \
{ sigInit(env, self, (EVP_PKEY *) (intptr_t) k, hash, rsa); } \
JNIEXPORT void JNICALL Java_sun_security_jsafe_##cls##_initVerify__J(JNIEnv *env, jobject self, jlong k) \
{ sigInit(env, self, (EVP_PKEY *) (intptr_t) k, hash, rsa); }

INIT_001(MD2RSA, "MD2", 1)
INIT_001(MD5RSA, "MD5", 1)
INIT_001(DSA, "SHA1", 0)

/* 003_sun: initSign() / initVerify() take the key from the privateKey / publicKey field */
static jobject keyField(JNIEnv *env, jobject self, const char *name, const char *type)
{
    jclass c = (*env)->FindClass(env, "sun/security/jsafe/JSafeSig");
    jfieldID f = (*env)->GetFieldID(env, c, name, type);
    return f == NULL ? NULL : (*env)->GetObjectField(env, self, f);
}

#define INIT_003(cls, hash) \
JNIEXPORT void JNICALL Java_sun_security_jsafe_##cls##_initSign__(JNIEnv *env, jobject self) \
{ sigInit(env, self, getKey(env, keyField(env, self, "privateKey", \
    "Lsun/security/jsafe/JSafePrivateKey;")), hash, 1); } \
JNIEXPORT void JNICALL Java_sun_security_jsafe_##cls##_initVerify__(JNIEnv *env, jobject self) \
{ sigInit(env, self, getKey(env, keyField(env, self, "publicKey", \
    "Lsun/security/jsafe/JSafePublicKey;")), hash, 1); }

INIT_003(MD2RSA, "MD2")
INIT_003(MD5RSA, "MD5")

static void sigUpdate(JNIEnv *env, jobject self, jbyteArray in, jint off, jint len)
{
    Sig *s = SIG(self);

    if (s->digest == NULL)
        throw(env, "java/security/SignatureException", "not initialized");
    else
        digestUpdate(env, s->digest, in, off, len);
}

JNIEXPORT void JNICALL Java_sun_security_jsafe_JSafeSig_updateSign(JNIEnv *env, jobject self,
    jbyteArray in, jint off, jint len)
{ sigUpdate(env, self, in, off, len); }

JNIEXPORT void JNICALL Java_sun_security_jsafe_JSafeSig_updateVerify(JNIEnv *env, jobject self,
    jbyteArray in, jint off, jint len)
{ sigUpdate(env, self, in, off, len); }

/* What is signed: the DigestInfo (RSA) or the bare digest (DSA); returns its length. */
static int sigData(JNIEnv *env, Sig *s, unsigned char *data)
{
    int pre = 0;

    if (s->rsa && strcmp(s->hash, "SHA1") != 0) {
        pre = sizeof(md5Info);
        memcpy(data, strcmp(s->hash, "MD2") == 0 ? md2Info : md5Info, pre);
    }
    if (!digestFinal(env, s->digest, data + pre))
        return -1;
    return pre + s->digest->size;
}

JNIEXPORT jbyteArray JNICALL Java_sun_security_jsafe_JSafeSig_doSign(JNIEnv *env, jobject self, jint limit)
{
    Sig *s = SIG(self);
    unsigned char data[64], *out;
    size_t outlen;
    int len, ok;
    jbyteArray r = NULL;
    EVP_PKEY_CTX *ctx;

    if (s->digest == NULL || (len = sigData(env, s, data)) < 0) {
        if (!(*env)->ExceptionCheck(env))
            throw(env, "java/security/SignatureException", "not initialized");
        return NULL;
    }
    outlen = EVP_PKEY_get_size(s->key);
    out = malloc(outlen);
    if (s->rsa)
        ok = rsaEncrypt(s->key, 1, data, len, out, &outlen);
    else {
        ctx = EVP_PKEY_CTX_new(s->key, NULL);
        ok = ctx != NULL && EVP_PKEY_sign_init(ctx) > 0
            && EVP_PKEY_sign(ctx, out, &outlen, data, len) > 0;
        EVP_PKEY_CTX_free(ctx);
    }
    if (!ok)
        throw(env, "java/security/SignatureException", "signing failed");
    else if (limit > 0 && outlen > (size_t) limit)
        throw(env, "java/security/SignatureException", "signature longer than the limit");
    else
        r = newBytes(env, out, (int) outlen);
    free(out);
    return r;
}

JNIEXPORT jboolean JNICALL Java_sun_security_jsafe_JSafeSig_doVerify(JNIEnv *env, jobject self,
    jbyteArray sig)
{
    Sig *s = SIG(self);
    unsigned char data[64], *b, *out;
    size_t outlen;
    int len, siglen, ok;
    EVP_PKEY_CTX *ctx;

    if (s->digest == NULL || (len = sigData(env, s, data)) < 0) {
        if (!(*env)->ExceptionCheck(env))
            throw(env, "java/security/SignatureException", "not initialized");
        return JNI_FALSE;
    }
    if ((b = getBytes(env, sig, &siglen)) == NULL)
        return JNI_FALSE;
    if (s->rsa) {
        outlen = EVP_PKEY_get_size(s->key);
        out = malloc(outlen);
        ok = rsaDecrypt(s->key, 0, b, siglen, out, &outlen)
            && outlen == (size_t) len && memcmp(out, data, len) == 0;
        free(out);
    } else {
        ctx = EVP_PKEY_CTX_new(s->key, NULL);
        ok = ctx != NULL && EVP_PKEY_verify_init(ctx) > 0
            && EVP_PKEY_verify(ctx, b, siglen, data, len) == 1;
        EVP_PKEY_CTX_free(ctx);
    }
    free(b);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- sun.security.jsafe.RSACipher (001_sun): a Cipher in algObj ---- */

typedef struct {
    EVP_PKEY *key;
    int private;
} Cipher;

#define CIPHER(self) ((Cipher *) (intptr_t) getLong(env, self, "algObj"))

JNIEXPORT void JNICALL Java_sun_security_jsafe_RSACipher_initAlg(JNIEnv *env, jobject self)
{
    setLong(env, self, "algObj", (jlong) (intptr_t) calloc(1, sizeof(Cipher)));
}

static void cipherInit(JNIEnv *env, jobject self, jlong k, int private)
{
    Cipher *c = CIPHER(self);
    EVP_PKEY *key = (EVP_PKEY *) (intptr_t) k;

    EVP_PKEY_up_ref(key);
    EVP_PKEY_free(c->key);
    c->key = key;
    c->private = private;
}

JNIEXPORT void JNICALL Java_sun_security_jsafe_RSACipher_initPublicEncrypt(JNIEnv *env, jobject self, jlong k)
{ cipherInit(env, self, k, 0); }

JNIEXPORT void JNICALL Java_sun_security_jsafe_RSACipher_initPublicDecrypt(JNIEnv *env, jobject self, jlong k)
{ cipherInit(env, self, k, 0); }

JNIEXPORT void JNICALL Java_sun_security_jsafe_RSACipher_initPrivateEncrypt(JNIEnv *env, jobject self, jlong k)
{ cipherInit(env, self, k, 1); }

JNIEXPORT void JNICALL Java_sun_security_jsafe_RSACipher_initPrivateDecrypt(JNIEnv *env, jobject self, jlong k)
{ cipherInit(env, self, k, 1); }

JNIEXPORT jbyteArray JNICALL Java_sun_security_jsafe_RSACipher_encrypt(JNIEnv *env, jobject self, jbyteArray in)
{
    Cipher *c = CIPHER(self);
    return rsaCall(env, c->key, 1, c->private, in, "java/lang/SecurityException");
}

JNIEXPORT jbyteArray JNICALL Java_sun_security_jsafe_RSACipher_decrypt(JNIEnv *env, jobject self, jbyteArray in)
{
    Cipher *c = CIPHER(self);
    return rsaCall(env, c->key, 0, c->private, in, "java/lang/SecurityException");
}

JNIEXPORT void JNICALL Java_sun_security_jsafe_RSACipher_finalize(JNIEnv *env, jobject self)
{
    Cipher *c = CIPHER(self);

    if (c == NULL)
        return;
    EVP_PKEY_free(c->key);
    free(c);
    setLong(env, self, "algObj", 0);
}

/* ---- sun.security.ssl.RSAServerKeySig (all three parts) ---- */

JNIEXPORT jbyteArray JNICALL Java_sun_security_ssl_RSAServerKeySig_padAndEncrypt(JNIEnv *env,
    jobject self, jbyteArray data, jobject key)
{
    return rsaCall(env, getKey(env, key), 1, 1, data, "java/security/InvalidKeyException");
}

JNIEXPORT jbyteArray JNICALL Java_sun_security_ssl_RSAServerKeySig_decryptAndUnpad(JNIEnv *env,
    jobject self, jobject key, jbyteArray sig)
{
    return rsaCall(env, getKey(env, key), 0, 0, sig, "java/io/IOException");
}

/* ---- sun.security.ssl.CipherRC4 (001_sun, 003_sun): an RC4_KEY in keyObj ---- */

JNIEXPORT void JNICALL Java_sun_security_ssl_CipherRC4_nativeInit(JNIEnv *env, jobject self, jbyteArray k)
{
    int len;
    unsigned char *b = getBytes(env, k, &len);
    RC4_KEY *key;

    if (b == NULL)
        return;
    key = malloc(sizeof(RC4_KEY));
    RC4_set_key(key, len, b);
    free(b);
    free((RC4_KEY *) (intptr_t) getLong(env, self, "keyObj"));
    setLong(env, self, "keyObj", (jlong) (intptr_t) key);
}

JNIEXPORT void JNICALL Java_sun_security_ssl_CipherRC4_xor(JNIEnv *env, jobject self,
    jbyteArray buf, jint off, jint len)
{
    RC4_KEY *key = (RC4_KEY *) (intptr_t) getLong(env, self, "keyObj");
    unsigned char *b;

    if (key == NULL) {
        throw(env, "java/lang/IllegalStateException", "RC4 key not set");
        return;
    }
    b = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, buf, off, len, (jbyte *) b);
    if (!(*env)->ExceptionCheck(env)) {
        RC4(key, len, b, b);
        (*env)->SetByteArrayRegion(env, buf, off, len, (jbyte *) b);
    }
    free(b);
}

JNIEXPORT void JNICALL Java_sun_security_ssl_CipherRC4_finalize(JNIEnv *env, jobject self)
{
    free((RC4_KEY *) (intptr_t) getLong(env, self, "keyObj"));
    setLong(env, self, "keyObj", 0);
}
