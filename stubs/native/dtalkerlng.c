/*
 * Stand-in for the maker's language library (dtalkerlng-native-lib), which is not here. It finds
 * sentence ends and builds a one-character description ("ひらがなのあ") from its input; no
 * dictionary analysis.
 */
#include <jni.h>
#include <stdlib.h>
#include <sys/stat.h>

#include "dtalker_text.h"

#define FN(name) Java_jp_co_dorvavio_dtalkerlnglib_DTalkerLngLib__1##name

static jstring syosai(JNIEnv *env, jstring js) {
    if (!js) return NULL;
    jsize n = (*env)->GetStringLength(env, js);
    const jchar *s = (*env)->GetStringChars(env, js, NULL);
    jchar *o = s ? malloc((n * 9 + 1) * sizeof(jchar)) : NULL;
    jstring r = NULL;
    if (o) {
        int k = 0;
        for (int i = 0; i < n;) {
            if (k) o[k++] = 0x3001;
            int d = describe(s + i, n - i, o + k);
            k += d >> 2;
            i += d & 3;
        }
        r = (*env)->NewString(env, o, k);
        free(o);
    }
    if (s) (*env)->ReleaseStringChars(env, js, s);
    return r;
}

JNIEXPORT jint JNICALL FN(openDTalkerLng)(JNIEnv *env, jobject o, jstring dir) {
    const char *d = dir ? (*env)->GetStringUTFChars(env, dir, NULL) : NULL;
    struct stat st;
    int r = d && stat(d, &st) == 0 && S_ISDIR(st.st_mode) ? 0 : -1;
    if (d) (*env)->ReleaseStringUTFChars(env, dir, d);
    return r;
}

JNIEXPORT jint JNICALL FN(closeDTalkerLng)(JNIEnv *env, jobject o) { return 0; }

JNIEXPORT jint JNICALL FN(getSentenceLength)(JNIEnv *env, jobject o, jstring text) {
    if (!text) return 0;
    jsize n = (*env)->GetStringLength(env, text);
    const jchar *s = (*env)->GetStringChars(env, text, NULL);
    int r = s ? sentence_len(s, n) : 0;
    if (s) (*env)->ReleaseStringChars(env, text, s);
    return r;
}

JNIEXPORT jstring JNICALL FN(getSyosaiString)(JNIEnv *env, jobject o, jstring text) { return syosai(env, text); }
JNIEXPORT jstring JNICALL FN(getSyosaiIMEString)(JNIEnv *env, jobject o, jstring text) { return syosai(env, text); }
