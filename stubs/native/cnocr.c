/*
 * Stand-in for the native OCR library `cnocr` that com.dalsania.cnocr.algorithm.CNOCRAlgorithm
 * loads. It implements that class's five natives and hands recognition on to Tesseract (Debian's
 * libtesseract and its eng.traineddata), answering in the JSON that OCRResult parses:
 *
 *   {"code":0,"output":[{"result":{"items":[{"text":"13812345678","confidence":0.93,
 *     "bbox":[{"x":..,"y":..},{..},{..},{..}]}],"content":{"waybillCode":-208}}}]}
 *
 * One item per 11-character run of digits or '*' in a recognized text line (spaces and dashes
 * inside a number are ignored); its bbox is the line's four corners (top-left, top-right,
 * bottom-right, bottom-left), x as a fraction of the image width, y of the height. waybillCode is
 * -208 when a full (all-digit) number was found, -205 when only masked ones, -211 when none.
 * jobId, orientation and useFocus are accepted and ignored. Every entry point takes one lock, and
 * recognition before a successful nInit answers "".
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <leptonica/allheaders.h>
#include <tesseract/capi.h>

#define NUMBER_LEN 11

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static TessBaseAPI *api; /* non-NULL while initialised */

/* The string value of "key" in json, as a malloc'd copy (simple escapes undone), or NULL. */
static char *json_string(const char *json, const char *key) {
    size_t klen = strlen(key);
    for (const char *p = strchr(json, '"'); p; p = strchr(p + 1, '"')) {
        if (strncmp(p + 1, key, klen) != 0 || p[1 + klen] != '"') continue;
        const char *v = p + 2 + klen;
        while (*v == ' ' || *v == '\t' || *v == '\n' || *v == '\r') v++;
        if (*v++ != ':') continue;
        while (*v == ' ' || *v == '\t' || *v == '\n' || *v == '\r') v++;
        if (*v++ != '"') return NULL;
        char *out = malloc(strlen(v) + 1), *o = out;
        for (; *v && *v != '"'; v++) *o++ = (*v == '\\' && v[1]) ? *++v : *v;
        *o = '\0';
        return out;
    }
    return NULL;
}

static void end_engine(void) {
    if (api) {
        TessBaseAPIEnd(api);
        TessBaseAPIDelete(api);
        api = NULL;
    }
}

/* Recognizes pix (taken over) and answers the result JSON, or "" before nInit. */
static jstring recognize(JNIEnv *env, PIX *pix) {
    pthread_mutex_lock(&lock);
    if (!api) {
        pthread_mutex_unlock(&lock);
        pixDestroy(&pix);
        return (*env)->NewStringUTF(env, "");
    }
    int w = pixGetWidth(pix), h = pixGetHeight(pix);
    int full = 0, masked = 0, items = 0;
    char *json = NULL;
    size_t json_len = 0;
    FILE *out = open_memstream(&json, &json_len);

    if (pixGetXRes(pix) <= 0) pixSetResolution(pix, 300, 300);
    TessBaseAPISetImage2(api, pix);
    fputs("{\"code\":0,\"output\":[{\"result\":{\"items\":[", out);
    TessResultIterator *ri = TessBaseAPIRecognize(api, NULL) == 0 ? TessBaseAPIGetIterator(api) : NULL;
    if (ri) {
        TessPageIterator *pi = TessResultIteratorGetPageIterator(ri);
        do {
            char *text = TessResultIteratorGetUTF8Text(ri, RIL_TEXTLINE);
            int l, t, r, b;
            if (!text || !TessPageIteratorBoundingBox(pi, RIL_TEXTLINE, &l, &t, &r, &b)) {
                TessDeleteText(text);
                continue;
            }
            float conf = TessResultIteratorConfidence(ri, RIL_TEXTLINE) / 100.0f;
            /* Runs of digits and '*', with spaces and dashes between them dropped. */
            char run[NUMBER_LEN + 1];
            int len = 0, stars = 0;
            for (const char *c = text;; c++) {
                if (*c == ' ' || *c == '-') continue;
                if ((*c >= '0' && *c <= '9') || *c == '*') {
                    if (len < NUMBER_LEN + 1) run[len] = *c;
                    len++;
                    stars += *c == '*';
                    continue;
                }
                if (len == NUMBER_LEN) {
                    run[len] = '\0';
                    fprintf(out, "%s{\"text\":\"%s\",\"confidence\":%.4f,\"bbox\":["
                            "{\"x\":%.5f,\"y\":%.5f},{\"x\":%.5f,\"y\":%.5f},"
                            "{\"x\":%.5f,\"y\":%.5f},{\"x\":%.5f,\"y\":%.5f}]}",
                            items++ ? "," : "", run, conf,
                            (float) l / w, (float) t / h, (float) r / w, (float) t / h,
                            (float) r / w, (float) b / h, (float) l / w, (float) b / h);
                    if (stars) masked = 1; else full = 1;
                }
                len = stars = 0;
                if (!*c) break;
            }
            TessDeleteText(text);
        } while (TessResultIteratorNext(ri, RIL_TEXTLINE));
        TessResultIteratorDelete(ri);
    }
    fprintf(out, "],\"content\":{\"waybillCode\":%d}}}]}", full ? -208 : masked ? -205 : -211);
    fclose(out);
    TessBaseAPIClear(api);
    pthread_mutex_unlock(&lock);
    pixDestroy(&pix);

    jstring result = (*env)->NewStringUTF(env, json);
    free(json);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_dalsania_cnocr_algorithm_CNOCRAlgorithm_nVersion(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, TessVersion());
}

/* Starts Tesseract on the file named by the config's "model": its folder is the datapath, its
 * name less ".traineddata" the language. Answers 0, or non-zero when that fails. */
JNIEXPORT jint JNICALL
Java_com_dalsania_cnocr_algorithm_CNOCRAlgorithm_nInit(JNIEnv *env, jobject self, jobject context,
                                                       jstring configJson) {
    static const char suffix[] = ".traineddata";
    if (!configJson) return 1;
    const char *config = (*env)->GetStringUTFChars(env, configJson, NULL);
    char *model = json_string(config, "model");
    (*env)->ReleaseStringUTFChars(env, configJson, config);
    if (!model) return 2;

    char *slash = strrchr(model, '/');
    char *name = slash ? slash + 1 : model;
    size_t n = strlen(name), s = strlen(suffix);
    int rc = 3;
    if (n > s && strcmp(name + n - s, suffix) == 0) {
        name[n - s] = '\0';
        if (slash) *slash = '\0';
        pthread_mutex_lock(&lock);
        end_engine();
        api = TessBaseAPICreate();
        rc = TessBaseAPIInit3(api, slash ? (slash == model ? "/" : model) : ".", name) == 0 ? 0 : 4;
        if (rc != 0) end_engine();
        pthread_mutex_unlock(&lock);
    }
    free(model);
    return rc;
}

JNIEXPORT void JNICALL
Java_com_dalsania_cnocr_algorithm_CNOCRAlgorithm_nDeinit(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    end_engine();
    pthread_mutex_unlock(&lock);
}

/* Reads the android.graphics.Bitmap through getWidth/getHeight/getPixels (ARGB ints). */
JNIEXPORT jstring JNICALL
Java_com_dalsania_cnocr_algorithm_CNOCRAlgorithm_nProcessBitMap(JNIEnv *env, jobject self,
                                                                jobject bitmap, jstring jobId,
                                                                jint orientation, jboolean useFocus) {
    if (!bitmap) return (*env)->NewStringUTF(env, "");
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    if (w <= 0 || h <= 0) return (*env)->NewStringUTF(env, "");
    jintArray argb = (*env)->NewIntArray(env, w * h);
    if (!argb) return NULL;
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           argb, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return NULL;

    PIX *pix = pixCreate(w, h, 32);
    jint *px = (*env)->GetIntArrayElements(env, argb, NULL);
    for (int y = 0; y < h; y++) {
        l_uint32 *line = pixGetData(pix) + y * pixGetWpl(pix);
        for (int x = 0; x < w; x++) line[x] = (l_uint32) px[y * w + x] << 8; /* 0xRRGGBB00 */
    }
    (*env)->ReleaseIntArrayElements(env, argb, px, JNI_ABORT);
    (*env)->DeleteLocalRef(env, argb);

    return recognize(env, pix);
}

/* Decodes the bytes (JPEG, or any format leptonica reads). */
JNIEXPORT jstring JNICALL
Java_com_dalsania_cnocr_algorithm_CNOCRAlgorithm_nProcessJpegArray(JNIEnv *env, jobject self,
                                                                   jbyteArray jpeg, jint orientation,
                                                                   jboolean useFocus) {
    if (!jpeg) return (*env)->NewStringUTF(env, "");
    jsize n = (*env)->GetArrayLength(env, jpeg);
    jbyte *bytes = (*env)->GetByteArrayElements(env, jpeg, NULL);
    PIX *pix = n > 0 ? pixReadMem((const l_uint8 *) bytes, n) : NULL;
    (*env)->ReleaseByteArrayElements(env, jpeg, bytes, JNI_ABORT);
    if (!pix) return (*env)->NewStringUTF(env, "");

    return recognize(env, pix);
}
