/* Stand-in for the native engine library behind com._1c.dbeng8.gate.Dbeng8Gate, built on SQLite.
 * Each table, field and index is a SQLite object described by bookkeeping tables (_g8*) in the
 * same file; '#' tables and their bookkeeping live in the connection's TEMP schema. */
#include <jni.h>
#include <sqlite3.h>
#include <ctype.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define J(ret, name, ...) JNIEXPORT ret JNICALL \
    Java_com__11c_dbeng8_gate_Dbeng8Gate_##name(JNIEnv *e, jclass cls, ##__VA_ARGS__)
#define P(h) ((void *)(intptr_t)(h))
#define H(p) ((jlong)(intptr_t)(p))
#define SCH(t) ((t)->temp ? "temp" : "main")
#define SQ(tmp, a, b) ((tmp) ? a "temp" b : a "main" b)
#define SIZED(t) ((t) <= 7)
#define CHARS(t) ((t) == 2 || (t) == 3 || (t) == 5 || (t) == 6 || (t) == 8 || (t) == 9)

typedef struct T T;
typedef struct D D;
typedef struct { char *name; int type, len, scale, nul, coll, pos; } F;
typedef struct { char *name; int uniq, n; F **f; int *len; } I;
struct T { D *d; sqlite3_int64 id; int temp, dead, seen, nf, ni, na; char *name; F *f; I **ix, **all; };
struct D { sqlite3 *h; int mode, wait, uniq, ver[2], nt; T **t; };
typedef struct { int nc, nr, cur; F *f; sqlite3_value **v; } SO;

static const char *TN[] = {0, "numeric", "char", "nchar", "binary", "varchar", "nvarchar",
    "varbinary", "text", "ntext", "image", "logical", "date", "datetime", "rowversion"};
static const char *AFF[] = {0, "NUMERIC", "TEXT", "TEXT", "BLOB", "TEXT", "TEXT", "BLOB", "TEXT",
    "TEXT", "BLOB", "INTEGER", "TEXT", "TEXT", "INTEGER"};

static void thrf(JNIEnv *e, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    char *m = sqlite3_vmprintf(fmt, ap);
    va_end(ap);
    (*e)->ThrowNew(e, (*e)->FindClass(e, "java/sql/SQLException"), m);
    sqlite3_free(m);
}

static char *utf8(JNIEnv *e, jstring js) {
    if (!js) return 0;
    jsize n = (*e)->GetStringLength(e, js), i;
    const jchar *c = (*e)->GetStringChars(e, js, 0);
    unsigned char *o = malloc(3 * n + 1), *p = o;
    for (i = 0; i < n; i++) {
        unsigned u = c[i];
        if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
            u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
        if (u < 0x80) { *p++ = u; continue; }
        int k = u < 0x800 ? 1 : u < 0x10000 ? 2 : 3;
        *p++ = ((0xFF80 >> k) & 0xFF) | (u >> (6 * k));
        while (k--) *p++ = 0x80 | ((u >> (6 * k)) & 63);
    }
    *p = 0;
    (*e)->ReleaseStringChars(e, js, c);
    return (char *)o;
}

static jstring jstr(JNIEnv *e, const char *s, int n) {
    if (!s) return 0;
    if (n < 0) n = strlen(s);
    jchar *o = malloc((n + 1) * sizeof *o);
    int i = 0, k = 0;
    while (i < n) {
        unsigned c = (unsigned char)s[i++], x = c < 0xC0 ? 0 : c < 0xE0 ? 1 : c < 0xF0 ? 2 : 3;
        unsigned u = x ? c & (0x3F >> x) : c;
        while (x-- && i < n) u = u << 6 | (s[i++] & 63);
        if (u >= 0x10000) {
            u -= 0x10000;
            o[k++] = 0xD800 + (u >> 10);
            o[k++] = 0xDC00 + (u & 0x3FF);
        } else o[k++] = u;
    }
    jstring r = (*e)->NewString(e, o, k);
    free(o);
    return r;
}

static jlongArray jarr(JNIEnv *e, jlong *v, int n) {
    jlongArray a = (*e)->NewLongArray(e, n);
    if (a) (*e)->SetLongArrayRegion(e, a, 0, n, v);
    free(v);
    return a;
}

/* Runs SQL without parameters, several statements allowed; throws when e is given. */
static int ex(JNIEnv *e, D *d, const char *sql) {
    char *err = 0;
    int rc = sqlite3_exec(d->h, sql, 0, 0, &err);
    if (rc && e) thrf(e, "%s", err ? err : sqlite3_errmsg(d->h));
    sqlite3_free(err);
    return rc;
}

/* Runs one statement, binding text ('s') and integer ('i') arguments as listed in fmt. */
static int run(JNIEnv *e, D *d, const char *sql, const char *fmt, ...) {
    sqlite3_stmt *st;
    va_list ap;
    int rc = sqlite3_prepare_v2(d->h, sql, -1, &st, 0), i;
    va_start(ap, fmt);
    for (i = 0; !rc && fmt[i]; i++)
        rc = fmt[i] == 's' ? sqlite3_bind_text(st, i + 1, va_arg(ap, const char *), -1, SQLITE_TRANSIENT)
                           : sqlite3_bind_int64(st, i + 1, va_arg(ap, sqlite3_int64));
    va_end(ap);
    if (!rc) while ((rc = sqlite3_step(st)) == SQLITE_ROW);
    if (rc == SQLITE_DONE) rc = 0;
    if (rc && e) thrf(e, "%s", sqlite3_errmsg(d->h));
    sqlite3_finalize(st);
    return rc;
}

static int one(D *d, const char *sql) {
    sqlite3_stmt *st;
    int v = -2;
    if (!sqlite3_prepare_v2(d->h, sql, -1, &st, 0) && sqlite3_step(st) == SQLITE_ROW)
        v = sqlite3_column_int(st, 0);
    sqlite3_finalize(st);
    return v;
}

/* Init string parsing */

static const char *sk(const char *s) { while (isspace((unsigned char)*s)) s++; return s; }
static int idc(int c) { return isalnum(c) || c == '_' || c == '#' || c == '$' || c >= 0x80; }

static char *wd(const char **s) {
    const char *p = sk(*s), *q = p;
    while (idc((unsigned char)*q)) q++;
    *s = q;
    return q > p ? strndup(p, q - p) : 0;
}

static int ch(const char **s, int c) {
    const char *p = sk(*s);
    if (*p != c) return 0;
    *s = p + 1;
    return 1;
}

static int num(const char **s) {
    const char *p = sk(*s);
    if (!isdigit((unsigned char)*p)) return -1;
    long v = strtol(p, (char **)s, 10);
    return v > 1000000000 ? -1 : (int)v;
}

/* The trimmed name before '('; *rest is set after the '('. */
static char *head(const char *s, const char **rest) {
    const char *p = strchr(s, '('), *a = sk(s), *b = p;
    if (!p) return 0;
    while (b > a && isspace((unsigned char)b[-1])) b--;
    *rest = p + 1;
    return b > a ? strndup(a, b - a) : 0;
}

static void freef(F *f, int n) {
    for (int i = 0; i < n; i++) free(f[i].name);
    free(f);
}

static F *fld(T *t, const char *n) {
    for (int i = 0; n && i < t->nf; i++)
        if (!sqlite3_stricmp(t->f[i].name, n)) return &t->f[i];
    return 0;
}

/* "Name(col type[(length[,scale])] [nocase] [null], ...)"; returns an error to sqlite3_free. */
static char *ptab(const char *s, char **name, F **fp, int *np) {
    const char *s0 = s;
    F *f = 0;
    int n = 0, t, i, j;
    char *w;
    if (!(*name = head(s, &s))) goto bad;
    do {
        f = realloc(f, (n + 1) * sizeof *f);
        F *c = &f[n];
        memset(c, 0, sizeof *c);
        c->pos = n++;
        c->coll = 1;
        c->name = wd(&s);
        w = wd(&s);
        for (t = 14; t > 0 && (!w || sqlite3_stricmp(w, TN[t])); t--);
        free(w);
        if (!c->name || !(c->type = t)) goto bad;
        if (ch(&s, '(')) {
            c->len = num(&s);
            if (ch(&s, ',')) c->scale = num(&s);
            if (c->len < 0 || c->scale < 0 || !ch(&s, ')')) goto bad;
        } else if (SIZED(t)) c->len = t == 1 ? 10 : 1;
        if (!SIZED(t)) c->len = 0;
        if (t != 1) c->scale = 0;
        for (int no = 0; (w = wd(&s)); free(w))
            if (!sqlite3_stricmp(w, "nocase") && CHARS(t)) c->coll = 0;
            else if (!sqlite3_stricmp(w, "not")) no = 1;
            else if (!sqlite3_stricmp(w, "null")) c->nul = !no;
            else { free(w); goto bad; }
    } while (ch(&s, ','));
    if (!ch(&s, ')')) goto bad;
    for (i = 0; i < n; i++)
        for (j = 0; j < i; j++)
            if (!sqlite3_stricmp(f[i].name, f[j].name)) {
                w = sqlite3_mprintf("Column name '%s' is not unique.", f[i].name);
                freef(f, n);
                free(*name);
                return w;
            }
    *fp = f;
    *np = n;
    return 0;
bad:
    freef(f, n);
    free(*name);
    return sqlite3_mprintf("Syntax error in table definition '%s'.", s0);
}

/* "Name(col[(length)], ...) [UNIQUE]" against the fields of t. */
static char *pidx(T *t, const char *s, char **name, F ***fp, int **lp, int *np, int *up) {
    const char *s0 = s;
    F **f = 0;
    int *l = 0, n = 0;
    char *w, *m;
    if (!(*name = head(s, &s))) goto bad;
    do {
        if (!(w = wd(&s))) goto bad;
        f = realloc(f, (n + 1) * sizeof *f);
        l = realloc(l, (n + 1) * sizeof *l);
        l[n] = 0;
        if (!(f[n] = fld(t, w))) {
            m = sqlite3_mprintf("Column '%s' in table '%s' doesn't exist.", w, t->name);
            free(w);
            free(f);
            free(l);
            free(*name);
            return m;
        }
        free(w);
        if (ch(&s, '(') && ((l[n] = num(&s)) < 0 || !ch(&s, ')'))) goto bad;
        n++;
    } while (ch(&s, ','));
    if (!ch(&s, ')')) goto bad;
    w = wd(&s);
    *up = w && !sqlite3_stricmp(w, "unique");
    free(w);
    if (w && !*up) goto bad;
    *fp = f;
    *lp = l;
    *np = n;
    return 0;
bad:
    free(f);
    free(l);
    free(*name);
    return sqlite3_mprintf("Syntax error in index definition '%s'.", s0);
}

static char *tdef(const char *name, F *f, int n) {
    sqlite3_str *b = sqlite3_str_new(0);
    sqlite3_str_appendf(b, "%s(", name);
    for (int i = 0; i < n; i++) {
        sqlite3_str_appendf(b, "%s%s %s", i ? ", " : "", f[i].name, TN[f[i].type]);
        if (f[i].scale) sqlite3_str_appendf(b, "(%d,%d)", f[i].len, f[i].scale);
        else if (SIZED(f[i].type)) sqlite3_str_appendf(b, "(%d)", f[i].len);
        if (!f[i].coll) sqlite3_str_appendall(b, " nocase");
        if (f[i].nul) sqlite3_str_appendall(b, " null");
    }
    sqlite3_str_appendall(b, ")");
    return sqlite3_str_finish(b);
}

static char *idef(const char *name, F **f, int *l, int n, int u) {
    sqlite3_str *b = sqlite3_str_new(0);
    sqlite3_str_appendf(b, "%s(", name);
    for (int i = 0; i < n; i++) {
        sqlite3_str_appendf(b, "%s%s", i ? "," : "", f[i]->name);
        if (l[i]) sqlite3_str_appendf(b, "(%d)", l[i]);
    }
    sqlite3_str_appendf(b, ")%s", u ? " UNIQUE" : "");
    return sqlite3_str_finish(b);
}

/* The model: T, F and I structs mirroring the bookkeeping, kept (so handles stay valid) until
 * the database closes. */

static T *tid(D *d, int temp, sqlite3_int64 id) {
    for (int i = 0; i < d->nt; i++)
        if (!d->t[i]->dead && d->t[i]->temp == temp && d->t[i]->id == id) return d->t[i];
    return 0;
}

static T *tname(D *d, const char *n) {
    for (int i = 0; n && i < d->nt; i++)
        if (!d->t[i]->dead && !sqlite3_stricmp(d->t[i]->name, n)) return d->t[i];
    return 0;
}

static I *iname(T *t, const char *n) {
    for (int i = 0; n && i < t->ni; i++)
        if (!sqlite3_stricmp(t->ix[i]->name, n)) return t->ix[i];
    return 0;
}

static int load(JNIEnv *e, D *d) {
    sqlite3_stmt *st;
    int s, i;
    if (ex(e, d, "SAVEPOINT g8l")) return 1;
    d->ver[0] = one(d, "PRAGMA main.schema_version");
    d->ver[1] = one(d, "PRAGMA temp.schema_version");
    if (d->ver[0] < 0 || d->ver[1] < 0) {
        if (e) thrf(e, "%s", sqlite3_errmsg(d->h));
        ex(0, d, "RELEASE g8l");
        return 1;
    }
    for (i = 0; i < d->nt; i++) d->t[i]->seen = 0;
    for (s = 0; s < 2; s++) {
        sqlite3_prepare_v2(d->h, SQ(s, "SELECT id, name, def FROM ", "._g8tab"), -1, &st, 0);
        while (sqlite3_step(st) == SQLITE_ROW) {
            sqlite3_int64 id = sqlite3_column_int64(st, 0);
            T *t = tid(d, s, id);
            char *n;
            if (!t) {
                t = calloc(1, sizeof *t);
                if (ptab((const char *)sqlite3_column_text(st, 2), &n, &t->f, &t->nf)) {
                    free(t);
                    continue;
                }
                free(n);
                t->d = d, t->temp = s, t->id = id;
                d->t = realloc(d->t, (d->nt + 1) * sizeof *d->t);
                d->t[d->nt++] = t;
            }
            free(t->name);
            t->name = strdup((const char *)sqlite3_column_text(st, 1));
            t->seen = 1;
            t->ni = 0;
        }
        sqlite3_finalize(st);
    }
    for (i = 0; i < d->nt; i++) d->t[i]->dead |= !d->t[i]->seen;
    for (s = 0; s < 2; s++) {
        sqlite3_prepare_v2(d->h, SQ(s, "SELECT tab, def FROM ", "._g8idx ORDER BY rowid"), -1, &st, 0);
        while (sqlite3_step(st) == SQLITE_ROW) {
            T *t = tid(d, s, sqlite3_column_int64(st, 0));
            I x;
            if (!t || pidx(t, (const char *)sqlite3_column_text(st, 1), &x.name, &x.f, &x.len, &x.n, &x.uniq))
                continue;
            for (i = 0; i < t->na && sqlite3_stricmp(t->all[i]->name, x.name); i++);
            if (i == t->na) {
                t->all = realloc(t->all, (t->na + 1) * sizeof *t->all);
                t->ix = realloc(t->ix, (t->na + 1) * sizeof *t->ix);
                t->all[t->na++] = calloc(1, sizeof(I));
            }
            free(t->all[i]->name);
            free(t->all[i]->f);
            free(t->all[i]->len);
            *t->all[i] = x;
            t->ix[t->ni++] = t->all[i];
        }
        sqlite3_finalize(st);
    }
    ex(0, d, "RELEASE g8l");
    return 0;
}

/* Reloads the model when this or another connection changed the schema. */
static D *fresh(D *d) {
    if (one(d, "PRAGMA main.schema_version") != d->ver[0] || one(d, "PRAGMA temp.schema_version") != d->ver[1])
        load(0, d);
    return d;
}

static T *tb(jlong h) {
    T *t = P(h);
    fresh(t->d);
    return t;
}

static void dfree(D *d) {
    for (int i = 0; i < d->nt; i++) {
        T *t = d->t[i];
        for (int j = 0; j < t->na; j++) {
            free(t->all[j]->name);
            free(t->all[j]->f);
            free(t->all[j]->len);
            free(t->all[j]);
        }
        freef(t->f, t->nf);
        free(t->all);
        free(t->ix);
        free(t->name);
        free(t);
    }
    sqlite3_close_v2(d->h);
    free(d->t);
    free(d);
}

/* Schema changes run in a savepoint, so they are atomic in and out of transactions. */
static int spend(JNIEnv *e, D *d, int fail) {
    if (!fail && ex(e, d, "RELEASE g8")) fail = 1;
    if (fail) ex(0, d, "ROLLBACK TO g8; RELEASE g8");
    load(0, d);
    return fail;
}

static int setmode(JNIEnv *e, D *d, int m) {
    int fail = ex(e, d, m == 1 ? "PRAGMA locking_mode = EXCLUSIVE" : "PRAGMA locking_mode = NORMAL");
    if (!fail && m == 1 && sqlite3_get_autocommit(d->h) && (fail = ex(e, d, "BEGIN EXCLUSIVE; COMMIT")))
        ex(0, d, "PRAGMA locking_mode = NORMAL");
    /* in normal mode the next access releases the locks that exclusive mode kept */
    if ((fail || m == 2) && sqlite3_get_autocommit(d->h)) ex(0, d, "SELECT 1 FROM main._g8tab LIMIT 1");
    if (!fail) d->mode = m;
    return fail;
}

static jlong setup(JNIEnv *e, D *d, int mode, int cache) {
    char *x = sqlite3_mprintf("PRAGMA cache_size = %d;"
        "CREATE TEMP TABLE _g8tab(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, def TEXT);"
        "CREATE TEMP TABLE _g8idx(tab INTEGER, name TEXT, def TEXT)",
        -(2000 << 2 * (cache < 1 ? 0 : cache > 3 ? 2 : cache - 1)));
    d->wait = 5;
    d->mode = 2;
    sqlite3_busy_timeout(d->h, 1000);
    int fail = ex(e, d, x) || (mode == 1 && setmode(e, d, 1)) || load(e, d);
    sqlite3_free(x);
    sqlite3_busy_timeout(d->h, d->wait * 1000);
    if (fail) dfree(d);
    return fail ? 0 : H(d);
}

/* SQL text: the driver's literals turned into SQLite's, outside quoted text and comments */

static const char *datelit(sqlite3_str *b, const char *s) {
    int ts = tolower(s[1]) == 't' && tolower(s[2]) == 's', y, mo, dd, h = 0, mi = 0, se = 0, n = 0;
    const char *p = sk(s + (ts ? 3 : 2));
    if (!ts && tolower(s[1]) != 'd') return 0;
    if (*p != '\'' || (ts ? sscanf(p + 1, "%d-%d-%d %d:%d:%d%n", &y, &mo, &dd, &h, &mi, &se, &n) != 6
                          : sscanf(p + 1, "%d-%d-%d%n", &y, &mo, &dd, &n) != 3))
        return 0;
    if (mo < 1 || mo > 12 || dd < 1 || dd > (mo == 2 ? 28 + (y % 4 == 0 && (y % 100 || y % 400 == 0)) : 30 + ((mo + (mo > 7)) & 1))
        || h < 0 || h > 23 || mi < 0 || mi > 59 || se < 0 || se > 59)
        return 0;
    p += 1 + n;
    if (ts && *p == '.') while (isdigit((unsigned char)*++p));
    if (*p != '\'' || *(p = sk(p + 1)) != '}') return 0;
    sqlite3_str_appendf(b, ts ? "'%04d-%02d-%02d %02d:%02d:%02d'" : "'%04d-%02d-%02d'", y, mo, dd, h, mi, se);
    return p + 1;
}

static char *xlate(const char *s) {
    sqlite3_str *b = sqlite3_str_new(0);
    while (s && *s) {
        const char *p = s + 1, *r;
        unsigned char q = *s;
        if (q == '\'' || q == '"' || q == '`' || q == '[') {
            char cl = q == '[' ? ']' : q;
            while (*p && (*p != cl || (p[1] == cl && cl != ']' && ++p))) p++;
            if (*p) p++;
        } else if (q == '-' && s[1] == '-') {
            p = s + strcspn(s, "\n");
        } else if (q == '/' && s[1] == '*') {
            p = strstr(s + 2, "*/");
            p = p ? p + 2 : s + strlen(s);
        } else if ((q == 'N' || q == 'n') && s[1] == '\'') {
            s++;
            continue;
        } else if (q == '{' && (r = datelit(b, s))) {
            s = r;
            continue;
        } else if (q == '0' && tolower(s[1]) == 'x') {
            for (p = s + 2; isxdigit((unsigned char)*p); p++);
            if (!idc((unsigned char)*p)) {
                sqlite3_str_appendf(b, "X'%.*s'", (int)(p - s - 2), s + 2);
                s = p;
                continue;
            }
            while (idc((unsigned char)*p)) p++;
        } else if (isdigit(q) || (q == '.' && isdigit((unsigned char)s[1]))) {
            while (isalnum((unsigned char)*p) || *p == '.' || ((*p == '+' || *p == '-') && tolower(p[-1]) == 'e')) p++;
        } else if (q == '#' || isalpha(q) || q == '_' || q >= 0x80) {
            while (idc((unsigned char)*p)) p++;
            if (q == '#') {
                char *n = strndup(s, p - s);
                sqlite3_str_appendf(b, "\"%w\"", n);
                free(n);
                s = p;
                continue;
            }
            if ((p - s == 4 && !sqlite3_strnicmp(s, "true", 4)) || (p - s == 5 && !sqlite3_strnicmp(s, "false", 5))) {
                sqlite3_str_appendchar(b, 1, p - s == 4 ? '1' : '0');
                s = p;
                continue;
            }
        }
        sqlite3_str_append(b, s, p - s);
        s = p;
    }
    return sqlite3_str_finish(b);
}

/* Store objects: a query's rows, copied out of SQLite */

static void sofree(SO *o) {
    for (int i = 0; i < o->nr * o->nc; i++) sqlite3_value_free(o->v[i]);
    for (int i = 0; i < o->nc; i++) free(o->f[i].name);
    free(o->v);
    free(o->f);
    free(o);
}

/* Describes a computed column from its values. */
static void derive(SO *o, int c, F *f) {
    int i, t = 0, dig = 0, sc = 0;
    char b[64];
    f->nul = f->coll = 1;
    for (i = 0; i < o->nr; i++) {
        sqlite3_value *v = o->v[i * o->nc + c];
        int k = sqlite3_value_type(v), s = 0, n;
        if (k == SQLITE_NULL) continue;
        if (!t) t = k == SQLITE_INTEGER || k == SQLITE_FLOAT ? 1 : k == SQLITE_BLOB ? 7 : 6;
        if (t == 1) {
            double x = sqlite3_value_double(v);
            if (x < 0) x = -x;
            if (k == SQLITE_FLOAT) {
                snprintf(b, sizeof b, "%.15g", x);
                double y = atof(b);
                while (s < 15 && (snprintf(b, sizeof b, "%.*f", s, x), atof(b) != y)) s++;
            }
            n = k == SQLITE_INTEGER ? snprintf(b, sizeof b, "%lld", (long long)sqlite3_value_int64(v)) - (sqlite3_value_int64(v) < 0)
                                    : snprintf(b, sizeof b, "%.0f", x);
            if (n > dig) dig = n;
            if (s > sc) sc = s;
        } else {
            const unsigned char *p = t == 6 ? sqlite3_value_text(v) : 0;
            n = sqlite3_value_bytes(v);
            if (p) for (int j = n = 0; p[j]; j++) n += (p[j] & 0xC0) != 0x80;
            if (n > f->len) f->len = n;
        }
    }
    f->type = t ? t : 6;
    if (t == 1) f->len = dig + sc, f->scale = sc;
}

static SO *query(JNIEnv *e, D *d, sqlite3_stmt *st) {
    SO *o = calloc(1, sizeof *o);
    int n = o->nc = sqlite3_column_count(st), rc, i, cap = 0, synced = 0;
    o->cur = -1;
    o->f = calloc(n, sizeof *o->f);
    while ((rc = sqlite3_step(st)) == SQLITE_ROW) {
        if (o->nr == cap) o->v = realloc(o->v, (cap = cap ? 2 * cap : 16) * n * sizeof *o->v);
        for (i = 0; i < n; i++) o->v[o->nr * n + i] = sqlite3_value_dup(sqlite3_column_value(st, i));
        o->nr++;
    }
    if (rc != SQLITE_DONE) {
        thrf(e, "%s", sqlite3_errmsg(d->h));
        sofree(o);
        return 0;
    }
    for (i = 0; i < n; i++) {
        const char *tn = sqlite3_column_table_name(st, i), *dn = sqlite3_column_database_name(st, i);
        F *src = 0;
        T *t = tn && (synced++ || fresh(d)) ? tname(d, tn) : 0;
        if (t && t->temp == !strcmp(dn, "temp")) src = fld(t, sqlite3_column_origin_name(st, i));
        if (src) o->f[i] = *src;
        else derive(o, i, &o->f[i]);
        o->f[i].name = strdup(sqlite3_column_name(st, i));
        o->f[i].pos = i;
    }
    return o;
}

static sqlite3_value *cell(JNIEnv *e, jlong h, int pos) {
    SO *o = P(h);
    if (o->cur >= 0 && o->cur < o->nr && pos >= 0 && pos < o->nc) return o->v[o->cur * o->nc + pos];
    thrf(e, "No value at column %d of the current row.", pos);
    return 0;
}

/* Context and database */

J(void, nativeInit) { sqlite3_initialize(); }
J(jlong, createContext) { return 1; }
J(jstring, getV8Version) { return jstr(e, "8.3.8.1", -1); }
J(void, releaseIUnknown, jlong c, jlong h) { if (h) sofree(P(h)); }

J(jlong, createDatabase8, jlong c, jstring jf, jstring jl, jint ma, jint mi, jint re, jint ps) {
    static const char *sfx[] = {"", "-journal", "-wal", "-shm"};
    char *f = utf8(e, jf), *l = utf8(e, jl), *x;
    D *d = calloc(1, sizeof *d);
    jlong r = 0;
    for (int i = 0; f && i < 4; i++) {
        x = sqlite3_mprintf("%s%s", f, sfx[i]);
        unlink(x);
        sqlite3_free(x);
    }
    if (!f || sqlite3_open_v2(f, &d->h, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, 0)) {
        thrf(e, "Can't create database file '%s': %s", f ? f : "", sqlite3_errmsg(d->h));
        sqlite3_close(d->h);
        free(d);
    } else {
        char *fmt = sqlite3_mprintf("%d.%d.%d", ma, mi, re);
        x = sqlite3_mprintf("PRAGMA page_size = %d; BEGIN;"
            "CREATE TABLE _g8prop(k TEXT PRIMARY KEY, v);"
            "CREATE TABLE _g8tab(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, def TEXT);"
            "CREATE TABLE _g8idx(tab INTEGER, name TEXT, def TEXT);"
            "CREATE TABLE _g8rv(v INTEGER); INSERT INTO _g8rv VALUES(0); COMMIT", ps);
        if (ex(e, d, x) || run(e, d, "INSERT INTO _g8prop(k, v) VALUES(?, ?), (?, ?)", "ssss", "locale", l, "format", fmt))
            dfree(d);
        else r = setup(e, d, 2, 1);
        sqlite3_free(fmt);
        sqlite3_free(x);
    }
    free(f);
    free(l);
    return r;
}

J(jlong, openDatabase8, jlong c, jstring jf, jint mode, jint cache) {
    char *f = utf8(e, jf);
    D *d = calloc(1, sizeof *d);
    jlong r = 0;
    if (!f || access(f, F_OK)) {
        thrf(e, "Database file '%s' doesn't exist.", f ? f : "");
        free(d);
    } else if (sqlite3_open_v2(f, &d->h, SQLITE_OPEN_READWRITE, 0)) {
        thrf(e, "Can't open database file '%s': %s", f, sqlite3_errmsg(d->h));
        sqlite3_close(d->h);
        free(d);
    } else r = setup(e, d, mode, cache);
    free(f);
    return r;
}

J(void, database8_1close, jlong c, jlong db) { dfree(P(db)); }
J(void, database8_1reindex, jlong c, jlong db) { ex(e, P(db), "REINDEX"); }
J(void, database8_1compact, jlong c, jlong db) { ex(e, P(db), "VACUUM"); }
J(jint, database8_1getAccessMode, jlong c, jlong db) { return ((D *)P(db))->mode; }
J(void, database8_1setAccessMode, jlong c, jlong db, jint m) { setmode(e, P(db), m); }
J(jint, database8_1getLockWaitTime, jlong c, jlong db) { return ((D *)P(db))->wait; }
J(jboolean, database8_1isCheckUnique, jlong c, jlong db) { return ((D *)P(db))->uniq; }
J(void, database8_1setCheckUnique, jlong c, jlong db, jboolean u) { ((D *)P(db))->uniq = u; }

J(void, database8_1setLockWaitTime, jlong c, jlong db, jint t) {
    D *d = P(db);
    d->wait = t < 0 ? 0 : t;
    sqlite3_busy_timeout(d->h, d->wait * 1000);
}

J(jstring, getLocale, jlong c, jlong db) {
    D *d = P(db);
    sqlite3_stmt *st;
    jstring r = 0;
    if (sqlite3_prepare_v2(d->h, "SELECT v FROM main._g8prop WHERE k = ?", -1, &st, 0)) {
        thrf(e, "%s", sqlite3_errmsg(d->h));
        return 0;
    }
    sqlite3_bind_text(st, 1, "locale", -1, SQLITE_STATIC);
    if (sqlite3_step(st) == SQLITE_ROW) r = jstr(e, (const char *)sqlite3_column_text(st, 0), -1);
    sqlite3_finalize(st);
    return r;
}

J(void, setLocale, jlong c, jlong db, jstring jl) {
    char *l = utf8(e, jl);
    run(e, P(db), "INSERT OR REPLACE INTO main._g8prop(k, v) VALUES(?, ?)", "ss", "locale", l);
    free(l);
}

J(void, database8_1beginTransaction, jlong c, jlong db) { ex(e, P(db), "BEGIN"); }

J(jboolean, database8_1commitTransaction, jlong c, jlong db) {
    D *d = P(db);
    if (sqlite3_get_autocommit(d->h)) return JNI_FALSE;
    if (!ex(0, d, "COMMIT")) return JNI_TRUE;
    ex(0, d, "ROLLBACK");
    d->ver[0] = -1;
    return JNI_FALSE;
}

J(void, database8_1rollbackTransaction, jlong c, jlong db) {
    D *d = P(db);
    if (!sqlite3_get_autocommit(d->h)) ex(e, d, "ROLLBACK");
    d->ver[0] = -1;
}

J(jlong, database8_1execSql, jlong c, jlong db, jstring js) {
    D *d = P(db);
    char *s = utf8(e, js), *x = xlate(s);
    sqlite3_stmt *st = 0;
    jlong r = 0;
    int rc = sqlite3_prepare_v2(d->h, x ? x : "", -1, &st, 0);
    free(s);
    sqlite3_free(x);
    if (rc) thrf(e, "%s", sqlite3_errmsg(d->h));
    else if (st && sqlite3_column_count(st)) r = H(query(e, d, st));
    else if (st) {
        while ((rc = sqlite3_step(st)) == SQLITE_ROW);
        if (rc != SQLITE_DONE) thrf(e, "%s", sqlite3_errmsg(d->h));
        else r = sqlite3_stmt_readonly(st) ? 0 : -sqlite3_changes(d->h);
    }
    sqlite3_finalize(st);
    return r;
}

/* Tables */

J(jlong, database8_1getTableByName, jlong c, jlong db, jstring jn) {
    char *n = utf8(e, jn);
    T *t = tname(fresh(P(db)), n);
    free(n);
    return H(t);
}

static int tcmp(const void *a, const void *b) {
    T *x = P(*(jlong *)a), *y = P(*(jlong *)b);
    return x->temp != y->temp ? y->temp - x->temp : sqlite3_stricmp(x->name, y->name);
}

J(jlongArray, database8_1getTables, jlong c, jlong db, jstring jp, jboolean pers, jboolean temp) {
    D *d = fresh(P(db));
    char *p = utf8(e, jp);
    jlong *v = malloc((d->nt + 1) * sizeof *v);
    int n = 0;
    for (int i = 0; i < d->nt; i++) {
        T *t = d->t[i];
        if (!t->dead && (t->temp ? temp : pers) && (!p || !sqlite3_strlike(p, t->name, 0))) v[n++] = H(t);
    }
    qsort(v, n, sizeof *v, tcmp);
    free(p);
    return jarr(e, v, n);
}

J(jlong, database8_1addTable, jlong c, jlong db, jstring js) {
    D *d = fresh(P(db));
    char *s = utf8(e, js), *name, *m;
    F *f;
    int n, i, rv = -1;
    T *t = 0;
    if ((m = ptab(s ? s : "", &name, &f, &n))) {
        thrf(e, "%s", m);
        sqlite3_free(m);
        free(s);
        return 0;
    }
    if (tname(d, name)) thrf(e, "Table '%s' already exists.", name);
    else if (!ex(e, d, "SAVEPOINT g8")) {
        int tmp = name[0] == '#';
        char *def = tdef(name, f, n), *sql;
        int fail = run(e, d, SQ(tmp, "INSERT INTO ", "._g8tab(name, def) VALUES(?, ?)"), "ss", name, def);
        sqlite3_int64 id = sqlite3_last_insert_rowid(d->h);
        sqlite3_str *b = sqlite3_str_new(0);
        sqlite3_str_appendf(b, "CREATE %sTABLE \"%w\"(", tmp ? "TEMP " : "", name);
        for (i = 0; i < n; i++) {
            sqlite3_str_appendf(b, "%s\"%w\" %s%s%s", i ? ", " : "", f[i].name, AFF[f[i].type],
                f[i].coll ? "" : " COLLATE NOCASE", f[i].nul || f[i].type == 14 ? "" : " NOT NULL");
            if (f[i].type == 14 && rv < 0) rv = i;
        }
        sqlite3_str_appendall(b, ");");
        /* rowversion: a counter in _g8rv, bumped after each insert and each update of the row */
        for (int k = 0; rv >= 0 && k < 2; k++) {
            sqlite3_str_appendf(b, "CREATE %sTRIGGER \"_g8rv%s%lld%c\" AFTER %s ON \"%w\"", tmp ? "TEMP " : "",
                tmp ? "t" : "", id, "iu"[k], k ? "UPDATE" : "INSERT", name);
            if (k) sqlite3_str_appendf(b, " WHEN NEW.\"%w\" IS OLD.\"%w\"", f[rv].name, f[rv].name);
            sqlite3_str_appendf(b, " BEGIN UPDATE _g8rv SET v = v + 1; UPDATE \"%w\" SET ", name);
            for (i = rv; i < n; i++)
                if (f[i].type == 14)
                    sqlite3_str_appendf(b, "%s\"%w\" = (SELECT v FROM _g8rv)", i > rv ? ", " : "", f[i].name);
            sqlite3_str_appendall(b, " WHERE rowid = NEW.rowid; END;");
        }
        sql = sqlite3_str_finish(b);
        fail = fail || ex(e, d, sql);
        if (!spend(e, d, fail)) t = tid(d, tmp, id);
        sqlite3_free(sql);
        sqlite3_free(def);
    }
    freef(f, n);
    free(name);
    free(s);
    return H(t);
}

J(void, database8_1dropTable, jlong c, jlong db, jlong th) {
    D *d = P(db);
    T *t = P(th);
    if (ex(e, d, "SAVEPOINT g8")) return;
    char *sql = sqlite3_mprintf("DROP TABLE %s.\"%w\"", SCH(t), t->name);
    spend(e, d, ex(e, d, sql) || run(e, d, SQ(t->temp, "DELETE FROM ", "._g8idx WHERE tab = ?"), "i", t->id)
        || run(e, d, SQ(t->temp, "DELETE FROM ", "._g8tab WHERE id = ?"), "i", t->id));
    sqlite3_free(sql);
}

J(void, database8_1renameTable, jlong c, jlong db, jlong th, jstring jn) {
    D *d = P(db);
    T *t = P(th);
    char *n = utf8(e, jn);
    if (!n || (n[0] == '#') != t->temp)
        thrf(e, "Table '%s' can't be renamed to '%s'.", t->name, n ? n : "");
    else if (!ex(e, d, "SAVEPOINT g8")) {
        char *sql = sqlite3_mprintf("ALTER TABLE %s.\"%w\" RENAME TO \"%w\"", SCH(t), t->name, n);
        spend(e, d, ex(e, d, sql) || run(e, d, SQ(t->temp, "UPDATE ", "._g8tab SET name = ? WHERE id = ?"), "si", n, t->id));
        sqlite3_free(sql);
    }
    free(n);
}

J(jstring, table8_1getName, jlong c, jlong th) { return jstr(e, tb(th)->name, -1); }
J(jint, table8_1getFieldCount, jlong c, jlong th) { return ((T *)P(th))->nf; }
J(jint, table8_1getIndexCount, jlong c, jlong th) { return tb(th)->ni; }

J(jlong, table8_1getField, jlong c, jlong th, jint pos) {
    T *t = P(th);
    return pos >= 0 && pos < t->nf ? H(&t->f[pos]) : 0;
}

J(jlong, table8_1getFieldByName, jlong c, jlong th, jstring jn) {
    char *n = utf8(e, jn);
    F *f = fld(P(th), n);
    free(n);
    return H(f);
}

static jlongArray flds(JNIEnv *e, T *t, const char *p, int rv) {
    jlong *v = malloc((t->nf + 1) * sizeof *v);
    int n = 0;
    for (int i = 0; i < t->nf; i++)
        if ((!p || !sqlite3_strlike(p, t->f[i].name, 0)) && (!rv || t->f[i].type == 14)) v[n++] = H(&t->f[i]);
    return jarr(e, v, n);
}

J(jlongArray, table8_1getFields, jlong c, jlong th, jstring jp) {
    char *p = utf8(e, jp);
    jlongArray r = flds(e, P(th), p, 0);
    free(p);
    return r;
}

J(jlongArray, table8_1getRowVersionFields, jlong c, jlong th) { return flds(e, P(th), 0, 1); }

J(jstring, table8_1initString, jlong c, jlong th) {
    T *t = tb(th);
    char *s = tdef(t->name, t->f, t->nf);
    jstring r = jstr(e, s, -1);
    sqlite3_free(s);
    return r;
}

J(jlong, table8_1getIndex, jlong c, jlong th, jint pos) {
    T *t = tb(th);
    return pos >= 0 && pos < t->ni ? H(t->ix[pos]) : 0;
}

J(jlong, table8_1getIndexByName, jlong c, jlong th, jstring jn) {
    char *n = utf8(e, jn);
    I *x = iname(tb(th), n);
    free(n);
    return H(x);
}

J(jlong, table8_1addIndex, jlong c, jlong th, jstring js) {
    T *t = tb(th);
    D *d = t->d;
    char *s = utf8(e, js), *name, *m;
    F **f;
    int *l, n, u, i;
    I *x = 0;
    if ((m = pidx(t, s ? s : "", &name, &f, &l, &n, &u))) {
        thrf(e, "%s", m);
        sqlite3_free(m);
        free(s);
        return 0;
    }
    if (iname(t, name)) thrf(e, "Index '%s' on table '%s' already exists.", name, t->name);
    else if (!ex(e, d, "SAVEPOINT g8")) {
        char *def = idef(name, f, l, n, u), *sql;
        sqlite3_str *b = sqlite3_str_new(0);
        sqlite3_str_appendf(b, "CREATE %sINDEX %s.\"_g8i%s%lld_%w\" ON \"%w\"(", u ? "UNIQUE " : "", SCH(t),
            t->temp ? "t" : "", t->id, name, t->name);
        for (i = 0; i < n; i++)
            if (l[i]) sqlite3_str_appendf(b, "%ssubstr(\"%w\", 1, %d)%s", i ? ", " : "", f[i]->name, l[i],
                f[i]->coll ? "" : " COLLATE NOCASE");
            else sqlite3_str_appendf(b, "%s\"%w\"", i ? ", " : "", f[i]->name);
        sqlite3_str_appendall(b, ")");
        sql = sqlite3_str_finish(b);
        if (!spend(e, d, run(e, d, SQ(t->temp, "INSERT INTO ", "._g8idx(tab, name, def) VALUES(?, ?, ?)"), "iss",
                t->id, name, def) || ex(e, d, sql)))
            x = iname(t, name);
        sqlite3_free(sql);
        sqlite3_free(def);
    }
    free(f);
    free(l);
    free(name);
    free(s);
    return H(x);
}

static int dropix(JNIEnv *e, T *t, I *x) {
    char *sql = sqlite3_mprintf("DROP INDEX %s.\"_g8i%s%lld_%w\"", SCH(t), t->temp ? "t" : "", t->id, x->name);
    int fail = ex(e, t->d, sql)
        || run(e, t->d, SQ(t->temp, "DELETE FROM ", "._g8idx WHERE tab = ? AND name = ?"), "is", t->id, x->name);
    sqlite3_free(sql);
    return fail;
}

J(void, table8_1dropIndex, jlong c, jlong th, jlong ih) {
    T *t = tb(th);
    if (!ex(e, t->d, "SAVEPOINT g8")) spend(e, t->d, dropix(e, t, P(ih)));
}

J(void, table8_1dropAllIndexes, jlong c, jlong th) {
    T *t = tb(th);
    int fail = 0;
    if (ex(e, t->d, "SAVEPOINT g8")) return;
    for (int i = 0; !fail && i < t->ni; i++) fail = dropix(e, t, t->ix[i]);
    spend(e, t->d, fail);
}

J(void, table8_1copyTo, jlong c, jlong sh, jlong dh, jobjectArray map) {
    T *s = tb(sh), *t = P(dh);
    int n = map ? (*e)->GetArrayLength(e, map) : -1, i, bad = n != t->nf;
    sqlite3_str *b = sqlite3_str_new(0), *v = sqlite3_str_new(0);
    sqlite3_str_appendf(b, "INSERT INTO %s.\"%w\"(", SCH(t), t->name);
    for (i = 0; i < n && !bad; i++) {
        jstring js = (*e)->GetObjectArrayElement(e, map, i);
        char *m = utf8(e, js), *end, *x;
        sqlite3_str_appendf(b, "%s\"%w\"", i ? ", " : "", t->f[i].name);
        if (!m) bad = 1;
        else if (m[0] == '@') {
            long k = strtol(m + 1, &end, 10);
            if (end == m + 1 || *end || k < 0 || k >= s->nf) bad = 1;
            else sqlite3_str_appendf(v, "%s\"%w\"", i ? ", " : "", s->f[k].name);
        } else {
            sqlite3_str_appendf(v, "%s%s", i ? ", " : "", x = xlate(m));
            sqlite3_free(x);
        }
        free(m);
        (*e)->DeleteLocalRef(e, js);
    }
    char *vals = sqlite3_str_finish(v);
    sqlite3_str_appendf(b, ") SELECT %s FROM %s.\"%w\"", vals, SCH(s), s->name);
    char *sql = sqlite3_str_finish(b);
    if (bad) thrf(e, "Wrong field map for copying table '%s' to '%s'.", s->name, t->name);
    else ex(e, s->d, sql);
    sqlite3_free(vals);
    sqlite3_free(sql);
}

/* Fields and indexes */

J(jstring, field8_1getName, jlong c, jlong h) { return jstr(e, ((F *)P(h))->name, -1); }
J(jint, field8_1getType, jlong c, jlong h) { return ((F *)P(h))->type; }
J(jboolean, field8_1isNullable, jlong c, jlong h) { return ((F *)P(h))->nul; }
J(jint, field8_1getLength, jlong c, jlong h) { return ((F *)P(h))->len; }
J(jint, field8_1getScale, jlong c, jlong h) { return ((F *)P(h))->scale; }
J(jint, field8_1getCollationMode, jlong c, jlong h) { return ((F *)P(h))->coll; }
J(jint, field8_1getPosition, jlong c, jlong h) { return ((F *)P(h))->pos; }

J(jstring, index8_1getName, jlong c, jlong h) { return jstr(e, ((I *)P(h))->name, -1); }
J(jint, index8_1getFieldCount, jlong c, jlong h) { return ((I *)P(h))->n; }
J(jboolean, index8_1isUnique, jlong c, jlong h) { return ((I *)P(h))->uniq; }

J(jlong, index8_1getField, jlong c, jlong h, jint pos) {
    I *x = P(h);
    return pos >= 0 && pos < x->n ? H(x->f[pos]) : 0;
}

J(jstring, index8_1initString, jlong c, jlong h) {
    I *x = P(h);
    char *s = idef(x->name, x->f, x->len, x->n, x->uniq);
    jstring r = jstr(e, s, -1);
    sqlite3_free(s);
    return r;
}

/* Store objects */

J(jint, storeObj8_1getFieldCount, jlong c, jlong h) { return ((SO *)P(h))->nc; }

J(jlong, storeObj8_1getField, jlong c, jlong h, jint pos) {
    SO *o = P(h);
    return pos >= 0 && pos < o->nc ? H(&o->f[pos]) : 0;
}

J(jboolean, storeObj8_1gotoFirst, jlong c, jlong h) {
    SO *o = P(h);
    o->cur = 0;
    return o->nr > 0;
}

J(jboolean, storeObj8_1gotoNext, jlong c, jlong h) {
    SO *o = P(h);
    if (o->cur < o->nr) o->cur++;
    return o->cur < o->nr;
}

J(jstring, storeObj8_1getString, jlong c, jlong h, jint pos) {
    sqlite3_value *v = cell(e, h, pos);
    if (!v || sqlite3_value_type(v) == SQLITE_NULL) return 0;
    const char *s = (const char *)sqlite3_value_text(v);
    return jstr(e, s, sqlite3_value_bytes(v));
}

J(jint, storeObj8_1getBoolean2, jlong c, jlong h, jint pos) {
    sqlite3_value *v = cell(e, h, pos);
    return !v || sqlite3_value_type(v) == SQLITE_NULL ? -1 : sqlite3_value_int64(v) != 0;
}

J(jstring, storeObj8_1getDigits, jlong c, jlong h, jint pos) {
    sqlite3_value *v = cell(e, h, pos);
    if (!v || sqlite3_value_type(v) == SQLITE_NULL) return 0;
    int sc = ((SO *)P(h))->f[pos].scale;
    char b[512];
    if (sqlite3_value_type(v) == SQLITE_INTEGER)
        snprintf(b, sizeof b, sc ? "%lld.%0*d" : "%lld", (long long)sqlite3_value_int64(v), sc, 0);
    else snprintf(b, sizeof b, "%.*f", sc, sqlite3_value_double(v));
    return jstr(e, b, -1);
}

J(jbyteArray, storeObj8_1getBytes, jlong c, jlong h, jint pos) {
    sqlite3_value *v = cell(e, h, pos);
    if (!v || sqlite3_value_type(v) == SQLITE_NULL) return 0;
    const void *p = sqlite3_value_blob(v);
    int n = sqlite3_value_bytes(v);
    jbyteArray a = (*e)->NewByteArray(e, n);
    if (a && n) (*e)->SetByteArrayRegion(e, a, 0, n, p);
    return a;
}

J(jlong, storeObj8_1getEncodedDate2, jlong c, jlong h, jint pos) {
    sqlite3_value *v = cell(e, h, pos);
    int y, mo, d, hh = 0, mi = 0, s = 0;
    if (!v || sqlite3_value_type(v) == SQLITE_NULL) return -1;
    const char *t = (const char *)sqlite3_value_text(v);
    if (sscanf(t, "%d-%d-%d%*[ T]%d:%d:%d", &y, &mo, &d, &hh, &mi, &s) < 3) {
        thrf(e, "Invalid date value '%s'.", t);
        return -1;
    }
    return s | mi << 6 | hh << 12 | d << 17 | (jlong)mo << 22 | (jlong)y << 26;
}

J(jobject, storeObj8_1getRowVersion, jlong c, jlong h, jint pos) {
    sqlite3_value *v = cell(e, h, pos);
    if (!v || sqlite3_value_type(v) == SQLITE_NULL) return 0;
    jclass k = (*e)->FindClass(e, "java/lang/Long");
    return (*e)->CallStaticObjectMethod(e, k, (*e)->GetStaticMethodID(e, k, "valueOf", "(J)Ljava/lang/Long;"),
        (jlong)sqlite3_value_int64(v));
}
