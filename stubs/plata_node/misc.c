/* Stand-in for the app's native core (libplata_node), written from its Kotlin callers; not the real core.
 * App releases published to the network (net/releases: app-<code>.apk, release.json, publisher.txt), the local
 * test network and the bootstrap calls. Onion hosting needs Tor, which the stand-in does not have. */
#include "pn.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void progress(const char *path, const char *step, int sent, int total) {
    if (!path || !*path) return;
    char *s = !strcmp(step, "sending") ? pathf("{\"step\":\"sending\",\"sent\":%d,\"total\":%d}", sent, total) : pathf("{\"step\":\"%s\"}", step);
    file_write_str(path, s); free(s);
}
API int32_t plata_publish(const char *relay, const char *genesis, const char *keyPath, const char *apkPath, int32_t code, const char *name, const char *notes, const char *progressPath) {
    err_clear();
    size_t n = 0; char *key = file_read(keyPath, NULL), *apk = file_read(apkPath, &n);
    if (!key) { free(apk); err_set("no signing key at %s", keyPath); return 3; }
    if (!apk || !n) { free(key); free(apk); err_set("the app file is missing or empty"); return 1; }
    char *net = net_open(relay, genesis);
    if (!net) { free(key); free(apk); return 2; }
    progress(progressPath, "announcing", 0, 0);
    char *rd = pathf("%s/releases", net); mkdirs(rd);
    int fd = lock_open(net), rc = 0;
    char kid[65]; sha_hex(key, strlen(key), kid);
    char *pp = pathf("%s/publisher.txt", rd), *pub = file_read(pp, NULL), *rp = pathf("%s/release.json", rd), *rt = file_read(rp, NULL);
    J *old = json_parse(rt);
    if (pub && strncmp(pub, kid, 64)) { err_set("this key is not the network's publishing key"); rc = 3; }
    else if (old && jint(old, "version_code", 0) >= code) { err_set("version %d is not newer than %lld", code, (long long)jint(old, "version_code", 0)); rc = 4; }
    else {
        if (!pub) file_write_str(pp, kid);
        progress(progressPath, "recording", 0, 0);
        int total = (int)((n + 65535) / 65536);
        for (int i = 0; i < total; i++) progress(progressPath, "sending", i + 1, total);
        char *ap = pathf("%s/app-%d.apk", rd, code), hx[65]; sha_hex(apk, n, hx);
        SB b = {0}; sb_addf(&b, "{\"version_code\":%d", code); sb_kv_s(&b, "version_name", name); sb_add(&b, ",\"notes\":[");
        char *nl = xstrdup(notes), *sv = NULL;
        for (char *l = strtok_r(nl, "\n", &sv); l; l = strtok_r(NULL, "\n", &sv)) { sb_comma(&b); sb_str(&b, l); }
        sb_addf(&b, "],\"size\":%lld", (long long)n); sb_kv_s(&b, "sha256", hx); sb_add(&b, "}");
        char *js = sb_done(&b);
        if (file_write(ap, apk, n) || file_write_str(rp, js)) rc = 2;
        free(nl); free(js); free(ap);
    }
    lock_close(fd);
    json_free(old); free(rt); free(rp); free(pub); free(pp); free(rd); free(net); free(key); free(apk);
    return rc;
}
int release_matches(J *rel, const char *bytes, size_t n) {
    char hx[65] = ""; if (bytes) sha_hex(bytes, n, hx);
    return bytes && (int64_t)n == jint(rel, "size", -1) && !strcmp(hx, jstr(rel, "sha256", ""));
}
static J *release_at(const char *relay, const char *genesis, char **net) {
    *net = net_open(relay, genesis); if (!*net) return NULL;
    char *rp = pathf("%s/releases/release.json", *net), *t = file_read(rp, NULL); J *j = json_parse(t); free(t); free(rp);
    if (!j) err_set("no release published yet");
    return j;
}
API char *plata_release_check(const char *relay, const char *genesis) {
    err_clear();
    char *net; J *j = release_at(relay, genesis, &net); free(net);
    if (!j) return NULL;
    SB b = {0}; sb_addf(&b, "{\"version_code\":%lld", (long long)jint(j, "version_code", 0)); sb_kv_s(&b, "version_name", jstr(j, "version_name", ""));
    sb_add(&b, ",\"notes\":["); J *nt = jget(j, "notes");
    for (int i = 0; nt && i < nt->len; i++) { sb_comma(&b); sb_str(&b, jstr(jat(nt, i), NULL, "")); }
    sb_addf(&b, "],\"size\":%lld}", (long long)jint(j, "size", 0)); json_free(j);
    return sb_done(&b);
}
API int32_t plata_release_verify_file(const char *relay, const char *genesis, const char *apkPath, int32_t code) {
    err_clear();
    char *net; J *j = release_at(relay, genesis, &net);
    int rc;
    if (!net) rc = 3;
    else if (!j) rc = 4;
    else if (jint(j, "version_code", 0) != code) rc = 2;
    else {
        size_t n; char *apk = file_read(apkPath, &n), hx[65];
        if (!apk) { err_set("cannot read %s", apkPath); rc = 4; }
        else { sha_hex(apk, n, hx); rc = strcmp(hx, jstr(j, "sha256", "")) ? 1 : 0; }
        free(apk);
    }
    json_free(j); free(net);
    return rc;
}
API int32_t plata_release_download(const char *relay, const char *genesis, int32_t code, const char *apkPath) {
    err_clear();
    char *net; J *j = release_at(relay, genesis, &net);
    int rc = 0;
    if (!j) rc = 2;
    else if (jint(j, "version_code", 0) > code) { err_set("a newer version is out"); rc = 4; }
    else if (jint(j, "version_code", 0) != code) { err_set("version %d is not published", code); rc = 2; }
    else {
        char *src = pathf("%s/releases/app-%d.apk", net, code); size_t n; char *bytes = file_read(src, &n);
        char *base = xstrdup(apkPath), *dot = strrchr(base, '.'), *slash = strrchr(base, '/');
        if (dot && (!slash || dot > slash)) *dot = 0;
        char *pp = pathf("%s.progress", base), *d = dir_of(apkPath); mkdirs(d);
        if (!release_matches(j, bytes, n)) { err_set("the release file is damaged"); rc = 2; }
        else {
            for (size_t k = 0; k < n; k += 262144) { char num[32]; snprintf(num, sizeof num, "%zu", k); file_write_str(pp, num); }
            char num[32]; snprintf(num, sizeof num, "%zu", n); file_write_str(pp, num);
            if (file_write(apkPath, bytes, n)) rc = 2;
        }
        free(src); free(bytes); free(base); free(pp); free(d);
    }
    json_free(j); free(net);
    return rc;
}

/* ---- a network made on this phone: founders' wallets in dir/seat-i/identity.json, genesis in dir/genesis.json ---- */
static int make_network(const char *dir, J *plan, int test) {
    mkdirs(dir);
    SB al = {0}, fo = {0}; sb_add(&al, "["); sb_add(&fo, "[");
    for (int i = 0; i < 4; i++) {
        char *sd = pathf("%s/seat-%d", dir, i), *wp = pathf("%s/identity.json", sd); uint8_t seed[32]; Wal w;
        rand_bytes(seed, 32); mkdirs(sd);
        int bad = wallet_make(wp, seed, &w); char *key = bad ? NULL : seat_key_id(sd, 1);
        free(wp); free(sd);
        if (!key) { free(al.s); free(fo.s); return -1; }
        sb_comma(&al); sb_addf(&al, "{\"address\":\"%s\",\"units\":100000000000}", w.addr);
        sb_comma(&fo); sb_addf(&fo, "{\"address\":\"%s\",\"seat_key\":\"%s\"}", w.addr, key); free(key);
    }
    if (test) {
        char *up = pathf("%s/user-0.json", dir); uint8_t seed[32]; Wal w; rand_bytes(seed, 32);
        int bad = wallet_make(up, seed, &w); free(up);
        if (bad) { free(al.s); free(fo.s); return -1; }
        sb_comma(&al); sb_addf(&al, "{\"address\":\"%s\",\"units\":1000000000000000}", w.addr);
    }
    sb_add(&al, "]"); sb_add(&fo, "]");
    uint8_t r[32]; char seed[65]; rand_bytes(r, 32); hex_enc(r, 32, seed);
    J *sr = jget(plan, "seat_rules"), *iv = jget(plan, "invites");
    SB g = {0};
    sb_addf(&g, "{\"chain_id\":%lld,\"genesis_seed\":\"%s\",\"launch_ms\":%lld,\"min_fee\":%lld,", (long long)jint(plan, "chain_id", test ? 8 : 1), seed,
            (long long)jint(plan, "launch_ms", now_ms()), (long long)jint(plan, "min_fee", 1000));
    sb_addf(&g, "\"seat_rules\":{\"vouches_required\":%lld,\"start_weight\":%lld,\"ramp_epochs\":%lld},", (long long)jint(sr, "vouches_required", 3),
            (long long)jint(sr, "start_weight", 100), (long long)jint(sr, "ramp_epochs", 12960));
    sb_addf(&g, "\"epoch_slots\":%lld,\"min_slot_ms\":%lld,\"epoch_reward\":%lld,", (long long)jint(plan, "epoch_slots", 12), (long long)jint(plan, "min_slot_ms", 5000),
            (long long)jint(plan, "epoch_reward", 100000));
    sb_addf(&g, "\"invites\":{\"a_day_guest\":%lld,\"a_day_host\":%lld,\"days\":%lld,\"per_host\":%lld,\"valid_ms\":%lld,\"min_days\":%lld},",
            (long long)jint(iv, "a_day_guest", 1000000), (long long)jint(iv, "a_day_host", 500000), (long long)jint(iv, "days", 7),
            (long long)jint(iv, "per_host", 3), (long long)jint(iv, "valid_ms", 604800000), (long long)jint(iv, "min_days", 0));
    sb_addf(&g, "\"allocations\":%s,\"founders\":%s,\"usdc_allocations\":[]}\n", al.s, fo.s);
    char *gp = pathf("%s/genesis.json", dir); int rc = file_write(gp, g.s, g.n);
    free(gp); free(g.s); free(al.s); free(fo.s);
    return rc;
}
typedef struct { char *dir; char relay[600]; } Net;
API void *plata_testnet_start(const char *dir) {
    err_clear();
    char *gp = pathf("%s/genesis.json", dir); int have = file_exists(gp); free(gp);
    if (!have && make_network(dir, NULL, 1)) return NULL;
    Net *n = xcalloc(1, sizeof(Net)); n->dir = xstrdup(dir); snprintf(n->relay, sizeof n->relay, "unix:%s/net", dir);
    return n;
}
API char *plata_testnet_relay(void *h) { err_clear(); return h ? xstrdup(((Net *)h)->relay) : NULL; }
API void plata_testnet_stop(void *h) { err_clear(); if (h) { free(((Net *)h)->dir); free(h); } }
API int32_t plata_bootstrap_create(const char *dir, const char *planJson) {
    err_clear();
    J *plan = json_parse(planJson);
    if (!plan || plan->t != J_OBJ) { json_free(plan); err_set("the launch plan is not a JSON object"); return 1; }
    char *gp = pathf("%s/genesis.json", dir); int have = file_exists(gp); free(gp);
    int rc = have ? 2 : make_network(dir, plan, 0) ? 3 : 0;
    json_free(plan);
    return rc;
}
API void *plata_bootstrap_start(const char *dir, int16_t port) {
    err_clear();
    char *gp = pathf("%s/genesis.json", dir); int have = file_exists(gp); free(gp);
    if (!have) { err_set("no network in %s", dir); return NULL; }
    Net *n = xcalloc(1, sizeof(Net)); n->dir = xstrdup(dir); snprintf(n->relay, sizeof n->relay, "127.0.0.1:%u", (unsigned)(uint16_t)port);
    return n;
}
API void plata_bootstrap_stop(void *h) { plata_testnet_stop(h); }
static const char *BACKUP[] = {"genesis.json", "retired.txt", "seat-0/identity.json", "seat-0/seat-key", "seat-1/identity.json", "seat-1/seat-key",
                               "seat-2/identity.json", "seat-2/seat-key", "seat-3/identity.json", "seat-3/seat-key", NULL};
API char *plata_bootstrap_backup(const char *dir) {
    err_clear();
    SB b = {0}; sb_add(&b, "{\"files\":{");
    for (int i = 0; BACKUP[i]; i++) {
        char *p = pathf("%s/%s", dir, BACKUP[i]); size_t n; char *t = file_read(p, &n); free(p);
        if (!t) continue;
        char *hx = xcalloc(2 * n + 1, 1); hex_enc((uint8_t *)t, n, hx);
        sb_comma(&b); sb_str(&b, BACKUP[i]); sb_add(&b, ":"); sb_str(&b, hx); free(hx); free(t);
    }
    sb_add(&b, "}}");
    return sb_done(&b);
}
API int32_t plata_bootstrap_restore(const char *dir, const char *json) {
    err_clear();
    J *j = json_parse(json), *f = jget(j, "files"); int rc = f && f->t == J_OBJ ? 0 : 1;
    for (int i = 0; !rc && i < f->len; i++) {
        int known = 0; for (int k = 0; BACKUP[k]; k++) known |= !strcmp(BACKUP[k], f->k[i]);
        const char *hx = jstr(f->v[i], NULL, ""); size_t n = strlen(hx) / 2; uint8_t *d = xcalloc(n + 1, 1);
        if (!known || hex_dec(hx, d, n) != (int)n) rc = 1;
        else { char *p = pathf("%s/%s", dir, f->k[i]), *pd = dir_of(p); mkdirs(pd); if (file_write(p, d, n)) rc = 3; free(p); free(pd); }
        free(d);
    }
    if (rc == 1) err_set("not a backup of a network folder");
    json_free(j);
    return rc;
}
API char *plata_bootstrap_seats(const char *dir) {
    err_clear();
    char *rp = pathf("%s/retired.txt", dir), *ret = file_read(rp, NULL); free(rp);
    SB b = {0}; sb_add(&b, "[");
    for (int i = 0; i < 4; i++) {
        char *wp = pathf("%s/seat-%d/identity.json", dir, i); Wal w; int ok = !wallet_load(wp, &w); free(wp);
        if (!ok) continue;
        char mark[16]; snprintf(mark, sizeof mark, "%d\n", i);
        int retired = ret && strstr(ret, mark) != NULL;
        sb_comma(&b); sb_addf(&b, "{\"seat\":%d", i); sb_kv_s(&b, "address", w.addr); sb_kv_b(&b, "retired", retired); sb_add(&b, "}");
    }
    free(ret); err_clear(); sb_add(&b, "]");
    return sb_done(&b);
}
API char *plata_bootstrap_onion(const char *dir) { err_clear(); (void)dir; err_set("tor is not started"); return NULL; }
API char *plata_bootstrap_host_onion(void *h, const char *keyDir) { err_clear(); (void)h; (void)keyDir; err_set("tor is not started"); return NULL; }
API char *plata_bootstrap_set_meeting_points(const char *dir, const char *json) {
    err_clear();
    J *j = json_parse(json);
    if (!j || j->t != J_ARR) { json_free(j); err_set("a JSON array of addresses is expected"); return NULL; }
    SB b = {0}; sb_add(&b, "[");
    for (int i = 0; i < j->len; i++) { const char *a = jstr(jat(j, i), NULL, NULL); if (a && relay_kind(a)) { sb_comma(&b); sb_str(&b, a); } }
    sb_add(&b, "]"); json_free(j);
    char *gp = pathf("%s/genesis.json", dir), *net = net_dir_for(gp, gp), *mp = pathf("%s/meeting-points.json", net);
    mkdirs(net); int bad = file_write(mp, b.s, b.n); free(gp); free(net); free(mp);
    if (bad) { free(b.s); return NULL; }
    return sb_done(&b);
}
API int32_t plata_bootstrap_mark_retired(const char *dir, int32_t seat) {
    err_clear();
    if (seat < 0 || seat > 3) { err_set("no seat %d in this network", seat); return 1; }
    char *p = pathf("%s/retired.txt", dir), *l = pathf("%d\n", seat); int rc = file_append(p, l) ? 1 : 0; free(p); free(l);
    return rc;
}
