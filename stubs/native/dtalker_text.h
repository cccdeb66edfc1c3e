/*
 * Part of the engine stand-ins (dtalkertts_engine.c, dtalkerlng.c): the text rules both use,
 * sentence ends and one character's spoken description.
 */
#include <jni.h>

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
