/*
 * Stand-in for the native "tun2socks" library, which can't be had here: it moves no packets
 * from the tun descriptor, it only reports tun2socks running when started and stopped when
 * stopped.
 */
#include <jni.h>

static void set_running(JNIEnv *env, jobject service, jboolean running) {
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID set = (*env)->GetMethodID(env, cls, "setTun2SocksRunning", "(Z)V");
    (*env)->CallVoidMethod(env, service, set, running);
}

JNIEXPORT void JNICALL
Java_com_soldefen_vpnlib_BaseToyVpnService_startTun2socks(JNIEnv *env, jobject service, jint fd) {
    set_running(env, service, JNI_TRUE);
}

JNIEXPORT void JNICALL
Java_com_soldefen_vpnlib_BaseToyVpnService_stopTun2socks(JNIEnv *env, jobject service) {
    set_running(env, service, JNI_FALSE);
}
