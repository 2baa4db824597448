/* Stand-in for the app's native core (libplata_node), written from its Kotlin callers; not the real core.
 * Plumbing: the thread-local error, a string builder, a small JSON reader, files, bytes and locks. */
#include "pn.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <fcntl.h>
#include <unistd.h>
#include <time.h>
#include <sys/stat.h>
#include <sys/file.h>

static __thread char *t_err;

void err_clear(void) { free(t_err); t_err = NULL; }
const char *err_get(void) { return t_err; }
void err_set(const char *fmt, ...) {
    va_list ap; char buf[1024];
    va_start(ap, fmt); vsnprintf(buf, sizeof buf, fmt, ap); va_end(ap);
    free(t_err); t_err = xstrdup(buf);
}

void *xcalloc(size_t n, size_t sz) { void *p = calloc(n ? n : 1, sz ? sz : 1); if (!p) { crash_note("out of memory"); abort(); } return p; }
void *xrealloc(void *p, size_t sz) { p = realloc(p, sz ? sz : 1); if (!p) { crash_note("out of memory"); abort(); } return p; }
char *xstrdup(const char *s) { size_t n = strlen(s ? s : ""); char *d = xcalloc(n + 1, 1); memcpy(d, s ? s : "", n); return d; }

void scpy(char *d, size_t n, const char *s) { size_t k = strlen(s ? s : ""); if (k >= n) k = n - 1; memcpy(d, s ? s : "", k); d[k] = 0; }

void sb_addn(SB *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) { b->cap = (b->n + n + 1) * 2 + 64; b->s = xrealloc(b->s, b->cap); }
    memcpy(b->s + b->n, s, n); b->n += n; b->s[b->n] = 0;
}
void sb_add(SB *b, const char *s) { sb_addn(b, s, strlen(s)); }
void sb_addf(SB *b, const char *fmt, ...) {
    va_list ap; va_start(ap, fmt); int n = vsnprintf(NULL, 0, fmt, ap); va_end(ap);
    char *t = xcalloc(n + 1, 1); va_start(ap, fmt); vsnprintf(t, n + 1, fmt, ap); va_end(ap);
    sb_addn(b, t, n); free(t);
}
void sb_str(SB *b, const char *s) {
    sb_add(b, "\"");
    for (const unsigned char *p = (const unsigned char *)(s ? s : ""); *p; p++) {
        if (*p == '"' || *p == '\\') { char e[3] = {'\\', (char)*p, 0}; sb_add(b, e); }
        else if (*p == '\n') sb_add(b, "\\n");
        else if (*p == '\r') sb_add(b, "\\r");
        else if (*p == '\t') sb_add(b, "\\t");
        else if (*p < 0x20) sb_addf(b, "\\u%04x", *p);
        else sb_addn(b, (const char *)p, 1);
    }
    sb_add(b, "\"");
}
void sb_comma(SB *b) { if (b->n && b->s[b->n - 1] != '{' && b->s[b->n - 1] != '[') sb_add(b, ","); }
void sb_kv_i(SB *b, const char *k, int64_t v) { sb_comma(b); sb_addf(b, "\"%s\":%lld", k, (long long)v); }
void sb_kv_s(SB *b, const char *k, const char *v) { sb_comma(b); sb_addf(b, "\"%s\":", k); sb_str(b, v); }
void sb_kv_b(SB *b, const char *k, int v) { sb_comma(b); sb_addf(b, "\"%s\":%s", k, v ? "true" : "false"); }
char *sb_done(SB *b) { char *s = b->s ? b->s : xstrdup(""); b->s = NULL; b->n = b->cap = 0; return s; }

/* ---- JSON reader ---- */
typedef struct { const char *p; int bad; } JP;
static void ws(JP *x) { while (*x->p == ' ' || *x->p == '\n' || *x->p == '\r' || *x->p == '\t') x->p++; }
static J *jnew(int t) { J *j = xcalloc(1, sizeof(J)); j->t = t; return j; }
static void put_utf8(SB *b, unsigned c) {
    char o[4]; int n;
    if (c < 0x80) { o[0] = (char)c; n = 1; }
    else if (c < 0x800) { o[0] = (char)(0xC0 | c >> 6); o[1] = (char)(0x80 | (c & 63)); n = 2; }
    else { o[0] = (char)(0xE0 | c >> 12); o[1] = (char)(0x80 | ((c >> 6) & 63)); o[2] = (char)(0x80 | (c & 63)); n = 3; }
    sb_addn(b, o, n);
}
static char *pstr(JP *x) {
    SB b = {0}; x->p++;
    while (*x->p && *x->p != '"') {
        if (*x->p == '\\') {
            x->p++; char c = *x->p;
            if (c == 'n') sb_add(&b, "\n"); else if (c == 't') sb_add(&b, "\t"); else if (c == 'r') sb_add(&b, "\r");
            else if (c == 'b') sb_add(&b, "\b"); else if (c == 'f') sb_add(&b, "\f");
            else if (c == 'u') { unsigned v = 0; for (int i = 1; i <= 4; i++) { char h = x->p[i]; v = v * 16 + (h >= 'a' ? h - 'a' + 10 : h >= 'A' ? h - 'A' + 10 : h - '0'); } put_utf8(&b, v); x->p += 4; }
            else if (c) sb_addn(&b, &c, 1);
            if (*x->p) x->p++;
        } else sb_addn(&b, x->p++, 1);
    }
    if (*x->p != '"') x->bad = 1; else x->p++;
    return sb_done(&b);
}
static J *pval(JP *x, int depth) {
    ws(x);
    if (depth > 64) { x->bad = 1; return NULL; }
    char c = *x->p; J *j;
    if (c == '{' || c == '[') {
        int obj = c == '{'; j = jnew(obj ? J_OBJ : J_ARR); x->p++; ws(x);
        if (*x->p == (obj ? '}' : ']')) { x->p++; return j; }
        for (;;) {
            char *k = NULL; ws(x);
            if (obj) { if (*x->p != '"') { x->bad = 1; return j; } k = pstr(x); ws(x); if (*x->p != ':') { free(k); x->bad = 1; return j; } x->p++; }
            J *v = pval(x, depth + 1);
            j->v = xrealloc(j->v, sizeof(J *) * (j->len + 1)); j->k = xrealloc(j->k, sizeof(char *) * (j->len + 1));
            j->v[j->len] = v; j->k[j->len] = k; j->len++;
            if (x->bad) return j;
            ws(x);
            if (*x->p == ',') { x->p++; continue; }
            if (*x->p == (obj ? '}' : ']')) { x->p++; return j; }
            x->bad = 1; return j;
        }
    }
    if (c == '"') { j = jnew(J_STR); j->s = pstr(x); return j; }
    if (!strncmp(x->p, "true", 4)) { x->p += 4; j = jnew(J_BOOL); j->i = 1; return j; }
    if (!strncmp(x->p, "false", 5)) { x->p += 5; return jnew(J_BOOL); }
    if (!strncmp(x->p, "null", 4)) { x->p += 4; return jnew(J_NULL); }
    if (c == '-' || (c >= '0' && c <= '9')) {
        char *e; j = jnew(J_NUM); j->n = strtod(x->p, &e);
        j->i = strtoll(x->p, NULL, 10);
        if (e == x->p) x->bad = 1;
        x->p = e; return j;
    }
    x->bad = 1; return NULL;
}
void json_free(J *j) {
    if (!j) return;
    for (int i = 0; i < j->len; i++) { json_free(j->v[i]); if (j->k) free(j->k[i]); }
    free(j->v); free(j->k); free(j->s); free(j);
}
J *json_parse(const char *text) {
    if (!text) return NULL;
    JP x = {text, 0}; J *j = pval(&x, 0); ws(&x);
    if (x.bad || *x.p) { json_free(j); return NULL; }
    return j;
}
J *jget(J *o, const char *key) {
    if (!o || o->t != J_OBJ) return NULL;
    for (int i = 0; i < o->len; i++) if (!strcmp(o->k[i], key)) return o->v[i];
    return NULL;
}
J *jat(J *a, int i) { return a && a->t == J_ARR && i >= 0 && i < a->len ? a->v[i] : NULL; }
int64_t jint(J *o, const char *key, int64_t def) { J *v = key ? jget(o, key) : o; return v && v->t == J_NUM ? v->i : def; }
const char *jstr(J *o, const char *key, const char *def) { J *v = key ? jget(o, key) : o; return v && v->t == J_STR ? v->s : def; }
int jbool(J *o, const char *key, int def) { J *v = jget(o, key); return v && v->t == J_BOOL ? (int)v->i : def; }

/* ---- files ---- */
char *file_read(const char *path, size_t *len) {
    FILE *f = fopen(path, "rb"); if (!f) return NULL;
    SB b = {0}; char buf[65536]; size_t n;
    while ((n = fread(buf, 1, sizeof buf, f)) > 0) sb_addn(&b, buf, n);
    fclose(f);
    if (len) *len = b.n;
    return sb_done(&b);
}
int file_write(const char *path, const void *data, size_t len) {
    char *tmp = pathf("%s.tmp%d.%lx", path, (int)getpid(), (unsigned long)(uintptr_t)&len);
    FILE *f = fopen(tmp, "wb");
    if (!f) { err_set("cannot write %s: %s", path, strerror(errno)); free(tmp); return -1; }
    int ok = fwrite(data, 1, len, f) == len; ok &= fclose(f) == 0;
    if (!ok || rename(tmp, path)) { unlink(tmp); free(tmp); err_set("cannot write %s", path); return -1; }
    free(tmp); return 0;
}
int file_write_str(const char *path, const char *s) { return file_write(path, s, strlen(s)); }
int file_append(const char *path, const char *line) {
    int fd = open(path, O_WRONLY | O_CREAT | O_APPEND, 0600);
    if (fd < 0) { err_set("cannot write %s: %s", path, strerror(errno)); return -1; }
    size_t n = strlen(line); int ok = write(fd, line, n) == (ssize_t)n;
    close(fd); return ok ? 0 : -1;
}
int file_exists(const char *path) { struct stat st; return stat(path, &st) == 0; }
int64_t file_size(const char *path) { struct stat st; return stat(path, &st) ? -1 : (int64_t)st.st_size; }
int mkdirs(const char *path) {
    char *p = xstrdup(path);
    for (char *s = p + 1; *s; s++) if (*s == '/') { *s = 0; mkdir(p, 0700); *s = '/'; }
    int r = mkdir(p, 0700); free(p);
    return r == 0 || errno == EEXIST ? 0 : -1;
}
char *pathf(const char *fmt, ...) {
    va_list ap; va_start(ap, fmt); int n = vsnprintf(NULL, 0, fmt, ap); va_end(ap);
    char *t = xcalloc(n + 1, 1); va_start(ap, fmt); vsnprintf(t, n + 1, fmt, ap); va_end(ap);
    return t;
}
char *dir_of(const char *path) {
    char *d = xstrdup(path); char *s = strrchr(d, '/');
    if (!s) { free(d); return xstrdup("."); }
    if (s == d) s[1] = 0; else *s = 0;
    return d;
}
int64_t now_ms(void) { struct timespec t; clock_gettime(CLOCK_REALTIME, &t); return (int64_t)t.tv_sec * 1000 + t.tv_nsec / 1000000; }
void rand_bytes(uint8_t *out, size_t n) {
    int fd = open("/dev/urandom", O_RDONLY); size_t got = 0;
    while (fd >= 0 && got < n) { ssize_t r = read(fd, out + got, n - got); if (r <= 0) break; got += r; }
    if (fd >= 0) close(fd);
    if (got < n) { crash_note("no random bytes from /dev/urandom"); abort(); }
}
void hex_enc(const uint8_t *in, size_t n, char *out) {
    static const char *H = "0123456789abcdef";
    for (size_t i = 0; i < n; i++) { out[2 * i] = H[in[i] >> 4]; out[2 * i + 1] = H[in[i] & 15]; }
    out[2 * n] = 0;
}
static int hv(char c) { return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1; }
int hex_dec(const char *hex, uint8_t *out, size_t max) {
    size_t n = strlen(hex);
    if (n % 2 || n / 2 > max) return -1;
    for (size_t i = 0; i < n / 2; i++) { int a = hv(hex[2 * i]), b = hv(hex[2 * i + 1]); if (a < 0 || b < 0) return -1; out[i] = (uint8_t)(a * 16 + b); }
    return (int)(n / 2);
}
char *pct_enc(const char *s) {
    SB b = {0}; sb_add(&b, "");
    for (const unsigned char *p = (const unsigned char *)s; *p; p++)
        if (*p == '%' || *p == '\t' || *p == '\n' || *p == '\r') sb_addf(&b, "%%%02X", *p); else sb_addn(&b, (const char *)p, 1);
    return sb_done(&b);
}
char *pct_dec(const char *s) {
    SB b = {0}; sb_add(&b, "");
    for (const char *p = s; *p; p++)
        if (*p == '%' && hv(p[1]) >= 0 && hv(p[2]) >= 0) { char c = (char)(hv(p[1]) * 16 + hv(p[2])); sb_addn(&b, &c, 1); p += 2; }
        else sb_addn(&b, p, 1);
    return sb_done(&b);
}
int split_tabs(char *line, char **f, int max) {
    int n = 0; f[n++] = line;
    for (char *p = line; *p && n < max; p++) if (*p == '\t') { *p = 0; f[n++] = p + 1; }
    return n;
}
int lock_open(const char *dir) {
    char *p = pathf("%s/lock", dir);
    int fd = open(p, O_RDWR | O_CREAT, 0600); free(p);
    if (fd >= 0) flock(fd, LOCK_EX);
    return fd;
}
void lock_close(int fd) { if (fd >= 0) { flock(fd, LOCK_UN); close(fd); } }
