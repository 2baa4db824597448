/* Stand-in for the app's native core (libplata_node), written from its Kotlin callers; not the real core.
 * Relay choice and payments: pick, warm, balance, watch, history, send, send_all, bond.
 * Codes as PlataWallet.seatOp reads them: 0 sent, 1 invalid address, 3 not enough, 2 no answer (try the next relay). */
#include "pn.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static int in_list(const char *list, const char *item, size_t n) {
    for (const char *p = list; p && *p;) {
        const char *e = strchr(p, '\n'); size_t k = e ? (size_t)(e - p) : strlen(p);
        if (k == n && !strncmp(p, item, n)) return 1;
        p = e ? e + 1 : NULL;
    }
    return 0;
}
API char *plata_pick(const char *relays, const char *skip, const char *genesis) {
    err_clear();
    for (const char *p = relays; p && *p;) {
        const char *e = strchr(p, '\n'); size_t k = e ? (size_t)(e - p) : strlen(p);
        char *r = xcalloc(k + 1, 1); memcpy(r, p, k);
        if (k && !in_list(skip, r, k)) { char *net = net_open(r, genesis); if (net) { free(net); err_clear(); return r; } }
        free(r); p = e ? e + 1 : NULL;
    }
    if (!err_get()) err_set("no meeting point left to try");
    return NULL;
}
API int32_t plata_warm(const char *relay, const char *genesis) {
    err_clear();
    char *net = net_open(relay, genesis); int ok = net != NULL; free(net);
    return ok ? 0 : 1;
}

API char *plata_balance(const char *relay, const char *genesis, const char *wallet) {
    err_clear();
    Wal w; if (wallet_load(wallet, &w)) return NULL;
    Ledger *l = ledger_at(relay, genesis, NULL); if (!l) return NULL;
    SB b = {0}; bal_json(l, acct_of(l, w.addr, 0), &b); ledger_free(l);
    return sb_done(&b);
}
/* what the account looks like, without the chain tip, to tell when this account changed */
static char *acct_state(Ledger *l, const char *addr) {
    Acct *a = acct_of(l, addr, 0);
    if (!a) return xstrdup("-");
    return pathf("%lld %lld %lld %lld %d %d %s %lld", (long long)a->bal, (long long)a->nonce, (long long)a->bond, (long long)(a->active ? a->seat : 0), a->req, a->nvb, a->key, (long long)a->off_paid);
}
API char *plata_watch(const char *relay, const char *genesis, const char *wallet, int64_t waitMs) {
    err_clear();
    Wal w; if (wallet_load(wallet, &w)) return NULL;
    char *net = net_open(relay, genesis); if (!net) return NULL;
    char *jp = pathf("%s/journal.tsv", net);
    Ledger *l = ledger_load(net); char *was = l ? acct_state(l, w.addr) : NULL; ledger_free(l);
    int64_t size = file_size(jp), end = now_ms() + (waitMs > 0 ? waitMs : 0);
    char *res = NULL;
    while (was && !res && now_ms() < end) {
        usleep(250000);
        int64_t s = file_size(jp); if (s == size) continue;
        size = s; l = ledger_load(net); if (!l) break;
        char *is = acct_state(l, w.addr);
        if (strcmp(is, was)) { SB b = {0}; bal_json(l, acct_of(l, w.addr, 0), &b); res = sb_done(&b); }
        free(is); ledger_free(l);
    }
    free(was); free(jp); free(net);
    return res;
}
API char *plata_history(const char *relay, const char *genesis, const char *wallet, const char *historyPath) {
    err_clear();
    Wal w; if (wallet_load(wallet, &w)) return NULL;
    Ledger *l = ledger_at(relay, genesis, NULL); if (!l) return NULL;
    SB b = {0}; sb_add(&b, "[");
    for (int i = l->nr - 1; i >= 0; i--) {
        Row *r = &l->R[i]; int out = !strcmp(r->from, w.addr);
        if (!out && strcmp(r->to, w.addr)) continue;
        sb_comma(&b);
        sb_addf(&b, "{\"height\":%lld,\"direction\":\"%s\",\"other\":", (long long)r->h, out ? "out" : "in");
        sb_str(&b, out ? r->to : r->from);
        sb_addf(&b, ",\"amount\":%lld,\"fee\":%lld,\"payout\":%s,\"at_ms\":%lld}", (long long)r->amount, (long long)(out ? r->fee : 0), r->payout ? "true" : "false", (long long)r->at);
    }
    sb_add(&b, "]"); ledger_free(l);
    if (historyPath && *historyPath) file_write(historyPath, b.s, b.n);
    return sb_done(&b);
}

/* one signed operation: loads the wallet and the ledger under the write lock */
int op_begin(Op *o, const char *relay, const char *genesis, const char *wallet) {
    o->l = NULL; o->fd = -1;
    if (wallet_load(wallet, &o->w)) return -1;
    o->l = ledger_at(relay, genesis, &o->fd);
    return o->l ? 0 : -1;
}
void op_end(Op *o) { ledger_free(o->l); lock_close(o->fd); o->l = NULL; o->fd = -1; }

API int32_t plata_send(const char *relay, const char *genesis, const char *wallet, const char *toHex, int64_t amount) {
    err_clear();
    char to[65]; Op o;
    if (addr_norm(toHex, to)) { err_set("not a valid address"); return 1; }
    if (amount <= 0) { err_set("the amount must be more than zero"); return 1; }
    if (op_begin(&o, relay, genesis, wallet)) { op_end(&o); return 2; }
    int rc = 0;
    if (!strcmp(to, o.w.addr)) { err_set("that is this wallet's own address"); rc = 1; }
    else if (free_bal(acct_of(o.l, o.w.addr, 0)) < amount + o.l->min_fee) { err_set("Not enough PLATA (fee included)"); rc = 3; }
    else if (ledger_append(o.l, "SEND", o.w.addr, to, amount, o.l->min_fee, "")) rc = 2;
    op_end(&o);
    return rc;
}
API char *plata_send_all(const char *relay, const char *genesis, const char *paths, const char *toHex) {
    err_clear();
    char to[65];
    if (addr_norm(toHex, to)) { err_set("not a valid address"); return NULL; }
    char *net = net_open(relay, genesis); if (!net) return NULL; free(net);
    SB b = {0}; sb_add(&b, "[");
    char *list = xstrdup(paths), *sv = NULL;
    for (char *p = *list ? strtok_r(list, "\n", &sv) : NULL; p; p = strtok_r(NULL, "\n", &sv)) {
        Op o; int64_t sent = 0;
        if (!op_begin(&o, relay, genesis, p)) {
            int64_t amt = free_bal(acct_of(o.l, o.w.addr, 0)) - o.l->min_fee;
            if (amt > 0 && strcmp(o.w.addr, to) && !ledger_append(o.l, "SEND", o.w.addr, to, amt, o.l->min_fee, "")) sent = amt;
        }
        op_end(&o);
        sb_comma(&b); sb_add(&b, "{"); sb_kv_s(&b, "wallet", p); sb_kv_i(&b, "sent", sent); sb_add(&b, "}");
    }
    free(list); sb_add(&b, "]");
    err_clear();
    return sb_done(&b);
}
API int32_t plata_bond(const char *relay, const char *genesis, const char *wallet) {
    err_clear();
    Op o; if (op_begin(&o, relay, genesis, wallet)) { op_end(&o); return 2; }
    Acct *a = acct_of(o.l, o.w.addr, 0); int rc = 0;
    int64_t amt = free_bal(a) - o.l->min_fee;
    if (!a || !a->active) { err_set("this wallet holds no seat to bond behind"); rc = 1; }
    else if (amt <= 0) { err_set("Not enough PLATA (fee included)"); rc = 3; }
    else if (ledger_append(o.l, "BOND", o.w.addr, "", amt, o.l->min_fee, "")) rc = 2;
    op_end(&o);
    return rc;
}
