/* Stand-in for the app's native core (libplata_node), written from its Kotlin callers; not the real core.
 * The stand-in network's ledger, kept in plain files in the network folder:
 *   genesis.json  the genesis the network was started from (allocations, founders, rules);
 *   journal.tsv   one line per block: height, at_ms, kind, actor, target, amount, fee, extra, hash,
 *                 where hash = SHA-256(previous hash ‖ the line's first eight fields); block 0 is the genesis;
 *   arc.tsv       the stand-in USDC chain: at_ms, from, to, units, tx hash.
 * Writers hold flock(net/lock); readers replay the journal without the lock and ignore a half-written last line. */
#include "pn.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define OFFLINE_RELEASE_MS (30LL * 86400000LL)

Acct *acct_of(Ledger *l, const char *addr, int create) {
    for (int i = 0; i < l->na; i++) if (!strcmp(l->A[i]->addr, addr)) return l->A[i];
    if (!create) return NULL;
    if (l->na == l->acap) { l->acap = l->acap * 2 + 16; l->A = xrealloc(l->A, sizeof(Acct *) * l->acap); }
    Acct *a = xcalloc(1, sizeof(Acct)); scpy(a->addr, sizeof a->addr, addr);
    l->A[l->na++] = a; return a;
}
Acct *seat_acct(Ledger *l, int64_t seat) {
    for (int i = 0; i < l->na; i++) if (l->A[i]->seat == seat && seat > 0) return l->A[i];
    return NULL;
}
Acct *key_acct(Ledger *l, const char *key) {
    for (int i = 0; i < l->na; i++) if (l->A[i]->seat > 0 && !strcmp(l->A[i]->key, key)) return l->A[i];
    return NULL;
}
int64_t epoch_at(Ledger *l, int64_t ms) { return ms <= l->launch_ms ? 0 : (ms - l->launch_ms) / l->epoch_ms; }
int64_t free_bal(Acct *a) { return a ? a->bal : 0; }
int64_t active_seats(Ledger *l) { int64_t n = 0; for (int i = 0; i < l->na; i++) n += l->A[i]->active; return n; }
int64_t weight_of(Ledger *l, Acct *a) {
    int64_t age = epoch_at(l, now_ms()) - a->joined_epoch, w = l->start_weight + (1000 - l->start_weight) * (age < 0 ? 0 : age) / (l->ramp > 0 ? l->ramp : 1);
    return a->active ? (w > 1000 ? 1000 : w) : 0;
}
static void add_row(Ledger *l, Line *ln, const char *from, const char *to, int64_t amount, int64_t fee, int payout) {
    if (l->nr == l->rcap) { l->rcap = l->rcap * 2 + 64; l->R = xrealloc(l->R, sizeof(Row) * l->rcap); }
    Row *r = &l->R[l->nr++]; memset(r, 0, sizeof *r);
    r->h = ln->h; r->at = ln->at; scpy(r->from, sizeof r->from, from); scpy(r->to, sizeof r->to, to);
    r->amount = amount; r->fee = fee; r->payout = payout; ln->pays++;
}
static Offer *offer_of(Ledger *l, const char *id) {
    for (int i = 0; i < l->no; i++) if (!strcmp(l->O[i].id, id)) return &l->O[i];
    return NULL;
}
Swap *swap_of(Ledger *l, const char *id) {
    for (int i = 0; i < l->ns; i++) if (!strcmp(l->S[i].id, id)) return &l->S[i];
    return NULL;
}
static void seat_up(Ledger *l, Acct *c, Line *ln) {
    c->seat = ++l->maxseat; c->active = 1; c->removed = 0; c->req = 0;
    c->joined_epoch = ln ? ln->epoch : 0; c->seated_ms = ln ? ln->at : l->launch_ms;
}

static void apply(Ledger *l, Line *ln) {
    const char *k = ln->kind;
    Acct *a = acct_of(l, ln->actor, 1);
    int64_t amt = ln->amount, fee = ln->fee;
    l->burned += fee; a->bal -= fee;
    if (strcmp(k, "PAYOUT") && strcmp(k, "OFFCLAIM") && strcmp(k, "GIFT")) a->nonce++;
    if (!strcmp(k, "SEND")) { Acct *t = acct_of(l, ln->target, 1); a->bal -= amt; t->bal += amt; add_row(l, ln, a->addr, t->addr, amt, fee, 0); }
    else if (!strcmp(k, "BOND")) { a->bal -= amt; a->bond += amt; }
    else if (!strcmp(k, "JOIN")) { a->req = 1; a->nvb = 0; a->req_ms = ln->at; scpy(a->key, sizeof a->key, ln->target); }
    else if (!strcmp(k, "VOUCH")) {
        Acct *c = acct_of(l, ln->target, 1);
        if (c->nvb < 64) c->vb[c->nvb++] = a->seat;
        if (c->nvb >= l->vreq && !c->active && c->req) seat_up(l, c, ln);
    } else if (!strcmp(k, "MOVE")) scpy(a->key, sizeof a->key, ln->target);
    else if (!strcmp(k, "LEAVE")) {
        if (a->active) { a->active = 0; a->removed = 1; a->bal += a->bond; a->bond = 0; }
        else { a->req = 0; a->nvb = 0; }
    } else if (!strcmp(k, "PAYOUT")) {
        /* extra: "<epoch> <seat,seat,…>" — the seats whose nodes were live share the epoch's reward */
        int64_t seats[256]; int n = 0; const char *p = strchr(ln->extra, ' ');
        while (p && *p && n < 256) { p++; int64_t s = strtoll(p, NULL, 10); Acct *sa = seat_acct(l, s); if (sa && sa->active) seats[n++] = s; p = strchr(p, ','); }
        if (n) {
            int64_t dev = l->reward * l->dev_bps / 10000, share = (l->reward - dev) / n;
            for (int i = 0; i < n; i++) { Acct *sa = seat_acct(l, seats[i]); sa->bal += share; sa->earned += share; l->minted += share; add_row(l, ln, "network", sa->addr, share, 0, 1); }
            if (dev > 0 && l->dev[0]) { acct_of(l, l->dev, 1)->bal += dev; l->minted += dev; add_row(l, ln, "network", l->dev, dev, 0, 1); }
        }
    } else if (!strcmp(k, "GIFT")) {
        /* an invitation's gift for one day: target: the guest; extra: "<host> <host's units> <code> <day>" */
        char host[72] = ""; long long ha = 0; sscanf(ln->extra, "%71s %lld", host, &ha);
        Acct *g = acct_of(l, ln->target, 1); g->bal += amt; l->minted += amt; add_row(l, ln, "network", g->addr, amt, 0, 1);
        if (ha > 0 && addr_valid(host)) { acct_of(l, host, 1)->bal += ha; l->minted += ha; add_row(l, ln, "network", host, ha, 0, 1); }
    } else if (!strcmp(k, "OFFRES")) { a->bal -= 2 * amt; a->off_spend += amt; a->off_guar += amt; a->off_has = 1; a->off_stopped = 0; a->off_rec_ms = ln->at; }
    else if (!strcmp(k, "OFFSTOP")) { a->off_stopped = 1; a->off_stop_ms = ln->at; }
    else if (!strcmp(k, "OFFCLAIM")) {
        /* target: the payer; extra: "<receiver> <note id>" */
        char rcv[72] = ""; sscanf(ln->extra, "%71s", rcv);
        Acct *p = acct_of(l, ln->target, 1), *r = acct_of(l, rcv, 1);
        p->off_paid += amt; r->bal += amt; add_row(l, ln, p->addr, r->addr, amt, 0, 0);
    } else if (!strcmp(k, "POST")) {
        /* target: offer id; amount: PLATA; extra: "<sell> <usdc> <min_plata> <expires_ms> <keep>" */
        if (l->no == l->ocap) { l->ocap = l->ocap * 2 + 8; l->O = xrealloc(l->O, sizeof(Offer) * l->ocap); }
        Offer *o = &l->O[l->no++]; memset(o, 0, sizeof *o);
        scpy(o->id, sizeof o->id, ln->target); scpy(o->maker, sizeof o->maker, a->addr);
        long long u = 0, mp = 0, ex = 0; int sell = 0, keep = 0;
        sscanf(ln->extra, "%d %lld %lld %lld %d", &sell, &u, &mp, &ex, &keep);
        o->sell = sell; o->usdc = u; o->minp = mp; o->expires = ex; o->keep = keep; o->plata = amt; o->open = 1; o->at = ln->at;
        if (sell) a->bal -= amt;
    } else if (!strcmp(k, "TAKE")) {
        /* target: offer id; amount: PLATA filled; extra: "<usdc> <swap id>" */
        Offer *o = offer_of(l, ln->target); if (!o) return;
        long long u = 0; char sid[33] = ""; sscanf(ln->extra, "%lld %32s", &u, sid);
        /* the PLATA stays locked (in the offer, or taken from the taker) until SETTLE or CANCEL */
        if (!o->sell) a->bal -= amt;
        o->done += amt; if (o->done >= o->plata) o->open = 0;
        if (l->ns == l->scap) { l->scap = l->scap * 2 + 8; l->S = xrealloc(l->S, sizeof(Swap) * l->scap); }
        Swap *s = &l->S[l->ns++]; memset(s, 0, sizeof *s);
        scpy(s->id, sizeof s->id, sid); scpy(s->offer, sizeof s->offer, o->id);
        scpy(s->maker, sizeof s->maker, o->maker); scpy(s->taker, sizeof s->taker, a->addr);
        s->sell = o->sell; s->plata = amt; s->usdc = u; s->at = ln->at; s->fee = fee;
    } else if (!strcmp(k, "SETTLE") || !strcmp(k, "CANCEL")) {
        /* target: swap id; SETTLE pays the PLATA to its buyer (the USDC moved on arc.tsv), CANCEL gives it back */
        Swap *s = swap_of(l, ln->target); if (!s || s->state) return;
        Acct *m = acct_of(l, s->maker, 1), *t = acct_of(l, s->taker, 1); Offer *o = offer_of(l, s->offer);
        s->end = ln->at;
        if (!strcmp(k, "SETTLE")) {
            s->state = 1;
            if (s->sell) { t->bal += s->plata; add_row(l, ln, m->addr, t->addr, s->plata, 0, 0); }
            else { m->bal += s->plata; add_row(l, ln, t->addr, m->addr, s->plata, s->fee, 0); }
        } else {
            s->state = 2; s->by = strcmp(a->addr, s->maker) ? 2 : 1;
            if (!s->sell) t->bal += s->plata;
            else if (o && o->open) o->done -= s->plata;
            else m->bal += s->plata;
        }
    } else if (!strcmp(k, "WDRAW")) {
        Offer *o = offer_of(l, ln->target);
        if (o && o->open) { o->open = 0; if (o->sell) a->bal += o->plata - o->done; }
    }
}

static Line *new_line(Ledger *l) {
    if (l->nl == l->lcap) { l->lcap = l->lcap * 2 + 64; l->L = xrealloc(l->L, sizeof(Line) * l->lcap); }
    Line *ln = &l->L[l->nl++]; memset(ln, 0, sizeof *ln); return ln;
}
static void stamp(Ledger *l, Line *ln) {
    ln->epoch = epoch_at(l, ln->at);
    int64_t act[256]; int n = 0;
    for (int i = 0; i < l->na && n < 256; i++) if (l->A[i]->active) act[n++] = l->A[i]->seat;
    uint8_t hb[32]; hex_dec(ln->hash, hb, 32);
    ln->proposer = n ? act[hb[0] % n] : 0;
}

Ledger *ledger_load(const char *net) {
    char *gp = pathf("%s/genesis.json", net), *gt = file_read(gp, NULL); free(gp);
    J *g = json_parse(gt);
    if (!g) { free(gt); err_set("connection refused (%s): no network there yet", net); return NULL; }
    Ledger *l = xcalloc(1, sizeof(Ledger)); l->net = xstrdup(net); l->gen = g;
    J *gg = jget(g, "genesis") ? jget(g, "genesis") : g;
    l->chain_id = jint(gg, "chain_id", 0);
    snprintf(l->netid, sizeof l->netid, "%lld/%s", (long long)l->chain_id, jstr(gg, "genesis_seed", ""));
    sha_hex(gt, strlen(gt), l->ghash); free(gt);
    l->launch_ms = jint(g, "launch_ms", 0);
    l->epoch_ms = jint(g, "epoch_slots", 12) * (jint(g, "min_slot_ms", 5000) + 1500); if (l->epoch_ms <= 0) l->epoch_ms = 78000;
    l->min_fee = jint(g, "min_fee", 1000); l->reward = jint(g, "epoch_reward", 1000000);
    J *sr = jget(g, "seat_rules"); l->vreq = (int)jint(sr, "vouches_required", 3); l->start_weight = (int)jint(sr, "start_weight", 100); l->ramp = jint(sr, "ramp_epochs", 12960);
    J *dv = jget(g, "dev_fund"); scpy(l->dev, sizeof l->dev, jstr(dv, "address", "")); l->dev_bps = (int)jint(dv, "share_bps", 0);
    if (!addr_valid(l->dev)) l->dev[0] = 0;
    J *al = jget(g, "allocations");
    for (int i = 0; al && i < al->len; i++) { J *e = jat(al, i); if (!addr_valid(jstr(e, "address", ""))) continue; acct_of(l, jstr(e, "address", ""), 1)->bal += jint(e, "units", 0); l->alloc_total += jint(e, "units", 0); }
    J *fo = jget(g, "founders");
    for (int i = 0; fo && i < fo->len; i++) {
        J *e = jat(fo, i); if (!addr_valid(jstr(e, "address", ""))) continue;
        Acct *a = acct_of(l, jstr(e, "address", ""), 1); scpy(a->key, sizeof a->key, jstr(e, "seat_key", ""));
        seat_up(l, a, NULL);
    }
    Line *g0 = new_line(l); g0->at = l->launch_ms; snprintf(g0->kind, sizeof g0->kind, "GENESIS"); snprintf(g0->actor, sizeof g0->actor, "network");
    memcpy(g0->hash, l->ghash, 65); stamp(l, g0); g0->pays = al ? al->len : 0;
    char *jp = pathf("%s/journal.tsv", net); size_t n = 0; char *t = file_read(jp, &n); free(jp);
    char *p = t;
    while (p && *p) {
        char *e = strchr(p, '\n'); if (!e) break; *e = 0;
        char *f[9];
        if (split_tabs(p, f, 9) == 9) {
            Line *ln = new_line(l);
            ln->h = strtoll(f[0], NULL, 10); ln->at = strtoll(f[1], NULL, 10);
            scpy(ln->kind, sizeof ln->kind, f[2]); scpy(ln->actor, sizeof ln->actor, f[3]);
            scpy(ln->target, sizeof ln->target, f[4]); ln->amount = strtoll(f[5], NULL, 10); ln->fee = strtoll(f[6], NULL, 10);
            scpy(ln->extra, sizeof ln->extra, f[7]); scpy(ln->hash, sizeof ln->hash, f[8]);
            stamp(l, ln); apply(l, ln);
        }
        p = e + 1;
    }
    free(t);
    int64_t now = now_ms();
    for (int i = 0; i < l->no; i++) {
        Offer *o = &l->O[i];
        if (o->open && o->expires > 0 && o->expires < now) { o->open = 0; if (o->sell) acct_of(l, o->maker, 1)->bal += o->plata - o->done; }
    }
    for (int i = 0; i < l->na; i++) {
        Acct *a = l->A[i];
        if (a->off_has && a->off_stopped && now >= a->off_stop_ms + OFFLINE_RELEASE_MS) {
            a->bal += a->off_spend - a->off_paid + a->off_guar; a->off_spend = a->off_paid = a->off_guar = 0; a->off_has = 0;
        }
    }
    return l;
}
void ledger_free(Ledger *l) {
    if (!l) return;
    for (int i = 0; i < l->na; i++) free(l->A[i]);
    free(l->A); free(l->L); free(l->R); free(l->O); free(l->S); json_free(l->gen); free(l->net); free(l);
}

/* one accepted write = one block; the caller holds the lock and a ledger loaded under it */
int ledger_append(Ledger *l, const char *kind, const char *actor, const char *target, int64_t amount, int64_t fee, const char *extra) {
    Line *prev = &l->L[l->nl - 1];
    int64_t at = now_ms(); if (at < prev->at) at = prev->at;
    SB b = {0};
    sb_addf(&b, "%lld\t%lld\t%s\t%s\t%s\t%lld\t%lld\t%s", (long long)l->nl, (long long)at, kind, actor, *target ? target : "-",
            (long long)amount, (long long)fee, extra && *extra ? extra : "-");
    Sha s; uint8_t h[32]; char hx[65];
    sha_init(&s); sha_add(&s, prev->hash, 64); sha_add(&s, b.s, b.n); sha_end(&s, h); hex_enc(h, 32, hx);
    sb_addf(&b, "\t%s\n", hx);
    char *jp = pathf("%s/journal.tsv", l->net); char *line = sb_done(&b);
    int r = file_append(jp, line);
    free(jp); free(line);
    if (r) err_set("the network could not record it");
    return r;
}

/* ---- the stand-in USDC chain ---- */
int64_t usdc_balance(Ledger *l, const char *ua, int free_only) {
    int64_t v = 0;
    J *ua_al = jget(l->gen, "usdc_allocations");
    for (int i = 0; ua_al && i < ua_al->len; i++) if (!strcasecmp(jstr(jat(ua_al, i), "address", ""), ua)) v += jint(jat(ua_al, i), "units", 0);
    char *p = pathf("%s/arc.tsv", l->net), *t = file_read(p, NULL); free(p);
    char *sv = NULL;
    for (char *ln = t ? strtok_r(t, "\n", &sv) : NULL; ln; ln = strtok_r(NULL, "\n", &sv)) {
        char *f[5]; if (split_tabs(ln, f, 5) != 5) continue;
        int64_t u = strtoll(f[3], NULL, 10);
        if (!strcasecmp(f[1], ua)) v -= u;
        if (!strcasecmp(f[2], ua)) v += u;
    }
    free(t);
    if (free_only)
        for (int i = 0; i < l->no; i++) {
            Offer *o = &l->O[i]; uint8_t pub[32]; char mu[43];
            if (!o->open || o->sell || addr_decode(o->maker, pub)) continue;
            usdc_of_pub(pub, mu);
            if (!strcasecmp(mu, ua)) v -= o->usdc - (o->plata ? o->usdc * o->done / o->plata : 0);
        }
    /* a running swap holds its USDC till it settles */
    for (int i = 0; free_only && i < l->ns; i++) {
        Swap *s = &l->S[i]; uint8_t pub[32]; char mu[43];
        if (s->state || addr_decode(s->sell ? s->taker : s->maker, pub)) continue;
        usdc_of_pub(pub, mu);
        if (!strcasecmp(mu, ua)) v -= s->usdc;
    }
    return v;
}
int arc_append(Ledger *l, const char *from, const char *to, int64_t units, char tx[65]) {
    uint8_t r[16]; rand_bytes(r, 16);
    char *seed = pathf("%s%s%lld%lld%02x%02x", from, to, (long long)units, (long long)now_ms(), r[0], r[1]);
    sha_hex(seed, strlen(seed), tx); free(seed);
    char *p = pathf("%s/arc.tsv", l->net), *line = pathf("%lld\t%s\t%s\t%lld\t0x%s\n", (long long)now_ms(), from, to, (long long)units, tx);
    int rc = file_append(p, line); free(p); free(line);
    return rc;
}

/* J-BAL, flat, so the caller's first-match reader finds the right keys */
void bal_json(Ledger *l, Acct *a, SB *b) {
    sb_addf(b, "{\"balance\":%lld,\"nonce\":%lld,\"height\":%lld,\"epoch\":%lld,\"bond\":%lld",
            (long long)(a ? a->bal : 0), (long long)(a ? a->nonce : 0), (long long)(l->nl - 1), (long long)epoch_at(l, now_ms()), (long long)(a ? a->bond : 0));
    if (a && a->active) { sb_addf(b, ",\"seat\":%lld", (long long)a->seat); if (strlen(a->key) == 64) sb_kv_s(b, "seat_key", a->key); }
    if (a && (a->req || a->active)) sb_addf(b, ",\"vouches\":%d", a->nvb);
    sb_add(b, "}");
}
void row_json(Row *r, SB *b) {
    sb_addf(b, "{\"height\":%lld,\"from\":", (long long)r->h); sb_str(b, r->from); sb_add(b, ",\"to\":"); sb_str(b, r->to);
    sb_addf(b, ",\"amount\":%lld,\"fee\":%lld,\"payout\":%s,\"at_ms\":%lld}", (long long)r->amount, (long long)r->fee, r->payout ? "true" : "false", (long long)r->at);
}

/* the ledger behind a relay; with fd set, taken under the network's write lock */
Ledger *ledger_at(const char *relay, const char *genesis, int *fd) {
    char *net = net_open(relay, genesis);
    if (!net) return NULL;
    if (fd) *fd = lock_open(net);
    Ledger *l = ledger_load(net);
    free(net);
    if (!l && fd) { lock_close(*fd); *fd = -1; }
    return l;
}
/* an address as given (trimmed, either case) in its lowercase form; -1 if Address.isValid would refuse it */
int addr_norm(const char *in, char out[65]) {
    uint8_t pub[32];
    if (addr_decode(in, pub)) return -1;
    addr_encode(pub, out);
    return 0;
}
