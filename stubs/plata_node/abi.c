/* Stand-in for the app's native core (libplata_node), written from its Kotlin callers; not the real core.
 * The C boundary's own calls: last_error, free_string, the keystore hand-over, the crash file, the connection
 * log, the Tor calls (there is no Tor in the stand-in) and the stress calls. */
#include "pn.h"
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

typedef int64_t (*ks_fn)(int32_t kind, const uint8_t *in, int64_t len, uint8_t *out, int64_t cap);
static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static ks_fn g_seal, g_open;
static char *g_crash, *g_log;
static int g_reach = -1; static int64_t g_reach_since, g_loaded, g_reconnects, g_rehosts;

API char *plata_last_error(void) { const char *e = err_get(); return e ? xstrdup(e) : NULL; }
API void plata_free_string(void *s) { free(s); }

API int32_t plata_use_keystore(ks_fn seal, ks_fn open) {
    err_clear();
    pthread_mutex_lock(&g_mu); g_seal = seal; g_open = open; if (!g_loaded) g_loaded = now_ms(); pthread_mutex_unlock(&g_mu);
    return 0;
}
static int64_t ks_call(int open, int kind, const uint8_t *in, int64_t n, uint8_t *out, int64_t cap) {
    pthread_mutex_lock(&g_mu); ks_fn f = open ? g_open : g_seal; pthread_mutex_unlock(&g_mu);
    if (!f) return -1;
    return f(kind, in, n, out, cap);
}
int64_t ks_seal(int kind, const uint8_t *in, int64_t n, uint8_t *out, int64_t cap) { return ks_call(0, kind, in, n, out, cap); }
int64_t ks_open(int kind, const uint8_t *in, int64_t n, uint8_t *out, int64_t cap) { return ks_call(1, kind, in, n, out, cap); }

/* The crash file is kept for reports of the stand-in's own failures. No signal handler is installed:
 * inside a JVM the runtime owns SIGSEGV, and taking it over would break the JVM. */
API int32_t plata_set_crash_file(const char *path) {
    err_clear();
    pthread_mutex_lock(&g_mu); free(g_crash); g_crash = xstrdup(path); pthread_mutex_unlock(&g_mu);
    return 0;
}
void crash_note(const char *what) {
    char line[512]; snprintf(line, sizeof line, "core crash (stand-in core) at %lld ms: %s\n", (long long)now_ms(), what);
    if (g_crash) file_append(g_crash, line);
}

/* ---- connection log: JSON lines {at_ms, kind, text, down_ms, cause, detail} ---- */
static void log_line(const char *kind, const char *text, int64_t down, const char *cause) {
    if (!g_log) return;
    SB b = {0}; sb_add(&b, "{"); sb_kv_i(&b, "at_ms", now_ms()); sb_kv_s(&b, "kind", kind); sb_kv_s(&b, "text", text);
    sb_kv_i(&b, "down_ms", down); sb_kv_s(&b, "cause", cause); sb_kv_s(&b, "detail", ""); sb_add(&b, "}\n");
    char *s = sb_done(&b); file_append(g_log, s); free(s);
}
API int32_t plata_connection_log_file(const char *path) {
    err_clear();
    pthread_mutex_lock(&g_mu); free(g_log); g_log = xstrdup(path); pthread_mutex_unlock(&g_mu);
    return 0;
}
API int32_t plata_connection_note(const char *kind, const char *line) {
    err_clear();
    pthread_mutex_lock(&g_mu); log_line(kind, line, 0, ""); pthread_mutex_unlock(&g_mu);
    return 0;
}
/* called by every relay call: a change between answered and not answered becomes a "reach" entry */
void reach_note(int ok, const char *why) {
    pthread_mutex_lock(&g_mu);
    int64_t now = now_ms();
    if (g_reach != ok) {
        if (ok) log_line("reach", "Network answers", g_reach == 0 ? now - g_reach_since : 0, "");
        else { char t[600]; snprintf(t, sizeof t, "Network not reached: %s", why ? why : "no answer"); log_line("reach", t, 0, why ? why : "no answer"); }
        g_reach = ok; g_reach_since = now;
    }
    pthread_mutex_unlock(&g_mu);
}
API char *plata_connection_log(void) {
    err_clear();
    pthread_mutex_lock(&g_mu);
    char *path = g_log ? xstrdup(g_log) : NULL; int reach = g_reach; int64_t since = g_reach_since;
    pthread_mutex_unlock(&g_mu);
    int64_t now = now_ms(), outages = 0, longest = 0, total = 0;
    char *text = path ? file_read(path, NULL) : NULL; free(path);
    char *lines[400]; int n = 0; char cause[200] = "";
    SB b = {0}; sb_add(&b, "{\"entries\":[");
    char *sv = NULL;
    for (char *p = text ? strtok_r(text, "\n", &sv) : NULL; p; p = strtok_r(NULL, "\n", &sv)) {
        J *e = json_parse(p); if (!e) continue;
        if (n == 400) { memmove(lines, lines + 1, sizeof(char *) * 399); n--; }
        lines[n++] = p;
        const char *k = jstr(e, "kind", "");
        if (!strcmp(k, "reach") && now - jint(e, "at_ms", 0) < 86400000) {
            int64_t d = jint(e, "down_ms", 0);
            if (d > 0) { outages++; total += d; if (d > longest) longest = d; }
            if (*jstr(e, "cause", "")) snprintf(cause, sizeof cause, "%s", jstr(e, "cause", ""));
        }
        json_free(e);
    }
    for (int i = 0; i < n; i++) { if (i) sb_add(&b, ","); sb_add(&b, lines[i]); }
    sb_addf(&b, "],\"day\":{\"outages\":%lld,\"longest_ms\":%lld,\"total_ms\":%lld,\"by\":[", (long long)outages, (long long)longest, (long long)total);
    if (outages) { sb_add(&b, "["); sb_str(&b, *cause ? cause : "no answer"); sb_addf(&b, ",%lld]", (long long)total); }
    sb_add(&b, "]}");
    if (reach >= 0) sb_addf(&b, ",\"reach\":{\"up\":%s,\"for_ms\":%lld}", reach ? "true" : "false", (long long)(now - since));
    sb_add(&b, "}");
    free(text);
    return sb_done(&b);
}

/* ---- Tor: the stand-in has none; local relays are reached directly, and onion relays once it has "started", so it
 * reports itself ready ---- */
API int32_t plata_tor_start(const char *root) { err_clear(); (void)root; tor_on = 1; return 0; }
API int32_t plata_tor_restart(const char *dir) { err_clear(); (void)dir; return 0; }
API void plata_tor_rehost(void) { err_clear(); pthread_mutex_lock(&g_mu); g_rehosts++; pthread_mutex_unlock(&g_mu); }
API void plata_tor_network_changed(void) { err_clear(); pthread_mutex_lock(&g_mu); g_reconnects++; pthread_mutex_unlock(&g_mu); }
API char *plata_tor_status(void) {
    err_clear();
    pthread_mutex_lock(&g_mu); int64_t rc = g_reconnects, rh = g_rehosts; pthread_mutex_unlock(&g_mu);
    SB b = {0};
    sb_addf(&b, "{\"started\":true,\"percent\":100,\"detail\":\"stand-in: there is no Tor here; local relays are reached directly\","
                "\"needs_new_process\":false,\"network_reconnects\":%lld,\"last_network_reconnect_secs\":null,\"auto_restarts\":0,"
                "\"last_auto_restart_secs\":null,\"rehosts\":%lld,\"traffic\":{\"read\":0,\"written\":0},\"services\":[]}",
            (long long)rc, (long long)rh);
    return sb_done(&b);
}
API int32_t plata_probe(const char *addr, int32_t secs) {
    err_clear(); (void)secs;
    if (relay_kind(addr) == 1 || (relay_kind(addr) == 2 && tor_on)) return 0;
    err_set(relay_kind(addr) == 2 ? "tor is not started" : "connection refused (%s)", addr);
    return 1;
}

/* ---- stress: no load generator in the stand-in; the cost estimate is computed ---- */
API char *plata_stress_run(const char *relay, const char *genesis, const char *wallet, const char *dir, int32_t rate, int32_t secs, const char *progress) {
    err_clear(); (void)relay; (void)genesis; (void)wallet; (void)dir; (void)rate; (void)secs; (void)progress;
    err_set("stress runs are not available in the stand-in core");
    return NULL;
}
API void plata_stress_stop(void) { err_clear(); }
API char *plata_stress_cost(const char *genesis, int32_t rate, int32_t secs) {
    err_clear();
    char *g = file_read(genesis, NULL); J *j = json_parse(g); free(g);
    int64_t fee = jint(j, "min_fee", 1000); json_free(j);
    SB b = {0}; sb_addf(&b, "{\"fees\":%lld,\"wallets\":%d}", (long long)((int64_t)rate * secs * fee), rate < 0 ? 0 : rate);
    return sb_done(&b);
}
