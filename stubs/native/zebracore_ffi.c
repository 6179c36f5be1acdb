/*
 * STAND-IN for the ZebraCore VPN engine (libzebracore_ffi), which this project does not rebuild.
 * A small JNI library behind com.torbeno.cloud.ZebraCoreRuntime's natives that works out its
 * answers from its inputs. It carries no traffic: it dials the picked line's endpoint over TCP on
 * a socket the protector excluded from the VPN and holds that connection (the stand-in server's
 * trace reports the country of the line holding the newest one), and its data plane reads and
 * counts what the TUN device hands it.
 *
 * Inputs:
 * - profile text (ConnectPlanner.appendProfileEntry): "#zebralink-candidate=<id>" and
 *   "#zebralink-egress=<id>" lines before each connect URI. A candidate is usable when its URI is
 *   scheme://[userinfo@]IP-literal:port with a scheme in SCHEMES (the stand-in resolves no names);
 *   its exit country is the two-letter code that starts the URI's #fragment
 *   (e.g. "vless://u@127.0.0.1:443?security=tls#JP-Tokyo").
 * - config JSON (DaguoVpnService.buildConfigJson): routeMode, rulePackagePath and, for a country
 *   choice, mainCandidateIds and mainExitCountryCode. The first usable candidate that fits them
 *   is picked; none fits -> {"ok":false,"error":{"code","message"}}.
 * - the smartPool JSON is taken and not read: the stand-in races no candidates.
 * - rule package: the text format read by load_rules() below.
 * When the far end closes the held connection (the line went down), the data plane redials the
 * first usable candidate other than that line by the same rules, and the status then reports it.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <unistd.h>

#define TUN_MTU 1400
#define TUN_ADDRESS "172.19.0.1"
#define TUN_PREFIX 30
#define TUN_DNS "172.19.0.2"
#define CONNECT_TIMEOUT_MS 5000

static const char *SCHEMES[] = {"vless", "vmess", "trojan", "ss", "hysteria2", "hy2", "tuic", NULL};

/* ---- output buffer ---- */

typedef struct { char *p; size_t n, cap; } buf;

static void bput(buf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}

static void braw(buf *b, const char *s) { bput(b, s, strlen(s)); }

static void bjson(buf *b, const char *s) {
    bput(b, "\"", 1);
    for (; s && *s; s++) {
        unsigned char c = (unsigned char) *s;
        char esc[8];
        if (c == '"' || c == '\\') {
            esc[0] = '\\'; esc[1] = (char) c;
            bput(b, esc, 2);
        } else if (c < 0x20) {
            snprintf(esc, sizeof esc, "\\u%04x", c);
            bput(b, esc, 6);
        } else {
            bput(b, (const char *) &c, 1);
        }
    }
    bput(b, "\"", 1);
}

static void bkey(buf *b, const char *key) { bjson(b, key); braw(b, ":"); }

static void bnum(buf *b, long long v) {
    char num[32];
    snprintf(num, sizeof num, "%lld", v);
    braw(b, num);
}

/* ---- minimal JSON reading (top-level object members only) ---- */

static const char *ws(const char *s) {
    while (s && (*s == ' ' || *s == '\t' || *s == '\r' || *s == '\n')) s++;
    return s;
}

/* Reads the string at s (on its quote) into out (may be NULL); returns the position after it. */
static const char *read_string(const char *s, buf *out) {
    if (*s != '"') return NULL;
    for (s++; *s && *s != '"'; s++) {
        char c = *s;
        if (c == '\\') {
            s++;
            switch (*s) {
                case 'n': c = '\n'; break;
                case 't': c = '\t'; break;
                case 'r': c = '\r'; break;
                case 'b': c = '\b'; break;
                case 'f': c = '\f'; break;
                case 'u': {
                    unsigned v = 0;
                    for (int i = 1; i <= 4; i++) {
                        char h = s[i];
                        if (!h) return NULL;
                        v = v * 16 + (unsigned) (h <= '9' ? h - '0' : (h | 0x20) - 'a' + 10);
                    }
                    s += 4;
                    char u[3];
                    if (v < 0x80) { u[0] = (char) v; if (out) bput(out, u, 1); }
                    else if (v < 0x800) {
                        u[0] = (char) (0xC0 | (v >> 6)); u[1] = (char) (0x80 | (v & 0x3F));
                        if (out) bput(out, u, 2);
                    } else {
                        u[0] = (char) (0xE0 | (v >> 12)); u[1] = (char) (0x80 | ((v >> 6) & 0x3F));
                        u[2] = (char) (0x80 | (v & 0x3F));
                        if (out) bput(out, u, 3);
                    }
                    continue;
                }
                case 0: return NULL;
                default: c = *s; break; /* \" \\ \/ */
            }
        }
        if (out) bput(out, &c, 1);
    }
    return *s == '"' ? s + 1 : NULL;
}

static const char *skip_value(const char *s) {
    s = ws(s);
    if (*s == '"') return read_string(s, NULL);
    if (*s == '{' || *s == '[') {
        int depth = 0;
        while (*s) {
            if (*s == '"') { s = read_string(s, NULL); if (!s) return NULL; continue; }
            if (*s == '{' || *s == '[') depth++;
            if (*s == '}' || *s == ']') { if (--depth == 0) return s + 1; }
            s++;
        }
        return NULL;
    }
    while (*s && !strchr(",}] \t\r\n", *s)) s++;
    return s;
}

/* Returns the value of a top-level member of the object json, or NULL. */
static const char *member(const char *json, const char *key) {
    const char *s = ws(json);
    if (!s || *s != '{') return NULL;
    s = ws(s + 1);
    while (*s == '"') {
        buf name = {0};
        braw(&name, "");
        s = read_string(s, &name);
        int match = s && strcmp(name.p, key) == 0;
        free(name.p);
        if (!s) return NULL;
        s = ws(s);
        if (*s != ':') return NULL;
        s = ws(s + 1);
        if (match) return s;
        s = skip_value(s);
        if (!s) return NULL;
        s = ws(s);
        if (*s == ',') s = ws(s + 1);
    }
    return NULL;
}

/* Copies a top-level string member into a new string; "" when missing or not a string. */
static char *member_string(const char *json, const char *key) {
    const char *v = member(json, key);
    buf out = {0};
    braw(&out, "");
    if (v && *v == '"' && !read_string(v, &out)) out.n = 0, out.p[0] = 0;
    return out.p;
}

/* ---- rule package ---- */

/*
 * Rule package format (text, one item a line, '\n' line ends):
 *   ZEBRACORE-RULES 1
 *   version <version>
 *   <kind> <value> <action>      kind: domain|domain-suffix|domain-keyword|ip-cidr,
 *                                action: direct|proxy|block
 *   end <number of rule lines>
 * Lines starting with '#' after the first are comments.
 * Returns the number of rules, or -1 when the file is not such a package.
 */
static int load_rules(const char *path) {
    FILE *f = path && *path ? fopen(path, "rb") : NULL;
    if (!f) return -1;
    char line[1024];
    int count = 0, state = 0, ended = -1;
    while (fgets(line, sizeof line, f)) {
        size_t len = strlen(line);
        if (len == 0 || line[len - 1] != '\n' || ended >= 0) { ended = -2; break; }
        line[len - 1] = 0;
        char kind[64], value[512], action[16], extra[2];
        if (state > 0 && line[0] == '#') {
            continue;
        } else if (state == 0) {
            if (strcmp(line, "ZEBRACORE-RULES 1") != 0) break;
            state = 1;
        } else if (state == 1) {
            if (strncmp(line, "version ", 8) != 0 || !line[8]) break;
            state = 2;
        } else if (sscanf(line, "end %d%1s", &ended, extra) == 1) {
            if (ended != count) { ended = -2; break; }
        } else if (sscanf(line, "%63s %511s %15s%1s", kind, value, action, extra) == 3
                && (!strcmp(action, "direct") || !strcmp(action, "proxy") || !strcmp(action, "block"))) {
            if (!strcmp(kind, "ip-cidr")) {
                char *slash = strchr(value, '/');
                unsigned char addr[16];
                if (!slash) break;
                *slash = 0;
                int prefix = atoi(slash + 1), v4 = inet_pton(AF_INET, value, addr) == 1;
                if (!v4 && inet_pton(AF_INET6, value, addr) != 1) break;
                if (prefix < 0 || prefix > (v4 ? 32 : 128)) break;
            } else if (strcmp(kind, "domain") && strcmp(kind, "domain-suffix") && strcmp(kind, "domain-keyword")) {
                break;
            }
            count++;
        } else {
            break;
        }
    }
    long size = ftell(f);
    fclose(f);
    return ended == count && size >= 41 ? count : -1;
}

/* ---- profile, config and plan ---- */

typedef struct {
    char *id, *egress, *uri;
    char host[INET6_ADDRSTRLEN], country[3];
    int port, usable;
} entry;

typedef struct {
    char *route, *rules, *country;
    char **ids;
    int nids;
    entry *entries;
    int count, pick, rule_count;
    const char *code, *profile, *config;
    char message[512];
} plan;

static void parse_uri(entry *e) {
    const char *sep = strstr(e->uri, "://");
    if (!sep) return;
    int known = 0;
    for (int i = 0; SCHEMES[i]; i++) {
        size_t n = strlen(SCHEMES[i]);
        if ((size_t) (sep - e->uri) == n && strncasecmp(e->uri, SCHEMES[i], n) == 0) known = 1;
    }
    const char *auth = sep + 3, *end = auth + strcspn(auth, "/?#");
    const char *host = auth;
    for (const char *p = auth; p < end; p++) if (*p == '@') host = p + 1;
    const char *colon = NULL;
    if (*host == '[') {
        const char *close = memchr(host, ']', (size_t) (end - host));
        if (close && close + 1 < end && close[1] == ':') colon = close + 1;
    } else {
        for (const char *p = host; p < end; p++) if (*p == ':') colon = p;
    }
    if (!colon || colon == host) return;
    long port = 0;
    const char *p = colon + 1;
    for (; p < end && *p >= '0' && *p <= '9'; p++) port = port * 10 + (*p - '0');
    if (p != end || p == colon + 1 || port < 1 || port > 65535) return;
    int bracketed = *host == '[';
    size_t hostLength = (size_t) (colon - host) - (bracketed ? 2 : 0);
    if (hostLength >= sizeof e->host) return;
    memcpy(e->host, host + bracketed, hostLength);
    unsigned char addr[16];
    if (inet_pton(bracketed ? AF_INET6 : AF_INET, e->host, addr) != 1) return;
    e->port = (int) port;
    e->usable = known;
    const char *hash = strchr(e->uri, '#');
    if (hash) {
        const char *f = hash + 1;
        int alpha0 = (f[0] | 0x20) >= 'a' && (f[0] | 0x20) <= 'z';
        int alpha1 = f[0] && (f[1] | 0x20) >= 'a' && (f[1] | 0x20) <= 'z';
        int alpha2 = f[0] && f[1] && (f[2] | 0x20) >= 'a' && (f[2] | 0x20) <= 'z';
        if (alpha0 && alpha1 && !alpha2) {
            e->country[0] = (char) (f[0] & ~0x20);
            e->country[1] = (char) (f[1] & ~0x20);
        }
    }
}

static void parse_profile(plan *p, const char *profile) {
    char *candidate = NULL, *egress = NULL;
    const char *s = profile;
    while (*s) {
        size_t len = strcspn(s, "\n");
        char *line = strndup(s, len);
        s += len + (s[len] == '\n');
        size_t n = strlen(line);
        while (n && (line[n - 1] == '\r' || line[n - 1] == ' ' || line[n - 1] == '\t')) line[--n] = 0;
        char *text = line + strspn(line, " \t");
        if (!strncmp(text, "#zebralink-candidate=", 21)) {
            free(candidate);
            candidate = strdup(text + 21);
        } else if (!strncmp(text, "#zebralink-egress=", 18)) {
            free(egress);
            egress = strdup(text + 18);
        } else if (*text && *text != '#') {
            p->entries = realloc(p->entries, sizeof(entry) * (size_t) (p->count + 1));
            entry *e = &p->entries[p->count];
            memset(e, 0, sizeof *e);
            char positional[32];
            snprintf(positional, sizeof positional, "candidate-%d", p->count);
            e->id = strdup(candidate && *candidate ? candidate : positional);
            e->egress = strdup(egress && *egress ? egress : e->id);
            e->uri = strdup(text);
            parse_uri(e);
            p->count++;
            free(candidate);
            free(egress);
            candidate = egress = NULL;
        }
        free(line);
    }
    free(candidate);
    free(egress);
}

static void parse_ids(plan *p, const char *config) {
    const char *s = member(config, "mainCandidateIds");
    if (!s || *s != '[') return;
    s = ws(s + 1);
    while (s && *s && *s != ']') {
        if (*s == '"') {
            buf id = {0};
            braw(&id, "");
            s = read_string(s, &id);
            p->ids = realloc(p->ids, sizeof(char *) * (size_t) (p->nids + 1));
            p->ids[p->nids++] = id.p;
        } else {
            s = skip_value(s);
        }
        s = ws(s);
        if (s && *s == ',') s = ws(s + 1);
    }
}

static void free_plan(plan *p) {
    for (int i = 0; i < p->count; i++) {
        free(p->entries[i].id);
        free(p->entries[i].egress);
        free(p->entries[i].uri);
    }
    for (int i = 0; i < p->nids; i++) free(p->ids[i]);
    free(p->entries);
    free(p->ids);
    free(p->route);
    free(p->rules);
    free(p->country);
}

static int fail_plan(plan *p, const char *code, const char *message, const char *detail) {
    p->code = code;
    snprintf(p->message, sizeof p->message, "%s%s", message, detail ? detail : "");
    return 0;
}

/*
 * Fills p from the inputs, passing over the candidate skip (may be NULL); returns 1 with p->pick
 * set, or 0 with p->code and p->message.
 */
static int make_plan(plan *p, const char *profile, const char *config, const char *skip) {
    memset(p, 0, sizeof *p);
    p->pick = -1;
    p->profile = profile;
    p->config = config;
    p->route = member_string(config, "routeMode");
    p->rules = member_string(config, "rulePackagePath");
    p->country = member_string(config, "mainExitCountryCode");
    if (*ws(config) != '{') {
        return fail_plan(p, "invalid_config", "ZebraCore config is not a JSON object", NULL);
    }
    if (!*p->route) { free(p->route); p->route = strdup("rule"); }
    if (strcmp(p->route, "rule") && strcmp(p->route, "global")) {
        return fail_plan(p, "invalid_config", "unknown route mode: ", p->route);
    }
    if (!strcmp(p->route, "rule") && (p->rule_count = load_rules(p->rules)) < 0) {
        return fail_plan(p, "rule_package_invalid", "rule package rejected: ", p->rules);
    }
    parse_ids(p, config);
    parse_profile(p, profile);
    int usable = 0;
    for (int i = 0; i < p->count && p->pick < 0; i++) {
        entry *e = &p->entries[i];
        if (!e->usable) continue;
        usable++;
        if (skip && !strcmp(skip, e->id)) continue;
        int listed = p->nids == 0;
        for (int k = 0; k < p->nids; k++) {
            if (!strcmp(p->ids[k], e->id) || !strcmp(p->ids[k], e->egress)) listed = 1;
        }
        if (listed && (!*p->country || !strcasecmp(p->country, e->country))) p->pick = i;
    }
    if (p->pick >= 0) return 1;
    if (!usable) return fail_plan(p, "unsupported_profile", "no supported connect URI in the profile", NULL);
    return fail_plan(p, "no_candidate", "no candidate matches the requested direction", NULL);
}

/* The picked candidate's members, as the plan, the update reply and the status report it. */
static void choice_json(buf *b, const char *id, const char *egress, const char *country, const char *route) {
    bkey(b, "candidateId"); bjson(b, id);
    braw(b, ","); bkey(b, "egressId"); bjson(b, egress);
    braw(b, ","); bkey(b, "exitCountryCode"); bjson(b, country);
    braw(b, ","); bkey(b, "routeMode"); bjson(b, route);
}

static void error_json(buf *b, const char *code, const char *message) {
    braw(b, "{\"ok\":false,\"error\":{");
    bkey(b, "code"); bjson(b, code);
    braw(b, ","); bkey(b, "message"); bjson(b, message);
    braw(b, "}}");
}

/* ---- start cancellations and connections ---- */

typedef struct token { long id; int cancelled; struct token *next; } token;

typedef struct conn {
    long id;
    int tun, sock, wake[2];
    pthread_t thread;
    jobject protector;
    char *candidate, *egress, *route, *rules, *profile, *config;
    char host[INET6_ADDRSTRLEN], country[3];
    int port;
    int rule_count, failed, network_changes, updates;
    char failure[256];
    long long tx_bytes;
    struct conn *next;
} conn;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static token *tokens;
static conn *conns;
static long next_id = 1;
static JavaVM *vm;

static int cancelled(long id) {
    int result = 0;
    pthread_mutex_lock(&mu);
    for (token *t = tokens; t; t = t->next) if (t->id == id) result = t->cancelled;
    pthread_mutex_unlock(&mu);
    return result;
}

/* Callers hold mu. */
static conn *find(long id) {
    for (conn *c = conns; c; c = c->next) if (c->id == id) return c;
    return NULL;
}

/*
 * Dials host:port over TCP on a socket the protector has excluded from the VPN; returns the
 * connected socket, or -1 when it is refused, unreachable within CONNECT_TIMEOUT_MS or cancelled.
 */
static int dial(JNIEnv *env, jobject protector, const char *host, int port, long cancellation) {
    struct sockaddr_in v4 = {0};
    struct sockaddr_in6 v6 = {0};
    int ipv4 = inet_pton(AF_INET, host, &v4.sin_addr) == 1;
    if (ipv4) {
        v4.sin_family = AF_INET;
        v4.sin_port = htons((uint16_t) port);
    } else if (inet_pton(AF_INET6, host, &v6.sin6_addr) == 1) {
        v6.sin6_family = AF_INET6;
        v6.sin6_port = htons((uint16_t) port);
    } else {
        return -1;
    }
    int fd = socket(ipv4 ? AF_INET : AF_INET6, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
    if (fd < 0) return -1;
    jclass cls = (*env)->GetObjectClass(env, protector);
    jmethodID method = (*env)->GetMethodID(env, cls, "protectSocket", "(I)Z");
    jboolean ok = method ? (*env)->CallBooleanMethod(env, protector, method, fd) : JNI_FALSE;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        ok = JNI_FALSE;
    }
    if (ok && connect(fd, ipv4 ? (struct sockaddr *) &v4 : (struct sockaddr *) &v6,
                      ipv4 ? sizeof v4 : sizeof v6) < 0 && errno != EINPROGRESS) {
        ok = JNI_FALSE;
    }
    for (int waited = 0; ok; waited += 100) {
        struct pollfd pending = {fd, POLLOUT, 0};
        if (poll(&pending, 1, 100) > 0) {
            int error = 0;
            socklen_t length = sizeof error;
            if (getsockopt(fd, SOL_SOCKET, SO_ERROR, &error, &length) < 0 || error) ok = JNI_FALSE;
            break;
        }
        if (cancelled(cancellation) || waited >= CONNECT_TIMEOUT_MS) ok = JNI_FALSE;
    }
    if (!ok) {
        close(fd);
        return -1;
    }
    return fd;
}

static int rebind(JNIEnv *env, long handle, jlong cancellation, plan *next);

/*
 * The far end closed the held connection fd: redials the first usable candidate other than the
 * line that went down; when none is reached, the connection has failed.
 */
static void line_down(conn *c, int fd) {
    pthread_mutex_lock(&mu);
    int current = c->sock == fd && !c->failed;
    long handle = c->id;
    char *profile = current ? strdup(c->profile) : NULL, *config = current ? strdup(c->config) : NULL;
    char *gone = current ? strdup(c->candidate) : NULL;
    pthread_mutex_unlock(&mu);
    if (!current) return;
    JNIEnv *env = NULL;
    plan p;
    memset(&p, 0, sizeof p);
    int moved = (*vm)->AttachCurrentThread(vm, (void **) &env, NULL) == JNI_OK
            && make_plan(&p, profile, config, gone) && rebind(env, handle, 0, &p);
    if (env) (*vm)->DetachCurrentThread(vm);
    if (!moved) {
        pthread_mutex_lock(&mu);
        c->failed = 1;
        snprintf(c->failure, sizeof c->failure, "line %s closed by the server and no other line reached", gone);
        pthread_mutex_unlock(&mu);
    }
    free_plan(&p);
    free(profile);
    free(config);
    free(gone);
}

static void *data_plane(void *arg) {
    conn *c = arg;
    char packet[65536];
    struct pollfd fds[3] = {{c->tun, POLLIN, 0}, {c->wake[0], POLLIN, 0}, {-1, POLLIN, 0}};
    for (;;) {
        /* The held connection is taken anew each round: an update, network change or redial replaces it. */
        pthread_mutex_lock(&mu);
        fds[2].fd = c->failed ? -1 : c->sock;
        pthread_mutex_unlock(&mu);
        int ready = poll(fds, 3, 500);
        if (ready < 0) {
            if (errno == EINTR) continue;
            break;
        }
        if (fds[1].revents) return NULL;
        if (fds[2].revents) {
            ssize_t got = recv(fds[2].fd, packet, sizeof packet, MSG_DONTWAIT);
            if (got == 0 || (got < 0 && errno != EINTR && errno != EAGAIN)) line_down(c, fds[2].fd);
        }
        if (!(fds[0].revents)) continue;
        ssize_t n = fds[0].revents & POLLNVAL ? -1 : read(c->tun, packet, sizeof packet);
        if (n < 0 && (errno == EINTR || errno == EAGAIN)) continue;
        pthread_mutex_lock(&mu);
        if (n > 0) {
            c->tx_bytes += n;
        } else {
            c->failed = 1;
            snprintf(c->failure, sizeof c->failure, "TUN device %s", n == 0 ? "closed" : strerror(errno));
        }
        pthread_mutex_unlock(&mu);
        if (n <= 0) return NULL;
    }
    pthread_mutex_lock(&mu);
    c->failed = 1;
    snprintf(c->failure, sizeof c->failure, "data plane poll failed: %s", strerror(errno));
    pthread_mutex_unlock(&mu);
    return NULL;
}

static char *jstr(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static jstring reply(JNIEnv *env, buf *b) {
    jstring result = (*env)->NewStringUTF(env, b->p);
    free(b->p);
    return result;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_torbeno_cloud_ZebraCoreRuntime_##name

JNI(jstring, nativeConnectionPlan)(JNIEnv *env, jclass cls, jstring profile, jstring smartPool, jstring config) {
    char *profileText = jstr(env, profile), *configText = jstr(env, config);
    plan p;
    buf b = {0};
    if (make_plan(&p, profileText, configText, NULL)) {
        entry *e = &p.entries[p.pick];
        braw(&b, "{\"ok\":true,\"plan\":{");
        choice_json(&b, e->id, e->egress, e->country, p.route);
        braw(&b, ",\"tun\":{\"mtu\":"); bnum(&b, TUN_MTU);
        braw(&b, ",\"ipv4Address\":\"" TUN_ADDRESS "\",\"ipv4Prefix\":"); bnum(&b, TUN_PREFIX);
        braw(&b, ",\"dnsServers\":[\"" TUN_DNS "\"]}}}");
    } else {
        error_json(&b, p.code, p.message);
    }
    free_plan(&p);
    free(profileText);
    free(configText);
    return reply(env, &b);
}

JNI(jlong, nativeStartConnection)(JNIEnv *env, jclass cls, jstring profile, jstring smartPool, jstring config,
                                  jint tunFd, jobject protector, jlong cancellation) {
    if (tunFd < 0) return 0;
    char *profileText = jstr(env, profile), *configText = jstr(env, config);
    plan p;
    memset(&p, 0, sizeof p);
    int sock = -1;
    conn *c = NULL;
    if (protector && !cancelled(cancellation) && make_plan(&p, profileText, configText, NULL)) {
        entry *e = &p.entries[p.pick];
        sock = dial(env, protector, e->host, e->port, cancellation);
        if (sock >= 0 && !cancelled(cancellation)) {
            c = calloc(1, sizeof *c);
            c->tun = tunFd;
            c->sock = sock;
            c->protector = (*env)->NewGlobalRef(env, protector);
            c->candidate = strdup(e->id);
            c->egress = strdup(e->egress);
            c->route = strdup(p.route);
            c->rules = strdup(p.rules);
            c->profile = strdup(profileText);
            c->config = strdup(configText);
            (*env)->GetJavaVM(env, &vm);
            memcpy(c->country, e->country, sizeof c->country);
            memcpy(c->host, e->host, sizeof c->host);
            c->port = e->port;
            c->rule_count = p.rule_count;
        }
    }
    free_plan(&p);
    free(profileText);
    free(configText);
    if (c && pipe2(c->wake, O_CLOEXEC) == 0) {
        if (pthread_create(&c->thread, NULL, data_plane, c) == 0) {
            pthread_mutex_lock(&mu);
            c->id = next_id++;
            c->next = conns;
            conns = c;
            pthread_mutex_unlock(&mu);
            return c->id;
        }
        close(c->wake[0]);
        close(c->wake[1]);
    }
    /* Failed or cancelled: the fd was handed over, so it is closed here. */
    if (c) {
        (*env)->DeleteGlobalRef(env, c->protector);
        free(c->candidate); free(c->egress); free(c->route); free(c->rules); free(c->profile); free(c->config);
        free(c);
    }
    if (sock >= 0) close(sock);
    close(tunFd);
    return 0;
}

JNI(jlong, nativeNewStartCancellation)(JNIEnv *env, jclass cls) {
    token *t = calloc(1, sizeof *t);
    pthread_mutex_lock(&mu);
    t->id = next_id++;
    t->next = tokens;
    tokens = t;
    pthread_mutex_unlock(&mu);
    return t->id;
}

JNI(jboolean, nativeCancelStart)(JNIEnv *env, jclass cls, jlong cancellation) {
    jboolean found = JNI_FALSE;
    pthread_mutex_lock(&mu);
    for (token *t = tokens; t; t = t->next) {
        if (t->id == cancellation) { t->cancelled = 1; found = JNI_TRUE; }
    }
    pthread_mutex_unlock(&mu);
    return found;
}

JNI(void, nativeReleaseStartCancellation)(JNIEnv *env, jclass cls, jlong cancellation) {
    pthread_mutex_lock(&mu);
    for (token **t = &tokens; *t; t = &(*t)->next) {
        if ((*t)->id == cancellation) {
            token *gone = *t;
            *t = gone->next;
            free(gone);
            break;
        }
    }
    pthread_mutex_unlock(&mu);
}

/*
 * Redials: next's pick for an update or a line down, else the connection's own line (network
 * change). The new connection replaces the old one, which is closed; 0 when it could not (the old
 * one is kept).
 */
static int rebind(JNIEnv *env, long handle, jlong cancellation, plan *next) {
    char host[INET6_ADDRSTRLEN] = "";
    int port = 0;
    pthread_mutex_lock(&mu);
    conn *c = find(handle);
    jobject protector = c && !c->failed ? (*env)->NewGlobalRef(env, c->protector) : NULL;
    if (protector) {
        entry *e = next ? &next->entries[next->pick] : NULL;
        memcpy(host, e ? e->host : c->host, sizeof host);
        port = e ? e->port : c->port;
    }
    pthread_mutex_unlock(&mu);
    if (!protector) return 0;
    int sock = dial(env, protector, host, port, cancellation);
    (*env)->DeleteGlobalRef(env, protector);
    if (sock < 0 || cancelled(cancellation)) {
        if (sock >= 0) close(sock);
        return 0;
    }
    int old = -1;
    pthread_mutex_lock(&mu);
    c = find(handle);
    if (c && !c->failed) {
        old = c->sock;
        c->sock = sock;
        if (next) {
            entry *e = &next->entries[next->pick];
            free(c->candidate); c->candidate = strdup(e->id);
            free(c->egress); c->egress = strdup(e->egress);
            free(c->route); c->route = strdup(next->route);
            free(c->rules); c->rules = strdup(next->rules);
            free(c->profile); c->profile = strdup(next->profile);
            free(c->config); c->config = strdup(next->config);
            memcpy(c->country, e->country, sizeof c->country);
            memcpy(c->host, e->host, sizeof c->host);
            c->port = e->port;
            c->rule_count = next->rule_count;
            c->updates++;
        } else {
            c->network_changes++;
        }
    }
    pthread_mutex_unlock(&mu);
    close(old >= 0 ? old : sock);
    return old >= 0;
}

JNI(jstring, nativeUpdateConnection)(JNIEnv *env, jclass cls, jlong handle, jstring profile, jstring smartPool,
                                     jstring config, jlong cancellation) {
    buf b = {0};
    pthread_mutex_lock(&mu);
    conn *c = find(handle);
    const char *state = !c ? "not_running" : c->failed ? "restart_required" : NULL;
    pthread_mutex_unlock(&mu);
    if (state) {
        error_json(&b, state, !c ? "no running connection" : "the data plane failed; restart the connection");
        return reply(env, &b);
    }
    if (cancelled(cancellation)) {
        error_json(&b, "cancelled", "update cancelled");
        return reply(env, &b);
    }
    char *profileText = jstr(env, profile), *configText = jstr(env, config);
    plan p;
    if (!make_plan(&p, profileText, configText, NULL)) {
        error_json(&b, p.code, p.message);
    } else if (!rebind(env, handle, cancellation, &p)) {
        error_json(&b, cancelled(cancellation) ? "cancelled" : "unreachable",
                   "the new line could not be reached; the current one is kept");
    } else {
        entry *e = &p.entries[p.pick];
        braw(&b, "{\"ok\":true,");
        choice_json(&b, e->id, e->egress, e->country, p.route);
        braw(&b, "}");
    }
    free_plan(&p);
    free(profileText);
    free(configText);
    return reply(env, &b);
}

JNI(jboolean, nativeStop)(JNIEnv *env, jclass cls, jlong handle) {
    pthread_mutex_lock(&mu);
    conn *c = NULL;
    for (conn **link = &conns; *link; link = &(*link)->next) {
        if ((*link)->id == handle) {
            c = *link;
            *link = c->next;
            break;
        }
    }
    pthread_mutex_unlock(&mu);
    if (!c) return JNI_FALSE;
    while (write(c->wake[1], "x", 1) < 0 && errno == EINTR) {}
    pthread_join(c->thread, NULL);
    close(c->wake[0]);
    close(c->wake[1]);
    close(c->tun);
    close(c->sock);
    (*env)->DeleteGlobalRef(env, c->protector);
    free(c->candidate); free(c->egress); free(c->route); free(c->rules); free(c->profile); free(c->config);
    free(c);
    return JNI_TRUE;
}

JNI(jboolean, nativeSetRouteMode)(JNIEnv *env, jclass cls, jlong handle, jstring mode) {
    char *wanted = jstr(env, mode), *rules = NULL;
    int global = !strcmp(wanted, "global");
    pthread_mutex_lock(&mu);
    conn *c = find(handle);
    if (c && !c->failed) rules = strdup(c->rules);
    pthread_mutex_unlock(&mu);
    /* Rule mode needs the connection's rule package to load. */
    int count = global ? 0 : load_rules(rules);
    jboolean ok = JNI_FALSE;
    if (rules && (global || (!strcmp(wanted, "rule") && count >= 0))) {
        pthread_mutex_lock(&mu);
        c = find(handle);
        if (c && !c->failed) {
            free(c->route);
            c->route = strdup(wanted);
            if (!global) c->rule_count = count;
            ok = JNI_TRUE;
        }
        pthread_mutex_unlock(&mu);
    }
    free(rules);
    free(wanted);
    return ok;
}

JNI(jboolean, nativeNetworkChanged)(JNIEnv *env, jclass cls, jlong handle) {
    return rebind(env, handle, 0, NULL) ? JNI_TRUE : JNI_FALSE;
}

JNI(jstring, nativeStatus)(JNIEnv *env, jclass cls, jlong handle) {
    buf b = {0};
    pthread_mutex_lock(&mu);
    conn *c = find(handle);
    if (!c) {
        braw(&b, "{\"running\":false,\"phase\":\"stopped\"}");
    } else {
        braw(&b, c->failed ? "{\"running\":false,\"phase\":\"failed\"," : "{\"running\":true,\"phase\":\"connected\",");
        choice_json(&b, c->candidate, c->egress, c->country, c->route);
        braw(&b, ",\"ruleCount\":"); bnum(&b, c->rule_count);
        braw(&b, ",\"networkChanges\":"); bnum(&b, c->network_changes);
        braw(&b, ",\"updates\":"); bnum(&b, c->updates);
        braw(&b, ",\"txBytes\":"); bnum(&b, c->tx_bytes);
        if (c->failed) { braw(&b, ","); bkey(&b, "dataPlaneFailure"); bjson(&b, c->failure); }
        braw(&b, "}");
    }
    pthread_mutex_unlock(&mu);
    return reply(env, &b);
}

JNI(jboolean, nativeValidateRulePackage)(JNIEnv *env, jclass cls, jstring path) {
    char *file = jstr(env, path);
    int count = load_rules(file);
    free(file);
    return count >= 0 ? JNI_TRUE : JNI_FALSE;
}
