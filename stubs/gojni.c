/* Stand-in for the Go core's libgojni.so (its Go sources are absent): it keeps the tun descriptor
 * that it is given (its ParcelFileDescriptor owns it, so it is never closed here), opens one UDP
 * socket of its own, as the core does, and hands it to the protector. */
#include <errno.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int mob_tun = -1, mob_socket = -1, api_tun = -1, api_socket = -1;

static void close_socket(int *sock) {
    if (*sock >= 0) {
        close(*sock);
        *sock = -1;
    }
}

/* When the protector throws, the socket is closed and the exception goes on to Java. */
static void open_socket(JNIEnv *env, jobject protector, const char *method, int *sock) {
    jmethodID protect = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, protector), method, "(J)V");
    if (protect == NULL) {
        return;
    }
    close_socket(sock);
    *sock = socket(AF_INET, SOCK_DGRAM, 0);
    if (*sock < 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(errno));
        return;
    }
    (*env)->CallVoidMethod(env, protector, protect, (jlong) *sock);
    if ((*env)->ExceptionCheck(env)) {
        close_socket(sock);
    }
}

JNIEXPORT void JNICALL Java_mob_Mob__1init(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_mob_Mob_r(JNIEnv *env, jclass cls, jstring type, jstring server,
        jstring username, jstring password, jobject protector, jlong tun_fd) {
    mob_tun = (int) tun_fd;
    open_socket(env, protector, "protectFd", &mob_socket);
}

JNIEXPORT void JNICALL Java_mob_Mob_e(JNIEnv *env, jclass cls) {
    close_socket(&mob_socket);
}

/* The apps kept out of the tunnel, one a line: the real core holds them from the Dart side, this
 * one reads the Java system property mob.w. */
JNIEXPORT jstring JNICALL Java_mob_Mob_w(JNIEnv *env, jclass cls) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "mob.w"),
            (*env)->NewStringUTF(env, ""));
}

JNIEXPORT void JNICALL Java_api_Api_start(JNIEnv *env, jclass cls, jstring s, jlong fd, jobject protector) {
    api_tun = (int) fd;
    open_socket(env, protector, "protectFD", &api_socket);
}

JNIEXPORT void JNICALL Java_api_Api_stop(JNIEnv *env, jclass cls) {
    close_socket(&api_socket);
}

/* Answers with the method and the args that it was given. */
JNIEXPORT jstring JNICALL Java_api_Api_api(JNIEnv *env, jclass cls, jstring method, jstring args) {
    const char *m = (*env)->GetStringUTFChars(env, method, NULL);
    const char *a = (*env)->GetStringUTFChars(env, args, NULL);
    char *answer = malloc(strlen(m) + strlen(a) + 2);
    sprintf(answer, "%s %s", m, a);
    jstring result = (*env)->NewStringUTF(env, answer);
    free(answer);
    (*env)->ReleaseStringUTFChars(env, method, m);
    (*env)->ReleaseStringUTFChars(env, args, a);
    return result;
}
