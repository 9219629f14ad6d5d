/*
 * Stand-in for the hev-socks5-tunnel JNI library (tun2socks), which is not available here. It
 * offers the three calls TProxyService declares. Started on the VPN descriptor, it reads the
 * packets the chosen apps send and counts them; it forwards nothing. Stats are
 * {tx packets, tx bytes, rx packets, rx bytes}, tx being what it writes to the descriptor (nothing)
 * and rx what it reads from it.
 */
#include <jni.h>
#include <poll.h>
#include <pthread.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t reader;
static volatile int running;
static int tun_fd = -1;
static jlong stats[4];

static void *read_tun(void *unused) {
    static char packet[65536];
    (void) unused;
    while (running) {
        struct pollfd ready = {tun_fd, POLLIN, 0};
        if (poll(&ready, 1, 100) <= 0) continue;
        ssize_t size = read(tun_fd, packet, sizeof packet);
        if (size < 0) break;
        if (size == 0) {
            usleep(50000); /* a descriptor at its end: wait for more */
            continue;
        }
        pthread_mutex_lock(&lock);
        stats[2] += 1;
        stats[3] += size;
        pthread_mutex_unlock(&lock);
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_hev_sockstun_TProxyService_TProxyStartService(JNIEnv *env, jclass cls,
        jstring config_path, jint fd) {
    (void) env; (void) cls; (void) config_path;
    if (running) return;
    pthread_mutex_lock(&lock);
    memset(stats, 0, sizeof stats);
    pthread_mutex_unlock(&lock);
    tun_fd = fd;
    running = 1;
    if (pthread_create(&reader, NULL, read_tun, NULL) != 0) running = 0;
}

JNIEXPORT void JNICALL Java_hev_sockstun_TProxyService_TProxyStopService(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    if (!running) return;
    running = 0;
    pthread_join(reader, NULL);
    tun_fd = -1;
}

JNIEXPORT jlongArray JNICALL Java_hev_sockstun_TProxyService_TProxyGetStats(JNIEnv *env, jclass cls) {
    (void) cls;
    jlongArray result = (*env)->NewLongArray(env, 4);
    if (result == NULL) return NULL;
    pthread_mutex_lock(&lock);
    (*env)->SetLongArrayRegion(env, result, 0, 4, stats);
    pthread_mutex_unlock(&lock);
    return result;
}
