/*
 * Stand-in for the native library "jeeves" of Windows NT, which waits for the NT service
 * manager's control events; such a host can't be had.  waitJeevesEvent (of 002's
 * sun.server.Server and 003's sun.server.Service) lets the NT service handler run: it
 * blocks until the process is told to stop.  A stop (SIGTERM, SIGINT), as the service
 * manager's stop event, goes to the JVM's own handling, which ends the process and this
 * wait with it.
 */
#include <jni.h>
#include <unistd.h>

static void wait_stop(void)
{
    for (;;)
        pause();
}

JNIEXPORT void JNICALL Java_sun_server_Server_waitJeevesEvent(JNIEnv *env, jobject server)
{
    wait_stop();
}

JNIEXPORT void JNICALL Java_sun_server_Service_waitJeevesEvent(JNIEnv *env, jobject service)
{
    wait_stop();
}
