/* Stand-in image routines shared by the JNI stand-ins; see fp.h. */
#include "fp.h"

#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BLOCK 16
#define MAX_MINUTIAE 64

typedef struct {
    int bw, bh;
    float *mean, *coherence, *angle; /* per block; angle is the ridge direction in radians */
    uint8_t *foreground;
} blocks_t;

static void analyse(const uint8_t *img, int w, int h, blocks_t *b) {
    b->bw = w / BLOCK;
    b->bh = h / BLOCK;
    int n = b->bw * b->bh;
    b->mean = calloc(n + 1, sizeof(float));
    b->coherence = calloc(n + 1, sizeof(float));
    b->angle = calloc(n + 1, sizeof(float));
    b->foreground = calloc(n + 1, 1);
    for (int by = 0; by < b->bh; by++) {
        for (int bx = 0; bx < b->bw; bx++) {
            double sum = 0, sq = 0, gxx = 0, gyy = 0, gxy = 0;
            for (int y = by * BLOCK; y < (by + 1) * BLOCK; y++) {
                for (int x = bx * BLOCK; x < (bx + 1) * BLOCK; x++) {
                    int v = img[y * w + x];
                    sum += v;
                    sq += v * v;
                    if (x > 0 && y > 0 && x < w - 1 && y < h - 1) {
                        double gx = img[y * w + x + 1] - img[y * w + x - 1];
                        double gy = img[(y + 1) * w + x] - img[(y - 1) * w + x];
                        gxx += gx * gx;
                        gyy += gy * gy;
                        gxy += gx * gy;
                    }
                }
            }
            int i = by * b->bw + bx;
            double mean = sum / (BLOCK * BLOCK);
            double sd = sqrt(fmax(0, sq / (BLOCK * BLOCK) - mean * mean));
            b->mean[i] = (float) mean;
            b->coherence[i] = gxx + gyy > 0 ? (float) (sqrt((gxx - gyy) * (gxx - gyy) + 4 * gxy * gxy) / (gxx + gyy)) : 0;
            b->angle[i] = (float) (0.5 * atan2(2 * gxy, gxx - gyy) + M_PI / 2);
            b->foreground[i] = sd > 12;
        }
    }
}

static void release(blocks_t *b) {
    free(b->mean);
    free(b->coherence);
    free(b->angle);
    free(b->foreground);
}

/* Quality from analysed blocks: ridge-flow coherence of the finger area, scaled down for a small area. */
static int block_quality(const blocks_t *b) {
    int n = b->bw * b->bh, fg = 0;
    double coherence = 0;
    for (int i = 0; i < n; i++) {
        if (b->foreground[i]) {
            fg++;
            coherence += b->coherence[i];
        }
    }
    if (fg == 0) {
        return 0;
    }
    double area = fmin(1.0, 1.5 * fg / n);
    int q = (int) lround(100 * (coherence / fg) * area);
    return q < 0 ? 0 : q > 100 ? 100 : q;
}

int fp_quality(const uint8_t *img, int w, int h) {
    if (img == NULL || w < BLOCK || h < BLOCK) {
        return 0;
    }
    blocks_t b;
    analyse(img, w, h, &b);
    int q = block_quality(&b);
    release(&b);
    return q;
}

/* One Zhang-Suen thinning pass over the ridge map; gives how many pixels it removed. */
static int thin_pass(uint8_t *m, int w, int h, int step) {
    int removed = 0;
    uint8_t *del = calloc((size_t) w * h, 1);
    for (int y = 1; y < h - 1; y++) {
        for (int x = 1; x < w - 1; x++) {
            if (!m[y * w + x]) continue;
            int p[8] = {m[(y - 1) * w + x], m[(y - 1) * w + x + 1], m[y * w + x + 1], m[(y + 1) * w + x + 1],
                        m[(y + 1) * w + x], m[(y + 1) * w + x - 1], m[y * w + x - 1], m[(y - 1) * w + x - 1]};
            int nb = 0, tr = 0;
            for (int k = 0; k < 8; k++) {
                nb += p[k];
                tr += !p[k] && p[(k + 1) % 8];
            }
            int c1 = step == 0 ? p[0] * p[2] * p[4] : p[0] * p[2] * p[6];
            int c2 = step == 0 ? p[2] * p[4] * p[6] : p[0] * p[4] * p[6];
            if (nb >= 2 && nb <= 6 && tr == 1 && c1 == 0 && c2 == 0) {
                del[y * w + x] = 1;
                removed++;
            }
        }
    }
    for (int i = 0; i < w * h; i++) {
        if (del[i]) m[i] = 0;
    }
    free(del);
    return removed;
}

typedef struct {
    int x, y, type, angle;
} minutia_t;

static int find_minutiae(const uint8_t *img, int w, int h, const blocks_t *b, minutia_t *out) {
    uint8_t *m = calloc((size_t) w * h, 1);
    for (int y = 0; y < b->bh * BLOCK; y++) {
        for (int x = 0; x < b->bw * BLOCK; x++) {
            int i = (y / BLOCK) * b->bw + x / BLOCK;
            m[y * w + x] = b->foreground[i] && img[y * w + x] < b->mean[i];
        }
    }
    while (thin_pass(m, w, h, 0) + thin_pass(m, w, h, 1) > 0) {
    }
    int count = 0;
    for (int y = BLOCK; y < h - BLOCK && count < MAX_MINUTIAE; y++) {
        for (int x = BLOCK; x < w - BLOCK && count < MAX_MINUTIAE; x++) {
            if (!m[y * w + x]) continue;
            int bx = x / BLOCK, by = y / BLOCK;
            if (bx >= b->bw - 1 || by >= b->bh - 1) continue;
            /* only well inside the finger: all eight neighbouring blocks are foreground */
            int inside = 1;
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++)
                    inside &= b->foreground[(by + dy) * b->bw + bx + dx];
            if (!inside) continue;
            int p[8] = {m[(y - 1) * w + x], m[(y - 1) * w + x + 1], m[y * w + x + 1], m[(y + 1) * w + x + 1],
                        m[(y + 1) * w + x], m[(y + 1) * w + x - 1], m[y * w + x - 1], m[(y - 1) * w + x - 1]};
            int cn = 0;
            for (int k = 0; k < 8; k++) cn += abs(p[k] - p[(k + 1) % 8]);
            cn /= 2;
            if (cn != 1 && cn != 3) continue;
            int near = 0;
            for (int k = 0; k < count; k++)
                near |= abs(out[k].x - x) < 10 && abs(out[k].y - y) < 10;
            if (near) continue;
            double a = b->angle[by * b->bw + bx];
            int units = (int) lround(fmod(a * 180 / M_PI + 360, 360) / 1.40625) % 256;
            out[count].x = x;
            out[count].y = y;
            out[count].type = cn == 1 ? 1 : 2; /* ISO: 01 ridge ending, 10 bifurcation */
            out[count].angle = units;
            count++;
        }
    }
    free(m);
    return count;
}

static void put16(uint8_t *p, int v) {
    p[0] = (uint8_t) (v >> 8);
    p[1] = (uint8_t) v;
}

static void put32(uint8_t *p, uint32_t v) {
    p[0] = (uint8_t) (v >> 24);
    p[1] = (uint8_t) (v >> 16);
    p[2] = (uint8_t) (v >> 8);
    p[3] = (uint8_t) v;
}

static int ppcm(int dpi) {
    return (int) lround(dpi / 2.54);
}

uint8_t *fp_iso_fmr(const uint8_t *img, int w, int h, int dpi, int finger, int *len) {
    minutia_t mins[MAX_MINUTIAE];
    int count = 0, quality = 0;
    if (w >= 3 * BLOCK && h >= 3 * BLOCK) {
        blocks_t b;
        analyse(img, w, h, &b);
        count = find_minutiae(img, w, h, &b, mins);
        quality = block_quality(&b);
        release(&b);
    }
    *len = 24 + 4 + 6 * count + 2;
    uint8_t *r = calloc(*len, 1);
    memcpy(r, "FMR\0 20\0", 8);
    put32(r + 8, *len);
    put16(r + 14, w);
    put16(r + 16, h);
    put16(r + 18, ppcm(dpi));
    put16(r + 20, ppcm(dpi));
    r[22] = 1;                 /* one finger view */
    r[24] = (uint8_t) finger;  /* view header: position, view/impression, quality, minutiae */
    r[25] = 0;
    r[26] = (uint8_t) quality;
    r[27] = (uint8_t) count;
    for (int k = 0; k < count; k++) {
        uint8_t *p = r + 28 + 6 * k;
        put16(p, (mins[k].type << 14) | (mins[k].x & 0x3fff));
        put16(p + 2, mins[k].y & 0x3fff);
        p[4] = (uint8_t) mins[k].angle;
        p[5] = (uint8_t) quality;
    }
    return r; /* extended data length (last two bytes) stays 0 */
}

uint8_t *fp_iso_fir(const uint8_t *data, int datalen, const uint8_t *img, int w, int h, int dpi,
                    int finger, int unit, int alg, int *len) {
    *len = 32 + 14 + datalen;
    uint8_t *r = calloc(*len, 1);
    memcpy(r, (const uint8_t[]) {'F', 'I', 'R', 0, '0', '1', '0', 0}, 8);
    r[8] = 0; /* record length: 6 bytes */
    r[9] = 0;
    put32(r + 10, *len);
    put16(r + 16, 31);         /* image acquisition level */
    r[18] = 1;                 /* one finger */
    r[19] = (uint8_t) unit;
    int res = unit == 2 ? ppcm(dpi) : dpi;
    put16(r + 20, res);
    put16(r + 22, res);
    put16(r + 24, res);
    put16(r + 26, res);
    r[28] = 8;                 /* pixel depth */
    r[29] = (uint8_t) alg;
    put32(r + 32, 14 + datalen);
    r[36] = (uint8_t) finger;
    r[37] = 1;                 /* views */
    r[38] = 1;                 /* view number */
    r[39] = (uint8_t) fp_quality(img, w, h);
    r[40] = 0;                 /* live-scan plain */
    put16(r + 41, w);
    put16(r + 43, h);
    memcpy(r + 46, data, datalen);
    return r;
}

uint8_t *fp_bmp(const uint8_t *img, int w, int h, int dpi, uint32_t color, int *len) {
    int stride = (w + 3) & ~3;
    int offset = 14 + 40 + 256 * 4;
    *len = offset + stride * h;
    uint8_t *r = calloc(*len, 1);
    int ppm = (int) lround(dpi / 0.0254);
    uint32_t le[] = {(uint32_t) *len, 0, (uint32_t) offset, 40, (uint32_t) w, (uint32_t) h};
    r[0] = 'B';
    r[1] = 'M';
    memcpy(r + 2, &le[0], 4);
    memcpy(r + 10, &le[2], 4);
    memcpy(r + 14, &le[3], 4);
    memcpy(r + 18, &le[4], 4);
    memcpy(r + 22, &le[5], 4);
    r[26] = 1;
    r[28] = 8;
    memcpy(r + 38, &ppm, 4);
    memcpy(r + 42, &ppm, 4);
    r[47] = 1; /* 256 palette entries */
    for (int i = 0; i < 256; i++) {
        uint8_t *p = r + 54 + 4 * i;
        int cr = (color >> 16) & 0xff, cg = (color >> 8) & 0xff, cb = color & 0xff;
        p[0] = (uint8_t) (cb + (255 - cb) * i / 255);
        p[1] = (uint8_t) (cg + (255 - cg) * i / 255);
        p[2] = (uint8_t) (cr + (255 - cr) * i / 255);
    }
    for (int y = 0; y < h; y++) {
        memcpy(r + offset + (size_t) (h - 1 - y) * stride, img + (size_t) y * w, w);
    }
    return r;
}

uint8_t *fp_wsq(const uint8_t *img, int w, int h, int ppi, const char *comment, int *len) {
    int clen = comment ? (int) strlen(comment) : 0;
    int datalen = w * h;
    *len = 2 + (4 + clen) + (2 + 17) + (2 + 4 + datalen) + 2;
    uint8_t *r = calloc(*len, 1), *p = r;
    put16(p, 0xffa0); p += 2;                        /* SOI */
    put16(p, 0xffa8); put16(p + 2, 2 + clen);        /* COM */
    memcpy(p + 4, comment, clen); p += 4 + clen;
    put16(p, 0xffa2); put16(p + 2, 17);              /* SOF: black, white, height, width, ppi */
    p[4] = 0; p[5] = 255; put16(p + 6, h); put16(p + 8, w); put16(p + 10, ppi);
    p += 2 + 17;
    put16(p, 0xffa3); put32(p + 2, datalen);          /* pixel block */
    memcpy(p + 6, img, datalen); p += 6 + datalen;
    put16(p, 0xffa1);                                 /* EOI */
    return r;
}

jbyteArray fp_jbytes(JNIEnv *env, const uint8_t *data, int len) {
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) data);
    return a;
}

uint8_t *fp_copy(JNIEnv *env, jbyteArray array, int *len) {
    *len = (*env)->GetArrayLength(env, array);
    uint8_t *r = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *) r);
    return r;
}

char *fp_property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
    if (value == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *r = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return r;
}

uint8_t *fp_read_pgm(const char *path, int *w, int *h) {
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (f == NULL) {
        return NULL;
    }
    int maxval = 0;
    uint8_t *r = NULL;
    if (fscanf(f, "P5 %d %d %d", w, h, &maxval) == 3 && maxval == 255 && *w > 0 && *h > 0 && fgetc(f) != EOF) {
        r = malloc((size_t) *w * *h);
        if (fread(r, 1, (size_t) *w * *h, f) != (size_t) *w * *h) {
            free(r);
            r = NULL;
        }
    }
    fclose(f);
    return r;
}

jobject fp_result(JNIEnv *env, const char *className, int error, jobject data) {
    jclass c = (*env)->FindClass(env, className);
    jobject r = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    (*env)->SetIntField(env, r, (*env)->GetFieldID(env, c, "error", "I"), error);
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, c, "data", "Ljava/lang/Object;"), data);
    return r;
}
