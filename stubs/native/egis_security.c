/*
 * STAND-IN for the SDK's native library libegis_security.so. This is NOT the real library: the
 * real one is not in the project and can't be had. It is a small JNI library of our own that
 * does the work the Java callers of com.priderex.caesar.sdk.common.NativeStoreStrategy expect,
 * so the SDK can load and run on a plain Linux JVM (Robolectric) on x86_64 and Arm64.
 *
 * Cipher (shared with the server stand-in in stubs/server/java):
 *   C(b)[i] = b[i] ^ K[i % 16] ^ (i & 0xff),  K = the 16 ASCII bytes of "caesar-stand-in!".
 *   C is its own inverse.
 *   - encrypted(bytes, len) and dencrypted(bytes, len) both return C of the first len bytes.
 *   - encodeJSONVersion3_4(text) = Base64 (standard alphabet, '=' padding, no line breaks) of
 *     C(UTF-8 bytes of text); decodeJSONVersion3_4 reverses it. Invalid Base64 decodes to "".
 *   - getParamsWithApps returns the raw bytes C(UTF-8 bytes of a JSON text); the caller
 *     Base64-encodes them itself.
 *   An empty (or null) input gives an empty output.
 *
 * Part files (saveFile3_4 / getFileListValues3_4 / deleteFileList3_4): PART_COUNT (5) files per
 * code and type, named  <root>/egis_<code>_<type>_<part>.dat  (part 0..4), holding the given text
 * as UTF-8. The root directory is created when missing.
 *
 * getSoHooks / getDexHooks read /proc/self/maps: the distinct mapped .so (resp. .dex/.jar/.apk/
 * .odex/.oat/.vdex) paths whose base name carries a hook marker (HOOK_MARKERS), joined by ';';
 * "" when none, since the callers treat any non-empty answer as a hook found.
 *
 * Build (the Maven build runs this; no architecture-specific code):
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o target/native/libegis_security.so stubs/native/egis_security.c
 */
#include <jni.h>

#include <ctype.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <sys/utsname.h>
#include <unistd.h>

#define SO_VERSION "5.5.8"
#define PART_COUNT 5

static const unsigned char CIPHER_KEY[16] = {
    'c', 'a', 'e', 's', 'a', 'r', '-', 's', 't', 'a', 'n', 'd', '-', 'i', 'n', '!'
};

/* Base names of mapped files that mark a hook or cheat tool (matched case-insensitively). */
static const char *HOOK_MARKERS[] = {
    "xposed", "lspd", "edxp", "frida", "substrate", "hook", "cheat", "hack", "inject",
    "gadget", "speed", "riru", "zygisk", NULL
};

/* ------------------------------------------------------------------ growable byte buffer */

typedef struct {
    char *p;
    size_t len;
    size_t cap;
    int failed;
} buf_t;

static void buf_add(buf_t *b, const char *s, size_t n) {
    if (b->failed) {
        return;
    }
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (b->len + n + 1 > cap) {
            cap *= 2;
        }
        char *np = (char *) realloc(b->p, cap);
        if (np == NULL) {
            b->failed = 1;
            return;
        }
        b->p = np;
        b->cap = cap;
    }
    if (n > 0) {
        memcpy(b->p + b->len, s, n);
    }
    b->len += n;
    b->p[b->len] = '\0';
}

static void buf_adds(buf_t *b, const char *s) {
    buf_add(b, s, strlen(s));
}

static void buf_free(buf_t *b) {
    free(b->p);
    b->p = NULL;
    b->len = b->cap = 0;
}

/* ------------------------------------------------------------------ cipher and Base64 */

static void cipher(unsigned char *b, size_t n) {
    size_t i;
    for (i = 0; i < n; i++) {
        b[i] = (unsigned char) (b[i] ^ CIPHER_KEY[i % 16] ^ (i & 0xff));
    }
}

static const char B64_CHARS[] =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

/* Returns a NUL-terminated malloc'd string, or NULL when out of memory. */
static char *base64_encode(const unsigned char *in, size_t n) {
    size_t out_len = ((n + 2) / 3) * 4;
    char *out = (char *) malloc(out_len + 1);
    size_t i, o = 0;
    if (out == NULL) {
        return NULL;
    }
    for (i = 0; i + 2 < n; i += 3) {
        unsigned long v = ((unsigned long) in[i] << 16) | ((unsigned long) in[i + 1] << 8) | in[i + 2];
        out[o++] = B64_CHARS[(v >> 18) & 0x3f];
        out[o++] = B64_CHARS[(v >> 12) & 0x3f];
        out[o++] = B64_CHARS[(v >> 6) & 0x3f];
        out[o++] = B64_CHARS[v & 0x3f];
    }
    if (n - i == 1) {
        unsigned long v = (unsigned long) in[i] << 16;
        out[o++] = B64_CHARS[(v >> 18) & 0x3f];
        out[o++] = B64_CHARS[(v >> 12) & 0x3f];
        out[o++] = '=';
        out[o++] = '=';
    } else if (n - i == 2) {
        unsigned long v = ((unsigned long) in[i] << 16) | ((unsigned long) in[i + 1] << 8);
        out[o++] = B64_CHARS[(v >> 18) & 0x3f];
        out[o++] = B64_CHARS[(v >> 12) & 0x3f];
        out[o++] = B64_CHARS[(v >> 6) & 0x3f];
        out[o++] = '=';
    }
    out[o] = '\0';
    return out;
}

static int b64_value(char c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+') return 62;
    if (c == '/') return 63;
    return -1;
}

/*
 * Strict decoding: length a multiple of 4, standard alphabet, '=' only as the last one or two
 * characters. Returns a malloc'd buffer (length in *out_len), or NULL when the text is invalid
 * or memory runs out.
 */
static unsigned char *base64_decode(const char *in, size_t n, size_t *out_len) {
    size_t pad = 0, i, o = 0;
    unsigned char *out;
    *out_len = 0;
    if (n % 4 != 0) {
        return NULL;
    }
    if (n > 0 && in[n - 1] == '=') pad++;
    if (n > 1 && in[n - 2] == '=') pad++;
    out = (unsigned char *) malloc(n / 4 * 3 + 1);
    if (out == NULL) {
        return NULL;
    }
    for (i = 0; i < n; i += 4) {
        int v[4], k;
        int last = (i + 4 == n);
        for (k = 0; k < 4; k++) {
            if (last && in[i + k] == '=' && k >= 4 - (int) pad) {
                v[k] = 0;
            } else {
                v[k] = b64_value(in[i + k]);
                if (v[k] < 0) {
                    free(out);
                    return NULL;
                }
            }
        }
        out[o++] = (unsigned char) ((v[0] << 2) | (v[1] >> 4));
        if (!last || pad < 2) out[o++] = (unsigned char) (((v[1] & 0x0f) << 4) | (v[2] >> 2));
        if (!last || pad < 1) out[o++] = (unsigned char) (((v[2] & 0x03) << 6) | v[3]);
    }
    *out_len = o;
    return out;
}

/* ------------------------------------------------------------------ JNI helpers */

static int clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

/* UTF-8 bytes of a Java string, as String.getBytes("UTF-8") gives them. NULL on failure. */
static char *jstring_to_utf8(JNIEnv *env, jstring s, size_t *out_len) {
    jclass cls;
    jmethodID mid;
    jstring charset;
    jbyteArray arr;
    jsize n;
    char *out;
    *out_len = 0;
    if (s == NULL) {
        return NULL;
    }
    cls = (*env)->GetObjectClass(env, s);
    mid = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL) {
        clear_exception(env);
        return NULL;
    }
    charset = (*env)->NewStringUTF(env, "UTF-8");
    if (charset == NULL) {
        clear_exception(env);
        return NULL;
    }
    arr = (jbyteArray) (*env)->CallObjectMethod(env, s, mid, charset);
    (*env)->DeleteLocalRef(env, charset);
    if (clear_exception(env) || arr == NULL) {
        return NULL;
    }
    n = (*env)->GetArrayLength(env, arr);
    out = (char *) malloc((size_t) n + 1);
    if (out != NULL) {
        (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *) out);
        out[n] = '\0';
        *out_len = (size_t) n;
    }
    (*env)->DeleteLocalRef(env, arr);
    return out;
}

/* A Java string from UTF-8 bytes, as new String(bytes, "UTF-8") gives it. NULL on failure. */
static jstring utf8_to_jstring(JNIEnv *env, const char *p, size_t n) {
    jclass cls;
    jmethodID ctor;
    jbyteArray arr;
    jstring charset;
    jstring result;
    cls = (*env)->FindClass(env, "java/lang/String");
    if (cls == NULL) {
        clear_exception(env);
        return NULL;
    }
    ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    if (ctor == NULL) {
        clear_exception(env);
        (*env)->DeleteLocalRef(env, cls);
        return NULL;
    }
    arr = (*env)->NewByteArray(env, (jsize) n);
    if (arr == NULL) {
        clear_exception(env);
        (*env)->DeleteLocalRef(env, cls);
        return NULL;
    }
    if (n > 0) {
        (*env)->SetByteArrayRegion(env, arr, 0, (jsize) n, (const jbyte *) p);
    }
    charset = (*env)->NewStringUTF(env, "UTF-8");
    if (charset == NULL) {
        clear_exception(env);
        (*env)->DeleteLocalRef(env, arr);
        (*env)->DeleteLocalRef(env, cls);
        return NULL;
    }
    result = (jstring) (*env)->NewObject(env, cls, ctor, arr, charset);
    if (clear_exception(env)) {
        result = NULL;
    }
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

static jstring empty_jstring(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "");
}

static jstring buf_to_jstring(JNIEnv *env, buf_t *b) {
    jstring s = utf8_to_jstring(env, b->p ? b->p : "", b->len);
    return s != NULL ? s : empty_jstring(env);
}

/* ------------------------------------------------------------------ small file helpers */

/* Whole file into a malloc'd NUL-terminated buffer, or NULL when it can't be read. */
static char *read_file(const char *path, size_t *out_len) {
    FILE *f = fopen(path, "rb");
    buf_t b = {0};
    char chunk[4096];
    size_t n;
    *out_len = 0;
    if (f == NULL) {
        return NULL;
    }
    buf_add(&b, "", 0);
    while ((n = fread(chunk, 1, sizeof(chunk), f)) > 0) {
        buf_add(&b, chunk, n);
    }
    fclose(f);
    if (b.failed) {
        buf_free(&b);
        return NULL;
    }
    *out_len = b.len;
    return b.p;
}

/* mkdir -p */
static void make_dirs(const char *path) {
    char *tmp = strdup(path);
    char *p;
    if (tmp == NULL || tmp[0] == '\0') {
        free(tmp);
        return;
    }
    for (p = tmp + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            mkdir(tmp, 0700);
            *p = '/';
        }
    }
    mkdir(tmp, 0700);
    free(tmp);
}

/* <root>/egis_<code>_<type>_<part>.dat, malloc'd. */
static char *part_path(const char *root, const char *code, int type, int part) {
    size_t n = strlen(root) + strlen(code) + 64;
    char *p = (char *) malloc(n);
    if (p != NULL) {
        snprintf(p, n, "%s/egis_%s_%d_%d.dat", root, code, type, part);
    }
    return p;
}

/* ------------------------------------------------------------------ JSON helpers */

static void json_string(buf_t *b, const char *s) {
    const unsigned char *p = (const unsigned char *) (s ? s : "");
    buf_adds(b, "\"");
    for (; *p; p++) {
        char esc[8];
        switch (*p) {
            case '"': buf_adds(b, "\\\""); break;
            case '\\': buf_adds(b, "\\\\"); break;
            case '\n': buf_adds(b, "\\n"); break;
            case '\r': buf_adds(b, "\\r"); break;
            case '\t': buf_adds(b, "\\t"); break;
            default:
                if (*p < 0x20) {
                    snprintf(esc, sizeof(esc), "\\u%04x", *p);
                    buf_adds(b, esc);
                } else {
                    buf_add(b, (const char *) p, 1);
                }
        }
    }
    buf_adds(b, "\"");
}

static void json_field(buf_t *b, const char *key, const char *value, int first) {
    if (!first) {
        buf_adds(b, ",");
    }
    json_string(b, key);
    buf_adds(b, ":");
    json_string(b, value);
}

/* ------------------------------------------------------------------ process / system facts */

static int is_hook_name(const char *path) {
    const char *base = strrchr(path, '/');
    char lower[256];
    size_t i;
    int k;
    base = base ? base + 1 : path;
    for (i = 0; base[i] && i < sizeof(lower) - 1; i++) {
        lower[i] = (char) tolower((unsigned char) base[i]);
    }
    lower[i] = '\0';
    for (k = 0; HOOK_MARKERS[k] != NULL; k++) {
        if (strstr(lower, HOOK_MARKERS[k]) != NULL) {
            return 1;
        }
    }
    return 0;
}

static int ends_with(const char *s, const char *suffix) {
    size_t n = strlen(s), m = strlen(suffix);
    return n >= m && strcmp(s + n - m, suffix) == 0;
}

static int is_so_path(const char *path) {
    const char *base = strrchr(path, '/');
    base = base ? base + 1 : path;
    return ends_with(base, ".so") || strstr(base, ".so.") != NULL;
}

static int is_dex_path(const char *path) {
    return ends_with(path, ".dex") || ends_with(path, ".jar") || ends_with(path, ".apk")
           || ends_with(path, ".odex") || ends_with(path, ".oat") || ends_with(path, ".vdex");
}

/*
 * The distinct file paths mapped into this process (/proc/self/maps) that pass accept() and
 * whose base name carries a hook marker, joined by ';'. "" when none.
 */
static void mapped_hooks(buf_t *out, int (*accept)(const char *)) {
    FILE *f = fopen("/proc/self/maps", "r");
    char line[4096];
    buf_t seen = {0};
    buf_adds(out, "");
    if (f == NULL) {
        return;
    }
    buf_adds(&seen, ";");
    while (fgets(line, sizeof(line), f) != NULL) {
        char *p = line;
        char *path;
        size_t n;
        int field;
        /* skip address, perms, offset, dev, inode */
        for (field = 0; field < 5; field++) {
            while (*p && !isspace((unsigned char) *p)) p++;
            while (*p == ' ' || *p == '\t') p++;
        }
        if (*p != '/') {
            continue;
        }
        path = p;
        n = strcspn(path, "\n");
        path[n] = '\0';
        if (ends_with(path, " (deleted)")) {
            path[strlen(path) - 10] = '\0';
        }
        if (!accept(path) || !is_hook_name(path)) {
            continue;
        }
        {
            /* dedupe on ";path;" within the seen list */
            size_t m = strlen(path) + 3;
            char *key = (char *) malloc(m);
            if (key == NULL) {
                continue;
            }
            snprintf(key, m, ";%s;", path);
            if (seen.p == NULL || strstr(seen.p, key) == NULL) {
                buf_adds(&seen, path);
                buf_adds(&seen, ";");
                if (out->len > 0) {
                    buf_adds(out, ";");
                }
                buf_adds(out, path);
            }
            free(key);
        }
    }
    fclose(f);
    buf_free(&seen);
}

static int tracer_pid(void) {
    FILE *f = fopen("/proc/self/status", "r");
    char line[512];
    int pid = 0;
    if (f == NULL) {
        return 0;
    }
    while (fgets(line, sizeof(line), f) != NULL) {
        if (strncmp(line, "TracerPid:", 10) == 0) {
            pid = atoi(line + 10);
            break;
        }
    }
    fclose(f);
    return pid;
}

/* 1 when the system looks like an emulator (QEMU or another hypervisor), else 0. */
static int qemu_check(void) {
    static const char *QEMU_FILES[] = {
        "/dev/qemu_pipe", "/dev/goldfish_pipe", "/dev/socket/qemud", "/sys/qemu_trace",
        "/system/lib/libc_malloc_debug_qemu.so", "/system/bin/qemu-props", NULL
    };
    size_t n;
    char *cpuinfo;
    int k;
    int found = 0;
    for (k = 0; QEMU_FILES[k] != NULL; k++) {
        if (access(QEMU_FILES[k], F_OK) == 0) {
            return 1;
        }
    }
    cpuinfo = read_file("/proc/cpuinfo", &n);
    if (cpuinfo != NULL) {
        char *line = cpuinfo;
        while (line != NULL && *line) {
            char *next = strchr(line, '\n');
            if (next != NULL) {
                *next = '\0';
            }
            if (strstr(line, "QEMU") != NULL || strstr(line, "Goldfish") != NULL
                || strstr(line, "goldfish") != NULL) {
                found = 1;
            } else if (strncmp(line, "flags", 5) == 0 && strstr(line, " hypervisor") != NULL) {
                found = 1;
            }
            if (found) {
                break;
            }
            line = next != NULL ? next + 1 : NULL;
        }
        free(cpuinfo);
    }
    return found;
}

/* First value of "model name", "Hardware" or "Processor" in /proc/cpuinfo, into out. */
static void cpu_model(char *out, size_t size) {
    static const char *KEYS[] = {"model name", "Hardware", "Processor", NULL};
    size_t n;
    char *cpuinfo = read_file("/proc/cpuinfo", &n);
    int k;
    out[0] = '\0';
    if (cpuinfo == NULL) {
        return;
    }
    for (k = 0; KEYS[k] != NULL && out[0] == '\0'; k++) {
        char *line = cpuinfo;
        size_t keylen = strlen(KEYS[k]);
        while (line != NULL && *line) {
            char *next = strchr(line, '\n');
            size_t linelen = next ? (size_t) (next - line) : strlen(line);
            if (linelen > keylen && strncmp(line, KEYS[k], keylen) == 0
                && (line[keylen] == ' ' || line[keylen] == '\t' || line[keylen] == ':')) {
                char *colon = memchr(line, ':', linelen);
                if (colon != NULL) {
                    char *v = colon + 1;
                    size_t vlen;
                    while (*v == ' ' || *v == '\t') v++;
                    vlen = (size_t) (line + linelen - v);
                    if (vlen >= size) vlen = size - 1;
                    memcpy(out, v, vlen);
                    out[vlen] = '\0';
                    break;
                }
            }
            line = next ? next + 1 : NULL;
        }
    }
    free(cpuinfo);
}

/* context.getPackageName(), UTF-8, malloc'd; "" when it can't be had. */
static char *package_name(JNIEnv *env, jobject context) {
    char *name = NULL;
    size_t n;
    if (context != NULL) {
        jclass cls = (*env)->GetObjectClass(env, context);
        jmethodID mid = (*env)->GetMethodID(env, cls, "getPackageName", "()Ljava/lang/String;");
        (*env)->DeleteLocalRef(env, cls);
        if (mid == NULL) {
            clear_exception(env);
        } else {
            jstring s = (jstring) (*env)->CallObjectMethod(env, context, mid);
            if (!clear_exception(env) && s != NULL) {
                name = jstring_to_utf8(env, s, &n);
            }
            if (s != NULL) {
                (*env)->DeleteLocalRef(env, s);
            }
        }
    }
    return name != NULL ? name : strdup("");
}

/* Appends a JSON array of the installed package names: context.getPackageManager()
 * .getInstalledPackages(0), each PackageInfo.packageName. "[]" when they can't be had. */
static void installed_apps(JNIEnv *env, jobject context, buf_t *b) {
    jclass cls;
    jmethodID mid;
    jobject pm = NULL;
    jobject list = NULL;
    int count = 0;
    buf_adds(b, "[");
    if (context == NULL) {
        buf_adds(b, "]");
        return;
    }
    cls = (*env)->GetObjectClass(env, context);
    mid = (*env)->GetMethodID(env, cls, "getPackageManager", "()Landroid/content/pm/PackageManager;");
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL) {
        clear_exception(env);
    } else {
        pm = (*env)->CallObjectMethod(env, context, mid);
        if (clear_exception(env)) pm = NULL;
    }
    if (pm != NULL) {
        cls = (*env)->GetObjectClass(env, pm);
        mid = (*env)->GetMethodID(env, cls, "getInstalledPackages", "(I)Ljava/util/List;");
        (*env)->DeleteLocalRef(env, cls);
        if (mid == NULL) {
            clear_exception(env);
        } else {
            list = (*env)->CallObjectMethod(env, pm, mid, (jint) 0);
            if (clear_exception(env)) list = NULL;
        }
        (*env)->DeleteLocalRef(env, pm);
    }
    if (list != NULL) {
        jmethodID size_mid, get_mid;
        cls = (*env)->GetObjectClass(env, list);
        size_mid = (*env)->GetMethodID(env, cls, "size", "()I");
        get_mid = size_mid ? (*env)->GetMethodID(env, cls, "get", "(I)Ljava/lang/Object;") : NULL;
        (*env)->DeleteLocalRef(env, cls);
        if (size_mid == NULL || get_mid == NULL) {
            clear_exception(env);
        } else {
            jint size = (*env)->CallIntMethod(env, list, size_mid);
            jint i;
            if (clear_exception(env)) size = 0;
            for (i = 0; i < size; i++) {
                jobject info = (*env)->CallObjectMethod(env, list, get_mid, i);
                jclass info_cls;
                jfieldID fid;
                jstring name;
                size_t n;
                char *utf;
                if (clear_exception(env) || info == NULL) {
                    continue;
                }
                info_cls = (*env)->GetObjectClass(env, info);
                fid = (*env)->GetFieldID(env, info_cls, "packageName", "Ljava/lang/String;");
                (*env)->DeleteLocalRef(env, info_cls);
                if (fid == NULL) {
                    clear_exception(env);
                    (*env)->DeleteLocalRef(env, info);
                    continue;
                }
                name = (jstring) (*env)->GetObjectField(env, info, fid);
                (*env)->DeleteLocalRef(env, info);
                if (name == NULL) {
                    continue;
                }
                utf = jstring_to_utf8(env, name, &n);
                (*env)->DeleteLocalRef(env, name);
                if (utf != NULL) {
                    if (count++ > 0) buf_adds(b, ",");
                    json_string(b, utf);
                    free(utf);
                }
            }
        }
        (*env)->DeleteLocalRef(env, list);
    }
    buf_adds(b, "]");
}

/* The device facts as JSON text, in the cipher, as a Java byte[]. */
static jbyteArray device_params(JNIEnv *env, jobject context, jstring mac, int collect_apps) {
    buf_t b = {0};
    struct utsname u;
    char model[256];
    char count[32];
    char *pkg = package_name(env, context);
    char *mac_utf = NULL;
    size_t n;
    jbyteArray result;

    if (mac != NULL) {
        mac_utf = jstring_to_utf8(env, mac, &n);
    }
    if (uname(&u) != 0) {
        memset(&u, 0, sizeof(u));
    }
    cpu_model(model, sizeof(model));
    snprintf(count, sizeof(count), "%ld", sysconf(_SC_NPROCESSORS_CONF));

    buf_adds(&b, "{");
    json_field(&b, "so_version", SO_VERSION, 1);
    json_field(&b, "package_name", pkg ? pkg : "", 0);
    json_field(&b, "mac_address", mac_utf ? mac_utf : "", 0);
    json_field(&b, "kernel_name", u.sysname, 0);
    json_field(&b, "host_name", u.nodename, 0);
    json_field(&b, "kernel_release", u.release, 0);
    json_field(&b, "kernel_version", u.version, 0);
    json_field(&b, "cpu", u.machine, 0);
    json_field(&b, "cpu_count", count, 0);
    json_field(&b, "cpu_name", model, 0);
    json_field(&b, "qemu", qemu_check() ? "1" : "0", 0);
    buf_adds(&b, ",\"installed_apps\":");
    if (collect_apps) {
        installed_apps(env, context, &b);
    } else {
        buf_adds(&b, "[]");
    }
    buf_adds(&b, "}");
    free(pkg);
    free(mac_utf);

    if (b.failed) {
        buf_free(&b);
        return (*env)->NewByteArray(env, 0);
    }
    cipher((unsigned char *) b.p, b.len);
    result = (*env)->NewByteArray(env, (jsize) b.len);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) b.len, (const jbyte *) b.p);
    }
    buf_free(&b);
    return result;
}

/* ------------------------------------------------------------------ UTF-16 part split */

/* Part i (0-based) of text split into n parts of ceil(len / n) chars; the last ones may be empty. */
static jstring part_of(JNIEnv *env, const jchar *chars, jsize len, jint n, jint i) {
    jsize size = (jsize) ((len + n - 1) / n);
    jsize start = size * i;
    jsize end = start + size;
    if (start > len) start = len;
    if (end > len) end = len;
    return (*env)->NewString(env, chars + start, end - start);
}

static jobjectArray split_into(JNIEnv *env, jstring text, jint n) {
    jclass string_cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray arr;
    const jchar *chars = NULL;
    jsize len = 0;
    jint i;
    if (string_cls == NULL) {
        return NULL;
    }
    if (n < 0) n = 0;
    arr = (*env)->NewObjectArray(env, n, string_cls, NULL);
    (*env)->DeleteLocalRef(env, string_cls);
    if (arr == NULL) {
        return NULL;
    }
    if (text != NULL) {
        len = (*env)->GetStringLength(env, text);
        chars = (*env)->GetStringChars(env, text, NULL);
        if (chars == NULL) {
            return NULL;
        }
    }
    for (i = 0; i < n; i++) {
        jstring part = chars != NULL ? part_of(env, chars, len, n, i) : (*env)->NewStringUTF(env, "");
        if (part == NULL) {
            break;
        }
        (*env)->SetObjectArrayElement(env, arr, i, part);
        (*env)->DeleteLocalRef(env, part);
    }
    if (chars != NULL) {
        (*env)->ReleaseStringChars(env, text, chars);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->DeleteLocalRef(env, arr);
        return NULL;
    }
    return arr;
}

/* ================================================================== JNI exports */
/* JNI escapes '_' in a method name as "_1": saveFile3_4 is exported as ..._saveFile3_14. */

JNIEXPORT jstring JNICALL
Java_com_priderex_caesar_sdk_common_NativeStoreStrategy_getSecuritySoVersion(JNIEnv *env, jclass clazz) {
    (void) clazz;
    return (*env)->NewStringUTF(env, SO_VERSION);
}

static jbyteArray apply_cipher(JNIEnv *env, jbyteArray source, jint len) {
    jbyteArray result;
    jsize n = 0;
    jbyte *tmp;
    if (source != NULL) {
        n = (*env)->GetArrayLength(env, source);
    }
    if (len < 0) len = 0;
    if (len > n) len = n;
    result = (*env)->NewByteArray(env, len);
    if (result == NULL || len == 0) {
        return result;
    }
    tmp = (jbyte *) malloc((size_t) len);
    if (tmp == NULL) {
        return result;
    }
    (*env)->GetByteArrayRegion(env, source, 0, len, tmp);
    cipher((unsigned char *) tmp, (size_t) len);
    (*env)->SetByteArrayRegion(env, result, 0, len, tmp);
    free(tmp);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_priderex_caesar_sdk_common_NativeStoreStrategy_encrypted(JNIEnv *env, jclass clazz,
                                                                  jbyteArray source, jint len) {
    (void) clazz;
    return apply_cipher(env, source, len);
}

JNIEXPORT jbyteArray JNICALL
Java_com_priderex_caesar_sdk_common_NativeStoreStrategy_dencrypted(JNIEnv *env, jclass clazz,
                                                                   jbyteArray source, jint len) {
    (void) clazz;
    return apply_cipher(env, source, len);
}

JNIEXPORT jstring JNICALL
Java_com_priderex_caesar_sdk_common_NativeStoreStrategy_encodeJSONVersion3_14(JNIEnv *env, jclass clazz,
                                                                             jstring json) {
    size_t n;
    char *utf;
    char *b64;
    jstring result;
    (void) clazz;
    utf = jstring_to_utf8(env, json, &n);
    if (utf == NULL || n == 0) {
        free(utf);
        return empty_jstring(env);
    }
    cipher((unsigned char *) utf, n);
    b64 = base64_encode((const unsigned char *) utf, n);
    free(utf);
    if (b64 == NULL) {
        return empty_jstring(env);
    }
    result = (*env)->NewStringUTF(env, b64);
    free(b64);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_priderex_caesar_sdk_common_NativeStoreStrategy_decodeJSONVersion3_14(JNIEnv *env, jclass clazz,
                                                                             jstring json) {
    size_t n, out_len;
    char *text;
    unsigned char *raw;
    jstring result;
    (void) clazz;
    text = jstring_to_utf8(env, json, &n);
    if (text == NULL || n == 0) {
        free(text);
        return empty_jstring(env);
    }
    raw = base64_decode(text, n, &out_len);
    free(text);
    if (raw == NULL) {
        return empty_jstring(env);
    }
    cipher(raw, out_len);
    result = utf8_to_jstring(env, (const char *) raw, out_len);
    free(raw);
    return result != NULL ? result : empty_jstring(env);
}

JNIEXPORT jobjectArray JNICALL
Java_com_priderex_caesar_sdk_common_NativeStoreStrategy_splitString(JNIEnv *env, jclass clazz,
                                                                    jstring json, jint n) {
    (void) clazz;
    return split_into(env, json, n);
}

/*
 * Joins parts[0 .. n-1] (null or missing parts count as ""), fills out with the joined text split
 * again into n parts (entries past n get ""), and returns the joined text.
 */
JNIEXPORT jstring JNICALL
Java_com_priderex_caesar_sdk_common_NativeStoreStrategy_splitArray(JNIEnv *env, jclass clazz,
                                                                   jobjectArray parts, jint n,
                                                                   jobjectArray out) {
    jsize count = 0;
    jsize i;
    jsize total = 0;
    jchar *all;
    jstring joined;
    (void) clazz;
    if (parts != NULL) {
        count = (*env)->GetArrayLength(env, parts);
    }
    if (n < 0) n = 0;
    if (count > n) count = n;
    for (i = 0; i < count; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, parts, i);
        if (s != NULL) {
            total += (*env)->GetStringLength(env, s);
            (*env)->DeleteLocalRef(env, s);
        }
    }
    all = (jchar *) malloc(sizeof(jchar) * ((size_t) total + 1));
    if (all == NULL) {
        return empty_jstring(env);
    }
    total = 0;
    for (i = 0; i < count; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, parts, i);
        if (s != NULL) {
            jsize len = (*env)->GetStringLength(env, s);
            (*env)->GetStringRegion(env, s, 0, len, all + total);
            total += len;
            (*env)->DeleteLocalRef(env, s);
        }
    }
    joined = (*env)->NewString(env, all, total);
    if (joined == NULL) {
        free(all);
        return NULL;
    }
    if (out != NULL) {
        jsize out_len = (*env)->GetArrayLength(env, out);
        for (i = 0; i < out_len; i++) {
            jstring part = (i < n) ? part_of(env, all, total, n, i) : (*env)->NewStringUTF(env, "");
            if (part == NULL) {
                break;
            }
            (*env)->SetObjectArrayElement(env, out, i, part);
            (*env)->DeleteLocalRef(env, part);
        }
    }
    free(all);
    return joined;
}

/* saveFile3_4(rootPath, value, partIndex, code, type): writes one part file. */
JNIEXPORT void JNICALL
Java_com_priderex_caesar_sdk_common_NativeStoreStrategy_saveFile3_14(JNIEnv *env, jclass clazz,
                                                                    jstring root, jstring value,
                                                                    jint part, jstring code, jint type) {
    size_t n;
    char *root_utf, *code_utf, *value_utf, *path;
    FILE *f;
    (void) clazz;
    if (root == NULL || code == NULL || part < 0 || part >= PART_COUNT) {
        return;
    }
    root_utf = jstring_to_utf8(env, root, &n);
    code_utf = jstring_to_utf8(env, code, &n);
    value_utf = value != NULL ? jstring_to_utf8(env, value, &n) : strdup("");
    if (value == NULL) n = 0;
    if (root_utf != NULL && code_utf != NULL && value_utf != NULL) {
        make_dirs(root_utf);
        path = part_path(root_utf, code_utf, type, part);
        if (path != NULL) {
            f = fopen(path, "wb");
            if (f != NULL) {
                fwrite(value_utf, 1, n, f);
                fclose(f);
            }
            free(path);
        }
    }
    free(root_utf);
    free(code_utf);
    free(value_utf);
}

/* getFileListValues3_4(rootPath, code, type): PART_COUNT entries, "" for a missing part file. */
JNIEXPORT jobject JNICALL
Java_com_priderex_caesar_sdk_common_NativeStoreStrategy_getFileListValues3_14(JNIEnv *env, jclass clazz,
                                                                             jstring root, jstring code,
                                                                             jint type) {
    jclass list_cls;
    jmethodID ctor, add;
    jobject list;
    size_t n;
    char *root_utf, *code_utf;
    int i;
    (void) clazz;
    list_cls = (*env)->FindClass(env, "java/util/ArrayList");
    if (list_cls == NULL) {
        return NULL;
    }
    ctor = (*env)->GetMethodID(env, list_cls, "<init>", "(I)V");
    add = (*env)->GetMethodID(env, list_cls, "add", "(Ljava/lang/Object;)Z");
    if (ctor == NULL || add == NULL) {
        (*env)->DeleteLocalRef(env, list_cls);
        return NULL;
    }
    list = (*env)->NewObject(env, list_cls, ctor, (jint) PART_COUNT);
    (*env)->DeleteLocalRef(env, list_cls);
    if (list == NULL) {
        return NULL;
    }
    root_utf = root != NULL ? jstring_to_utf8(env, root, &n) : NULL;
    code_utf = code != NULL ? jstring_to_utf8(env, code, &n) : NULL;
    for (i = 0; i < PART_COUNT; i++) {
        char *content = NULL;
        size_t len = 0;
        jstring s = NULL;
        if (root_utf != NULL && code_utf != NULL) {
            char *path = part_path(root_utf, code_utf, type, i);
            if (path != NULL) {
                content = read_file(path, &len);
                free(path);
            }
        }
        if (content != NULL) {
            s = utf8_to_jstring(env, content, len);
            free(content);
        }
        if (s == NULL) {
            s = empty_jstring(env);
        }
        if (s == NULL) {
            break;
        }
        (*env)->CallBooleanMethod(env, list, add, s);
        (*env)->DeleteLocalRef(env, s);
        if ((*env)->ExceptionCheck(env)) {
            break;
        }
    }
    free(root_utf);
    free(code_utf);
    return list;
}

/* deleteFileList3_4(rootPath, code, type): removes the part files. */
JNIEXPORT void JNICALL
Java_com_priderex_caesar_sdk_common_NativeStoreStrategy_deleteFileList3_14(JNIEnv *env, jclass clazz,
                                                                          jstring root, jstring code,
                                                                          jint type) {
    size_t n;
    char *root_utf, *code_utf;
    int i;
    (void) clazz;
    if (root == NULL || code == NULL) {
        return;
    }
    root_utf = jstring_to_utf8(env, root, &n);
    code_utf = jstring_to_utf8(env, code, &n);
    if (root_utf != NULL && code_utf != NULL) {
        for (i = 0; i < PART_COUNT; i++) {
            char *path = part_path(root_utf, code_utf, type, i);
            if (path != NULL) {
                unlink(path);
                free(path);
            }
        }
    }
    free(root_utf);
    free(code_utf);
}

JNIEXPORT jboolean JNICALL
Java_com_priderex_caesar_sdk_common_NativeStoreStrategy_isDebugging(JNIEnv *env, jclass clazz) {
    (void) env;
    (void) clazz;
    return tracer_pid() != 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_priderex_caesar_sdk_common_NativeStoreStrategy_getSoHooks(JNIEnv *env, jclass clazz) {
    buf_t b = {0};
    jstring s;
    (void) clazz;
    mapped_hooks(&b, is_so_path);
    s = buf_to_jstring(env, &b);
    buf_free(&b);
    return s;
}

JNIEXPORT jstring JNICALL
Java_com_priderex_caesar_sdk_common_NativeStoreStrategy_getDexHooks(JNIEnv *env, jclass clazz) {
    buf_t b = {0};
    jstring s;
    (void) clazz;
    mapped_hooks(&b, is_dex_path);
    s = buf_to_jstring(env, &b);
    buf_free(&b);
    return s;
}

JNIEXPORT jbyteArray JNICALL
Java_com_priderex_caesar_sdk_common_NativeStoreStrategy_getParamsWithApps(JNIEnv *env, jclass clazz,
                                                                          jobject context, jstring mac,
                                                                          jboolean collect_apps) {
    (void) clazz;
    return device_params(env, context, mac, collect_apps == JNI_TRUE);
}
