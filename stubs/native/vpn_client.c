/* Stand-in for the native core libvpn_client (CoreNative's JNI functions). It keeps the state that its calls
 * imply and answers from it; probes really connect/send with the timeout given. It routes no packets: it only
 * counts what the app writes to the TUN fd. */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <sys/socket.h>
#include <openssl/evp.h>
#include <zlib.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_sydenia_CoreNative_##name
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)
#define B(x) ((x) ? "true" : "false")
#define UTF(js) (*env)->GetStringUTFChars(env, js, NULL)
#define REL(js, s) (*env)->ReleaseStringUTFChars(env, js, s)

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static char logbuf[1 << 16], last_error[256], last_failure[512], rules_error[64], sets_dir[512];
static char failures[4096] = "[", *config;
static int running, tun_fd = -1, net = 1, screen_on = 1, charging, metered, power_saving, rules_loaded;
static long long uplink, downlink, latency = -1, net_changes;
static pthread_t reader;
static struct { char key[128]; int running, stop; } tests[16];

static long long now_ms(void) { struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t); return t.tv_sec * 1000LL + t.tv_nsec / 1000000; }

/* Appends "yyyy-MM-dd HH:mm:ss.SSS message" (UTC); drops the oldest half when full. Caller holds mu. */
static void logf_(const char *fmt, ...) {
  char line[600]; struct timespec ts; struct tm tm; va_list ap;
  clock_gettime(CLOCK_REALTIME, &ts); gmtime_r(&ts.tv_sec, &tm);
  int n = (int)strftime(line, sizeof line, "%Y-%m-%d %H:%M:%S", &tm);
  n += snprintf(line + n, sizeof line - n, ".%03ld ", ts.tv_nsec / 1000000);
  va_start(ap, fmt); vsnprintf(line + n, sizeof line - n, fmt, ap); va_end(ap);
  size_t len = strlen(logbuf);
  if (len + strlen(line) + 2 >= sizeof logbuf) {
    char *cut = strchr(logbuf + len / 2, '\n');
    memmove(logbuf, cut + 1, strlen(cut + 1) + 1); len = strlen(logbuf);
  }
  snprintf(logbuf + len, sizeof logbuf - len, "%s\n", line);
}

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

/* A JSON object is the least any config must be. */
static int is_object(const char *s) {
  while (*s == ' ' || *s == '\n') s++;
  const char *e = s + strlen(s);
  while (e > s && (e[-1] == ' ' || e[-1] == '\n')) e--;
  return e - s >= 2 && *s == '{' && e[-1] == '}';
}

/* Where the value of "key" starts in obj. */
static const char *value_of(const char *obj, const char *key) {
  char pat[64]; snprintf(pat, sizeof pat, "\"%s\"", key);
  const char *p = strstr(obj, pat);
  if (!p || !(p = strchr(p + strlen(pat), ':'))) return NULL;
  for (p++; *p == ' '; p++) {}
  return p;
}
static void json_str(const char *obj, const char *key, char *out, size_t n) {
  const char *p = value_of(obj, key), *e;
  if (p && *p == '"' && (e = strchr(p + 1, '"')) && (size_t)(e - p) <= n) snprintf(out, e - p, "%s", p + 1);
}

static void *read_tun(void *arg) {
  char buf[65536];
  for (;;) {
    struct pollfd p = { tun_fd, POLLIN, 0 };
    LOCK; int go = running; UNLOCK;
    if (!go) return arg;
    if (poll(&p, 1, 50) <= 0) continue;
    ssize_t n = read(tun_fd, buf, sizeof buf);
    if (n <= 0) return arg;
    LOCK; uplink += n; UNLOCK;
  }
}

static void stop_core(void) {
  if (!running) return;
  running = 0; logf_("core stopped");
  UNLOCK; pthread_join(reader, NULL); LOCK;
}

FN(jint, startWithFd)(JNIEnv *env, jclass c, jint fd, jstring cfg) {
  const char *s = UTF(cfg);
  LOCK; stop_core();
  int code = fd < 0 ? 1 : !is_object(s) ? 2 : 0;
  if (code) {
    snprintf(last_error, sizeof last_error, code == 1 ? "invalid tun fd" : "config: not a JSON object");
    snprintf(last_failure, sizeof last_failure, "{\"code\":%d,\"error\":\"%s\"}", code, last_error);
    logf_("start failed: %s", last_error);
  } else {
    free(config); config = strdup(s);
    tun_fd = fd; running = 1; uplink = downlink = 0; latency = -1; last_error[0] = 0;
    pthread_create(&reader, NULL, read_tun, NULL);
    logf_("core started on fd %d", fd);
  }
  UNLOCK; REL(cfg, s);
  return code;
}

FN(void, stop)(JNIEnv *env, jclass c) { LOCK; stop_core(); UNLOCK; }

FN(jstring, autoSnapshot)(JNIEnv *env, jclass c) {
  char out[256];
  LOCK;
  snprintf(out, sizeof out, "{\"running\":%s,\"network\":%s,\"screenOn\":%s,\"charging\":%s,\"metered\":%s,"
           "\"powerSaving\":%s,\"networkChanges\":%lld}", B(running), B(net), B(screen_on), B(charging), B(metered),
           B(power_saving), net_changes);
  UNLOCK;
  return str(env, out);
}

FN(void, clearLogs)(JNIEnv *env, jclass c) { LOCK; logbuf[0] = 0; UNLOCK; }

FN(jstring, contourRelayUrl)(JNIEnv *env, jclass c) {
  char url[512] = "";
  LOCK; if (running) json_str(config, "relay_url", url, sizeof url); UNLOCK;
  return str(env, url);
}

/* Dialing pauses while there is no underlying network. */
FN(jstring, dialPauses)(JNIEnv *env, jclass c) { LOCK; int p = running && !net; UNLOCK; return str(env, p ? "[\"no_network\"]" : "[]"); }

FN(jlong, latencyMs)(JNIEnv *env, jclass c) { LOCK; jlong l = latency; UNLOCK; return l; }

FN(jstring, lastError)(JNIEnv *env, jclass c) { LOCK; jstring s = str(env, last_error); UNLOCK; return s; }

FN(jstring, reloadRules)(JNIEnv *env, jclass c, jstring cfg) {
  const char *s = UTF(cfg);
  LOCK;
  rules_loaded = is_object(s);
  snprintf(rules_error, sizeof rules_error, "%s", rules_loaded ? "" : "rules: not a JSON object");
  logf_("rules reloaded: %s", rules_loaded ? "ok" : rules_error);
  jstring r = str(env, rules_loaded ? "ok" : rules_error);
  UNLOCK; REL(cfg, s);
  return r;
}

/* Hands the last failure over once. */
FN(jstring, lastFailure)(JNIEnv *env, jclass c) { LOCK; jstring s = str(env, last_failure); last_failure[0] = 0; UNLOCK; return s; }

FN(jstring, logs)(JNIEnv *env, jclass c) { LOCK; jstring s = str(env, logbuf); UNLOCK; return s; }

FN(void, networkChanged)(JNIEnv *env, jclass c) { LOCK; net_changes++; logf_("network changed"); UNLOCK; }

FN(jboolean, networkSwitchInPlace)(JNIEnv *env, jclass c) { LOCK; int r = running && net; UNLOCK; return r; }

FN(jstring, nodeVerdict)(JNIEnv *env, jclass c) {
  LOCK; const char *v = !running ? "idle" : !net ? "no_network" : latency >= 0 ? "alive" : "unknown"; UNLOCK;
  return str(env, v);
}

FN(void, setNetworkAvailable)(JNIEnv *env, jclass c, jboolean a) { LOCK; net = a; logf_("network %s", a ? "available" : "lost"); UNLOCK; }

FN(void, setDeviceState)(JNIEnv *env, jclass c, jboolean on, jboolean ch, jboolean m) {
  LOCK; screen_on = on; charging = ch; metered = m;
  logf_("device: screen %s, charging %s, metered %s", on ? "on" : "off", B(ch), B(m)); UNLOCK;
}

FN(void, setPowerSavingMode)(JNIEnv *env, jclass c, jboolean e) { LOCK; power_saving = e; logf_("power saving %s", B(e)); UNLOCK; }

static void set_text(JNIEnv *env, jstring js, char *dst, const char *what) {
  const char *s = UTF(js);
  LOCK; if (dst) snprintf(dst, sizeof sets_dir, "%s", s); logf_("%s: %s", what, s); UNLOCK;
  REL(js, s);
}
FN(void, setTrafficSetsDir)(JNIEnv *env, jclass c, jstring d) { set_text(env, d, sets_dir, "traffic sets dir"); }
FN(void, setUnderlyingDns)(JNIEnv *env, jclass c, jstring d) { set_text(env, d, NULL, "underlying dns"); }

/* A proxy test runs until it is stopped and answers 0 then; a refused config or a busy key answers -1 at once. */
static int run_test(JNIEnv *env, jstring id, jstring cfg) {
  const char *k = id ? UTF(id) : "", *s = UTF(cfg);
  int slot = -1, ok = is_object(s);
  LOCK;
  for (int i = 0; i < 16; i++) {
    if (tests[i].running && !strcmp(tests[i].key, k)) ok = 0;
    if (!tests[i].running && slot < 0) slot = i;
  }
  if (!ok || slot < 0) slot = -1;
  else {
    snprintf(tests[slot].key, sizeof tests[slot].key, "%s", k);
    tests[slot].running = 1; tests[slot].stop = 0;
    logf_("proxy test '%s' started", k);
    while (!tests[slot].stop) pthread_cond_wait(&cv, &mu);
    tests[slot].running = 0;
    logf_("proxy test '%s' stopped", k);
  }
  UNLOCK; REL(cfg, s);
  if (id) REL(id, k);
  return slot < 0 ? -1 : 0;
}
static void stop_tests(JNIEnv *env, jstring id) {
  const char *k = id ? UTF(id) : NULL;
  LOCK;
  for (int i = 0; i < 16; i++) if (tests[i].running && (!k || !strcmp(tests[i].key, k))) tests[i].stop = 1;
  pthread_cond_broadcast(&cv);
  UNLOCK;
  if (k) REL(id, k);
}
FN(jint, startProxyTest)(JNIEnv *env, jclass c, jstring cfg) { return run_test(env, NULL, cfg); }
FN(jint, startProxyTestKeyed)(JNIEnv *env, jclass c, jstring id, jstring cfg) { return run_test(env, id, cfg); }
FN(void, stopProxyTest)(JNIEnv *env, jclass c) { stop_tests(env, NULL); }
FN(void, stopProxyTestKeyed)(JNIEnv *env, jclass c, jstring id) { stop_tests(env, id); }

/* The endpoints that failed a probe since the last take. */
FN(jstring, takeAutoFailures)(JNIEnv *env, jclass c) {
  LOCK; strcat(failures, "]"); jstring s = str(env, failures); strcpy(failures, "["); UNLOCK;
  return s;
}

/* Probes a JSON array of endpoint objects in batches of `conc`; every socket goes through
 * CoreNative.protectSocket. Answers a JSON array of round-trip ms, -1 for a failure. */
static jstring probe(JNIEnv *env, jclass c, jstring json, jint timeout, jint conc, int udp) {
  jmethodID protect = (*env)->GetStaticMethodID(env, c, "protectSocket", "(I)Z");
  const char *s = UTF(json);
  int n = 0;
  for (const char *p = strchr(s, '{'); p; p = strchr(p + 1, '{')) n++;
  struct { char host[256], obj[1024]; int port; long long start, ms; } *ep = calloc(n + 1, sizeof *ep);
  char *out = malloc(n * 24 + 8), *o = out;
  n = 0;
  for (const char *p = strchr(s, '{'), *e; p && (e = strchr(p, '}')); p = strchr(e, '{'), n++) {
    snprintf(ep[n].obj, sizeof ep[n].obj, "%.*s", (int)(e - p + 1), p);
    json_str(ep[n].obj, udp ? "server" : "host", ep[n].host, sizeof ep[n].host);
    const char *port = value_of(ep[n].obj, udp ? "server_port" : "port");
    ep[n].port = port ? atoi(port) : 0; ep[n].ms = -1;
  }
  REL(json, s);
  if (conc < 1) conc = 1;
  for (int b = 0; b < n; b += conc) {
    int m = n - b < conc ? n - b : conc, left = 0;
    struct pollfd pf[m];
    for (int i = 0; i < m; i++) {
      char port[8]; struct addrinfo hints = { .ai_socktype = udp ? SOCK_DGRAM : SOCK_STREAM }, *ai = NULL;
      snprintf(port, sizeof port, "%d", ep[b + i].port);
      pf[i] = (struct pollfd) { -1, udp ? POLLIN : POLLOUT, 0 };
      if (ep[b + i].port <= 0 || getaddrinfo(ep[b + i].host, port, &hints, &ai)) continue;
      int fd = socket(ai->ai_family, ai->ai_socktype | SOCK_NONBLOCK, 0);
      (*env)->CallStaticBooleanMethod(env, c, protect, fd);
      ep[b + i].start = now_ms();
      if ((connect(fd, ai->ai_addr, ai->ai_addrlen) && errno != EINPROGRESS) || (udp && send(fd, "\0", 1, 0) < 0)) close(fd);
      else pf[i].fd = fd, left++;
      freeaddrinfo(ai);
    }
    for (long long deadline = now_ms() + timeout; left > 0;) {
      int wait = (int)(deadline - now_ms());
      if (wait < 0 || poll(pf, m, wait) <= 0) break;
      for (int i = 0; i < m; i++) {
        if (pf[i].fd < 0 || !pf[i].revents) continue;
        int err = 0; socklen_t len = sizeof err; char byte;
        getsockopt(pf[i].fd, SOL_SOCKET, SO_ERROR, &err, &len);
        if (!err && (!udp || recv(pf[i].fd, &byte, 1, 0) >= 0)) ep[b + i].ms = now_ms() - ep[b + i].start;
        close(pf[i].fd); pf[i].fd = -1; left--;
      }
    }
    for (int i = 0; i < m; i++) if (pf[i].fd >= 0) close(pf[i].fd);
  }
  LOCK;
  o += sprintf(o, "[");
  for (int i = 0; i < n; i++) {
    o += sprintf(o, "%s%lld", i ? "," : "", ep[i].ms);
    if (ep[i].ms >= 0) latency = ep[i].ms;
    else if (strlen(failures) + strlen(ep[i].host) + 16 < sizeof failures)
      sprintf(failures + strlen(failures), "%s\"%s:%d\"", failures[1] ? "," : "", ep[i].host, ep[i].port);
  }
  logf_("%s probe of %d endpoints", udp ? "udp" : "tcp", n);
  UNLOCK;
  strcpy(o, "]");
  jstring r = str(env, out);
  free(out); free(ep);
  return r;
}
FN(jstring, tcpPingBatch)(JNIEnv *env, jclass c, jstring j, jint t, jint m) { return probe(env, c, j, t, m, 0); }
FN(jstring, udpProbeBatch)(JNIEnv *env, jclass c, jstring j, jint t, jint m) { return probe(env, c, j, t, m, 1); }

FN(jlong, trafficUplink)(JNIEnv *env, jclass c) { LOCK; jlong v = uplink; UNLOCK; return v; }
FN(jlong, trafficDownlink)(JNIEnv *env, jclass c) { LOCK; jlong v = downlink; UNLOCK; return v; }

/* The apps that bypass the tunnel: the app itself, then the config's "bypass_apps". */
FN(jstring, trafficPolicyBypassApps)(JNIEnv *env, jclass c, jstring cfg, jstring own) {
  const char *s = UTF(cfg), *pkg = UTF(own), *a = value_of(s, "bypass_apps"), *e = a && *a == '[' ? strchr(a, ']') : NULL;
  int items = e && memchr(a, '"', e - a);
  char *out = malloc(strlen(s) + strlen(pkg) + 8);
  sprintf(out, "[\"%s\"%s%.*s]", pkg, items ? "," : "", items ? (int)(e - a - 1) : 0, items ? a + 1 : "");
  REL(cfg, s); REL(own, pkg);
  jstring r = str(env, out); free(out);
  return r;
}

FN(jstring, trafficPolicyStatus)(JNIEnv *env, jclass c) {
  char out[800];
  LOCK; snprintf(out, sizeof out, "{\"rulesLoaded\":%s,\"error\":\"%s\",\"setsDir\":\"%s\"}", B(rules_loaded), rules_error, sets_dir); UNLOCK;
  return str(env, out);
}

/* Checks the SHA-256 of src, then writes it gunzipped (as it is, when not gzip) to dst. Answers "" or an error. */
FN(jstring, unpackRelease)(JNIEnv *env, jclass c, jstring jsrc, jstring jdst, jstring jsha) {
  const char *src = UTF(jsrc), *dst = UTF(jdst), *sha = UTF(jsha);
  char buf[65536], hex[65] = "", err[600] = "";
  unsigned char md[32]; unsigned len = 0; int n = 0;
  FILE *f = fopen(src, "rb");
  if (!f) snprintf(err, sizeof err, "cannot read %s", src);
  else {
    EVP_MD_CTX *ctx = EVP_MD_CTX_new(); EVP_DigestInit_ex(ctx, EVP_sha256(), NULL);
    while ((n = (int)fread(buf, 1, sizeof buf, f)) > 0) EVP_DigestUpdate(ctx, buf, n);
    EVP_DigestFinal_ex(ctx, md, &len); EVP_MD_CTX_free(ctx); fclose(f);
    for (unsigned i = 0; i < len; i++) sprintf(hex + 2 * i, "%02x", md[i]);
    if (strcasecmp(hex, sha)) snprintf(err, sizeof err, "sha256 mismatch: %s", hex);
  }
  if (!err[0]) {
    gzFile in = gzopen(src, "rb"); FILE *out = fopen(dst, "wb");
    while (in && out && (n = gzread(in, buf, sizeof buf)) > 0) fwrite(buf, 1, n, out);
    if (!in || !out || n < 0) snprintf(err, sizeof err, "cannot unpack to %s", dst);
    if (in) gzclose(in);
    if (out) fclose(out);
  }
  REL(jsrc, src); REL(jdst, dst); REL(jsha, sha);
  return str(env, err);
}
