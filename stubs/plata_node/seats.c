/* Stand-in for the app's native core (libplata_node), written from its Kotlin callers; not the real core.
 * Seats: join (a request tied to the seat key in seatDir), vouch (at vouches_required the candidate is seated),
 * move_seat, leave, join notes and the request inbox (net/notes.tsv, net/notes-removed.tsv), checkpoints and
 * founder codes. */
#include "pn.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

API int32_t plata_join(const char *relay, const char *genesis, const char *wallet, const char *seatDir) {
    err_clear();
    char *key = seat_key_id(seatDir, 1); if (!key) return 2;
    Op o; if (op_begin(&o, relay, genesis, wallet)) { op_end(&o); free(key); return 2; }
    Acct *a = acct_of(o.l, o.w.addr, 0); int rc = 0;
    if (!(a && (a->active || (a->req && !strcmp(a->key, key)))))
        if (ledger_append(o.l, "JOIN", o.w.addr, key, 0, 0, "")) rc = 2;
    op_end(&o); free(key);
    return rc;
}
API int32_t plata_vouch(const char *relay, const char *genesis, const char *wallet, const char *candidate) {
    err_clear();
    char c[65]; if (addr_norm(candidate, c)) { err_set("not a valid address"); return 1; }
    Op o; if (op_begin(&o, relay, genesis, wallet)) { op_end(&o); return 2; }
    Acct *v = acct_of(o.l, o.w.addr, 0), *ca = acct_of(o.l, c, 0); int rc = 0, dup = 0;
    for (int i = 0; ca && v && i < ca->nvb; i++) dup |= ca->vb[i] == v->seat;
    if (!v || !v->active) { err_set("only a partner holding a seat can vouch"); rc = 1; }
    else if (!ca || ca->active || !ca->req) { err_set("that address has not asked to join"); rc = 1; }
    else if (dup) rc = 0;
    else if (free_bal(v) < o.l->min_fee) { err_set("Not enough PLATA (fee included)"); rc = 3; }
    else if (ledger_append(o.l, "VOUCH", o.w.addr, c, 0, o.l->min_fee, "")) rc = 2;
    op_end(&o);
    return rc;
}
API int32_t plata_move_seat(const char *relay, const char *genesis, const char *wallet, const char *seatDir) {
    err_clear();
    char *key = seat_key_id(seatDir, 1); if (!key) return 2;
    Op o; if (op_begin(&o, relay, genesis, wallet)) { op_end(&o); free(key); return 2; }
    Acct *a = acct_of(o.l, o.w.addr, 0); int rc = 0;
    if (!a || !a->active) { err_set("this wallet holds no seat to move"); rc = 1; }
    else if (strcmp(a->key, key) && ledger_append(o.l, "MOVE", o.w.addr, key, 0, 0, "")) rc = 2;
    op_end(&o); free(key);
    return rc;
}
API int32_t plata_leave(const char *relay, const char *genesis, const char *wallet) {
    err_clear();
    Op o; if (op_begin(&o, relay, genesis, wallet)) { op_end(&o); return 2; }
    Acct *a = acct_of(o.l, o.w.addr, 0); int rc = 0;
    if (a && (a->active || a->req) && ledger_append(o.l, "LEAVE", o.w.addr, "", 0, 0, "")) rc = 2;
    op_end(&o);
    return rc;
}

static char *trimmed(const char *s) {
    while (isspace((unsigned char)*s)) s++;
    char *t = xstrdup(s); size_t n = strlen(t);
    while (n && isspace((unsigned char)t[n - 1])) t[--n] = 0;
    return t;
}
API int32_t plata_send_join_note(const char *relay, const char *genesis, const char *wallet, const char *name, const char *contact, const char *text, int64_t forSeat) {
    err_clear();
    char *nm = trimmed(name), *ct = trimmed(contact), *tx = trimmed(text); int rc = 0; Wal w;
    if (!*nm || (!*ct && !*tx)) { err_set("a name and a way to reach you are needed"); rc = 1; }
    else if (strlen(nm) > 80 || strlen(ct) > 120 || strlen(tx) > 2000) { err_set("the note is too long"); rc = 1; }
    else if (wallet_load(wallet, &w)) rc = 5;
    if (!rc) {
        Ledger *l = ledger_at(relay, genesis, NULL);
        if (!l) rc = 2;
        else if (forSeat >= 0 && !(seat_acct(l, forSeat) && seat_acct(l, forSeat)->active)) { err_set("partner %lld is not on the network", (long long)forSeat); rc = 1; }
        else {
            char *a = pct_enc(nm), *b = pct_enc(ct), *c = pct_enc(tx), *p = pathf("%s/notes.tsv", l->net);
            char *line = pathf("%lld\t%lld\t%s\t%s\t%s\t%s\n", (long long)now_ms(), (long long)forSeat, w.addr, a, b, c);
            if (file_append(p, line)) rc = 2;
            free(a); free(b); free(c); free(p); free(line);
        }
        ledger_free(l);
    }
    free(nm); free(ct); free(tx);
    return rc;
}

/* the ledger of the network a seat folder belongs to, and the seat its key holds there; when the key holds none
 * (a founder restored on this phone, whose seat key is elsewhere), the seat of the wallet beside the folder */
static Ledger *seat_ledger(const char *seatDir, Acct **seat) {
    char *key = seat_key_id(seatDir, 0), *d = dir_of(seatDir), *g = pathf("%s/genesis.json", d), *wp = pathf("%s/wallet.json", d);
    char *net = net_dir_for(seatDir, g); Wal w;
    Ledger *l = ledger_load(net); *seat = NULL;
    if (l && key) *seat = key_acct(l, key);
    if (l && !*seat && !wallet_load(wp, &w)) *seat = acct_of(l, w.addr, 0);
    if (*seat && !(*seat)->active) *seat = NULL;
    err_clear();
    free(key); free(d); free(g); free(wp); free(net);
    return l;
}
static int is_founder(Ledger *l, const char *addr) {
    J *fo = jget(l->gen, "founders");
    for (int i = 0; fo && i < fo->len; i++) if (!strcmp(jstr(jat(fo, i), "address", ""), addr)) return 1;
    return 0;
}
/* notes addressed to this seat (or, for a founder, to no one in particular), newest per address, not removed */
API char *plata_join_requests(const char *seatDir) {
    err_clear();
    Acct *s; Ledger *l = seat_ledger(seatDir, &s);
    SB b = {0}; sb_add(&b, "[");
    if (l && s && s->active) {
        char *p = pathf("%s/notes.tsv", l->net), *t = file_read(p, NULL), *rp = pathf("%s/notes-removed.tsv", l->net), *rm = file_read(rp, NULL);
        int founder = is_founder(l, s->addr); char **seen = NULL; int ns = 0;
        char *lines[4096]; int n = 0; char *sv = NULL;
        for (char *ln = t ? strtok_r(t, "\n", &sv) : NULL; ln && n < 4096; ln = strtok_r(NULL, "\n", &sv)) lines[n++] = ln;
        for (int i = n - 1; i >= 0; i--) {
            char *f[6]; if (split_tabs(lines[i], f, 6) != 6) continue;
            int64_t to = strtoll(f[1], NULL, 10);
            if (!(to == s->seat || (to < 0 && founder))) continue;
            int dup = 0; for (int k = 0; k < ns; k++) dup |= !strcmp(seen[k], f[2]);
            if (dup) continue;
            seen = xrealloc(seen, sizeof(char *) * (ns + 1)); seen[ns++] = f[2];
            char *key = pathf("%lld\t%s\t%s\n", (long long)s->seat, f[2], f[0]);
            int removed = rm && strstr(rm, key) != NULL; free(key);
            if (removed) continue;
            char *nm = pct_dec(f[3]), *ct = pct_dec(f[4]), *tx = pct_dec(f[5]);
            sb_comma(&b); sb_add(&b, "{"); sb_kv_s(&b, "address", f[2]); sb_kv_s(&b, "name", nm); sb_kv_s(&b, "contact", ct);
            sb_kv_s(&b, "text", tx); sb_kv_i(&b, "received_ms", strtoll(f[0], NULL, 10)); sb_add(&b, "}");
            free(nm); free(ct); free(tx);
        }
        free(seen); free(t); free(p); free(rp); free(rm);
    }
    ledger_free(l); sb_add(&b, "]");
    return sb_done(&b);
}
API int32_t plata_remove_join_request(const char *seatDir, const char *address) {
    err_clear();
    char ad[65]; Acct *s; int rc = 1;
    if (addr_norm(address, ad)) { err_set("not a valid address"); return 1; }
    Ledger *l = seat_ledger(seatDir, &s);
    if (!l || !s) err_set("no seat on this phone");
    else {
        /* every note this address left so far is removed; a later note shows again */
        char *p = pathf("%s/notes.tsv", l->net), *t = file_read(p, NULL), *rp = pathf("%s/notes-removed.tsv", l->net), *sv = NULL;
        for (char *ln = t ? strtok_r(t, "\n", &sv) : NULL; ln; ln = strtok_r(NULL, "\n", &sv)) {
            char *f[6]; if (split_tabs(ln, f, 6) != 6 || strcmp(f[2], ad)) continue;
            char *line = pathf("%lld\t%s\t%s\n", (long long)s->seat, f[2], f[0]);
            if (!file_append(rp, line)) rc = 0;
            free(line);
        }
        if (rc) err_set("no request from that address");
        free(p); free(t); free(rp);
    }
    ledger_free(l);
    return rc;
}

/* checkpoints: plata-cp:<chain>:<height>:<hash>, checked against the ledger */
char *checkpoint_of(Ledger *l) {
    Line *ln = &l->L[l->nl - 1];
    return pathf("plata-cp:%lld:%lld:%s", (long long)l->chain_id, (long long)ln->h, ln->hash);
}
API int32_t plata_use_checkpoint(const char *seatDir, const char *text) {
    err_clear();
    char *t = trimmed(text); long long chain = -1, h = -1; char hash[65] = ""; int ok = 0;
    if (sscanf(t, "plata-cp:%lld:%lld:%64[0-9a-f]", &chain, &h, hash) == 3 && strlen(hash) == 64) {
        char *d = dir_of(seatDir), *g = pathf("%s/genesis.json", d), *net = net_dir_for(seatDir, g);
        Ledger *l = ledger_load(net);
        ok = l && l->chain_id == chain && h >= 0 && h < l->nl && !strcmp(l->L[h].hash, hash);
        if (ok) { mkdirs(seatDir); char *p = pathf("%s/start-point.txt", seatDir); ok = !file_write_str(p, t); free(p); }
        ledger_free(l); free(d); free(g); free(net);
    }
    if (!ok) err_set("not a checkpoint of this network");
    free(t);
    return ok ? 1 : 0;
}
API char *plata_checkpoint_text(const char *seatDir) {
    err_clear();
    char *p = pathf("%s/checkpoint.txt", seatDir), *t = file_read(p, NULL); free(p);
    if (!t || !*t) { free(t); err_set("No checkpoint yet. One is made at each payout."); return NULL; }
    char *r = trimmed(t); free(t);
    return r;
}

/* founder codes: plata-founder:<address>:<seat key id>:<base32 of SHA-256(address‖key id‖SHA-256(launch plan))> */
static void founder_tag(const char *addr, const char *key, const char *launch, char tag[27]) {
    uint8_t lh[32], h[32]; sha256(launch, strlen(launch), lh);
    Sha s; sha_init(&s); sha_add(&s, addr, strlen(addr)); sha_add(&s, key, strlen(key)); sha_add(&s, lh, 32); sha_end(&s, h);
    base32(h, 32, tag, 26);
}
API char *plata_founder_code(const char *wallet, const char *launchAt, const char *seatDir) {
    err_clear();
    Wal w; if (wallet_load(wallet, &w)) return NULL;
    char *launch = file_read(launchAt, NULL);
    if (!launch) { err_set("no launch plan at %s", launchAt); return NULL; }
    char *key = seat_key_id(seatDir, 1), tag[27];
    if (!key) { free(launch); return NULL; }
    founder_tag(w.addr, key, launch, tag);
    char *r = pathf("plata-founder:%s:%s:%s", w.addr, key, tag);
    free(key); free(launch);
    return r;
}
API char *plata_founder_codes_check(const char *text, const char *launchAt) {
    err_clear();
    char *launch = file_read(launchAt, NULL);
    if (!launch) { err_set("no launch plan at %s", launchAt); return NULL; }
    SB b = {0}; sb_add(&b, "{\"codes\":["); int good = 0;
    for (const char *p = strstr(text, "plata-founder:"); p; p = strstr(p + 1, "plata-founder:")) {
        char ad[65] = "", key[65] = "", tag[27] = "", want[27];
        if (sscanf(p, "plata-founder:%64[0-9a-z]:%64[0-9a-f]:%26[A-Z0-9]", ad, key, tag) != 3) continue;
        founder_tag(ad, key, launch, want); int ok = addr_valid(ad) && !strcmp(tag, want); good += ok;
        sb_comma(&b); sb_add(&b, "{"); sb_kv_s(&b, "address", ad); sb_kv_s(&b, "seat_key", key); sb_kv_b(&b, "ok", ok); sb_add(&b, "}");
    }
    sb_addf(&b, "],\"valid\":%d}", good); free(launch);
    return sb_done(&b);
}
