/* Stand-in for the app's native core (libplata_node), written from its Kotlin callers; not the real core.
 * Shared declarations of the stand-in's own helpers. Internal symbols stay hidden; only API ones are exported. */
#ifndef PN_H
#define PN_H
#define _GNU_SOURCE
#include <stdint.h>
#include <stddef.h>
#include <stdarg.h>

#pragma GCC visibility push(hidden)

#define API __attribute__((visibility("default")))

/* errors: thread-local last_error */
void err_clear(void);
void err_set(const char *fmt, ...) __attribute__((format(printf, 1, 2)));
const char *err_get(void);
void crash_note(const char *what); /* appends to the crash file, then the caller aborts */

/* string builder; sb_done hands the malloc'd text to the caller */
typedef struct { char *s; size_t n, cap; } SB;
void sb_add(SB *b, const char *s);
void sb_addn(SB *b, const char *s, size_t n);
void sb_addf(SB *b, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
void sb_str(SB *b, const char *s);          /* a JSON string, quoted and escaped */
void sb_kv_i(SB *b, const char *k, int64_t v); /* "k":v, with a comma when needed */
void sb_kv_s(SB *b, const char *k, const char *v);
void sb_kv_b(SB *b, const char *k, int v);
void sb_comma(SB *b);                       /* a comma unless the text ends in { or [ */
char *sb_done(SB *b);
char *xstrdup(const char *s);
void scpy(char *d, size_t n, const char *s);
void *xcalloc(size_t n, size_t sz);
void *xrealloc(void *p, size_t sz);

/* a small JSON reader */
enum { J_NULL, J_BOOL, J_NUM, J_STR, J_ARR, J_OBJ };
typedef struct J { int t; double n; int64_t i; char *s; struct J **v; char **k; int len; } J;
J *json_parse(const char *text);
void json_free(J *j);
J *jget(J *o, const char *key);
J *jat(J *a, int i);
int64_t jint(J *o, const char *key, int64_t def);
const char *jstr(J *o, const char *key, const char *def);
int jbool(J *o, const char *key, int def);

/* files and bytes */
char *file_read(const char *path, size_t *len);
int file_write(const char *path, const void *data, size_t len);
int file_write_str(const char *path, const char *s);
int file_append(const char *path, const char *line);
int file_exists(const char *path);
int64_t file_size(const char *path);
int mkdirs(const char *path);
char *pathf(const char *fmt, ...) __attribute__((format(printf, 1, 2)));
char *dir_of(const char *path);
int64_t now_ms(void);
void rand_bytes(uint8_t *out, size_t n);
void hex_enc(const uint8_t *in, size_t n, char *out);
int hex_dec(const char *hex, uint8_t *out, size_t max);
char *pct_enc(const char *s);
char *pct_dec(const char *s);
int split_tabs(char *line, char **f, int max);
int lock_open(const char *dir); /* flock LOCK_EX on dir/lock; returns fd */
void lock_close(int fd);

/* crypto and encodings */
typedef struct { uint32_t h[8]; uint64_t len; uint8_t buf[64]; size_t fill; } Sha;
void sha_init(Sha *s);
void sha_add(Sha *s, const void *d, size_t n);
void sha_end(Sha *s, uint8_t out[32]);
void sha256(const void *d, size_t n, uint8_t out[32]);
void sha_hex(const void *d, size_t n, char out[65]);
int addr_encode(const uint8_t pub[32], char out[65]);
int addr_decode(const char *a, uint8_t pub[32]);
int addr_valid(const char *a);
void words_of_seed(const uint8_t seed[32], SB *out);
int seed_of_words(const char *text, uint8_t seed[32]);
void word_at(int idx, char out[5]);
void base32(const uint8_t *in, size_t n, char *out, size_t chars);

/* keystore callbacks (installed by plata_use_keystore) */
int64_t ks_seal(int kind, const uint8_t *in, int64_t n, uint8_t *out, int64_t cap);
int64_t ks_open(int kind, const uint8_t *in, int64_t n, uint8_t *out, int64_t cap);

/* the wallet file */
typedef struct { char addr[65]; uint8_t pub[32]; } Wal;
int wallet_load(const char *path, Wal *w);
int wallet_seed(const char *path, uint8_t seed[32]);
int wallet_make(const char *path, const uint8_t seed[32], Wal *w);
void pub_of_seed(const uint8_t seed[32], uint8_t pub[32]);
void usdc_of_pub(const uint8_t pub[32], char out[43]);
char *seat_key_id(const char *seatDir, int create);

/* the stand-in network */
char *net_dir_for(const char *near_path, const char *genesis);
char *net_open(const char *relay, const char *genesis);
int relay_kind(const char *relay); /* 1 loopback/unix, 2 onion, 0 other */
extern int tor_on; /* set by plata_tor_start: onion relays are doors too */
void reach_note(int ok, const char *why);
int release_matches(J *rel, const char *bytes, size_t n); /* 1 when the file is release.json's: its size and sha256 */

typedef struct { int64_t h, at; char kind[12]; char actor[72]; char target[72]; int64_t amount, fee; char extra[200]; char hash[65]; int64_t epoch, proposer; int pays; } Line;
typedef struct { int64_t h, at; char from[72]; char to[72]; int64_t amount, fee; int payout; } Row;
typedef struct {
    char addr[72]; int64_t bal, bond, nonce, earned;
    int64_t seat; int active, removed, req; char key[65]; int64_t vb[64]; int nvb;
    int64_t joined_epoch, req_ms, seated_ms;
    int off_has, off_stopped; int64_t off_spend, off_guar, off_paid, off_stop_ms, off_rec_ms;
} Acct;
typedef struct { char id[33]; char maker[72]; int sell, keep, open; int64_t plata, usdc, minp, expires, done, at; } Offer;
/* a swap runs SWAP_MS from its TAKE, then the next tick of either side settles it (SETTLE); till then either side may CANCEL it.
 * state: 0 running, 1 settled, 2 cancelled; by: 1 the maker cancelled, 2 the taker */
#define SWAP_MS 6000
typedef struct { char id[33]; char offer[33]; char maker[72], taker[72]; int sell, state, by; int64_t plata, usdc, at, fee, end; } Swap;
typedef struct {
    char *net; J *gen; char netid[160]; char ghash[65];
    int64_t chain_id, launch_ms, epoch_ms, min_fee, reward, alloc_total, minted, burned;
    int vreq, dev_bps, start_weight; int64_t ramp; char dev[72];
    Line *L; int nl, lcap; Row *R; int nr, rcap; Acct **A; int na, acap; Offer *O; int no, ocap; Swap *S; int ns, scap; int64_t maxseat;
} Ledger;
Ledger *ledger_load(const char *net);
Swap *swap_of(Ledger *l, const char *id);
Ledger *ledger_at(const char *relay, const char *genesis, int *fd);
int addr_norm(const char *in, char out[65]);
void ledger_free(Ledger *l);
Acct *acct_of(Ledger *l, const char *addr, int create);
Acct *seat_acct(Ledger *l, int64_t seat);
Acct *key_acct(Ledger *l, const char *key);
int64_t epoch_at(Ledger *l, int64_t ms);
int64_t free_bal(Acct *a);
int64_t active_seats(Ledger *l);
int ledger_append(Ledger *l, const char *kind, const char *actor, const char *target, int64_t amount, int64_t fee, const char *extra);
int64_t usdc_balance(Ledger *l, const char *uaddr, int free_only);
int arc_append(Ledger *l, const char *from, const char *to, int64_t units, char txid[65]);
typedef struct { Wal w; Ledger *l; int fd; } Op;
int op_begin(Op *o, const char *relay, const char *genesis, const char *wallet);
void op_end(Op *o);
void bal_json(Ledger *l, Acct *a, SB *b);
void row_json(Row *r, SB *b);
char *checkpoint_of(Ledger *l);
int gift_due(Ledger *l);
char *local_path(const char *wallet, const Wal *w, const char *name);
J *genesis_of(const char *genesis);
int64_t weight_of(Ledger *l, Acct *a);

#pragma GCC visibility pop
#endif
