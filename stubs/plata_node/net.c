/* Stand-in for the app's native core (libplata_node), written from its Kotlin callers; not the real core.
 * Relays: every loopback address (127.0.0.1:P, localhost:P, [::1]:P) and every unix:<path> is a door to ONE
 * stand-in network, the folder named by the environment setting PLATA_NET, or else the folder "net" beside the
 * genesis file passed in. Two phones that share that folder share the network. There is no Tor here: an onion relay
 * is one more door to the same network once plata_tor_start has run, and fails before.
 * A phone without internet (the launcher sets PLATA_NO_INTERNET in airplane mode) reaches no relay. */
#include "pn.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

static int port_ok(const char *p) {
    if (!*p) return 0;
    long v = 0; for (; *p; p++) { if (!isdigit((unsigned char)*p)) return 0; v = v * 10 + (*p - '0'); if (v > 65535) return 0; }
    return v > 0;
}
int tor_on;
int relay_kind(const char *r) {
    while (isspace((unsigned char)*r)) r++;
    if (!strncmp(r, "unix:", 5)) return r[5] ? 1 : 0;
    if (!strncmp(r, "127.0.0.1:", 10)) return port_ok(r + 10);
    if (!strncmp(r, "localhost:", 10)) return port_ok(r + 10);
    if (!strncmp(r, "[::1]:", 6)) return port_ok(r + 6);
    const char *c = strrchr(r, ':');
    size_t hl = c ? (size_t)(c - r) : strlen(r);
    if (hl > 6 && !strncmp(r + hl - 6, ".onion", 6)) return 2;
    return 0;
}

/* the network folder: PLATA_NET, else dirname(genesis)/net, else dirname(near_path)/net */
char *net_dir_for(const char *near_path, const char *genesis) {
    const char *env = getenv("PLATA_NET");
    if (env && *env) return xstrdup(env);
    char *d = dir_of(genesis && *genesis ? genesis : near_path), *n = pathf("%s/net", d);
    free(d); return n;
}

static char *net_id_of(const char *text) {
    J *j = json_parse(text); J *g = jget(j, "genesis") ? jget(j, "genesis") : j;
    char *id = NULL;
    if (jget(g, "chain_id") && jstr(g, "genesis_seed", NULL)) id = pathf("%lld/%s", (long long)jint(g, "chain_id", 0), jstr(g, "genesis_seed", ""));
    json_free(j); return id;
}

/* opens the network behind a relay: creates it from the caller's genesis on first use, checks the network id */
char *net_open(const char *relay, const char *genesis) {
    int k = getenv("PLATA_NO_INTERNET") ? 0 : relay_kind(relay);
    if (k != 1 && !(k == 2 && tor_on)) {
        if (k == 2) err_set("tor is not started"); else err_set("connection refused (%s)", relay);
        reach_note(0, err_get());
        return NULL;
    }
    char *net = net_dir_for(genesis, genesis), *np = pathf("%s/genesis.json", net);
    char *mine = file_read(genesis, NULL), *theirs = file_read(np, NULL);
    if (!theirs && mine) {
        mkdirs(net);
        int fd = lock_open(net);
        theirs = file_read(np, NULL);
        if (!theirs && net_id_of(mine)) { file_write_str(np, mine); theirs = xstrdup(mine); }
        lock_close(fd);
    }
    char *a = mine ? net_id_of(mine) : NULL, *b = theirs ? net_id_of(theirs) : NULL;
    char *res = NULL;
    if (!b) err_set("connection refused (%s): no network there yet", relay);
    else if (a && strcmp(a, b)) err_set("network mismatch: %s answers for %s", relay, b);
    else res = xstrdup(net);
    reach_note(res != NULL, res ? NULL : err_get());
    free(a); free(b); free(mine); free(theirs); free(np); free(net);
    return res;
}

J *genesis_of(const char *genesis) {
    char *t = file_read(genesis, NULL); J *j = json_parse(t); free(t);
    return j;
}
