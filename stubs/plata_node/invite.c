/* Stand-in for the app's native core (libplata_node), written from its Kotlin callers; not the real core.
 * Invitations. A code is 12 characters: 10 random and 2 of checksum. The host's codes are kept on the phone
 * (<walletPath>.d/<address>/invites.tsv: code, made_ms, valid_until_ms, seat, cancelled, registered) before the
 * network hears of them (net/invites.tsv: at_ms, MAKE|CANCEL, code, host, seat). A guest's join note whose text
 * carries a code ties the guest to it; its state follows the guest's seat. A running node records each day's gift
 * (GIFT blocks: a_day_guest to the guest, a_day_host to the host) for up to `days` days from the guest's seat. */
#include "pn.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define DAY 86400000LL
static const char *ALPHA = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

static void check2(const char *ten, char out[3]) {
    uint8_t h[32]; char m[17]; memcpy(m, "invite", 6); memcpy(m + 6, ten, 10); sha256(m, 16, h); base32(h, 32, out, 2);
}
static int code_ok(const char *c) {
    if (strlen(c) != 12) return 0;
    for (int i = 0; i < 12; i++) if (!strchr(ALPHA, c[i])) return 0;
    char k[3]; check2(c, k);
    return c[10] == k[0] && c[11] == k[1];
}
/* the code in text: after "#i=", or a 12-character run (dashes and spaces ignored) with a good checksum */
static int find_code(const char *text, char out[13], int64_t *seat) {
    *seat = -1;
    const char *p = strstr(text, "#i=");
    if (p) {
        int n = 0; p += 3;
        while (*p && n < 12 && (isalnum((unsigned char)*p) || *p == '-')) { if (*p != '-') out[n++] = (char)toupper((unsigned char)*p); p++; }
        out[n] = 0;
        const char *s = strstr(p, "s="); if (s) *seat = strtoll(s + 2, NULL, 10);
        return code_ok(out);
    }
    size_t len = strlen(text);
    for (size_t i = 0; i < len; i++) {
        if (i && isalnum((unsigned char)text[i - 1])) continue;
        int n = 0;
        for (size_t j = i; j < len && n < 12; j++) {
            if (text[j] == '-' || text[j] == ' ') continue;
            if (!isalnum((unsigned char)text[j])) break;
            out[n++] = (char)toupper((unsigned char)text[j]);
            if (n == 12) { out[12] = 0; if (code_ok(out) && (j + 1 >= len || !isalnum((unsigned char)text[j + 1]))) return 1; }
        }
    }
    return 0;
}
static void shown(const char *c, char out[15]) { snprintf(out, 15, "%.4s-%.4s-%.4s", c, c + 4, c + 8); }

API char *plata_invite_find(const char *text) {
    err_clear();
    char c[13], s[15]; int64_t seat;
    if (!find_code(text, c, &seat)) { err_set("no invitation in that text"); return NULL; }
    shown(c, s);
    SB b = {0}; sb_add(&b, "{"); sb_kv_s(&b, "code", c); sb_kv_s(&b, "shown", s);
    if (seat >= 0) sb_kv_i(&b, "seat", seat); else sb_add(&b, ",\"seat\":null");
    /* the join note the guest sends with it: a name, and a text carrying the code that ties the guest to it */
    char *nm = seat >= 0 ? pathf("Invited by partner %lld", (long long)seat) : xstrdup("Invited"), *nt = pathf("Invitation %s", c);
    sb_kv_s(&b, "name", nm); sb_kv_s(&b, "note", nt); sb_add(&b, "}");
    free(nm); free(nt);
    return sb_done(&b);
}

typedef struct { char code[13]; int64_t made, until, seat; int cancelled, registered; } Mine;
static int mine_load(const char *p, Mine **out) {
    char *t = file_read(p, NULL), *sv = NULL; int n = 0; *out = NULL;
    for (char *ln = t ? strtok_r(t, "\n", &sv) : NULL; ln; ln = strtok_r(NULL, "\n", &sv)) {
        char *f[6]; if (split_tabs(ln, f, 6) != 6) continue;
        *out = xrealloc(*out, sizeof(Mine) * (n + 1)); Mine *m = &(*out)[n++];
        scpy(m->code, sizeof m->code, f[0]); m->made = strtoll(f[1], NULL, 10); m->until = strtoll(f[2], NULL, 10);
        m->seat = strtoll(f[3], NULL, 10); m->cancelled = atoi(f[4]); m->registered = atoi(f[5]);
    }
    free(t); return n;
}
static int mine_save(const char *p, Mine *m, int n) {
    SB b = {0}; sb_add(&b, "");
    for (int i = 0; i < n; i++) sb_addf(&b, "%s\t%lld\t%lld\t%lld\t%d\t%d\n", m[i].code, (long long)m[i].made, (long long)m[i].until, (long long)m[i].seat, m[i].cancelled, m[i].registered);
    int r = file_write(p, b.s, b.n); free(b.s); return r;
}
static int net_invite(Ledger *l, const char *kind, const Mine *m, const char *host) {
    char *p = pathf("%s/invites.tsv", l->net), *line = pathf("%lld\t%s\t%s\t%s\t%lld\n", (long long)now_ms(), kind, m->code, host, (long long)m->seat);
    int r = file_append(p, line); free(p); free(line); return r;
}

API char *plata_invite_list(const char *wallet, int64_t seat) {
    err_clear();
    Wal w; if (wallet_load(wallet, &w)) return NULL;
    char *p = local_path(wallet, &w, "invites.tsv"); Mine *m; int n = mine_load(p, &m); free(p);
    SB b = {0}; sb_add(&b, "[");
    for (int i = n - 1; i >= 0; i--) {
        char s[15]; shown(m[i].code, s); int64_t st = seat >= 0 ? seat : m[i].seat;
        char *link = st >= 0 ? pathf("plata:invite#i=%s&s=%lld", m[i].code, (long long)st) : pathf("plata:invite#i=%s", m[i].code);
        char *msg = pathf("An invitation to Plata: %s. Open Plata, choose Invitation and paste this message. %s", s, link);
        sb_comma(&b); sb_add(&b, "{"); sb_kv_s(&b, "code", m[i].code); sb_kv_s(&b, "shown", s); sb_kv_s(&b, "mark", m[i].code);
        sb_kv_i(&b, "made_ms", m[i].made); sb_kv_i(&b, "valid_until_ms", m[i].until); sb_kv_b(&b, "cancelled", m[i].cancelled);
        sb_kv_b(&b, "registered", m[i].registered); sb_kv_s(&b, "link", link); sb_kv_s(&b, "message", msg); sb_add(&b, "}");
        free(link); free(msg);
    }
    free(m); sb_add(&b, "]");
    return sb_done(&b);
}
API char *plata_invite_make(const char *relay, const char *genesis, const char *wallet, int64_t seat) {
    err_clear();
    Wal w; if (wallet_load(wallet, &w)) return NULL;
    J *g = genesis_of(genesis); int64_t valid = jint(jget(g, "invites"), "valid_ms", 7 * DAY); json_free(g);
    Mine nm = {0}; uint8_t r[10];
    rand_bytes(r, 10); for (int i = 0; i < 10; i++) nm.code[i] = ALPHA[r[i] & 31];
    char k[3]; check2(nm.code, k); nm.code[10] = k[0]; nm.code[11] = k[1]; nm.code[12] = 0;
    nm.made = now_ms(); nm.until = nm.made + valid; nm.seat = seat;
    char *p = local_path(wallet, &w, "invites.tsv"); Mine *m; int n = mine_load(p, &m);
    m = xrealloc(m, sizeof(Mine) * (n + 1)); m[n++] = nm;
    if (mine_save(p, m, n)) { free(m); free(p); err_set("the invitation could not be saved on this phone"); return NULL; }
    int sent = 2;
    Ledger *l = ledger_at(relay, genesis, NULL);
    if (l && !net_invite(l, "MAKE", &nm, w.addr)) { sent = 0; free(m); n = mine_load(p, &m); for (int i = 0; i < n; i++) if (!strcmp(m[i].code, nm.code)) m[i].registered = 1; mine_save(p, m, n); }
    ledger_free(l); free(m); free(p);
    SB b = {0}; sb_add(&b, "{"); sb_kv_s(&b, "code", nm.code); sb_kv_i(&b, "sent", sent); sb_add(&b, "}");
    return sb_done(&b);
}
API int32_t plata_invite_register(const char *relay, const char *genesis, const char *wallet) {
    err_clear();
    Wal w; if (wallet_load(wallet, &w)) return 2;
    Ledger *l = ledger_at(relay, genesis, NULL); if (!l) return 2;
    char *p = local_path(wallet, &w, "invites.tsv"); Mine *m; int n = mine_load(p, &m), rc = 0;
    for (int i = 0; i < n; i++) if (!m[i].registered && !m[i].cancelled) { if (net_invite(l, "MAKE", &m[i], w.addr)) rc = 2; else m[i].registered = 1; }
    mine_save(p, m, n); free(m); free(p); ledger_free(l);
    return rc;
}
API int32_t plata_invite_cancel(const char *relay, const char *genesis, const char *wallet, const char *code) {
    err_clear();
    Wal w; if (wallet_load(wallet, &w)) return 2;
    char c[13]; int64_t s; if (!find_code(code, c, &s)) { err_set("not an invitation code"); return 1; }
    char *p = local_path(wallet, &w, "invites.tsv"); Mine *m; int n = mine_load(p, &m), at = -1;
    for (int i = 0; i < n; i++) if (!strcmp(m[i].code, c)) { m[i].cancelled = 1; at = i; }
    int rc = 1;
    if (at < 0) err_set("no such invitation on this phone");
    else if (!mine_save(p, m, n)) {
        Ledger *l = ledger_at(relay, genesis, NULL);
        rc = l && !net_invite(l, "CANCEL", &m[at], w.addr) ? 0 : 2;
        ledger_free(l);
    }
    free(m); free(p);
    return rc;
}

/* what the network knows of one code: its host, whether it was cancelled, and its guest (the newest note naming it) */
typedef struct { char code[13], host[72], guest[72]; int64_t made, seat, asked_ms; int cancelled; } Inv;
static int invites_of(Ledger *l, Inv **out) {
    char *p = pathf("%s/invites.tsv", l->net), *t = file_read(p, NULL), *sv = NULL; int n = 0; *out = NULL; free(p);
    for (char *ln = t ? strtok_r(t, "\n", &sv) : NULL; ln; ln = strtok_r(NULL, "\n", &sv)) {
        char *f[5]; if (split_tabs(ln, f, 5) != 5) continue;
        Inv *v = NULL; for (int i = 0; i < n; i++) if (!strcmp((*out)[i].code, f[2])) v = &(*out)[i];
        if (!strcmp(f[1], "MAKE") && !v) {
            *out = xrealloc(*out, sizeof(Inv) * (n + 1)); v = &(*out)[n++]; memset(v, 0, sizeof *v);
            scpy(v->code, sizeof v->code, f[2]); scpy(v->host, sizeof v->host, f[3]); v->made = strtoll(f[0], NULL, 10); v->seat = strtoll(f[4], NULL, 10);
        } else if (!strcmp(f[1], "CANCEL") && v && !strcmp(v->host, f[3])) v->cancelled = 1;
    }
    free(t);
    p = pathf("%s/notes.tsv", l->net); t = file_read(p, NULL); free(p); sv = NULL;
    for (char *ln = t ? strtok_r(t, "\n", &sv) : NULL; ln; ln = strtok_r(NULL, "\n", &sv)) {
        char *f[6]; if (split_tabs(ln, f, 6) != 6) continue;
        char *tx = pct_dec(f[5]); SB u = {0}; sb_add(&u, "");
        for (char *q = tx; *q; q++) if (isalnum((unsigned char)*q)) { char ch = (char)toupper((unsigned char)*q); sb_addn(&u, &ch, 1); }
        for (int i = 0; i < n; i++) if (strstr(u.s, (*out)[i].code) && strcmp((*out)[i].host, f[2])) { scpy((*out)[i].guest, 72, f[2]); (*out)[i].asked_ms = strtoll(f[0], NULL, 10); }
        free(u.s); free(tx);
    }
    free(t); return n;
}
static const char *inv_state(Ledger *l, Inv *v, int64_t until, int days, int64_t *day) {
    Acct *g = v->guest[0] ? acct_of(l, v->guest, 0) : NULL; int64_t now = now_ms(); *day = 0;
    if (g && g->active) { int64_t d = (now - g->seated_ms) / DAY; *day = d + 1 > days ? days : d + 1; return d >= days ? "done" : "running"; }
    if (v->cancelled) return "cancelled";
    if (g && g->req && g->nvb > 0) return "vouching";
    if (g && v->asked_ms <= until) return "asked";
    return now > until ? "expired" : "open";
}
API char *plata_invite_status(const char *relay, const char *genesis, const char *wallet) {
    err_clear();
    Wal w; if (wallet_load(wallet, &w)) return NULL;
    Ledger *l = ledger_at(relay, genesis, NULL); if (!l) return NULL;
    J *iv = jget(l->gen, "invites");
    int64_t guest = jint(iv, "a_day_guest", 1000000), host = jint(iv, "a_day_host", 500000), valid = jint(iv, "valid_ms", 7 * DAY);
    int days = (int)jint(iv, "days", 7), per = (int)jint(iv, "per_host", 3); if (days < 1) days = 1;
    int64_t now = now_ms(); Acct *me = acct_of(l, w.addr, 0);
    Inv *v; int n = invites_of(l, &v), live = 0; int64_t next = 0;
    SB b = {0}; sb_addf(&b, "{\"at_ms\":%lld,\"a_day_guest\":%lld,\"a_day_host\":%lld,\"days\":%d,\"host\":{", (long long)now, (long long)guest, (long long)host, days);
    if (me && me->active) sb_addf(&b, "\"seat\":%lld,\"partner_days\":%lld,\"block\":\"\"", (long long)me->seat, (long long)((now - me->seated_ms) / DAY));
    else sb_add(&b, "\"seat\":null,\"partner_days\":null,\"block\":\"not_partner\"");
    sb_addf(&b, ",\"min_days\":%lld,\"list\":[", (long long)jint(iv, "min_days", 0));
    for (int i = 0; i < n; i++) {
        if (strcmp(v[i].host, w.addr)) continue;
        int64_t day; const char *st = inv_state(l, &v[i], v[i].made + valid, days, &day);
        Acct *g = v[i].guest[0] ? acct_of(l, v[i].guest, 0) : NULL;
        int running = !strcmp(st, "running") || !strcmp(st, "done");
        if (strcmp(st, "expired") && strcmp(st, "cancelled") && v[i].made + 30 * DAY > now) { live++; if (!next || v[i].made + 30 * DAY < next) next = v[i].made + 30 * DAY; }
        sb_comma(&b); sb_add(&b, "{"); sb_kv_s(&b, "mark", v[i].code); sb_kv_s(&b, "state", st); sb_kv_i(&b, "made_ms", v[i].made);
        sb_kv_i(&b, "valid_until_ms", v[i].made + valid);
        if (g && g->active) sb_kv_i(&b, "guest_seat", g->seat); else sb_add(&b, ",\"guest_seat\":null");
        sb_add(&b, running ? ",\"gift\":true" : ",\"gift\":null");
        sb_kv_i(&b, "day", day); sb_kv_i(&b, "earned", day); sb_kv_b(&b, "today", !strcmp(st, "running"));
        sb_kv_i(&b, "units", host * day); sb_kv_b(&b, "own_today", 1); sb_kv_i(&b, "shared", day); sb_add(&b, "}");
    }
    sb_addf(&b, "],\"left\":%d,\"next_ms\":%lld}", live >= per ? 0 : per - live, (long long)(live >= per ? next : 0));
    for (int i = 0; i < n; i++) {
        if (strcmp(v[i].guest, w.addr)) continue;
        int64_t day; const char *st = inv_state(l, &v[i], v[i].made + valid, days, &day);
        if (!strcmp(st, "cancelled") || !strcmp(st, "expired")) st = "refused";
        else if (!strcmp(st, "vouching") || !strcmp(st, "open")) st = "asked";
        Acct *h = acct_of(l, v[i].host, 0);
        sb_add(&b, ",\"guest\":{"); sb_kv_s(&b, "state", st);
        if (h && h->active) sb_kv_i(&b, "host_seat", h->seat); else sb_add(&b, ",\"host_seat\":null");
        sb_add(&b, day ? ",\"gift\":true" : ",\"gift\":null"); sb_kv_i(&b, "day", day);
        char ds[64] = ""; for (int d = 0; d < day && d < 63; d++) ds[d] = 'd';
        sb_kv_s(&b, "days", ds); sb_kv_i(&b, "units", guest * day); sb_add(&b, "}");
        break;
    }
    sb_add(&b, "}");
    free(v); ledger_free(l);
    return sb_done(&b);
}

/* the next gift due on the network, recorded as one GIFT block; 1 if one was recorded (the caller holds the lock) */
int gift_due(Ledger *l) {
    J *iv = jget(l->gen, "invites"); int days = (int)jint(iv, "days", 7), done = 0;
    int64_t guest = jint(iv, "a_day_guest", 1000000), host = jint(iv, "a_day_host", 500000), valid = jint(iv, "valid_ms", 7 * DAY);
    Inv *v; int n = invites_of(l, &v);
    for (int i = 0; i < n && !done; i++) {
        int64_t day; const char *st = inv_state(l, &v[i], v[i].made + valid, days, &day);
        if (strcmp(st, "running") && strcmp(st, "done")) continue;
        int64_t given = 0;
        for (int k = 1; k < l->nl; k++) if (!strcmp(l->L[k].kind, "GIFT") && strstr(l->L[k].extra, v[i].code)) given++;
        if (given >= day) continue;
        char ex[160]; snprintf(ex, sizeof ex, "%s %lld %s %lld", v[i].host, (long long)host, v[i].code, (long long)given + 1);
        done = !ledger_append(l, "GIFT", "network", v[i].guest, guest, 0, ex);
    }
    free(v);
    return done;
}

/* the founder's invites book runs on the real network's founder node only */
API char *plata_invites_book(const char *root, const char *genesis) { err_clear(); (void)root; (void)genesis; err_set("the invites book is not available in the stand-in core"); return NULL; }
API int32_t plata_invites_set(const char *dir, const char *what, const char *value) { err_clear(); (void)dir; (void)what; (void)value; err_set("the invites book is not available in the stand-in core"); return -1; }
API char *plata_invites_tick(const char *relay, const char *genesis, const char *dir, const char *gift) { err_clear(); (void)relay; (void)genesis; (void)dir; (void)gift; err_set("the invites book is not available in the stand-in core"); return NULL; }
