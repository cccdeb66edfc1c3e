/*
 * Stand-in for the maker's language library (dtalkerlng-native-lib), which is not here. It finds
 * sentence ends and builds a one-character description ("ひらがなのあ") from its input; no
 * dictionary analysis.
 */
#include <jni.h>
#include <stdlib.h>
#include <sys/stat.h>

#define FN(name) Java_jp_co_dorvavio_dtalkerlnglib_DTalkerLngLib__1##name

static int sentence_end(jchar c) {
    return c == 0x3002 || c == 0xFF0E || c == 0xFF01 || c == 0xFF1F || c == '!' || c == '?' || c == '\n' || c == '\r';
}

static int sentence_len(const jchar *s, int n) {
    for (int i = 0; i < n; i++)
        if (sentence_end(s[i])) return i + (s[i] == '\r' && i + 1 < n && s[i + 1] == '\n' ? 2 : 1);
    return n;
}

/* One character's spoken description: its kind, then the character. */
static int describe(const jchar *s, int n, jchar *o) {
    static const jchar hira[] = u"ひらがなの", kat[] = u"カタカナの", dig[] = u"すうじの", up[] = u"おおもじの",
        low[] = u"こもじの", kan[] = u"かんじの", sym[] = u"きごうの", sp[] = u"くうはく";
    jchar c = s[0];
    int w = n > 1 && c >= 0xD800 && c < 0xDC00 && s[1] >= 0xDC00 && s[1] < 0xE000 ? 2 : 1, k = 0;
    const jchar *pre = (c >= 0x3041 && c <= 0x309F) ? hira : (c >= 0x30A0 && c <= 0x30FF) ? kat
        : ((c >= '0' && c <= '9') || (c >= 0xFF10 && c <= 0xFF19)) ? dig
        : ((c >= 'A' && c <= 'Z') || (c >= 0xFF21 && c <= 0xFF3A)) ? up
        : ((c >= 'a' && c <= 'z') || (c >= 0xFF41 && c <= 0xFF5A)) ? low
        : (w == 2 || (c >= 0x3400 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF)) ? kan
        : (c == ' ' || c == 0x3000 || c == '\t') ? sp : sym;
    for (const jchar *p = pre; *p; p++) o[k++] = *p;
    if (pre != sp) for (int i = 0; i < w; i++) o[k++] = s[i];
    return (k << 2) | w;
}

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
