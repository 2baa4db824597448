/* Stand-in for the app's native core (libplata_node), written from its Kotlin callers; not the real core.
 * SHA-256 (FIPS 180-4), bech32m addresses with the human part "plata" (as Address.kt checks them),
 * the 24 backup words and base32. */
#include "pn.h"
#include <string.h>
#include <ctype.h>

static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};
#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void block(Sha *s, const uint8_t *p) {
    uint32_t w[64], a, b, c, d, e, f, g, h;
    for (int i = 0; i < 16; i++) w[i] = (uint32_t)p[4 * i] << 24 | (uint32_t)p[4 * i + 1] << 16 | (uint32_t)p[4 * i + 2] << 8 | p[4 * i + 3];
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    a = s->h[0]; b = s->h[1]; c = s->h[2]; d = s->h[3]; e = s->h[4]; f = s->h[5]; g = s->h[6]; h = s->h[7];
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = h + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
        uint32_t t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        h = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    s->h[0] += a; s->h[1] += b; s->h[2] += c; s->h[3] += d; s->h[4] += e; s->h[5] += f; s->h[6] += g; s->h[7] += h;
}
void sha_init(Sha *s) {
    static const uint32_t H0[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    memcpy(s->h, H0, sizeof H0); s->len = 0; s->fill = 0;
}
void sha_add(Sha *s, const void *d, size_t n) {
    const uint8_t *p = d; s->len += n;
    while (n) {
        size_t k = 64 - s->fill; if (k > n) k = n;
        memcpy(s->buf + s->fill, p, k); s->fill += k; p += k; n -= k;
        if (s->fill == 64) { block(s, s->buf); s->fill = 0; }
    }
}
void sha_end(Sha *s, uint8_t out[32]) {
    uint64_t bits = s->len * 8; uint8_t pad = 0x80, z = 0;
    sha_add(s, &pad, 1);
    while (s->fill != 56) sha_add(s, &z, 1);
    uint8_t L[8]; for (int i = 0; i < 8; i++) L[i] = (uint8_t)(bits >> (56 - 8 * i));
    sha_add(s, L, 8);
    for (int i = 0; i < 8; i++) { out[4 * i] = (uint8_t)(s->h[i] >> 24); out[4 * i + 1] = (uint8_t)(s->h[i] >> 16); out[4 * i + 2] = (uint8_t)(s->h[i] >> 8); out[4 * i + 3] = (uint8_t)s->h[i]; }
}
void sha256(const void *d, size_t n, uint8_t out[32]) { Sha s; sha_init(&s); sha_add(&s, d, n); sha_end(&s, out); }
void sha_hex(const void *d, size_t n, char out[65]) { uint8_t h[32]; sha256(d, n, h); hex_enc(h, 32, out); }

/* ---- bech32m ---- */
static const char *CS = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";
static uint32_t polymod(const uint8_t *v, size_t n) {
    static const uint32_t G[5] = {0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3};
    uint32_t chk = 1;
    for (size_t i = 0; i < n; i++) {
        uint32_t top = chk >> 25; chk = ((chk & 0x1ffffff) << 5) ^ v[i];
        for (int j = 0; j < 5; j++) if ((top >> j) & 1) chk ^= G[j];
    }
    return chk;
}
#define BECH32M 0x2bc830a3u
static size_t hrp_expand(uint8_t *v) {
    const char *h = "plata"; size_t n = 0;
    for (int i = 0; i < 5; i++) v[n++] = (uint8_t)(h[i] >> 5);
    v[n++] = 0;
    for (int i = 0; i < 5; i++) v[n++] = (uint8_t)(h[i] & 31);
    return n;
}
int addr_encode(const uint8_t pub[32], char out[65]) {
    uint8_t data[52], v[11 + 52 + 6]; int nd = 0; uint32_t acc = 0; int bits = 0;
    for (int i = 0; i < 32; i++) { acc = acc << 8 | pub[i]; bits += 8; while (bits >= 5) { bits -= 5; data[nd++] = (acc >> bits) & 31; } }
    if (bits) data[nd++] = (acc << (5 - bits)) & 31; /* 4 zero padding bits */
    size_t n = hrp_expand(v);
    memcpy(v + n, data, 52); n += 52; memset(v + n, 0, 6);
    uint32_t pm = polymod(v, n + 6) ^ BECH32M;
    memcpy(out, "plata1", 6);
    for (int i = 0; i < 52; i++) out[6 + i] = CS[data[i]];
    for (int i = 0; i < 6; i++) out[58 + i] = CS[(pm >> (5 * (5 - i))) & 31];
    out[64] = 0;
    return 0;
}
int addr_decode(const char *a, uint8_t pub[32]) {
    char s[65]; size_t n = strlen(a);
    while (n && isspace((unsigned char)a[n - 1])) n--;
    while (n && isspace((unsigned char)*a)) { a++; n--; }
    if (n != 64) return -1;
    int lo = 0, up = 0;
    for (size_t i = 0; i < 64; i++) { if (islower((unsigned char)a[i])) lo = 1; if (isupper((unsigned char)a[i])) up = 1; s[i] = (char)tolower((unsigned char)a[i]); }
    s[64] = 0;
    if ((lo && up) || strncmp(s, "plata1", 6)) return -1;
    uint8_t v[11 + 58]; size_t k = hrp_expand(v);
    for (int i = 0; i < 58; i++) { const char *p = strchr(CS, s[6 + i]); if (!p || !s[6 + i]) return -1; v[k + i] = (uint8_t)(p - CS); }
    if (polymod(v, k + 58) != BECH32M) return -1;
    if (v[k + 51] & 0xF) return -1;
    uint32_t acc = 0; int bits = 0, nb = 0;
    for (int i = 0; i < 52; i++) { acc = acc << 5 | v[k + i]; bits += 5; if (bits >= 8) { bits -= 8; if (nb < 32) pub[nb++] = (uint8_t)(acc >> bits); } }
    return nb == 32 ? 0 : -1;
}
int addr_valid(const char *a) { uint8_t p[32]; return addr_decode(a, p) == 0; }

/* ---- the 24 backup words: each word carries 11 bits as consonant, vowel, consonant, vowel (16*4*8*4 = 2048) ---- */
static const char *C1 = "bdfghjklmnprstvz", *V1 = "aeio", *C2 = "bdklmnrs", *V2 = "aiou";
void word_at(int idx, char out[5]) {
    out[0] = C1[(idx >> 7) & 15]; out[1] = V1[(idx >> 5) & 3]; out[2] = C2[(idx >> 2) & 7]; out[3] = V2[idx & 3]; out[4] = 0;
}
static int word_index(const char *w, size_t n) {
    if (n != 4) return -1;
    const char *a = strchr(C1, w[0]), *b = strchr(V1, w[1]), *c = strchr(C2, w[2]), *d = strchr(V2, w[3]);
    if (!a || !b || !c || !d || !w[0] || !w[1] || !w[2] || !w[3]) return -1;
    return (int)((a - C1) << 7 | (b - V1) << 5 | (c - C2) << 2 | (d - V2));
}
void words_of_seed(const uint8_t seed[32], SB *out) {
    uint8_t all[33], h[32]; sha256(seed, 32, h);
    memcpy(all, seed, 32); all[32] = h[0];
    for (int i = 0; i < 24; i++) {
        int idx = 0;
        for (int b = 0; b < 11; b++) { int bit = i * 11 + b; idx = idx << 1 | ((all[bit / 8] >> (7 - bit % 8)) & 1); }
        char w[5]; word_at(idx, w);
        if (i) sb_add(out, " ");
        sb_add(out, w);
    }
}
int seed_of_words(const char *text, uint8_t seed[32]) {
    uint8_t all[33] = {0}; int nw = 0; const char *p = text;
    for (;;) {
        while (*p && !isalpha((unsigned char)*p)) { if (!isspace((unsigned char)*p) && *p != ',' && *p != '.' && !isdigit((unsigned char)*p)) return -1; p++; }
        if (!*p) break;
        char w[16]; size_t n = 0;
        while (isalpha((unsigned char)*p)) { if (n < 15) w[n] = (char)tolower((unsigned char)*p); n++; p++; }
        if (n > 15) return -1;
        w[n] = 0;
        int idx = word_index(w, n);
        if (idx < 0 || nw >= 24) return -1;
        for (int b = 0; b < 11; b++) { int bit = nw * 11 + b; if ((idx >> (10 - b)) & 1) all[bit / 8] |= (uint8_t)(1 << (7 - bit % 8)); }
        nw++;
    }
    if (nw != 24) return -1;
    uint8_t h[32]; sha256(all, 32, h);
    if (h[0] != all[32]) return -1;
    memcpy(seed, all, 32);
    return 0;
}

void base32(const uint8_t *in, size_t n, char *out, size_t chars) {
    static const char *A = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    uint32_t acc = 0; int bits = 0; size_t o = 0;
    for (size_t i = 0; i < n && o < chars; i++) { acc = acc << 8 | in[i]; bits += 8; while (bits >= 5 && o < chars) { bits -= 5; out[o++] = A[(acc >> bits) & 31]; } }
    out[o] = 0;
}
