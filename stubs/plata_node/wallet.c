/* Stand-in for the app's native core (libplata_node), written from its Kotlin callers; not the real core.
 * The wallet file {"v":1,"address":…,"sealed":hex | "seed":hex}: 32 random seed bytes, sealed through the
 * keystore callbacks (kind 0) and kept plain only when sealing fails; pub = SHA-256("pub"‖seed); the address
 * is bech32m of pub. The seat key in seatDir/seat-key, sealed with kind 1 the same way. */
#include "pn.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

static pthread_mutex_t w_mu = PTHREAD_MUTEX_INITIALIZER;

void pub_of_seed(const uint8_t seed[32], uint8_t pub[32]) {
    uint8_t m[35]; memcpy(m, "pub", 3); memcpy(m + 3, seed, 32); sha256(m, 35, pub);
}
void usdc_of_pub(const uint8_t pub[32], char out[43]) {
    uint8_t m[36], h[32]; char hx[65]; memcpy(m, "usdc", 4); memcpy(m + 4, pub, 32); sha256(m, 36, h); hex_enc(h, 32, hx);
    snprintf(out, 43, "0x%.40s", hx);
}

/* seal 32 secret bytes with the keystore; writes "sealed" or, when the keystore refuses, "<plain>" into b */
static void put_secret(SB *b, int kind, const char *plain_key, const uint8_t s[32]) {
    uint8_t out[512]; char hx[1025];
    int64_t n = ks_seal(kind, s, 32, out, sizeof out);
    if (n > 28 && n <= (int64_t)sizeof out) { hex_enc(out, (size_t)n, hx); sb_kv_s(b, "sealed", hx); }
    else { hex_enc(s, 32, hx); sb_kv_s(b, plain_key, hx); }
}
static int get_secret(J *j, int kind, const char *plain_key, uint8_t s[32]) {
    uint8_t in[512], out[512];
    const char *pl = jstr(j, plain_key, NULL), *se = jstr(j, "sealed", NULL);
    if (pl) return hex_dec(pl, s, 32) == 32 ? 0 : (err_set("the key in the file is damaged"), -1);
    int n = se ? hex_dec(se, in, sizeof in) : -1;
    if (n < 29) { err_set("the key in the file is damaged"); return -1; }
    int64_t m = ks_open(kind, in, n, out, sizeof out);
    if (m != 32) { err_set("the keystore could not open the %s key", kind ? "seat" : "wallet"); return -1; }
    memcpy(s, out, 32); memset(out, 0, sizeof out);
    return 0;
}

int wallet_make(const char *path, const uint8_t seed[32], Wal *w) {
    pub_of_seed(seed, w->pub); addr_encode(w->pub, w->addr);
    char *d = dir_of(path); mkdirs(d); free(d);
    SB b = {0}; sb_add(&b, "{\"v\":1"); sb_kv_s(&b, "address", w->addr); put_secret(&b, 0, "seed", seed); sb_add(&b, "}\n");
    char *s = sb_done(&b); int r = file_write_str(path, s); free(s);
    return r;
}
int wallet_load(const char *path, Wal *w) {
    char *t = file_read(path, NULL);
    if (!t) { err_set("no wallet at %s", path); return -1; }
    J *j = json_parse(t); free(t);
    const char *a = jstr(j, "address", "");
    int ok = addr_decode(a, w->pub) == 0 && (jget(j, "sealed") || jget(j, "seed"));
    if (ok) scpy(w->addr, sizeof w->addr, a);
    json_free(j);
    if (!ok) { err_set("the wallet file does not open"); return -1; }
    return 0;
}
int wallet_seed(const char *path, uint8_t seed[32]) {
    char *t = file_read(path, NULL);
    if (!t) { err_set("no wallet at %s", path); return -1; }
    J *j = json_parse(t); free(t);
    int r = j ? get_secret(j, 0, "seed", seed) : (err_set("the wallet file does not open"), -1);
    if (!r) { uint8_t p[32], q[32]; pub_of_seed(seed, p); if (addr_decode(jstr(j, "address", ""), q) || memcmp(p, q, 32)) { err_set("the wallet file does not open"); r = -1; } }
    json_free(j);
    return r;
}

API char *plata_wallet_create(const char *root) {
    err_clear();
    Wal w; int r;
    pthread_mutex_lock(&w_mu);
    if (file_exists(root)) { uint8_t seed[32]; r = wallet_load(root, &w) || wallet_seed(root, seed); memset(seed, 0, 32); }   /* opens: the key too */
    else { uint8_t seed[32]; rand_bytes(seed, 32); r = wallet_make(root, seed, &w); memset(seed, 0, 32); }
    pthread_mutex_unlock(&w_mu);
    return r ? NULL : xstrdup(w.addr);
}
API char *plata_wallet_words(const char *root) {
    err_clear();
    uint8_t seed[32];
    if (wallet_seed(root, seed)) return NULL;
    SB b = {0}; words_of_seed(seed, &b); memset(seed, 0, 32);
    return sb_done(&b);
}
API char *plata_wallet_restore(const char *root, const char *words) {
    err_clear();
    uint8_t seed[32]; Wal w;
    if (seed_of_words(words, seed)) { err_set("These words match no wallet. Check spelling and order."); return NULL; }
    pthread_mutex_lock(&w_mu); int r = wallet_make(root, seed, &w); pthread_mutex_unlock(&w_mu);
    memset(seed, 0, 32);
    return r ? NULL : xstrdup(w.addr);
}
API char *plata_random_words(int32_t n) {
    err_clear();
    if (n <= 0 || n > 4096) { err_set("word count out of range"); return NULL; }
    SB b = {0}; sb_add(&b, "");
    for (int i = 0; i < n; i++) { uint8_t r[2]; char w[5]; rand_bytes(r, 2); word_at((r[0] << 8 | r[1]) & 2047, w); if (i) sb_add(&b, " "); sb_add(&b, w); }
    return sb_done(&b);
}
/* the release-signing key: any JSON object, kept as given; publish binds the network to its hash */
API char *plata_key_import(const char *json, const char *root) {
    err_clear();
    J *j = json_parse(json); int ok = j && j->t == J_OBJ && j->len > 0; json_free(j);
    if (!ok) { err_set("not a key: a JSON object is expected"); return NULL; }
    char *d = dir_of(root); mkdirs(d); free(d);
    if (file_write_str(root, json)) return NULL;
    char id[65]; sha_hex(json, strlen(json), id);
    SB b = {0}; sb_add(&b, "{"); sb_kv_b(&b, "ok", 1); sb_kv_s(&b, "key_id", id); sb_add(&b, "}");
    return sb_done(&b);
}

/* the seat key id: SHA-256("seat"‖key), 64 lowercase hex; the key is made on demand when create is set */
char *seat_key_id(const char *seatDir, int create) {
    char *p = pathf("%s/seat-key", seatDir), *t = file_read(p, NULL), *id = NULL;
    J *j = json_parse(t);
    if (jstr(j, "id", NULL) && strlen(jstr(j, "id", "")) == 64) id = xstrdup(jstr(j, "id", ""));
    else if (create) {
        pthread_mutex_lock(&w_mu);
        uint8_t k[36]; char hx[65]; memcpy(k, "seat", 4); rand_bytes(k + 4, 32); sha_hex(k, 36, hx);
        mkdirs(seatDir);
        SB b = {0}; sb_add(&b, "{"); sb_kv_s(&b, "id", hx); put_secret(&b, 1, "key", k + 4); sb_add(&b, "}\n");
        char *s = sb_done(&b);
        if (!file_exists(p) && !file_write_str(p, s)) id = xstrdup(hx);
        free(s); memset(k, 0, sizeof k);
        pthread_mutex_unlock(&w_mu);
        if (!id) { json_free(j); free(t); free(p); return seat_key_id(seatDir, 0); }
    } else err_set("no seat key in %s", seatDir);
    json_free(j); free(t); free(p);
    return id;
}
API char *plata_seat_key_id(const char *seatDir) { err_clear(); return seat_key_id(seatDir, 0); }

/* the wallet's own local data (invitations, offline notes): <walletPath>.d/<address>/<name> */
char *local_path(const char *wallet, const Wal *w, const char *name) {
    char *d = pathf("%s.d/%s", wallet, w->addr); mkdirs(d);
    char *p = pathf("%s/%s", d, name); free(d);
    return p;
}
