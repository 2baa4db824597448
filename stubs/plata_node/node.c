/* Stand-in for the app's native core (libplata_node), written from its Kotlin callers; not the real core.
 * The seat's node: a thread that, every 5 s, writes seatDir/status.json from the ledger, keeps point.addr and
 * known-meeting-points.anchors, publishes seatDir/volunteer.json, marks the seat live, records the payout of each
 * finished epoch (shared by the seats whose nodes were live) and the invitation gifts due, and writes checkpoint.txt
 * at each payout.
 * It opens no socket: is_meeting_point is always 0. */
#include "pn.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <dirent.h>
#include <unistd.h>
#include <time.h>

typedef struct {
    pthread_t th; pthread_mutex_t mu; pthread_cond_t cv;
    int stop, available; char *dir, *relays, *status; int64_t pays_seen;
} Node;

static int64_t last_payout_epoch(Ledger *l) {
    for (int i = l->nl - 1; i > 0; i--) if (!strcmp(l->L[i].kind, "PAYOUT")) return strtoll(l->L[i].extra, NULL, 10);
    return -1;
}
/* the network's own work, one block per pass: the epoch that just ended is paid once, to the seats marked live
 * in the last two epochs; then the invitation gifts that are due */
static void duties(const char *net, int64_t seat) {
    int fd = lock_open(net); Ledger *l = ledger_load(net);
    if (l) {
        int64_t e = epoch_at(l, now_ms()) - 1, now = now_ms();
        if (!(e >= 0 && last_payout_epoch(l) < e)) gift_due(l);
        else {
            SB b = {0}; sb_addf(&b, "%lld ", (long long)e); int n = 0;
            char *ad = pathf("%s/alive", net); DIR *d = opendir(ad); struct dirent *de;
            while (d && (de = readdir(d))) {
                if (de->d_name[0] == '.') continue;
                char *p = pathf("%s/%s", ad, de->d_name), *t = file_read(p, NULL);
                if (t && now - strtoll(t, NULL, 10) < 2 * l->epoch_ms) { sb_addf(&b, "%s%s", n ? "," : "", de->d_name); n++; }
                free(p); free(t);
            }
            if (d) closedir(d);
            if (!n) sb_addf(&b, "%lld", (long long)seat);
            char *ex = sb_done(&b); ledger_append(l, "PAYOUT", "network", "", 0, 0, ex); free(ex); free(ad);
        }
    }
    ledger_free(l); lock_close(fd);
}
static void node_pass(Node *n) {
    char *key = seat_key_id(n->dir, 1), *d = dir_of(n->dir), *g = pathf("%s/genesis.json", d), *net = net_dir_for(n->dir, g);
    pthread_mutex_lock(&n->mu); int avail = n->available; char *relays = xstrdup(n->relays); pthread_mutex_unlock(&n->mu);
    int connected = 0; char point[128] = "";
    SB anchors = {0}; sb_add(&anchors, "");
    char *sv = NULL;
    for (char *r = strtok_r(relays, ",", &sv); r; r = strtok_r(NULL, ",", &sv)) {
        while (*r == ' ') r++;
        if (relay_kind(r) == 1) { connected++; if (!point[0] && !strncmp(r, "127.0.0.1:", 10)) scpy(point, sizeof point, r); }
        if (*r) { sb_add(&anchors, r); sb_add(&anchors, "\n"); }
    }
    Ledger *l = ledger_load(net);
    if (!l) { connected = 0; err_clear(); }
    /* the app keeps its own loopback points out of the list; the network folder itself is then the way in */
    else if (!connected) connected = 1;
    Acct *a = l && key ? key_acct(l, key) : NULL;
    int seated = a && a->active, serving = seated && avail && connected > 0, offered = 0;
    if (serving) {
        char *ad = pathf("%s/alive", net), *p = pathf("%s/%lld", ad, (long long)a->seat), *t = pathf("%lld", (long long)now_ms());
        mkdirs(ad); file_write_str(p, t); free(ad); free(p); free(t);
        duties(net, a->seat); ledger_free(l); l = ledger_load(net); a = l && key ? key_acct(l, key) : NULL;
    }
    if (l) {
        int64_t pays = 0; for (int i = 0; i < l->nl; i++) pays += !strcmp(l->L[i].kind, "PAYOUT");
        char *cp = pathf("%s/checkpoint.txt", n->dir);
        if (pays > 0 && (pays != n->pays_seen || !file_exists(cp))) { char *c = checkpoint_of(l); file_write_str(cp, c); free(c); n->pays_seen = pays; }
        free(cp);
    }
    if (seated && a) {
        char *vp = pathf("%s/volunteer.json", n->dir), *vt = file_read(vp, NULL), *pub = pathf("%s/volunteers/%lld.json", net, (long long)a->seat);
        J *v = json_parse(vt);
        if (v && jstr(v, "nickname", NULL) && jstr(v, "region", NULL)) {
            SB b = {0}; sb_add(&b, "{"); sb_kv_i(&b, "seat", a->seat); sb_kv_s(&b, "nickname", jstr(v, "nickname", "")); sb_kv_s(&b, "region", jstr(v, "region", "")); sb_add(&b, "}");
            char *s = sb_done(&b), *old = file_read(pub, NULL);
            if (!old || strcmp(old, s)) { char *vd = pathf("%s/volunteers", net); mkdirs(vd); free(vd); file_write_str(pub, s); }
            free(s); free(old); offered = 1;
        } else unlink(pub);
        json_free(v); free(vp); free(vt); free(pub);
    }
    /* the newest published release, when its file matches release.json, copied beside the seat for AppUpdates.ownCopy */
    char *rp = pathf("%s/releases/release.json", net), *rt = file_read(rp, NULL); J *rel = json_parse(rt);
    if (rel) {
        int64_t code = jint(rel, "version_code", 0), size = jint(rel, "size", -1);
        char *src = pathf("%s/releases/app-%lld.apk", net, (long long)code), *dd = pathf("%s/release", n->dir), *dst = pathf("%s/app-%lld.apk", dd, (long long)code);
        if (file_size(dst) != size) { size_t len; char *bytes = file_read(src, &len); if (release_matches(rel, bytes, len)) { mkdirs(dd); file_write(dst, bytes, len); } free(bytes); }
        free(src); free(dd); free(dst);
    }
    json_free(rel); free(rt); free(rp);
    char *pa = pathf("%s/point.addr", n->dir), *an = pathf("%s/known-meeting-points.anchors", n->dir), *anc = sb_done(&anchors);
    file_write_str(pa, point[0] ? point : "127.0.0.1:7700"); file_write_str(an, anc);
    SB b = {0}; sb_add(&b, "{");
    if (a && a->active) sb_kv_i(&b, "seat", a->seat); else sb_add(&b, "\"seat\":null");
    sb_kv_i(&b, "connected_relays", connected); sb_kv_i(&b, "finalised", l ? l->nl - 1 : 0);
    sb_kv_b(&b, "serving", serving); sb_kv_i(&b, "earned", a ? a->earned : 0); sb_kv_b(&b, "available", avail);
    sb_kv_b(&b, "catching_up", 0);
    if (offered) sb_kv_i(&b, "offered_for", a->seat);
    sb_kv_b(&b, "offer_recorded", offered); sb_kv_i(&b, "pauses", 0); sb_kv_i(&b, "longest_pause_ms", 0); sb_add(&b, "}");
    char *st = sb_done(&b), *sp = pathf("%s/status.json", n->dir);
    file_write_str(sp, st);
    pthread_mutex_lock(&n->mu); free(n->status); n->status = st; pthread_mutex_unlock(&n->mu);
    ledger_free(l); free(sp); free(pa); free(an); free(anc); free(relays); free(key); free(d); free(g); free(net);
}
static void *node_main(void *arg) {
    Node *n = arg;
    for (;;) {
        node_pass(n);
        pthread_mutex_lock(&n->mu);
        struct timespec ts; clock_gettime(CLOCK_REALTIME, &ts); ts.tv_sec += 5;
        if (!n->stop) pthread_cond_timedwait(&n->cv, &n->mu, &ts);
        int stop = n->stop; pthread_mutex_unlock(&n->mu);
        if (stop) return NULL;
    }
}
API void *plata_start(const char *dir, const char *relaysCsv) {
    err_clear();
    if (mkdirs(dir)) { err_set("cannot make the seat folder %s", dir); return NULL; }
    Node *n = xcalloc(1, sizeof(Node));
    pthread_mutex_init(&n->mu, NULL); pthread_cond_init(&n->cv, NULL);
    n->available = 1; n->dir = xstrdup(dir); n->relays = xstrdup(relaysCsv); n->pays_seen = -1;
    if (pthread_create(&n->th, NULL, node_main, n)) { err_set("the node could not start"); free(n->dir); free(n->relays); free(n); return NULL; }
    return n;
}
API char *plata_status(void *h) {
    err_clear();
    Node *n = h; pthread_mutex_lock(&n->mu); char *s = n->status ? xstrdup(n->status) : NULL; pthread_mutex_unlock(&n->mu);
    if (!s) err_set("the node is starting");
    return s;
}
API void plata_set_available(void *h, int32_t available) {
    err_clear();
    Node *n = h; pthread_mutex_lock(&n->mu); n->available = available != 0; pthread_cond_signal(&n->cv); pthread_mutex_unlock(&n->mu);
}
API int32_t plata_is_meeting_point(void *h) { err_clear(); (void)h; return 0; }
API void plata_stop(void *h) {
    err_clear();
    Node *n = h; pthread_mutex_lock(&n->mu); n->stop = 1; pthread_cond_signal(&n->cv); pthread_mutex_unlock(&n->mu);
    pthread_join(n->th, NULL);
    free(n->dir); free(n->relays); free(n->status); pthread_mutex_destroy(&n->mu); pthread_cond_destroy(&n->cv); free(n);
}
