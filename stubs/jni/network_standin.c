/* Stand-in for the trained garnetor network of libcpp_garnetor_detector (not available).
 * It reads its settings from res/raw/pre_trained_networks (text lines "key=value":
 * input_width, input_height, white_threshold) and scores a crop by the share of near-white
 * pixels (R, G and B all >= white_threshold) in its central square (half the shorter side):
 * out = {1 - share, share, 0}. Each handle has its own mutex around evaluation. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int width, height, threshold;
    pthread_mutex_t lock;
} Network;

static int setting(const char *text, const char *key, int fallback) {
    const char *p = strstr(text, key);
    return p ? atoi(p + strlen(key)) : fallback;
}

JNIEXPORT jlong JNICALL Java_net_garnetor_garnetor_1android_detector_CppGarnetorDetector_allocNetwork(
        JNIEnv *env, jclass cls, jint mode, jbyteArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    char *text = calloc(n + 1, 1);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)text);
    Network *net = malloc(sizeof *net);
    net->width = setting(text, "input_width=", 32);
    net->height = setting(text, "input_height=", 32);
    net->threshold = setting(text, "white_threshold=", 200);
    pthread_mutex_init(&net->lock, NULL);
    free(text);
    return (jlong)(intptr_t)net;
}

JNIEXPORT void JNICALL Java_net_garnetor_garnetor_1android_detector_CppGarnetorDetector_freeNetwork(
        JNIEnv *env, jclass cls, jlong handle) {
    Network *net = (Network *)(intptr_t)handle;
    if (!net)
        return;
    pthread_mutex_destroy(&net->lock);
    free(net);
}

JNIEXPORT jint JNICALL Java_net_garnetor_garnetor_1android_detector_CppGarnetorDetector_getNetworkInputImageWidth(
        JNIEnv *env, jclass cls, jlong handle) {
    return ((Network *)(intptr_t)handle)->width;
}

JNIEXPORT jint JNICALL Java_net_garnetor_garnetor_1android_detector_CppGarnetorDetector_getNetworkInputImageHeight(
        JNIEnv *env, jclass cls, jlong handle) {
    return ((Network *)(intptr_t)handle)->height;
}

JNIEXPORT void JNICALL Java_net_garnetor_garnetor_1android_detector_CppGarnetorDetector_evaluateWithNetwork(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray packed_rgb, jint w, jint h, jfloatArray out) {
    Network *net = (Network *)(intptr_t)handle;
    pthread_mutex_lock(&net->lock);
    const unsigned char *rgb = (const unsigned char *)(*env)->GetByteArrayElements(env, packed_rgb, NULL);
    int side = (w < h ? w : h) / 2, x0 = (w - side) / 2, y0 = (h - side) / 2, white = 0;
    for (int y = y0; y < y0 + side; ++y) {
        for (int x = x0; x < x0 + side; ++x) {
            const unsigned char *p = rgb + (y * w + x) * 3;
            white += p[0] >= net->threshold && p[1] >= net->threshold && p[2] >= net->threshold;
        }
    }
    (*env)->ReleaseByteArrayElements(env, packed_rgb, (jbyte *)rgb, JNI_ABORT);
    float share = side > 0 ? (float)white / (side * side) : 0;
    float result[3] = { 1 - share, share, 0 };
    (*env)->SetFloatArrayRegion(env, out, 0, 3, result);
    pthread_mutex_unlock(&net->lock);
}
