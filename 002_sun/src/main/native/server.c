/*
 * The native library "server" of the UNIX servers: sun.server.Server changes the
 * process's group and user (after binding its socket as root).  003's ServerProcess
 * hands its setUser and setGroup on to these (003_sun/src/main/native/server.c).
 */
#include <jni.h>
#include <grp.h>
#include <pwd.h>
#include <stdio.h>
#include <unistd.h>

/* Throws IllegalArgumentException for a name the system doesn't know. */
static void unknown(JNIEnv *env, const char *what, const char *name)
{
    char msg[300];
    snprintf(msg, sizeof msg, "no such %s: %s", what, name);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), msg);
}

JNIEXPORT jboolean JNICALL Java_sun_server_Server_setUser(JNIEnv *env, jclass cls, jstring user)
{
    const char *name = (*env)->GetStringUTFChars(env, user, NULL);
    struct passwd *pw = getpwnam(name);
    jboolean ok = JNI_FALSE;
    if (pw == NULL)
        unknown(env, "user", name);
    else
        ok = setuid(pw->pw_uid) == 0;
    (*env)->ReleaseStringUTFChars(env, user, name);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_sun_server_Server_setGroup(JNIEnv *env, jclass cls, jstring group)
{
    const char *name = (*env)->GetStringUTFChars(env, group, NULL);
    struct group *gr = getgrnam(name);
    jboolean ok = JNI_FALSE;
    if (gr == NULL)
        unknown(env, "group", name);
    else
        ok = setgid(gr->gr_gid) == 0;
    (*env)->ReleaseStringUTFChars(env, group, name);
    return ok;
}
