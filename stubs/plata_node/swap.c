/* Stand-in for the app's native core (libplata_node), written from its Kotlin callers; not the real core.
 * Swaps PLATA ⇄ USDC. Offers are blocks (POST locks the PLATA of a sell offer; the USDC of a buy offer is held
 * against the maker's USDC address), TAKE starts a swap that holds both sides, which walks its escrow steps for
 * SWAP_MS and is then settled by the next tick of either side (SETTLE: PLATA on the ledger, USDC on net/arc.tsv,
 * the stand-in USDC chain); till then either side may cancel it (CANCEL gives both back). WDRAW returns what is
 * left of an offer. USDC exists only from the genesis' usdc_allocations.
 * swapDir keeps swap-<id>.json {"stage"} and desk.json {"slots":[{"keep"}]} for the app's own counting. */
#include "pn.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

static const char *BUY_STEPS[] = {"WaitingForPlata", "LockingUsdc", "WaitingForSecret", "ClaimingPlata", "Done", NULL};
static const char *SELL_STEPS[] = {"LockingPlata", "WaitingForUsdc", "ClaimingUsdc", "Done", NULL};

static void my_usdc(const Wal *w, char out[43]) { usdc_of_pub(w->pub, out); }
static void maker_usdc(const char *addr, char out[43]) { uint8_t p[32]; if (addr_decode(addr, p)) { out[0] = 0; return; } usdc_of_pub(p, out); }
static void new_id(const char *a, const char *b, char out[33]) {
    uint8_t r[8]; rand_bytes(r, 8); char *s = pathf("%s|%s|%lld|%02x%02x%02x%02x", a, b, (long long)now_ms(), r[0], r[1], r[2], r[3]);
    char h[65]; sha_hex(s, strlen(s), h); free(s); scpy(out, 33, h);
}
/* I buy PLATA when I took a sell offer or made a buy offer */
static int i_buy(Swap *s, const char *me) { return (!strcmp(s->taker, me) && s->sell) || (!strcmp(s->maker, me) && !s->sell); }
static int party(Swap *s, const char *me) { return !strcmp(s->maker, me) || !strcmp(s->taker, me); }
/* the escrow step a swap stands at, from my side; the steps before it reached at even times */
static int stage_at(Swap *s, int buy, int64_t now) {
    int n = buy ? 4 : 3, k = (int)((now - s->at) * n / SWAP_MS);
    return s->state == 1 ? n : k < 0 ? 0 : k >= n ? n - 1 : k;
}
static const char *stage_name(Swap *s, const char *me, int64_t now) {
    int buy = i_buy(s, me); return s->state == 2 ? "Cancelled" : (buy ? BUY_STEPS : SELL_STEPS)[stage_at(s, buy, now)];
}

static void offer_json(Offer *o, const char *me, SB *b) {
    sb_comma(b); sb_add(b, "{"); sb_kv_s(b, "id", o->id); sb_kv_b(b, "sells", o->sell); sb_kv_i(b, "plata", o->plata - o->done);
    sb_kv_i(b, "usdc", o->usdc - (o->plata ? o->usdc * o->done / o->plata : 0)); sb_kv_i(b, "min_plata", o->minp);
    sb_kv_i(b, "expires_ms", o->expires); sb_kv_b(b, "mine", !strcmp(o->maker, me)); sb_kv_b(b, "keep", o->keep); sb_kv_i(b, "done", o->done); sb_add(b, "}");
}
/* swapDir mirrors what the ledger says of my swaps and open offers */
static void keep_files(Ledger *l, const char *me, const char *dir) {
    mkdirs(dir);
    for (int i = 0; i < l->ns; i++) {
        Swap *s = &l->S[i]; if (strcmp(s->maker, me) && strcmp(s->taker, me)) continue;
        char *p = pathf("%s/swap-%s.json", dir, s->id), *j = pathf("{\"stage\":\"%s\"}", stage_name(s, me, now_ms()));
        file_write_str(p, j); free(p); free(j);
    }
    SB b = {0}; sb_add(&b, "{\"slots\":[");
    for (int i = 0; i < l->no; i++) if (l->O[i].open && !strcmp(l->O[i].maker, me)) { sb_comma(&b); sb_addf(&b, "{\"id\":\"%s\",\"keep\":%s}", l->O[i].id, l->O[i].keep ? "true" : "false"); }
    sb_add(&b, "]}");
    char *p = pathf("%s/desk.json", dir); file_write(p, b.s, b.n); free(p); free(b.s);
}

API char *plata_usdc_address(const char *wallet) {
    err_clear();
    Wal w; if (wallet_load(wallet, &w)) return NULL;
    char u[43]; my_usdc(&w, u); return xstrdup(u);
}
API char *plata_swap_tick(const char *relay, const char *genesis, const char *wallet, const char *swapDir) {
    err_clear();
    Wal w; if (wallet_load(wallet, &w)) return NULL;
    Ledger *l = ledger_at(relay, genesis, NULL); if (!l) return NULL;
    int due = 0;
    for (int i = 0; i < l->ns; i++) due |= !l->S[i].state && party(&l->S[i], w.addr) && now_ms() >= l->S[i].at + SWAP_MS;
    if (due) {
        /* settle under the network's lock: the USDC on arc.tsv, then the SETTLE block */
        ledger_free(l); int fd = -1; l = ledger_at(relay, genesis, &fd); if (!l) return NULL;
        for (int i = 0; i < l->ns; i++) {
            Swap *s = &l->S[i]; char mu[43], tu[43], tx[65];
            if (s->state || !party(s, w.addr) || now_ms() < s->at + SWAP_MS) continue;
            maker_usdc(s->maker, mu); maker_usdc(s->taker, tu);
            if (!arc_append(l, s->sell ? tu : mu, s->sell ? mu : tu, s->usdc, tx)) ledger_append(l, "SETTLE", w.addr, s->id, 0, 0, "");
        }
        ledger_free(l); lock_close(fd); l = ledger_at(relay, genesis, NULL); if (!l) return NULL;
    }
    char u[43]; my_usdc(&w, u); int64_t now = now_ms();
    SB b = {0}; sb_add(&b, "{"); sb_kv_i(&b, "usdc", usdc_balance(l, u, 0)); sb_kv_s(&b, "usdc_address", u); sb_add(&b, ",\"offers\":[");
    for (int i = 0; i < l->no; i++) if (l->O[i].open && strcmp(l->O[i].maker, w.addr) && l->O[i].expires > now) offer_json(&l->O[i], w.addr, &b);
    sb_add(&b, "],\"my_offers\":[");
    for (int i = 0; i < l->no; i++) if (l->O[i].open && !strcmp(l->O[i].maker, w.addr)) offer_json(&l->O[i], w.addr, &b);
    sb_add(&b, "],\"swaps\":[");
    for (int i = l->ns - 1; i >= 0; i--) {
        Swap *s = &l->S[i]; if (strcmp(s->maker, w.addr) && strcmp(s->taker, w.addr)) continue;
        int buy = i_buy(s, w.addr), n = buy ? 4 : 3, at = stage_at(s, buy, s->state ? s->end : now); const char **st = buy ? BUY_STEPS : SELL_STEPS;
        sb_comma(&b); sb_add(&b, "{"); sb_kv_s(&b, "id", s->id); sb_kv_s(&b, "side", buy ? "buy" : "sell"); sb_kv_i(&b, "plata", s->plata);
        sb_kv_i(&b, "usdc", s->usdc); sb_kv_s(&b, "stage", stage_name(s, w.addr, now)); sb_add(&b, ",\"steps\":[");
        for (int k = 0; k <= at && k < n; k++) { sb_comma(&b); sb_add(&b, "{"); sb_kv_s(&b, "stage", st[k]); sb_kv_i(&b, "at_ms", s->at + k * SWAP_MS / n); sb_add(&b, "}"); }
        if (s->state) { sb_add(&b, ",{"); sb_kv_s(&b, "stage", s->state == 1 ? "Done" : "Cancelled"); sb_kv_i(&b, "at_ms", s->end); sb_add(&b, "}"); }
        sb_addf(&b, "],\"problem\":null,\"can_cancel\":%s,\"cancelled\":%s,\"finished\":%s}", s->state ? "false" : "true",
                s->state == 2 && s->by == (strcmp(s->maker, w.addr) ? 2 : 1) ? "true" : "false", s->state ? "true" : "false");
    }
    sb_addf(&b, "],\"arc\":null,\"test\":false,\"sendable\":%lld}", (long long)usdc_balance(l, u, 1));
    keep_files(l, w.addr, swapDir);
    ledger_free(l);
    return sb_done(&b);
}
API char *plata_swap_post(const char *relay, const char *genesis, const char *wallet, const char *swapDir, int32_t sell, int64_t plata, int64_t usdc, int64_t minPlata, int32_t minutes, int32_t keep) {
    err_clear();
    if (plata <= 0 || usdc <= 0) { err_set("an offer needs an amount of PLATA and of USDC"); return NULL; }
    if (minPlata < 0 || minPlata > plata) minPlata = plata;
    Op o; if (op_begin(&o, relay, genesis, wallet)) { op_end(&o); return NULL; }
    char u[43]; my_usdc(&o.w, u); char *res = NULL;
    int64_t need = (sell ? plata : 0) + o.l->min_fee;
    if (free_bal(acct_of(o.l, o.w.addr, 0)) < need) err_set("Not enough PLATA (fee included)");
    else if (!sell && usdc_balance(o.l, u, 1) < usdc) err_set("not enough USDC");
    else {
        char id[33], ex[160]; new_id(o.w.addr, "offer", id);
        snprintf(ex, sizeof ex, "%d %lld %lld %lld %d", sell ? 1 : 0, (long long)usdc, (long long)minPlata, (long long)(now_ms() + (int64_t)(minutes > 0 ? minutes : 60) * 60000), keep ? 1 : 0);
        if (!ledger_append(o.l, "POST", o.w.addr, id, plata, o.l->min_fee, ex)) res = pathf("{\"id\":\"%s\"}", id);
    }
    op_end(&o);
    if (res) { Ledger *l = ledger_at(relay, genesis, NULL); Wal w; if (l && !wallet_load(wallet, &w)) keep_files(l, w.addr, swapDir); ledger_free(l); err_clear(); }
    return res;
}
API char *plata_swap_take(const char *relay, const char *genesis, const char *wallet, const char *swapDir, const char *offerId, int64_t fill) {
    err_clear();
    Op o; if (op_begin(&o, relay, genesis, wallet)) { op_end(&o); return NULL; }
    Offer *of = NULL; char *res = NULL;
    for (int i = 0; i < o.l->no; i++) if (!strcmp(o.l->O[i].id, offerId)) of = &o.l->O[i];
    int64_t left = of ? of->plata - of->done : 0, min = of && of->minp < left ? of->minp : left;
    char mine[43], theirs[43]; my_usdc(&o.w, mine); if (of) maker_usdc(of->maker, theirs);
    int64_t u = of && of->plata ? of->usdc * fill / of->plata : 0, have = free_bal(acct_of(o.l, o.w.addr, 0));
    if (!of || !of->open || of->expires <= now_ms()) err_set("that offer is no longer there");
    else if (!strcmp(of->maker, o.w.addr)) err_set("that offer is your own");
    else if (fill < min || fill > left || fill <= 0) err_set("take between %lld and %lld units", (long long)min, (long long)left);
    else if (have < o.l->min_fee + (of->sell ? 0 : fill)) err_set("Not enough PLATA (fee included)");
    else if (of->sell && usdc_balance(o.l, mine, 1) < u) err_set("not enough USDC");
    else {
        char sid[33], ex[80]; new_id(o.w.addr, of->id, sid);
        snprintf(ex, sizeof ex, "%lld %s", (long long)u, sid);
        if (!ledger_append(o.l, "TAKE", o.w.addr, of->id, fill, o.l->min_fee, ex)) res = xstrdup(sid);
    }
    op_end(&o);
    if (res) {
        Ledger *l = ledger_at(relay, genesis, NULL); Wal w; if (l && !wallet_load(wallet, &w)) keep_files(l, w.addr, swapDir); ledger_free(l); err_clear();
    }
    return res;
}
API int32_t plata_swap_withdraw(const char *relay, const char *genesis, const char *wallet, const char *swapDir, int32_t sell) {
    err_clear();
    Op o; if (op_begin(&o, relay, genesis, wallet)) { op_end(&o); return 2; }
    int rc = 0;
    for (int i = 0; i < o.l->no; i++) {
        Offer *of = &o.l->O[i];
        if (!of->open || strcmp(of->maker, o.w.addr) || (sell >= 0 && of->sell != (sell != 0))) continue;
        if (ledger_append(o.l, "WDRAW", o.w.addr, of->id, 0, 0, "")) rc = 2;
    }
    op_end(&o);
    Ledger *l = ledger_at(relay, genesis, NULL); Wal w; if (l && !wallet_load(wallet, &w)) keep_files(l, w.addr, swapDir); ledger_free(l);
    if (!rc) err_clear();
    return rc;
}
/* either side may cancel a swap that has not settled yet: both sides get back what they put in */
API int32_t plata_swap_cancel(const char *genesis, const char *wallet, const char *swapDir, const char *swapId) {
    err_clear();
    Wal w; if (wallet_load(wallet, &w)) return 1;
    char *net = net_dir_for(wallet, genesis); int fd = lock_open(net); Ledger *l = ledger_load(net);
    Swap *s = l ? swap_of(l, swapId) : NULL; int rc = 1;
    if (!s || !party(s, w.addr)) err_set("no such swap on this phone");
    else if (s->state) err_set("already %s", s->state == 1 ? "settled" : "cancelled");
    else if (!ledger_append(l, "CANCEL", w.addr, swapId, 0, 0, "")) rc = 0;
    ledger_free(l); lock_close(fd);
    if (!rc && (l = ledger_load(net))) { keep_files(l, w.addr, swapDir); ledger_free(l); }
    free(net);
    return rc;
}
API char *plata_usdc_send(const char *genesis, const char *wallet, const char *swapDir, const char *to, int64_t amount) {
    err_clear(); (void)swapDir;
    Wal w; if (wallet_load(wallet, &w)) return NULL;
    char dst[43]; size_t n = strlen(to); int ok = n == 42 && to[0] == '0' && (to[1] == 'x' || to[1] == 'X');
    for (size_t i = 2; ok && i < n; i++) ok = isxdigit((unsigned char)to[i]);
    if (!ok) { err_set("not a USDC address: 0x and 40 hex digits"); return NULL; }
    for (size_t i = 0; i < n; i++) dst[i] = (char)tolower((unsigned char)to[i]);
    dst[n] = 0;
    if (amount <= 0) { err_set("the amount must be more than zero"); return NULL; }
    char *net = net_dir_for(wallet, genesis); int fd = lock_open(net); Ledger *l = ledger_load(net); free(net);
    char u[43]; my_usdc(&w, u); char *res = NULL, tx[65];
    if (l) {
        int64_t have = usdc_balance(l, u, 1);
        if (have < amount) err_set("not enough USDC");
        else if (!strcmp(dst, u)) err_set("that is this wallet's own USDC address");
        else if (!arc_append(l, u, dst, amount, tx)) {
            SB b = {0}; sb_add(&b, "{"); sb_kv_i(&b, "usdc", usdc_balance(l, u, 0)); sb_kv_s(&b, "to", dst); sb_kv_i(&b, "units", amount);
            char th[70]; snprintf(th, sizeof th, "0x%s", tx); sb_kv_s(&b, "tx_hash", th); sb_add(&b, "}"); res = sb_done(&b);
        }
    }
    ledger_free(l); lock_close(fd);
    return res;
}
