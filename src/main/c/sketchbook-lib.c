#include <jni.h>

/*
 * SketchLayer.findBitmapBounds(Bitmap, int[]): writes [left, top, right, bottom] of the pixels
 * whose alpha is not 0, right and bottom being the last such column and row. A bitmap without
 * any such pixel gives [0, 0, 0, 0], which the callers read as empty.
 */
JNIEXPORT void JNICALL Java_com_telrarel_app_SketchLayer_findBitmapBounds(JNIEnv *env, jobject self, jobject bitmap, jintArray bounds) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jintArray row = (*env)->NewIntArray(env, w);
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    jint l = w, t = h, r = -1, b = -1;
    for (jint y = 0; y < h; y++) {
        (*env)->CallVoidMethod(env, bitmap, getPixels, row, 0, w, 0, y, w, 1);
        jint *p = (*env)->GetIntArrayElements(env, row, NULL);
        for (jint x = 0; x < w; x++) {
            if (((unsigned) p[x]) >> 24) {
                if (x < l) l = x;
                if (x > r) r = x;
                if (y < t) t = y;
                b = y;
            }
        }
        (*env)->ReleaseIntArrayElements(env, row, p, JNI_ABORT);
    }
    (*env)->DeleteLocalRef(env, row);
    jint out[4] = {0, 0, 0, 0};
    if (r >= 0) {
        out[0] = l;
        out[1] = t;
        out[2] = r;
        out[3] = b;
    }
    (*env)->SetIntArrayRegion(env, bounds, 0, 4, out);
}
