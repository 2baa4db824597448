/* Stand-in for the app's native core (libplata_node), written from its Kotlin callers; not the real core.
 * The explorer calls, computed from the replayed ledger: network, blocks, block, address, heartbeat, locks,
 * volunteers (published by running nodes) and meeting points. */
#include "pn.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <dirent.h>

static void block_json(Ledger *l, Line *ln, SB *b) {
    sb_addf(b, "{\"height\":%lld,\"epoch\":%lld,\"proposer\":%lld,\"payments\":%d,\"fees\":%lld,\"hash\":\"%s\",\"at_ms\":%lld}",
            (long long)ln->h, (long long)ln->epoch, (long long)ln->proposer, ln->pays, (long long)ln->fee, ln->hash, (long long)ln->at);
    (void)l;
}
/* the round of one block, in ms from its start: derived from its hash and the gap since the block before */
typedef struct { int64_t leader, block, votes[64], agreed, final; int members; } Trace;
static void trace_of(Ledger *l, Line *ln, Trace *t) {
    uint8_t h[32]; hex_dec(ln->hash, h, 32);
    int64_t gap = ln->h > 0 ? ln->at - l->L[ln->h - 1].at : 0, slot = l->epoch_ms / 12 > 0 ? l->epoch_ms / 12 : 6500;
    int64_t scale = gap > 0 && gap < slot ? gap : slot;
    int64_t n = active_seats(l); t->members = (int)(n < 1 ? 1 : n > 64 ? 64 : n);
    t->leader = 40 + h[0] % 80;
    t->block = t->leader + scale / 20 + h[1] % 60;
    for (int i = 0; i < t->members; i++) t->votes[i] = t->block + 60 + (h[2 + i % 30] * (i + 1)) % (scale / 8 + 1);
    for (int i = 1; i < t->members; i++) for (int j = i; j > 0 && t->votes[j] < t->votes[j - 1]; j--) { int64_t x = t->votes[j]; t->votes[j] = t->votes[j - 1]; t->votes[j - 1] = x; }
    t->agreed = t->votes[(2 * t->members) / 3 < t->members ? (2 * t->members) / 3 : t->members - 1] + 20;
    t->final = t->agreed + 400;
}
static int64_t block_ms(Ledger *l) {
    int n = l->nl - 2 < 20 ? l->nl - 2 : 20; /* gaps between journal blocks; the genesis is left out */
    if (n < 1) return l->epoch_ms / 12;
    return (l->L[l->nl - 1].at - l->L[l->nl - 1 - n].at) / n;
}

API char *plata_explore_network(const char *relay, const char *genesis) {
    err_clear();
    Ledger *l = ledger_at(relay, genesis, NULL); if (!l) return NULL;
    int64_t seats = active_seats(l), accounts = 0; Trace t; trace_of(l, &l->L[l->nl - 1], &t);
    for (int i = 0; i < l->na; i++) accounts += strncmp(l->A[i]->addr, "plata1", 6) == 0;
    SB b = {0}; int64_t now = now_ms();
    sb_addf(&b, "{\"latest\":%lld,\"epoch\":%lld,\"seats\":%lld,\"committee\":%lld,\"supply\":%lld,\"block_ms\":%lld,\"finality_ms\":%lld,"
                "\"minted\":%lld,\"burned\":%lld,\"payments\":%d,\"accounts\":%lld,\"cycle\":%lld",
            (long long)(l->nl - 1), (long long)epoch_at(l, now), (long long)seats, (long long)(seats < 4 ? seats : 4),
            (long long)(l->alloc_total + l->minted - l->burned), (long long)block_ms(l), (long long)t.final,
            (long long)l->minted, (long long)l->burned, l->nr, (long long)accounts,
            (long long)(now > l->launch_ms ? (now - l->launch_ms) / 300000 : 0));
    /* the last cycle: payments of the last five minutes; the partners' recent payments: the last seven days, newest first;
     * the share: what each seat in service receives at a payout */
    int64_t moving = 0;
    sb_add(&b, ",\"last_cycle\":{\"payments\":[");
    for (int i = l->nr - 1; i >= 0 && l->R[i].at >= now - 300000; i--) if (!l->R[i].payout) { sb_comma(&b); row_json(&l->R[i], &b); moving++; }
    sb_addf(&b, "],\"payment\":%lld},\"partner_recent\":[", (long long)moving);
    for (int i = l->nr - 1; i >= 0 && l->R[i].at >= now - 7 * 86400000LL; i--) if (!l->R[i].payout) { sb_comma(&b); row_json(&l->R[i], &b); }
    sb_addf(&b, "],\"partner_share\":%lld}", (long long)((l->reward - l->reward * l->dev_bps / 10000) / (seats > 0 ? seats : 1)));
    ledger_free(l);
    return sb_done(&b);
}
API char *plata_explore_blocks(const char *relay, const char *genesis, int64_t before, int32_t limit) {
    err_clear();
    Ledger *l = ledger_at(relay, genesis, NULL); if (!l) return NULL;
    int64_t top = before < 0 || before > l->nl - 1 ? l->nl - 1 : before;
    if (limit <= 0 || limit > 200) limit = 20;
    SB b = {0}; sb_add(&b, "{\"blocks\":[");
    for (int64_t h = top; h >= 0 && top - h < limit; h--) { sb_comma(&b); block_json(l, &l->L[h], &b); }
    sb_add(&b, "]}"); ledger_free(l);
    return sb_done(&b);
}
API char *plata_explore_block(const char *relay, const char *genesis, int64_t height) {
    err_clear();
    Ledger *l = ledger_at(relay, genesis, NULL); if (!l) return NULL;
    SB b = {0}; sb_add(&b, "{");
    if (height >= 0 && height < l->nl) { sb_add(&b, "\"block\":"); block_json(l, &l->L[height], &b); }
    sb_comma(&b); sb_add(&b, "\"payments\":[");
    for (int i = 0; i < l->nr; i++) if (l->R[i].h == height) { sb_comma(&b); row_json(&l->R[i], &b); }
    sb_add(&b, "]}"); ledger_free(l);
    return sb_done(&b);
}
API char *plata_explore_address(const char *relay, const char *genesis, const char *address) {
    err_clear();
    char ad[65]; if (addr_norm(address, ad)) { err_set("not a valid address"); return NULL; }
    Ledger *l = ledger_at(relay, genesis, NULL); if (!l) return NULL;
    Acct *a = acct_of(l, ad, 0); int64_t now = now_ms();
    SB b = {0}; sb_add(&b, "{"); sb_kv_s(&b, "address", ad); sb_kv_i(&b, "balance", a ? a->bal : 0);
    if (a && a->seat > 0) {
        int64_t w = weight_of(l, a);
        sb_addf(&b, ",\"seat\":{\"seat\":%lld,\"active\":%s,\"removed\":%s,\"weight\":%lld,\"age_weight\":%lld,\"vouched_by\":[",
                (long long)a->seat, a->active ? "true" : "false", a->removed ? "true" : "false", (long long)w, (long long)w);
        for (int i = 0; i < a->nvb; i++) sb_addf(&b, "%s%lld", i ? "," : "", (long long)a->vb[i]);
        sb_addf(&b, "],\"joined_epoch\":%lld,\"earned\":%lld,\"days\":%lld,\"vouch_in_days\":0}",
                (long long)a->joined_epoch, (long long)a->earned, (long long)((now - a->seated_ms) / 86400000));
    }
    if (a && a->req && !a->active) sb_add(&b, ",\"asking\":0"); else sb_add(&b, ",\"asking\":null");
    sb_add(&b, ",\"history\":[");
    int n = 0;
    for (int i = l->nr - 1; i >= 0 && n < 500; i--) if (!strcmp(l->R[i].from, ad) || !strcmp(l->R[i].to, ad)) { sb_comma(&b); row_json(&l->R[i], &b); n++; }
    sb_add(&b, "]}"); ledger_free(l);
    return sb_done(&b);
}
API char *plata_explore_heartbeat(const char *relay, const char *genesis, int64_t after) {
    err_clear();
    Ledger *l = ledger_at(relay, genesis, NULL); if (!l) return NULL;
    int64_t from = after + 1; if (from < l->nl - 20) from = l->nl - 20; if (from < 0) from = 0;
    SB b = {0}; sb_add(&b, "{\"traces\":[");
    for (int64_t h = from; h < l->nl; h++) {
        Line *ln = &l->L[h]; Trace t; trace_of(l, ln, &t);
        sb_comma(&b);
        sb_addf(&b, "{\"height\":%lld,\"proposer\":%lld,\"payments\":%d,\"leader_ms\":%lld,\"block_ms\":%lld,\"votes_ms\":[",
                (long long)ln->h, (long long)ln->proposer, ln->pays, (long long)t.leader, (long long)t.block);
        for (int i = 0; i < t.members; i++) sb_addf(&b, "%s%lld", i ? "," : "", (long long)t.votes[i]);
        sb_addf(&b, "],\"members\":%d,\"agreed_ms\":%lld,\"final_ms\":%lld}", t.members, (long long)t.agreed, (long long)t.final);
    }
    sb_add(&b, "]}"); ledger_free(l);
    return sb_done(&b);
}
API char *plata_explore_locks(const char *relay, const char *genesis, const char *address) {
    err_clear();
    char ad[65]; if (addr_norm(address, ad)) { err_set("not a valid address"); return NULL; }
    Ledger *l = ledger_at(relay, genesis, NULL); if (!l) return NULL;
    SB b = {0}; sb_add(&b, "{\"locks\":[");
    for (int i = 0; i < l->no; i++) {
        Offer *o = &l->O[i];
        if (!o->open || !o->sell || strcmp(o->maker, ad)) continue;
        sb_comma(&b); sb_add(&b, "{"); sb_kv_s(&b, "id", o->id); sb_kv_s(&b, "from", o->maker); sb_kv_i(&b, "amount", o->plata - o->done); sb_kv_i(&b, "deadline_ms", o->expires); sb_add(&b, "}");
    }
    sb_add(&b, "]}"); ledger_free(l);
    return sb_done(&b);
}
API char *plata_explore_volunteers(const char *relay, const char *genesis) {
    err_clear();
    Ledger *l = ledger_at(relay, genesis, NULL); if (!l) return NULL;
    char *dp = pathf("%s/volunteers", l->net); DIR *d = opendir(dp); struct dirent *e;
    SB b = {0}; sb_add(&b, "{\"volunteers\":[");
    while (d && (e = readdir(d))) {
        if (e->d_name[0] == '.') continue;
        char *fp = pathf("%s/%s", dp, e->d_name), *t = file_read(fp, NULL); J *j = json_parse(t);
        Acct *a = seat_acct(l, jint(j, "seat", -1));
        if (a && a->active && jstr(j, "nickname", NULL) && jstr(j, "region", NULL)) {
            sb_comma(&b); sb_add(&b, "{"); sb_kv_i(&b, "seat", a->seat); sb_kv_s(&b, "nickname", jstr(j, "nickname", ""));
            sb_kv_s(&b, "region", jstr(j, "region", "")); sb_kv_i(&b, "days", (now_ms() - a->seated_ms) / 86400000); sb_add(&b, "}");
        }
        json_free(j); free(t); free(fp);
    }
    if (d) closedir(d);
    free(dp); sb_add(&b, "]}"); ledger_free(l);
    return sb_done(&b);
}
/* the network's meeting points: the list a bootstrap set, else the relay that answered */
API char *plata_explore_meeting_points(const char *relay, const char *genesis) {
    err_clear();
    Ledger *l = ledger_at(relay, genesis, NULL); if (!l) return NULL;
    char *p = pathf("%s/meeting-points.json", l->net), *t = file_read(p, NULL); J *j = json_parse(t);
    SB b = {0}; sb_add(&b, "{\"meeting_points\":[");
    int n = 0;
    for (int i = 0; j && j->t == J_ARR && i < j->len; i++) if (jstr(jat(j, i), NULL, NULL)) { sb_comma(&b); sb_add(&b, "{\"addresses\":["); sb_str(&b, jat(j, i)->s); sb_add(&b, "]}"); n++; }
    if (!n && strncmp(relay, "unix:", 5)) { sb_add(&b, "{\"addresses\":["); sb_str(&b, relay); sb_add(&b, "]}"); }
    sb_add(&b, "]}");
    json_free(j); free(t); free(p); ledger_free(l);
    return sb_done(&b);
}
