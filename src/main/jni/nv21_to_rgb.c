/* NV21 -> ARGB_8888 conversion for Util.native_convert_NV21_to_RGB: full-range BT.601,
 * then rot clockwise quarter turns (rot 1/3 give an H-wide, W-tall image), then an optional
 * left-right mirror of the result. */
#include <jni.h>

static int clamp255(float v) {
    return v < 0 ? 0 : v > 255 ? 255 : (int)(v + 0.5f);
}

JNIEXPORT void JNICALL Java_net_garnetor_garnetor_1android_misc_Util_native_1convert_1NV21_1to_1RGB(
        JNIEnv *env, jclass cls, jbyteArray inBuf, jint w, jint h,
        jintArray outBuf, jint outWidth, jint outHeight, jint rot, jboolean flipped) {
    jbyte *in = (*env)->GetByteArrayElements(env, inBuf, NULL);
    jint *out = (*env)->GetIntArrayElements(env, outBuf, NULL);
    const unsigned char *yp = (const unsigned char *)in, *vu = yp + w * h;
    int ow = (rot & 1) ? h : w;
    for (int y = 0; y < h; ++y) {
        for (int x = 0; x < w; ++x) {
            const unsigned char *c = vu + (y / 2) * w + (x & ~1);
            float Y = yp[y * w + x], V = c[0] - 128.0f, U = c[1] - 128.0f;
            int r = clamp255(Y + 1.402f * V);
            int g = clamp255(Y - 0.344f * U - 0.714f * V);
            int b = clamp255(Y + 1.772f * U);
            int ox, oy;
            switch (rot) {
            case 1: ox = h - 1 - y; oy = x; break;
            case 2: ox = w - 1 - x; oy = h - 1 - y; break;
            case 3: ox = y; oy = w - 1 - x; break;
            default: ox = x; oy = y; break;
            }
            if (flipped)
                ox = ow - 1 - ox;
            out[oy * ow + ox] = (jint)(0xFF000000u | (unsigned)r << 16 | (unsigned)g << 8 | (unsigned)b);
        }
    }
    (*env)->ReleaseIntArrayElements(env, outBuf, out, 0);
    (*env)->ReleaseByteArrayElements(env, inBuf, in, JNI_ABORT);
}
