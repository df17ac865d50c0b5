/*
 * Stand-in for the card recognition engine's native libraries (libimageengine and libIDCardengine),
 * which are the engine maker's own and cannot be had here. The build compiles this one file into
 * both libraries. It implements only the natives ScanBankActivity reaches. The engine works under
 * the maker's licence (NativeOcr.LicenseStr), and the project holds no licence key: for want of
 * one, this stand-in always refuses to start recognition (startBCR fails), so no card number is
 * ever read.
 */
#include <jni.h>

/* com.ym.ocr.img.NativeImage */

JNIEXPORT jlong JNICALL Java_com_ym_ocr_img_NativeImage_createEngine(JNIEnv *env, jobject self) {
    return 1;
}

/* Loads a JPEG held in memory: 1 when it is one. */
JNIEXPORT jint JNICALL Java_com_ym_ocr_img_NativeImage_loadmemjpg(JNIEnv *env, jobject self, jlong handle,
                                                                  jbyteArray data, jint length) {
    jbyte head[2];
    if (length < 4) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, data, 0, 2, head);
    return (unsigned char) head[0] == 0xFF && (unsigned char) head[1] == 0xD8;
}

JNIEXPORT jint JNICALL Java_com_ym_ocr_img_NativeImage_closeEngine(JNIEnv *env, jobject self, jlong handle) {
    return 0;
}

/* com.ym.idcard.reg.NativeOcr */

/* Starting recognition needs a licence, and there is none: it fails on every call. */
JNIEXPORT jint JNICALL Java_com_ym_idcard_reg_NativeOcr_startBCR(JNIEnv *env, jobject self, jlongArray handle,
                                                                 jbyteArray param, jbyteArray path, jint offset,
                                                                 jbyteArray result) {
    return 0;
}
