/* Stand-in for the app's native core (libplata_node), written from its Kotlin callers; not the real core.
 * Offline reserve and nearby payments. The reserve is on the ledger (OFFRES: spend = guarantee = wanted, fee 1,000;
 * OFFSTOP; OFFCLAIM credits a receiver from a payer's reserve, once per note). The phone keeps its side in
 * <walletPath>.d/<address>/offline.json: wanted, stop_wanted, the reserve as last synced, the current hello,
 * the notes made and the notes received. hello = "PNH1"‖16 random bytes‖the receiver's public key; tag = SHA-256(hello);
 * a note is sealed to the tag with a SHA-256 keystream and a 16-byte check. */
#include "pn.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define OFF_FEE 1000
#define OFF_MIN 10000
#define RECORD_MS (23LL * 86400000LL - 3600000LL)

typedef struct { char id[33], other[72]; int64_t amount; char *sealed; int delivered, rejected; } Note;
typedef struct {
    int64_t wanted, record_ms, spend, guar, paid, stop_ms; int stop_wanted, has, stopped;
    char hello[200]; Note *made; int nm; Note *got; int ng;
} Off;

static void notes_load(J *a, Note **out, int *n) {
    *n = a && a->t == J_ARR ? a->len : 0; *out = xcalloc(*n + 1, sizeof(Note));
    for (int i = 0; i < *n; i++) {
        J *e = jat(a, i); Note *t = &(*out)[i];
        scpy(t->id, sizeof t->id, jstr(e, "id", "")); scpy(t->other, sizeof t->other, jstr(e, "other", ""));
        t->amount = jint(e, "amount", 0); t->sealed = xstrdup(jstr(e, "sealed", "")); t->delivered = jbool(e, "delivered", 0); t->rejected = jbool(e, "rejected", 0);
    }
}
static void off_load(const char *p, Off *o) {
    memset(o, 0, sizeof *o);
    char *t = file_read(p, NULL); J *j = json_parse(t); free(t);
    o->wanted = jint(j, "wanted", 0); o->stop_wanted = jbool(j, "stop_wanted", 0); o->record_ms = jint(j, "record_ms", 0);
    o->has = jbool(j, "has_reserve", 0); o->spend = jint(j, "spend", 0); o->guar = jint(j, "guarantee", 0); o->paid = jint(j, "paid", 0);
    o->stopped = jbool(j, "stopped", 0); o->stop_ms = jint(j, "stopped_at_ms", 0); scpy(o->hello, sizeof o->hello, jstr(j, "hello", ""));
    notes_load(jget(j, "made"), &o->made, &o->nm); notes_load(jget(j, "got"), &o->got, &o->ng);
    json_free(j);
}
static void notes_json(SB *b, const char *k, Note *t, int n) {
    sb_addf(b, ",\"%s\":[", k);
    for (int i = 0; i < n; i++) {
        sb_comma(b); sb_add(b, "{"); sb_kv_s(b, "id", t[i].id); sb_kv_s(b, "other", t[i].other); sb_kv_i(b, "amount", t[i].amount);
        sb_kv_s(b, "sealed", t[i].sealed); sb_kv_b(b, "delivered", t[i].delivered); sb_kv_b(b, "rejected", t[i].rejected); sb_add(b, "}");
    }
    sb_add(b, "]");
}
static int off_save(const char *p, Off *o) {
    SB b = {0}; sb_add(&b, "{"); sb_kv_i(&b, "wanted", o->wanted); sb_kv_b(&b, "stop_wanted", o->stop_wanted); sb_kv_i(&b, "record_ms", o->record_ms);
    sb_kv_b(&b, "has_reserve", o->has); sb_kv_i(&b, "spend", o->spend); sb_kv_i(&b, "guarantee", o->guar); sb_kv_i(&b, "paid", o->paid);
    sb_kv_b(&b, "stopped", o->stopped); sb_kv_i(&b, "stopped_at_ms", o->stop_ms); sb_kv_s(&b, "hello", o->hello);
    notes_json(&b, "made", o->made, o->nm); notes_json(&b, "got", o->got, o->ng); sb_add(&b, "}");
    int r = file_write(p, b.s, b.n); free(b.s); return r;
}
static void off_free(Off *o) {
    for (int i = 0; i < o->nm; i++) free(o->made[i].sealed);
    for (int i = 0; i < o->ng; i++) free(o->got[i].sealed);
    free(o->made); free(o->got);
}
static int64_t off_left(Off *o) {
    int64_t out = 0; for (int i = 0; i < o->nm; i++) if (!o->made[i].delivered) out += o->made[i].amount;
    int64_t l = o->spend - o->paid - out; return l > 0 ? l : 0;
}
static void status_json(Off *o, SB *b) {
    int64_t in = 0; int und = 0;
    for (int i = 0; i < o->ng; i++) if (!o->got[i].delivered && !o->got[i].rejected) { in += o->got[i].amount; und++; }
    for (int i = 0; i < o->nm; i++) und += !o->made[i].delivered;
    sb_add(b, "{"); sb_kv_b(b, "has_reserve", o->has); sb_kv_i(b, "spend", o->spend); sb_kv_i(b, "guarantee", o->guar); sb_kv_i(b, "paid", o->paid);
    sb_kv_b(b, "stopped", o->stopped); sb_kv_i(b, "record_ms", o->record_ms); sb_kv_i(b, "left", o->stopped ? 0 : off_left(o)); sb_kv_i(b, "incoming", in);
    sb_add(b, ",\"made\":[");
    for (int i = 0; i < o->nm; i++) { sb_comma(b); sb_addf(b, "{\"amount\":%lld,\"delivered\":%s}", (long long)o->made[i].amount, o->made[i].delivered ? "true" : "false"); }
    sb_addf(b, "],\"undelivered\":%d", und); sb_kv_i(b, "wanted", o->wanted); sb_kv_b(b, "stop_wanted", o->stop_wanted);
    if (o->stopped) sb_kv_i(b, "stopped_at_ms", o->stop_ms); else sb_add(b, ",\"stopped_at_ms\":null");
    sb_add(b, "}");
}
static char *off_path(const char *wallet, Wal *w) { return wallet_load(wallet, w) ? NULL : local_path(wallet, w, "offline.json"); }
/* the phone's side is loaded, changed and saved under its folder's lock, so a want, a nearby payment and a sync
 * that overlap keep each other's change */
static int off_lock(const char *p) { char *d = dir_of(p); int fd = lock_open(d); free(d); return fd; }

API char *plata_offline_status(const char *genesis, const char *wallet) {
    err_clear(); (void)genesis;
    Wal w; char *p = off_path(wallet, &w); if (!p) return NULL;
    Off o; off_load(p, &o); SB b = {0}; status_json(&o, &b); off_free(&o); free(p);
    return sb_done(&b);
}
API int32_t plata_offline_want(const char *genesis, const char *wallet, int64_t amount) {
    err_clear(); (void)genesis;
    if (amount < OFF_MIN) { err_set("at least %d units", OFF_MIN); return 1; }
    Wal w; char *p = off_path(wallet, &w); if (!p) return 1;
    int lk = off_lock(p); Off o; off_load(p, &o); o.wanted = amount; o.stop_wanted = 0; int r = off_save(p, &o); lock_close(lk); off_free(&o); free(p);
    return r ? 1 : 0;
}
API int32_t plata_offline_stop(const char *genesis, const char *wallet) {
    err_clear(); (void)genesis;
    Wal w; char *p = off_path(wallet, &w); if (!p) return 1;
    int lk = off_lock(p); Off o; off_load(p, &o); o.stop_wanted = 1; o.wanted = 0; int r = off_save(p, &o); lock_close(lk); off_free(&o); free(p);
    return r ? 1 : 0;
}
static int claimed(Ledger *l, const char *id) {
    for (int i = 1; i < l->nl; i++) if (!strcmp(l->L[i].kind, "OFFCLAIM")) { const char *s = strchr(l->L[i].extra, ' '); if (s && !strcmp(s + 1, id)) return 1; }
    return 0;
}
/* hands one note to the ledger: 1 delivered (now or before), 0 refused (beyond the payer's reserve) */
static int deliver(Ledger *l, const char *me, const char *payer, const char *rcv, Note *t) {
    if (claimed(l, t->id)) return 1;
    Acct *p = acct_of(l, payer, 0);
    if (!p || !p->off_has || p->off_paid + t->amount > p->off_spend || t->amount <= 0) return 0;
    char ex[120]; snprintf(ex, sizeof ex, "%s %s", rcv, t->id);
    if (ledger_append(l, "OFFCLAIM", me, payer, t->amount, 0, ex)) return -1;
    p->off_paid += t->amount;
    return 1;
}
API char *plata_offline_sync(const char *relay, const char *genesis, const char *wallet) {
    err_clear();
    Wal w; char *p = off_path(wallet, &w); if (!p) return NULL;
    int lk = off_lock(p);
    Op op; if (op_begin(&op, relay, genesis, wallet)) { op_end(&op); lock_close(lk); free(p); return NULL; }
    Off o; off_load(p, &o);
    int newly = 0, notpaid = 0, aside = 0;
    Acct *a = acct_of(op.l, w.addr, 0);
    if (o.wanted > 0) {
        if (free_bal(a) >= 2 * o.wanted + OFF_FEE) { if (!ledger_append(op.l, "OFFRES", w.addr, "", o.wanted, OFF_FEE, "")) { aside = 1; o.wanted = 0; } }
        else err_set("Not enough PLATA to set aside (fee included)");
    }
    if (o.stop_wanted) { if (a && a->off_has && !a->off_stopped) ledger_append(op.l, "OFFSTOP", w.addr, "", 0, 0, ""); o.stop_wanted = 0; }
    /* what was taken is saved before the network lock is let go, so it is not taken again should the network not
     * reopen; then reload after the reserve changed, so claims see it */
    off_save(p, &o); op_end(&op); if (op_begin(&op, relay, genesis, wallet)) { op_end(&op); lock_close(lk); off_free(&o); free(p); return NULL; }
    for (int i = 0; i < o.nm; i++) if (!o.made[i].delivered) { int r = deliver(op.l, w.addr, w.addr, o.made[i].other, &o.made[i]); if (r > 0) { o.made[i].delivered = 1; newly++; } }
    for (int i = 0; i < o.ng; i++) if (!o.got[i].delivered && !o.got[i].rejected) {
        int r = deliver(op.l, w.addr, o.got[i].other, w.addr, &o.got[i]);
        if (r > 0) { o.got[i].delivered = 1; newly++; } else if (r == 0) { o.got[i].rejected = 1; notpaid++; }
    }
    op_end(&op);
    Ledger *l = ledger_at(relay, genesis, NULL);
    if (l) {
        a = acct_of(l, w.addr, 0);
        o.has = a && a->off_has; o.spend = a ? a->off_spend : 0; o.guar = a ? a->off_guar : 0; o.paid = a ? a->off_paid : 0;
        o.stopped = a && a->off_stopped; o.stop_ms = a ? a->off_stop_ms : 0; o.record_ms = now_ms();
    }
    ledger_free(l);
    off_save(p, &o); lock_close(lk);
    SB b = {0}; sb_add(&b, "{\"status\":"); status_json(&o, &b);
    sb_addf(&b, ",\"newly_delivered\":%d,\"not_paid\":%d,\"set_aside_done\":%s}", newly, notpaid, aside ? "true" : "false");
    off_free(&o); free(p);
    return sb_done(&b);
}

/* ---- nearby ---- */
static int tag_of_qr(const char *qr, uint8_t tag[32]) {
    const char *p = strstr(qr, "plata-nearby:"); if (!p) return -1;
    char hx[65]; scpy(hx, sizeof hx, p + 13);
    return hex_dec(hx, tag, 32) == 32 ? 0 : -1;
}
static void keystream(const uint8_t tag[32], uint8_t *d, size_t n) {
    for (size_t i = 0; i < n; i += 32) {
        uint8_t m[37], k[32]; memcpy(m, tag, 32); m[32] = 'k'; m[33] = (uint8_t)(i >> 21); m[34] = (uint8_t)(i >> 13); m[35] = (uint8_t)(i >> 5); m[36] = 0;
        sha256(m, 37, k);
        for (size_t j = 0; j < 32 && i + j < n; j++) d[i + j] ^= k[j];
    }
}
static void check16(const uint8_t tag[32], const char *plain, uint8_t out[16]) {
    Sha s; uint8_t h[32]; sha_init(&s); sha_add(&s, tag, 32); sha_add(&s, "m", 1); sha_add(&s, plain, strlen(plain)); sha_end(&s, h); memcpy(out, h, 16);
}
API char *plata_nearby_receive(const char *genesis, const char *wallet) {
    err_clear(); (void)genesis;
    Wal w; char *p = off_path(wallet, &w); if (!p) return NULL;
    uint8_t hello[52], tag[32]; memcpy(hello, "PNH1", 4); rand_bytes(hello + 4, 16); memcpy(hello + 20, w.pub, 32); sha256(hello, 52, tag);
    int lk = off_lock(p); Off o; off_load(p, &o); hex_enc(hello, 52, o.hello); int r = off_save(p, &o); lock_close(lk); off_free(&o); free(p);
    if (r) return NULL;
    char hh[105], th[65], code[7]; hex_enc(hello, 52, hh); hex_enc(tag, 32, th);
    for (int i = 0; i < 6; i++) code[i] = (char)(th[i] >= 'a' ? th[i] - 32 : th[i]);
    code[6] = 0;
    SB b = {0}; sb_add(&b, "{"); sb_kv_s(&b, "code", code); sb_comma(&b); sb_addf(&b, "\"qr\":\"plata-nearby:%s\"", th);
    sb_kv_s(&b, "hello", hh); sb_kv_s(&b, "tag", th); sb_add(&b, "}");
    return sb_done(&b);
}
API char *plata_nearby_tag(const char *helloHex) {
    err_clear();
    uint8_t h[1024], t[32]; int n = hex_dec(helloHex, h, sizeof h);
    if (n < 52 || memcmp(h, "PNH1", 4)) { err_set("not a whole nearby key"); return NULL; }
    sha256(h, n, t); char th[65]; hex_enc(t, 32, th);
    return pathf("plata-nearby:%s", th);
}
API char *plata_nearby_check(const char *genesis, const char *wallet, const char *qr, const char *helloHex) {
    err_clear(); (void)genesis; (void)wallet;
    uint8_t h[1024], t[32], want[32]; int n = hex_dec(helloHex, h, sizeof h);
    int ok = n >= 52 && !memcmp(h, "PNH1", 4) && !tag_of_qr(qr, want);
    if (ok) { sha256(h, n, t); ok = !memcmp(t, want, 32); }
    SB b = {0}; sb_add(&b, "{"); sb_kv_b(&b, "ok", ok);
    if (ok) { char to[65]; addr_encode(h + 20, to); sb_kv_s(&b, "to", to); }
    sb_add(&b, "}");
    return sb_done(&b);
}
static char *pay_no(const char *why, int64_t left) { return pathf("{\"ok\":false,\"reason\":\"%s\",\"left\":%lld}", why, (long long)left); }
API char *plata_nearby_pay(const char *genesis, const char *wallet, const char *qr, const char *helloHex, int64_t amount, const char *resend) {
    err_clear();
    Wal w; char *p = off_path(wallet, &w); if (!p) return NULL;
    int lk = off_lock(p); Off o; off_load(p, &o); char *res = NULL; int64_t left = off_left(&o), now = now_ms();
    if (resend && *resend) {
        for (int i = 0; i < o.nm; i++) if (!strcmp(o.made[i].id, resend)) res = pathf("{\"ok\":true,\"id\":\"%s\",\"sealed\":\"%s\"}", o.made[i].id, o.made[i].sealed);
        if (!res) res = pay_no("nothing", left);
        lock_close(lk); off_free(&o); free(p); return res;
    }
    uint8_t h[1024], tag[32], want[32]; int n = hex_dec(helloHex, h, sizeof h);
    int undelivered = 0; for (int i = 0; i < o.nm; i++) undelivered += !o.made[i].delivered;
    if (!o.has) res = pay_no("nothing", 0);
    else if (o.stopped) res = pay_no("stopped", 0);
    else if (amount <= 0) res = pay_no("no_amount", left);
    else if (now - o.record_ms > RECORD_MS) res = pay_no("old_record", left);
    else if (amount > left) res = pay_no("not_enough", left);
    else if (undelivered >= 50) res = pay_no("too_many", left);
    else if (n < 52 || memcmp(h, "PNH1", 4) || tag_of_qr(qr, want) || (sha256(h, n, tag), memcmp(tag, want, 32))) res = pay_no("phone", left);
    if (res) { lock_close(lk); off_free(&o); free(p); return res; }
    J *g = genesis_of(genesis); J *gg = jget(g, "genesis") ? jget(g, "genesis") : g;
    char netid[160]; snprintf(netid, sizeof netid, "%lld/%s", (long long)jint(gg, "chain_id", 0), jstr(gg, "genesis_seed", "")); json_free(g);
    char id[33], rpub[65], to[65]; uint8_t r[8]; rand_bytes(r, 8);
    char *seed = pathf("%s|%s|%lld|%02x%02x%02x%02x", w.addr, qr, (long long)now, r[0], r[1], r[2], r[3]);
    char ih[65]; sha_hex(seed, strlen(seed), ih); scpy(id, sizeof id, ih); free(seed);
    hex_enc(h + 20, 32, rpub); addr_encode(h + 20, to);
    char *plain = pathf("v1|%s|%s|%s|%lld|%s|%lld|%lld", id, w.addr, rpub, (long long)amount, netid, (long long)left, (long long)o.record_ms);
    size_t pl = strlen(plain); uint8_t *buf = xcalloc(pl + 16, 1); memcpy(buf, plain, pl); check16(tag, plain, buf + pl); keystream(tag, buf, pl + 16);
    char *sealed = xcalloc(2 * (pl + 16) + 1, 1); hex_enc(buf, pl + 16, sealed);
    o.made = xrealloc(o.made, sizeof(Note) * (o.nm + 1)); Note *t = &o.made[o.nm++]; memset(t, 0, sizeof *t);
    scpy(t->id, sizeof t->id, id); scpy(t->other, sizeof t->other, to); t->amount = amount; t->sealed = sealed;
    if (!off_save(p, &o)) res = pathf("{\"ok\":true,\"id\":\"%s\",\"sealed\":\"%s\"}", id, sealed);
    free(plain); free(buf); lock_close(lk); off_free(&o); free(p);
    return res;
}
static char *take_no(const char *why) { return pathf("{\"ok\":false,\"reason\":\"%s\"}", why); }
API char *plata_nearby_take(const char *genesis, const char *wallet, const char *sealedHex) {
    err_clear();
    Wal w; char *p = off_path(wallet, &w); if (!p) return NULL;
    int lk = off_lock(p); Off o; off_load(p, &o); char *res = NULL;
    uint8_t hello[128], tag[32]; int hn = hex_dec(o.hello, hello, sizeof hello);
    size_t sl = strlen(sealedHex); uint8_t *buf = xcalloc(sl / 2 + 2, 1); int n = hex_dec(sealedHex, buf, sl / 2 + 1);
    char f[8][72]; char plain[1024] = "";
    if (hn < 52) res = take_no("locked");
    else if (n < 20 || n - 16 >= (int)sizeof plain) res = take_no("bad");
    else {
        sha256(hello, hn, tag); keystream(tag, buf, n); memcpy(plain, buf, n - 16); plain[n - 16] = 0;
        uint8_t c[16]; check16(tag, plain, c);
        long long amount = 0, left = 0, rec = 0;
        if (memcmp(c, buf + n - 16, 16)) res = take_no("locked");
        else if (sscanf(plain, "v1|%32[^|]|%71[^|]|%64[^|]|%lld|%71[^|]|%lld|%lld", f[0], f[1], f[2], &amount, f[3], &left, &rec) != 7) res = take_no("bad");
        else {
            J *g = genesis_of(genesis); J *gg = jget(g, "genesis") ? jget(g, "genesis") : g;
            char netid[160]; snprintf(netid, sizeof netid, "%lld/%s", (long long)jint(gg, "chain_id", 0), jstr(gg, "genesis_seed", "")); json_free(g);
            char mine[65]; hex_enc(w.pub, 32, mine);
            int seen = 0; for (int i = 0; i < o.ng; i++) seen |= !strcmp(o.got[i].id, f[0]);
            if (strcmp(f[2], mine)) res = take_no("not_for_you");
            else if (strcmp(f[3], netid)) res = take_no("network");
            else if (seen) res = take_no("spent_here");
            else if (amount <= 0 || !addr_valid(f[1])) res = take_no("bad");
            else if (rec <= 0) res = take_no("no_record");
            else if (now_ms() - rec > RECORD_MS) res = take_no("old_record");
            else if (amount > left) res = take_no("over");
            else {
                o.got = xrealloc(o.got, sizeof(Note) * (o.ng + 1)); Note *t = &o.got[o.ng++]; memset(t, 0, sizeof *t);
                scpy(t->id, sizeof t->id, f[0]); scpy(t->other, sizeof t->other, f[1]); t->amount = amount; t->sealed = xstrdup("");
                if (!off_save(p, &o)) res = pathf("{\"ok\":true,\"amount\":%lld}", amount);
            }
        }
    }
    free(buf); lock_close(lk); off_free(&o); free(p);
    return res;
}
