/*
 * The native library "server" of the UNIX server process: sun.server.ServerProcess
 * changes the process's group and user (on 002's sun.server.Server natives,
 * 002_sun/src/main/native/server.c), and the realm sun.server.realm.UNIXRealm reads
 * the system's users (getpwent, getpwnam; the password hash from the shadow file
 * where it is kept there) and checks their passwords (crypt).
 */
#include <jni.h>
#include <crypt.h>
#include <pwd.h>
#include <shadow.h>
#include <string.h>
#include <unistd.h>

JNIEXPORT jboolean JNICALL Java_sun_server_Server_setUser(JNIEnv *, jclass, jstring);
JNIEXPORT jboolean JNICALL Java_sun_server_Server_setGroup(JNIEnv *, jclass, jstring);

JNIEXPORT jboolean JNICALL Java_sun_server_ServerProcess_setUser(JNIEnv *env, jclass cls, jstring name)
{
    return Java_sun_server_Server_setUser(env, cls, name);
}

JNIEXPORT jboolean JNICALL Java_sun_server_ServerProcess_setGroup(JNIEnv *env, jclass cls, jstring name)
{
    return Java_sun_server_Server_setGroup(env, cls, name);
}

JNIEXPORT jboolean JNICALL Java_sun_server_ServerProcess_isRoot(JNIEnv *env, jclass cls)
{
    return geteuid() == 0;
}

static jfieldID field(JNIEnv *env, jobject user, const char *name)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, user), name, "Ljava/lang/String;");
}

/* Fills the user's passwd (the crypt hash) and homedir; both stay null for an unknown name. */
JNIEXPORT void JNICALL Java_sun_server_realm_UNIXUser_loadFromPasswd(JNIEnv *env, jobject user)
{
    jclass cls = (*env)->GetObjectClass(env, user);
    jstring jname = (*env)->CallObjectMethod(env, user,
        (*env)->GetMethodID(env, cls, "getName", "()Ljava/lang/String;"));
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    struct passwd *pw = getpwnam(name);
    if (pw != NULL) {
        struct spwd *sp = getspnam(name);
        (*env)->SetObjectField(env, user, field(env, user, "homedir"),
                               (*env)->NewStringUTF(env, pw->pw_dir));
        (*env)->SetObjectField(env, user, field(env, user, "passwd"),
                               (*env)->NewStringUTF(env, sp != NULL ? sp->sp_pwdp : pw->pw_passwd));
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
}

/* 1 if the input crypts to the user's hash, 0 if not, -1 without a hash. */
JNIEXPORT jint JNICALL Java_sun_server_realm_UNIXUser_checkCrypt(JNIEnv *env, jobject user, jstring input)
{
    jstring jhash = (*env)->GetObjectField(env, user, field(env, user, "passwd"));
    if (jhash == NULL)
        return -1;
    const char *hash = (*env)->GetStringUTFChars(env, jhash, NULL);
    const char *in = (*env)->GetStringUTFChars(env, input, NULL);
    const char *c = crypt(in, hash);
    jint r = c == NULL ? -1 : strcmp(c, hash) == 0;
    (*env)->ReleaseStringUTFChars(env, input, in);
    (*env)->ReleaseStringUTFChars(env, jhash, hash);
    return r;
}

JNIEXPORT void JNICALL Java_sun_server_realm_UNIXUserEnumeration_setpwent(JNIEnv *env, jobject e)
{
    setpwent();
}

/* The next user's name, null after the last. */
JNIEXPORT jstring JNICALL Java_sun_server_realm_UNIXUserEnumeration_getNextUserName(JNIEnv *env, jobject e)
{
    struct passwd *pw = getpwent();
    return pw == NULL ? NULL : (*env)->NewStringUTF(env, pw->pw_name);
}
