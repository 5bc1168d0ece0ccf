/*
 * Stand-in for the native "shadow" library, the local socks server, which can't be had here.
 * No traffic passes: starting reports the server running and times a lookup of the selected
 * proxy's host, which goes back through sendFlurryReport; stopping reports it stopped; both
 * traffic answers are {sent, received} = {0, 0}.
 */
#include <jni.h>
#include <netdb.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static void set_running(JNIEnv *env, jobject service, jboolean running) {
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID set = (*env)->GetMethodID(env, cls, "setSocksServerRunning", "(Z)V");
    (*env)->CallVoidMethod(env, service, set, running);
}

static jlongArray no_traffic(JNIEnv *env) {
    jlong traffic[2] = {0, 0};
    jlongArray result = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, result, 0, 2, traffic);
    return result;
}

/* The list is "count,selectedIndex,host:port:method:password,..."; copies the selected host. */
static int selected_host(const char *list, char *host, size_t size) {
    const char *p = strchr(list, ',');
    if (p == NULL) return -1;
    int index = atoi(p + 1);
    p = strchr(p + 1, ',');
    for (int i = 0; p != NULL && i < index; i++) p = strchr(p + 1, ',');
    if (p == NULL) return -1;
    size_t len = strcspn(p + 1, ":,");
    if (len == 0 || len >= size) return -1;
    memcpy(host, p + 1, len);
    host[len] = '\0';
    return 0;
}

JNIEXPORT void JNICALL
Java_com_soldefen_vpnlib_BaseToyVpnService_startLocalSocksServer(JNIEnv *env, jobject service, jstring proxies) {
    char host[256];
    const char *list = (*env)->GetStringUTFChars(env, proxies, NULL);
    int found = selected_host(list, host, sizeof host);
    (*env)->ReleaseStringUTFChars(env, proxies, list);

    set_running(env, service, JNI_TRUE);
    if ((*env)->ExceptionCheck(env) || found != 0) return;

    struct timespec start, end;
    struct addrinfo *info = NULL;
    clock_gettime(CLOCK_MONOTONIC, &start);
    if (getaddrinfo(host, NULL, NULL, &info) == 0) freeaddrinfo(info);
    clock_gettime(CLOCK_MONOTONIC, &end);
    jdouble seconds = (end.tv_sec - start.tv_sec) + (end.tv_nsec - start.tv_nsec) / 1e9;

    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID report = (*env)->GetMethodID(env, cls, "sendFlurryReport", "(D)V");
    (*env)->CallVoidMethod(env, service, report, seconds);
}

JNIEXPORT jlongArray JNICALL
Java_com_soldefen_vpnlib_BaseToyVpnService_stopLocalSocksServer(JNIEnv *env, jobject service) {
    set_running(env, service, JNI_FALSE);
    return no_traffic(env);
}

JNIEXPORT jlongArray JNICALL
Java_com_soldefen_vpnlib_BaseToyVpnService_changeServer(JNIEnv *env, jobject service, jstring proxies) {
    return no_traffic(env);
}
