/*
 * Stand-in for the maker's speech engine (the dtalkertts_*_native-lib libraries), which is not
 * here. It keeps handles, settings and user dictionaries, and "speaks" a short tone per character
 * (16 kHz, 16-bit, mono PCM) with silence at punctuation, sings song text at the notes' pitches
 * and writes WAV files. No real speech: pitch, length, loudness and timbre follow the settings.
 * User dictionary: <user-dictionary folder>/usrdict1.txt, UTF-8, one entry a line:
 * word TAB reading TAB part-of-speech code TAB conjugation code. Speech reads a word of the
 * dictionary (while dictionary 1 is enabled) by its reading, as the dictionary stood when the
 * engine opened or _openForRestart reloaded it. _loadConfigData applies the voice parameter file
 * (gender, tone, volume, intonation, double speed, symbols, numbers, romaji, warp, demo, high-pass,
 * detail dictionary, emoji: one line of comma-separated integers) and the dictionaries switched on
 * or off in "<parameter file>.enable". _ssml_parse gives the text an SSML document speaks.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include "dtalker_text.h"

#define FN(name) Java_jp_co_dorvavio_dtalkerttsengine_DTalkerTtsCntl__1##name
#define RATE 16000

typedef struct { unsigned char *b; int len, cap; } Pcm;
typedef struct { jchar *w, *k; int wn, kn; } Entry;

typedef struct Eng {
    int id, voice, speed, tone, volume, intonation, warp, hightone, fastfwd, romaji, emoji, baisoku, highpass;
    jboolean kigou, kutouten, numana;
    double tempo;
    int enabled[9];
    char *dir, *param, *word, *kana;
    Entry *dict;
    int ndict;
    int hins, katu;
    Pcm pcm;
    int bits, rate, chans;
    struct Eng *next;
} Eng;

static Eng *engines;
static int lastId;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

static Eng *lock(int id) {
    pthread_mutex_lock(&mu);
    for (Eng *e = engines; e; e = e->next) if (e->id == id) return e;
    return NULL;
}
#define UNLOCK pthread_mutex_unlock(&mu)

static int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

/* ---- strings ---- */

typedef struct { jstring js; const jchar *s; jsize n; } U16;

static int u16(JNIEnv *env, jstring js, U16 *u) {
    u->js = js; u->s = NULL; u->n = 0;
    if (!js) return 0;
    u->n = (*env)->GetStringLength(env, js);
    u->s = (*env)->GetStringChars(env, js, NULL);
    return u->s != NULL;
}
static void u16free(JNIEnv *env, U16 *u) { if (u->s) (*env)->ReleaseStringChars(env, u->js, u->s); }

static char *utf8(JNIEnv *env, jstring js) {
    U16 u;
    if (!u16(env, js, &u)) return NULL;
    char *o = malloc(u.n * 3 + 1), *p = o;
    for (jsize i = 0; o && i < u.n; i++) {
        unsigned c = u.s[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < u.n && u.s[i + 1] >= 0xDC00 && u.s[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (u.s[++i] - 0xDC00);
        if (c < 0x80) *p++ = c;
        else if (c < 0x800) { *p++ = 0xC0 | c >> 6; *p++ = 0x80 | (c & 63); }
        else if (c < 0x10000) { *p++ = 0xE0 | c >> 12; *p++ = 0x80 | (c >> 6 & 63); *p++ = 0x80 | (c & 63); }
        else { *p++ = 0xF0 | c >> 18; *p++ = 0x80 | (c >> 12 & 63); *p++ = 0x80 | (c >> 6 & 63); *p++ = 0x80 | (c & 63); }
    }
    if (o) *p = 0;
    u16free(env, &u);
    return o;
}

/* UTF-8 to UTF-16 into o (room for strlen(u8) units); returns the length. */
static jsize dec16(const char *u8, jchar *o) {
    jsize k = 0;
    for (const unsigned char *p = (const unsigned char *)u8; *p;) {
        unsigned c = *p++;
        int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        c &= more == 3 ? 7 : more == 2 ? 15 : more ? 31 : 127;
        while (more-- && (*p & 0xC0) == 0x80) c = c << 6 | (*p++ & 63);
        if (c >= 0x10000) { c -= 0x10000; o[k++] = 0xD800 + (c >> 10); o[k++] = 0xDC00 + (c & 1023); }
        else o[k++] = c;
    }
    return k;
}

static jstring jstr(JNIEnv *env, const char *u8) {
    if (!u8) return NULL;
    jchar *o = malloc((strlen(u8) + 1) * sizeof(jchar));
    if (!o) return NULL;
    jstring r = (*env)->NewString(env, o, dec16(u8, o));
    free(o);
    return r;
}

static jchar kata(jchar c) { return (c >= 0x3041 && c <= 0x3096) || c == 0x309D || c == 0x309E ? c + 0x60 : c; }

static jstring to_kata(JNIEnv *env, jstring js) {
    U16 u;
    if (!u16(env, js, &u)) return NULL;
    jchar *o = malloc((u.n + 1) * sizeof(jchar));
    jstring r = NULL;
    if (o) {
        for (jsize i = 0; i < u.n; i++) o[i] = kata(u.s[i]);
        r = (*env)->NewString(env, o, u.n);
        free(o);
    }
    u16free(env, &u);
    return r;
}

static jstring syosai(JNIEnv *env, jstring js) {
    U16 u;
    if (!u16(env, js, &u)) return NULL;
    jchar *o = malloc((u.n * 9 + 1) * sizeof(jchar));
    jstring r = NULL;
    if (o) {
        int k = 0;
        for (int i = 0; i < u.n;) {
            if (k) o[k++] = 0x3001;
            int d = describe(u.s + i, u.n - i, o + k);
            k += d >> 2;
            i += d & 3;
        }
        r = (*env)->NewString(env, o, k);
        free(o);
    }
    u16free(env, &u);
    return r;
}

/* ---- sound ---- */

static int room(Pcm *p, int n) {
    if (n < 0 || p->len + 2.0 * n > (1 << 28)) return 0;
    if (p->len + 2 * n > p->cap) {
        int cap = (p->len + 2 * n) * 2;
        unsigned char *b = realloc(p->b, cap);
        if (!b) return 0;
        p->b = b;
        p->cap = cap;
    }
    return 1;
}
static void put(Pcm *p, int v) { p->b[p->len++] = v & 255; p->b[p->len++] = (v >> 8) & 255; }

static void silence(Pcm *p, double sec) {
    int n = (int)(sec * RATE);
    if (room(p, n)) while (n-- > 0) put(p, 0);
}

static void tone(const Eng *e, Pcm *p, double f, double sec, int timbre, int vib) {
    static const double V[5][4] = {{1, .7, .5, .3}, {1, .2, .1, .4}, {1, .3, .1, .05}, {1, .5, .4, .3}, {1, .6, .2, .1}};
    double bright = 1 + 0.25 * e->warp + 0.3 * e->hightone + 0.15 * (e->tone - 3), w[4], sum = 0, ph = 0;
    double amp = 2600.0 * clampi(e->volume, 0, 12), att = RATE / 125.0;
    int n = (int)(sec * RATE);
    bright = bright < 0.2 ? 0.2 : bright > 3 ? 3 : bright;
    for (int k = 0; k < 4; k++) sum += w[k] = V[timbre % 5][k] * (k ? bright : 1.0 / (1 + clampi(e->highpass, 0, 4)));
    if (!room(p, n)) return;
    for (int i = 0; i < n; i++) {
        double env = fmin(1.0, fmin(i / att, (n - i) / att)), s = 0;
        for (int k = 0; k < 4; k++) s += w[k] * sin((k + 1) * ph);
        put(p, (int)lrint(amp * env * s / sum));
        ph += 2 * M_PI * f * (1 + (vib ? 0.02 * sin(2 * M_PI * 5.5 * i / RATE) : 0)) / RATE;
        if (ph > 2 * M_PI) ph -= 2 * M_PI;
    }
}

static int small_kana(jchar c) {
    if (c >= 0x30A1 && c <= 0x30FA) c -= 0x60;
    return c == 0x3041 || c == 0x3043 || c == 0x3045 || c == 0x3047 || c == 0x3049 || c == 0x3083 || c == 0x3085 || c == 0x3087 || c == 0x308E;
}
static int sokuon(jchar c) { return c == 0x3063 || c == 0x30C3; }

/* 0 letter, 1 comma, 2 sentence end, 3 space, 4 symbol */
static int kind(jchar c) {
    if (sentence_end(c)) return 2;
    if (c == 0x3001 || c == 0xFF0C || c == ',' || c == 0x30FB || c == ';' || c == ':' || c == 0xFF1B || c == 0xFF1A) return 1;
    if (c == ' ' || c == 0x3000 || c == '\t') return 3;
    if ((c < 0x80 && !((c >= '0' && c <= '9') || ((c | 32) >= 'a' && (c | 32) <= 'z')))
        || (c >= 0x3008 && c <= 0x3011) || (c >= 0xFF01 && c <= 0xFF0F)) return 4;
    return 0;
}

/* The text with each dictionary word replaced by its reading; NULL when nothing applies. */
static jchar *by_dict(const Eng *e, const jchar *s, int *n) {
    int most = 1, k = 0;
    if (!e->ndict || e->enabled[1] <= 0) return NULL;
    for (int d = 0; d < e->ndict; d++) if (e->dict[d].kn > most) most = e->dict[d].kn;
    jchar *o = malloc(((size_t)*n * most + 1) * sizeof(jchar));
    for (int i = 0; o && i < *n;) {
        int d = 0;
        while (d < e->ndict && !(e->dict[d].wn <= *n - i && !memcmp(s + i, e->dict[d].w, e->dict[d].wn * sizeof(jchar)))) d++;
        if (d < e->ndict) { memcpy(o + k, e->dict[d].k, e->dict[d].kn * sizeof(jchar)); k += e->dict[d].kn; i += e->dict[d].wn; }
        else o[k++] = s[i++];
    }
    *n = k;
    return o;
}

static void speak(const Eng *e, Pcm *p, const jchar *text, int n) {
    double tempo = e->tempo > 0 ? fmin(5, fmax(0.2, e->tempo)) : 1;
    double dur = 0.96 / (clampi(e->speed, 1, 20) + 2) * tempo / (e->baisoku ? 2 : 1);
    jchar *read = by_dict(e, text, &n);
    const jchar *s = read ? read : text;
    double f0 = (e->voice % 2 ? 220 : 120) * pow(2, (clampi(e->tone, 1, 5) - 3) / 6.0);
    for (int i = 0; i < n; i++) {
        jchar c = s[i];
        int k = kind(c);
        if (c >= 0xDC00 && c < 0xE000) continue;
        if (k == 0 && sokuon(c)) { silence(p, dur / 2); continue; }
        if (k == 0 || (k <= 2 && e->kutouten) || (k == 4 && e->kigou)) {
            double pos = n > 1 ? (double)i / (n - 1) : 0;
            double f = f0 * (1 + 0.04 * clampi(e->intonation, 0, 5) * (0.5 - pos)) * (1 + 0.02 * (c % 3 - 1));
            tone(e, p, f, small_kana(c) ? dur / 2 : dur, c % 5, 0);
        }
        if (k == 1) silence(p, 2 * dur);
        else if (k == 2) silence(p, 3 * dur);
        else if (k == 3) silence(p, dur);
    }
    free(read);
}

static int num(const jchar *s, int *i, int n, int def) {
    int v = 0, any = 0;
    while (*i < n && s[*i] >= '0' && s[*i] <= '9') { v = v * 10 + (s[(*i)++] - '0'); any = 1; if (v > 9999) v = 9999; }
    return any ? v : def;
}

/* Song text: comma-separated items T<tempo>, O<octave>, R<length>, <note>[+#-]<length>[.] <syllables>. */
static void sing(const Eng *e, Pcm *p, const jchar *s, int n, int vib) {
    static const int semi[7] = {9, 11, 0, 2, 4, 5, 7};
    int tempo = 120, oct = 4;
    for (int i = 0; i < n;) {
        int j = i;
        while (j < n && s[j] != ',' && s[j] != 0xFF0C) j++;
        while (i < j && s[i] == ' ') i++;
        jchar c = i < j ? s[i++] | 32 : 0;
        if (c == 't') tempo = clampi(num(s, &i, j, 120), 20, 400);
        else if (c == 'o') oct = clampi(num(s, &i, j, 4), 0, 8);
        else if (c == 'r' || (c >= 'a' && c <= 'g')) {
            int half = c == 'r' ? 0 : semi[c - 'a'];
            if (c != 'r' && i < j && (s[i] == '+' || s[i] == '#' || s[i] == '-')) half += s[i++] == '-' ? -1 : 1;
            double dur = 240.0 / tempo / clampi(num(s, &i, j, 4), 1, 64);
            if (i < j && s[i] == '.') { dur *= 1.5; i++; }
            if (c == 'r') { silence(p, dur); i = j + 1; continue; }
            double f = 440 * pow(2, (12 * (oct + 1) + half - 69) / 12.0) / (e->voice % 2 ? 1 : 2);
            int m = 0;
            for (int k = i; k < j; k++) m += kind(s[k]) == 0 && !(s[k] >= 0xDC00 && s[k] < 0xE000);
            if (!m) tone(e, p, f, dur, 0, vib);
            for (int k = i; k < j; k++) {
                if (kind(s[k]) || (s[k] >= 0xDC00 && s[k] < 0xE000)) continue;
                if (sokuon(s[k])) silence(p, dur / m);
                else tone(e, p, f, dur / m, s[k] % 5, vib);
            }
        }
        i = j + 1;
    }
}

static void le(unsigned char *b, unsigned v, int bytes) { while (bytes--) { *b++ = v & 255; v >>= 8; } }

static int write_wav(JNIEnv *env, jstring jpath, const Pcm *p) {
    char *path = utf8(env, jpath);
    FILE *f = path ? fopen(path, "wb") : NULL;
    free(path);
    if (!f) return 0;
    unsigned char h[44];
    memcpy(h, "RIFF", 4); le(h + 4, 36 + p->len, 4); memcpy(h + 8, "WAVEfmt ", 8);
    le(h + 16, 16, 4); le(h + 20, 1, 2); le(h + 22, 1, 2); le(h + 24, RATE, 4); le(h + 28, RATE * 2, 4);
    le(h + 32, 2, 2); le(h + 34, 16, 2); memcpy(h + 36, "data", 4); le(h + 40, p->len, 4);
    int ok = fwrite(h, 1, 44, f) == 44 && (p->len == 0 || fwrite(p->b, 1, p->len, f) == (size_t)p->len);
    ok = (fclose(f) == 0) && ok;
    return ok ? 44 + p->len : 0;
}

/* ---- user dictionary ---- */

static char *dict_path(const Eng *e, int idx) {
    const char *d = e->dir ? e->dir : "";
    char *s = malloc(strlen(d) + 24);
    if (s) sprintf(s, "%s%susrdict%d.txt", d, *d ? "/" : "", idx);
    return s;
}

static char *slurp(const char *path) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) return NULL;
    size_t n = 0, cap = 4096, r;
    char *b = malloc(cap);
    while (b && (r = fread(b + n, 1, cap - n - 1, f)) > 0) {
        n += r;
        if (n + 1 == cap) { char *t = realloc(b, cap *= 2); if (!t) { free(b); b = NULL; } else b = t; }
    }
    fclose(f);
    if (b) b[n] = 0;
    return b;
}

static int plain(const char *s) { return s && *s && !strpbrk(s, "\t\r\n"); }

/* The entry of word w; with a reading k, of w read k. */
static int same_entry(const char *line, const char *w, const char *k) {
    size_t lw = strlen(w), lk = k ? strlen(k) : 0;
    return !strncmp(line, w, lw) && line[lw] == '\t' && (!k || (!strncmp(line + lw + 1, k, lk) && line[lw + 1 + lk] == '\t'));
}

/* Replaces (or appends) the entry of the word with add (the edit screen changes an entry by
 * adding its word again), or removes the entry word+reading when add is NULL.
 * Returns 0 when done, 1 when there was nothing to remove, -1 on failure. */
static int dict_edit(const Eng *e, const char *w, const char *k, const char *add) {
    char *path = dict_path(e, 1), *old = slurp(path);
    size_t olen = old ? strlen(old) : 0;
    char *out = malloc(olen + (add ? strlen(add) : 0) + 2), *o = out;
    int found = 0, ret = -1;
    for (char *line = old; out && line && *line;) {
        char *nl = strchr(line, '\n'), *next = nl ? nl + 1 : line + strlen(line);
        if (!found && same_entry(line, w, add ? NULL : k)) {
            found = 1;
            if (add) o += sprintf(o, "%s", add);
        } else if (next > line + (nl != NULL)) {
            memcpy(o, line, next - line);
            o += next - line;
            if (!nl) *o++ = '\n';
        }
        line = next;
    }
    if (out && !found && add) o += sprintf(o, "%s", add);
    if (out && (found || add)) {
        FILE *f;
        if (e->dir) mkdir(e->dir, 0777);
        if (path && (f = fopen(path, "wb")) != NULL) {
            ret = fwrite(out, 1, o - out, f) == (size_t)(o - out) ? 0 : -1;
            if (fclose(f) != 0) ret = -1;
        }
    } else if (out) ret = 1;
    free(path); free(old); free(out);
    return ret;
}

static void free_dict(Eng *e) {
    for (int d = 0; d < e->ndict; d++) { free(e->dict[d].w); free(e->dict[d].k); }
    free(e->dict);
    e->dict = NULL;
    e->ndict = 0;
}

/* Reads the user dictionary into the handle: what speech reads by. */
static void load_dict(Eng *e) {
    char *path = dict_path(e, 1), *data = slurp(path);
    free_dict(e);
    for (char *line = data; line && *line;) {
        char *nl = strchr(line, '\n'), *t1, *t2;
        if (nl) *nl = 0;
        if ((t1 = strchr(line, '\t')) && (t2 = strchr(t1 + 1, '\t')) && t1 > line && t2 > t1 + 1) {
            Entry *d = realloc(e->dict, (e->ndict + 1) * sizeof(Entry));
            if (!d) break;
            e->dict = d;
            *t1 = *t2 = 0;
            d += e->ndict++;
            d->w = malloc((strlen(line) + 1) * sizeof(jchar));
            d->k = malloc((strlen(t1 + 1) + 1) * sizeof(jchar));
            d->wn = d->w ? dec16(line, d->w) : 0;
            d->kn = d->k ? dec16(t1 + 1, d->k) : 0;
            if (!d->wn) e->ndict--;
        }
        line = nl ? nl + 1 : line + strlen(line);
    }
    free(path); free(data);
}

/* ---- natives ---- */

static jint open_engine(JNIEnv *env, int voice, jstring userdir, jstring basedir, jstring paramfile) {
    Eng *e = calloc(1, sizeof(Eng));
    if (!e) return -1;
    e->voice = voice; e->speed = 6; e->tone = 3; e->volume = 7; e->intonation = 1; e->tempo = 1.0;
    e->numana = JNI_TRUE; e->romaji = 4;
    for (int i = 1; i <= 8; i++) e->enabled[i] = i == 2 ? -1 : 1;
    e->bits = 16; e->rate = RATE; e->chans = 1;
    e->dir = utf8(env, userdir ? userdir : basedir);
    e->param = utf8(env, paramfile);
    load_dict(e);
    pthread_mutex_lock(&mu);
    e->id = ++lastId;
    e->next = engines;
    engines = e;
    UNLOCK;
    return e->id;
}

static void free_engine(Eng *e) { free_dict(e); free(e->dir); free(e->param); free(e->word); free(e->kana); free(e->pcm.b); free(e); }

JNIEXPORT jint JNICALL FN(openDTalkerTtsEngine)(JNIEnv *env, jobject o, jint engine, jint voice, jstring basedir,
        jstring userdir, jstring synthdir, jstring paramfile, jstring htsfile) {
    return open_engine(env, voice, userdir, basedir, paramfile);
}

JNIEXPORT jint JNICALL FN(openDTalkerLngEngine)(JNIEnv *env, jobject o, jstring basepath, jstring userpath, jstring synthpath) {
    return open_engine(env, 0, userpath, basepath, NULL);
}

/* Applies the voice parameter file given at open. */
JNIEXPORT void JNICALL FN(loadConfigData)(JNIEnv *env, jobject o, jint sys) {
    Eng *e = lock(sys);
    char *data = e ? slurp(e->param) : NULL;
    int v[13], n = 0;
    for (char *p = data; p && n < 13; n++) {
        char *end;
        v[n] = (int)strtol(p, &end, 10);
        if (end == p) break;
        p = *end == ',' ? end + 1 : NULL;
    }
    if (n > 8) {
        e->voice = v[0]; e->tone = v[1]; e->volume = v[2]; e->intonation = v[3]; e->baisoku = v[4];
        e->kigou = v[5] != 0; e->numana = v[6] != 0; e->romaji = v[7]; e->warp = v[8];
        if (n > 10) e->highpass = v[10];
        if (n > 12) e->emoji = v[12];
    }
    /* and the dictionary select screen's list beside it, "<parameter file>.enable": "no:enabled," pairs */
    char *name = e && e->param ? malloc(strlen(e->param) + 8) : NULL, *list = NULL;
    if (name) sprintf(name, "%s.enable", e->param), list = slurp(name);
    for (char *p = list; p && *p; p = strchr(p, ',') ? strchr(p, ',') + 1 : NULL) {
        int no, on;
        if (sscanf(p, "%d:%d", &no, &on) == 2 && no >= 1 && no <= 8 && e->enabled[no] >= 0) e->enabled[no] = on != 0;
    }
    UNLOCK;
    free(data); free(name); free(list);
}

/* Releases every engine's dictionaries; _openForRestart reads them again. */
JNIEXPORT void JNICALL FN(closeForRestart)(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&mu);
    for (Eng *e = engines; e; e = e->next) free_dict(e);
    UNLOCK;
}

JNIEXPORT void JNICALL FN(openForRestart)(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&mu);
    for (Eng *e = engines; e; e = e->next) load_dict(e);
    UNLOCK;
}

JNIEXPORT void JNICALL FN(closeDTalkerEngine)(JNIEnv *env, jobject o, jint num) {
    pthread_mutex_lock(&mu);
    for (Eng **pe = &engines; *pe; pe = &(*pe)->next)
        if ((*pe)->id == num) { Eng *e = *pe; *pe = e->next; free_engine(e); break; }
    UNLOCK;
}

JNIEXPORT void JNICALL FN(closeDTalkerAll)(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&mu);
    while (engines) { Eng *e = engines; engines = e->next; free_engine(e); }
    UNLOCK;
}

#define SETTER(name, type, field) \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jobject o, jint sys, type v) { Eng *e = lock(sys); if (e) e->field = v; UNLOCK; }
#define GETTER(name, type, field, def) \
    JNIEXPORT type JNICALL FN(name)(JNIEnv *env, jobject o, jint sys) { Eng *e = lock(sys); type r = e ? e->field : def; UNLOCK; return r; }

SETTER(setVoice, jint, voice)
SETTER(setSpeed, jint, speed)
SETTER(setTone, jint, tone)
SETTER(setVolume, jint, volume)
SETTER(setIntonation, jint, intonation)
SETTER(setWarp, jint, warp)
SETTER(setHightone, jint, hightone)
SETTER(setTempoRate, jdouble, tempo)
SETTER(setKigouYomi, jboolean, kigou)
SETTER(setKutouten, jboolean, kutouten)
SETTER(setNumAnalysis, jboolean, numana)
SETTER(setFastFoward, jint, fastfwd)
SETTER(setRomajiNumb, jint, romaji)
SETTER(setEmojiAbbreviation, jint, emoji)
GETTER(getWarp, jint, warp, 0)
GETTER(getHightone, jint, hightone, 0)
GETTER(getVolume, jint, volume, 0)
GETTER(getIntonation, jint, intonation, 0)
GETTER(getTempoRate, jdouble, tempo, 1.0)
GETTER(getKigouYomi, jboolean, kigou, JNI_FALSE)
GETTER(getKutouten, jboolean, kutouten, JNI_FALSE)
GETTER(getNumAnalysis, jboolean, numana, JNI_FALSE)
GETTER(getFastFoward, jint, fastfwd, 0)
GETTER(getRomajiNumb, jint, romaji, 0)
GETTER(getEmojiAbbreviation, jint, emoji, 0)
GETTER(getPcmSize, jint, pcm.len, 0)
GETTER(getPcmDataBitsPerSamp, jint, bits, 16)
GETTER(getPcmDataSampPerSec, jint, rate, RATE)
GETTER(getPcmDataChannels, jint, chans, 1)

JNIEXPORT void JNICALL FN(setDefault)(JNIEnv *env, jobject o, jint sys) {
    Eng *e = lock(sys);
    if (e) {
        e->speed = 6; e->tone = 3; e->volume = 7; e->intonation = 1; e->warp = e->hightone = 0; e->tempo = 1.0;
        e->kigou = e->kutouten = JNI_FALSE; e->numana = JNI_TRUE; e->romaji = 4; e->emoji = e->fastfwd = 0;
    }
    UNLOCK;
}

/* Runs one synthesis into the handle's buffer; mode 0 speaks, 1 sings (arg = vibrato). */
static int synth(JNIEnv *env, jint sys, const jchar *s, int n, int mode, int arg) {
    Eng *e = lock(sys);
    int r = -1;
    if (e) {
        e->pcm.len = 0; e->bits = 16; e->rate = RATE; e->chans = 1;
        if (mode) sing(e, &e->pcm, s, n, arg); else speak(e, &e->pcm, s, n);
        r = e->pcm.len;
    }
    UNLOCK;
    return r;
}

JNIEXPORT jstring JNICALL FN(synthesizeText)(JNIEnv *env, jobject o, jint sys, jstring text, jint cntl) {
    U16 u;
    jstring rest = NULL;
    if (!u16(env, text, &u)) return NULL;
    int k = sentence_len(u.s, u.n);
    if (synth(env, sys, u.s, k, 0, 0) >= 0) rest = (*env)->NewString(env, u.s + k, u.n - k);
    u16free(env, &u);
    return rest;
}

JNIEXPORT jint JNICALL FN(synthesizePhoneme)(JNIEnv *env, jobject o, jint sys, jstring text) {
    U16 u;
    int r = u16(env, text, &u) ? synth(env, sys, u.s, u.n, 0, 0) : 0;
    u16free(env, &u);
    return r < 0 ? 0 : r;
}

JNIEXPORT jint JNICALL FN(makePcmFor_1SongEx)(JNIEnv *env, jobject o, jint id, jstring text, jint power, jint tone) {
    U16 u;
    int r = u16(env, text, &u) ? synth(env, id, u.s, u.n, 1, tone) : 0;
    u16free(env, &u);
    return r < 0 ? 0 : r;
}

/* Synthesizes into a buffer of its own and writes it as a WAV file; returns the file size, 0 on failure. */
static jint pcm_file(JNIEnv *env, jint sys, jstring text, jstring path, int mode, int arg) {
    U16 u;
    Pcm p = {0};
    int ok = 0;
    if (u16(env, text, &u) && path) {
        Eng *e = lock(sys);
        if (e) { ok = 1; if (mode) sing(e, &p, u.s, u.n, arg); else speak(e, &p, u.s, u.n); }
        UNLOCK;
    }
    u16free(env, &u);
    int r = ok ? write_wav(env, path, &p) : 0;
    free(p.b);
    return r;
}

JNIEXPORT jint JNICALL FN(makePcmFile)(JNIEnv *env, jobject o, jint sys, jstring text, jstring path) {
    return pcm_file(env, sys, text, path, 0, 0);
}

JNIEXPORT jint JNICALL FN(makePcmFile_1SongEx)(JNIEnv *env, jobject o, jint id, jstring text, jstring path, jint power, jint tone) {
    return pcm_file(env, id, text, path, 1, tone);
}

/* Loads a PCM WAV file into the handle's buffer; returns its data size, 0 when there is nothing to play. */
JNIEXPORT jint JNICALL FN(WaveFileRead)(JNIEnv *env, jobject o, jint sys, jstring path) {
    char *fn = utf8(env, path), *b = NULL;
    FILE *f = fn ? fopen(fn, "rb") : NULL;
    long n = 0;
    free(fn);
    if (f && fseek(f, 0, SEEK_END) == 0 && (n = ftell(f)) >= 44 && (b = malloc(n)) && fseek(f, 0, SEEK_SET) == 0)
        n = (long)fread(b, 1, n, f);
    if (f) fclose(f);
    int r = 0;
    const unsigned char *u = (const unsigned char *)b;
    if (b && n >= 12 && !memcmp(b, "RIFF", 4) && !memcmp(b + 8, "WAVE", 4)) {
        int bits = 0, rate = 0, chans = 0;
        for (long i = 12; i + 8 <= n;) {
            long len = u[i + 4] | u[i + 5] << 8 | u[i + 6] << 16 | (long)u[i + 7] << 24;
            if (len < 0 || len > n - i - 8) len = n - i - 8;
            if (!memcmp(b + i, "fmt ", 4) && len >= 16 && (u[i + 8] | u[i + 9] << 8) == 1) {
                chans = u[i + 10] | u[i + 11] << 8;
                rate = u[i + 12] | u[i + 13] << 8 | u[i + 14] << 16 | u[i + 15] << 24;
                bits = u[i + 22] | u[i + 23] << 8;
            } else if (!memcmp(b + i, "data", 4) && bits && len > 0) {
                Eng *e = lock(sys);
                if (e) {
                    e->pcm.len = 0;
                    if (room(&e->pcm, (int)(len / 2 + 1))) {
                        memcpy(e->pcm.b, b + i + 8, len);
                        e->pcm.len = r = (int)len;
                        e->bits = bits; e->rate = rate; e->chans = chans;
                    }
                }
                UNLOCK;
                break;
            }
            i += 8 + len + (len & 1);
        }
    }
    free(b);
    return r;
}

JNIEXPORT jbyteArray JNICALL FN(getPcmData)(JNIEnv *env, jobject o, jint sys) {
    Eng *e = lock(sys);
    int n = e ? e->pcm.len : 0;
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a && n) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)e->pcm.b);
    UNLOCK;
    return a;
}

JNIEXPORT void JNICALL FN(freePcm)(JNIEnv *env, jobject o, jint sys) {
    Eng *e = lock(sys);
    if (e) { free(e->pcm.b); e->pcm.b = NULL; e->pcm.len = e->pcm.cap = 0; }
    UNLOCK;
}

/* Appends text with the five XML entities decoded and line breaks dropped; returns the new length. */
static int unxml(const jchar *s, int n, jchar *o, int k) {
    static const char *ent[5] = {"amp;&", "lt;<", "gt;>", "quot;\"", "apos;'"};
    for (int i = 0; i < n; i++) {
        int e = 5;
        if (s[i] == '&')
            for (e = 0; e < 5; e++) {
                int l = strlen(ent[e]) - 1, j = 0;
                while (j < l && i + 1 + j < n && s[i + 1 + j] == (jchar)ent[e][j]) j++;
                if (j == l) { o[k++] = ent[e][l]; i += l; break; }
            }
        if (e == 5 && s[i] != '\r' && s[i] != '\n') o[k++] = s[i];
    }
    return k;
}

/* Whether the tag text t (after '<') is the element name. */
static int tag_is(const jchar *t, int n, const char *name) {
    int l = strlen(name), i = 0;
    while (i < l && i < n && t[i] == (jchar)name[i]) i++;
    return i == l && (n == l || t[l] == ' ' || t[l] == '/' || t[l] == '\t' || t[l] == '\r' || t[l] == '\n');
}

/* The text an SSML document speaks: its text, a phoneme element read as its ph, a break as a pause. */
JNIEXPORT jstring JNICALL FN(ssml_1parse)(JNIEnv *env, jobject o, jint sys, jstring text) {
    U16 u;
    if (!u16(env, text, &u)) return NULL;
    jchar *out = malloc((u.n + 1) * sizeof(jchar));
    jstring r = NULL;
    int k = 0, inPhoneme = 0;
    for (jsize i = 0; out && i < u.n;) {
        jsize j = i;
        if (u.s[i] != '<') {
            while (j < u.n && u.s[j] != '<') j++;
            if (!inPhoneme) k = unxml(u.s + i, j - i, out, k);
            i = j;
            continue;
        }
        while (j < u.n && u.s[j] != '>') j++;
        const jchar *t = u.s + i + 1;
        int n = j - i - 1;
        if (tag_is(t, n, "phoneme")) {
            for (int a = 8; a + 4 < n; a++)
                if ((t[a - 1] == ' ' || t[a - 1] == '\t' || t[a - 1] == '\n') && t[a] == 'p' && t[a + 1] == 'h' && t[a + 2] == '='
                        && (t[a + 3] == '"' || t[a + 3] == '\'')) {
                    int b = a + 4;
                    while (b < n && t[b] != t[a + 3]) b++;
                    k = unxml(t + a + 4, b - a - 4, out, k);
                    break;
                }
            inPhoneme = n > 0 && t[n - 1] != '/';
        } else if (tag_is(t, n, "/phoneme")) inPhoneme = 0;
        else if (tag_is(t, n, "break")) out[k++] = 0x3001;
        i = j + 1;
    }
    if (out) r = (*env)->NewString(env, out, k);
    free(out);
    u16free(env, &u);
    return r;
}

JNIEXPORT jstring JNICALL FN(replaceString)(JNIEnv *env, jobject o, jint sys, jstring text) { return text; }
JNIEXPORT jstring JNICALL FN(kanjiToKana)(JNIEnv *env, jobject o, jint sys, jstring text) { return to_kata(env, text); }

/* A reading holds kana, the long vowel mark and the accent marks only: in katakana, else NULL. */
JNIEXPORT jstring JNICALL FN(checkUsrDictWordKana)(JNIEnv *env, jobject o, jint sys, jstring text) {
    U16 u;
    int ok = u16(env, text, &u);
    for (jsize i = 0; ok && i < u.n; i++) {
        jchar c = kata(u.s[i]);
        ok = (c >= 0x30A1 && c <= 0x30FC) || c == 0xFF3E || c == 0xFF0A || c == 0x201D;
    }
    u16free(env, &u);
    return ok ? to_kata(env, text) : NULL;
}
JNIEXPORT jstring JNICALL FN(makeSyosaiString)(JNIEnv *env, jobject o, jint sys, jstring text) { return syosai(env, text); }
JNIEXPORT jstring JNICALL FN(makeSyosaiStringForIME)(JNIEnv *env, jobject o, jint sys, jstring text) { return syosai(env, text); }

JNIEXPORT jint JNICALL FN(getSentenceLength)(JNIEnv *env, jobject o, jint sys, jstring text) {
    U16 u;
    int r = u16(env, text, &u) ? sentence_len(u.s, u.n) : 0;
    u16free(env, &u);
    return r;
}

/* Moves the accent mark (＾) one mora on, back to after the first when it is at the end or absent. */
JNIEXPORT jstring JNICALL FN(accentChange)(JNIEnv *env, jobject o, jint sys, jstring text) {
    U16 u;
    if (!u16(env, text, &u)) return NULL;
    jchar *t = malloc((u.n + 1) * sizeof(jchar));
    jstring res = NULL;
    if (t) {
        int len = 0, at = -1;
        for (jsize i = 0; i < u.n; i++)
            if (u.s[i] == 0xFF3E && at < 0) at = len; else t[len++] = kata(u.s[i]);
        at = (at < 0 || at + 1 > len) ? 1 : at + 1;
        if (len > 0) {
            for (int i = len; i > at; i--) t[i] = t[i - 1];
            t[at] = 0xFF3E;
            len++;
        }
        res = (*env)->NewString(env, t, len);
        free(t);
    }
    u16free(env, &u);
    return res;
}

JNIEXPORT jint JNICALL FN(addUsrDict)(JNIEnv *env, jobject o, jint sys, jstring kanji, jstring kana, jint hinsi, jint katu) {
    char *w = utf8(env, kanji), *k = utf8(env, kana), *line = NULL;
    int r = -1;
    if (plain(w) && plain(k) && (line = malloc(strlen(w) + strlen(k) + 32))) {
        sprintf(line, "%s\t%s\t%d\t%d\n", w, k, (int)hinsi, (int)katu);
        Eng *e = lock(sys);
        if (e) r = dict_edit(e, w, k, line);
        UNLOCK;
    }
    free(w); free(k); free(line);
    return r;
}

JNIEXPORT jint JNICALL FN(deleteUsrDict)(JNIEnv *env, jobject o, jint sys, jstring kanji, jstring kana) {
    char *w = utf8(env, kanji), *k = utf8(env, kana);
    int r = 1;
    if (plain(w) && plain(k)) {
        Eng *e = lock(sys);
        r = e ? dict_edit(e, w, k, NULL) : -1;
        UNLOCK;
    }
    free(w); free(k);
    return r;
}

JNIEXPORT jboolean JNICALL FN(getUsrDictContents)(JNIEnv *env, jobject o, jint sys, jint pos) {
    jboolean r = JNI_FALSE;
    Eng *e = lock(sys);
    char *path = e && pos >= 0 ? dict_path(e, 1) : NULL, *data = slurp(path);
    for (char *line = data; line && *line;) {
        char *nl = strchr(line, '\n'), *t1, *t2, *t3;
        if (nl) *nl = 0;
        if ((t1 = strchr(line, '\t')) && (t2 = strchr(t1 + 1, '\t')) && (t3 = strchr(t2 + 1, '\t')) && pos-- == 0) {
            *t1 = *t2 = 0;
            free(e->word); free(e->kana);
            e->word = strdup(line);
            e->kana = strdup(t1 + 1);
            e->hins = atoi(t2 + 1);
            e->katu = atoi(t3 + 1);
            r = JNI_TRUE;
            break;
        }
        line = nl ? nl + 1 : line + strlen(line);
    }
    UNLOCK;
    free(path); free(data);
    return r;
}

JNIEXPORT jstring JNICALL FN(getUsrDictContentsKanj)(JNIEnv *env, jobject o, jint sys) {
    Eng *e = lock(sys);
    jstring r = e ? jstr(env, e->word) : NULL;
    UNLOCK;
    return r;
}

JNIEXPORT jstring JNICALL FN(getUsrDictContentsKana)(JNIEnv *env, jobject o, jint sys) {
    Eng *e = lock(sys);
    jstring r = e ? jstr(env, e->kana) : NULL;
    UNLOCK;
    return r;
}

GETTER(getUsrDictContentsHins, jint, hins, 0)
GETTER(getUsrDictContentsKatu, jint, katu, 0)

JNIEXPORT jint JNICALL FN(getUserDictEnabled)(JNIEnv *env, jobject o, jint sys, jint index) {
    Eng *e = lock(sys);
    int r = e && index >= 1 && index <= 8 ? e->enabled[index] : -1;
    UNLOCK;
    return r;
}

JNIEXPORT void JNICALL FN(setUserDictEnable)(JNIEnv *env, jobject o, jint sys, jint index, jint flag) {
    Eng *e = lock(sys);
    if (e && index >= 1 && index <= 8 && e->enabled[index] >= 0) e->enabled[index] = flag != 0;
    UNLOCK;
}

JNIEXPORT jstring JNICALL FN(getUserDictName)(JNIEnv *env, jobject o, jint sys, jint index) {
    Eng *e = lock(sys);
    char *path = e && index >= 1 && index <= 8 && e->enabled[index] >= 0 ? dict_path(e, index) : NULL;
    UNLOCK;
    jstring r = jstr(env, path);
    free(path);
    return r;
}
