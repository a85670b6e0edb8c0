/*
 * Stand-in for the native library "jeeves" of Windows NT, which waits for the NT service
 * manager's control events; such a host can't be had.  waitJeevesEvent (of 002's
 * sun.server.Server and 003's sun.server.Service) blocks the NT service handler until the
 * service manager's stop event, here the process's SIGTERM or SIGINT, then returns, so the
 * handler logs it and shuts the server or service down.  While a wait is set up the stop
 * signals come here instead of to the JVM's own handling; the first stop gives them back to
 * it (a second stop ends the JVM as usual) and wakes every wait, past or to come.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <semaphore.h>
#include <signal.h>

static sem_t stop;
static struct sigaction old_term, old_int;
static pthread_once_t once = PTHREAD_ONCE_INIT;

static void on_stop(int sig)
{
    sem_post(&stop);
}

static void set_up(void)
{
    struct sigaction sa;

    sa.sa_handler = on_stop;
    sa.sa_flags = 0;
    sigemptyset(&sa.sa_mask);
    sem_init(&stop, 0, 0);
    sigaction(SIGTERM, &sa, &old_term);
    sigaction(SIGINT, &sa, &old_int);
}

static void wait_stop(void)
{
    pthread_once(&once, set_up);
    while (sem_wait(&stop) != 0 && errno == EINTR)
        ;
    sigaction(SIGTERM, &old_term, NULL);
    sigaction(SIGINT, &old_int, NULL);
    sem_post(&stop);	/* on to the next wait */
}

JNIEXPORT void JNICALL Java_sun_server_Server_waitJeevesEvent(JNIEnv *env, jobject server)
{
    wait_stop();
}

JNIEXPORT void JNICALL Java_sun_server_Service_waitJeevesEvent(JNIEnv *env, jobject service)
{
    wait_stop();
}
