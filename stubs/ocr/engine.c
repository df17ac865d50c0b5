/*
 * Stand-in for the card recognition engine's native libraries (libimageengine and libIDCardengine),
 * which are the engine maker's own and cannot be had here. The build compiles this one file into
 * both libraries. It implements only the natives ScanBankActivity calls, and it cannot read a real
 * card: the "recognised" card number is taken from the photo's JPEG comment (COM) segment, so a photo
 * carrying a number there yields that number and a photo without one yields none.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char comment[256];
} Image;

typedef struct {
    char number[32];
} Recognizer;

/* com.ym.ocr.img.NativeImage */

JNIEXPORT jlong JNICALL Java_com_ym_ocr_img_NativeImage_createEngine(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(Image));
}

/* Loads a JPEG held in memory: 1 when it is one, and its comment is kept for recognition. */
JNIEXPORT jint JNICALL Java_com_ym_ocr_img_NativeImage_loadmemjpg(JNIEnv *env, jobject self, jlong handle,
                                                                  jbyteArray data, jint length) {
    Image *image = (Image *) (intptr_t) handle;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    unsigned char *p = (unsigned char *) bytes;
    jint ok = length > 4 && p[0] == 0xFF && p[1] == 0xD8;
    image->comment[0] = 0;
    for (int i = 2; ok && i + 4 <= length && p[i] == 0xFF && p[i + 1] != 0xDA && p[i + 1] != 0xD9;) {
        int size = (p[i + 2] << 8) | p[i + 3];
        if (p[i + 1] == 0xFE && i + 2 + size <= length) {
            int n = size - 2 < (int) sizeof(image->comment) - 1 ? size - 2 : (int) sizeof(image->comment) - 1;
            memcpy(image->comment, p + i + 4, n);
            image->comment[n] = 0;
        }
        i += 2 + size;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_ym_ocr_img_NativeImage_closeEngine(JNIEnv *env, jobject self, jlong handle) {
    free((void *) (intptr_t) handle);
    return 0;
}

/* com.ym.idcard.reg.NativeOcr */

JNIEXPORT jint JNICALL Java_com_ym_idcard_reg_NativeOcr_startBCR(JNIEnv *env, jobject self, jlongArray handle,
                                                                 jbyteArray param, jbyteArray path, jint offset,
                                                                 jbyteArray result) {
    jlong recognizer = (jlong) (intptr_t) calloc(1, sizeof(Recognizer));
    (*env)->SetLongArrayRegion(env, handle, 0, 1, &recognizer);
    return 1;
}

/* Reads the card number (13 to 19 digits) of the image; the first field is handed out in field[0]. */
JNIEXPORT jint JNICALL Java_com_ym_idcard_reg_NativeOcr_doImageBCR(JNIEnv *env, jobject self, jlong handle,
                                                                   jlong imageHandle, jlongArray field) {
    Recognizer *recognizer = (Recognizer *) (intptr_t) handle;
    Image *image = (Image *) (intptr_t) imageHandle;
    int n = 0;
    for (char *c = image->comment; *c && n < (int) sizeof(recognizer->number) - 1; c++) {
        if (*c >= '0' && *c <= '9') {
            recognizer->number[n++] = *c;
        }
    }
    recognizer->number[n] = 0;
    jlong found = n >= 13 && n <= 19 ? (jlong) (intptr_t) recognizer->number : 0;
    (*env)->SetLongArrayRegion(env, field, 0, 1, &found);
    return found ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_ym_idcard_reg_NativeOcr_getFieldText(JNIEnv *env, jobject self, jlong field,
                                                                     jbyteArray result, jint length) {
    const char *text = (const char *) (intptr_t) field;
    jint n = (jint) strlen(text) < length ? (jint) strlen(text) : length;
    (*env)->SetByteArrayRegion(env, result, 0, n, (const jbyte *) text);
    return n;
}

JNIEXPORT jint JNICALL Java_com_ym_idcard_reg_NativeOcr_closeBCR(JNIEnv *env, jobject self, jlongArray handle) {
    jlong recognizer;
    (*env)->GetLongArrayRegion(env, handle, 0, 1, &recognizer);
    free((void *) (intptr_t) recognizer);
    recognizer = 0;
    (*env)->SetLongArrayRegion(env, handle, 0, 1, &recognizer);
    return 0;
}
