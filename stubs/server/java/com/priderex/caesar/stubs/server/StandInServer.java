package com.priderex.caesar.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the SDK maker's server, which can't be had: a small HTTP server on loopback
 * (127.0.0.1) for the tests and the example app. It is not the real service; it does the work
 * that the SDK's callers expect of each path, from what the SDK's own code sends and reads:
 * signature check (HTTP 401 on an unknown app id or a wrong signature), gzip field, decoding of
 * each form field, device ids kept per device, text verdicts, threat verdicts, version offers
 * with downloads. Everything that arrives is kept in memory (received(path)).
 * Uses only the JDK and org.json (from android-all, on the test class path).
 */
public class StandInServer {

    public static final String DEVICEID_ASYNC = "/rest/device/deviceId/asyn/flatten";
    public static final String DEVICEID_SYNC = "/rest/device/deviceId/syn/flatten";
    public static final String TEXT_DISCERN = "/rest/device/textDiscern";
    public static final String STAT_UPLOAD = "/rest/event/upload";
    public static final String CRASH = "/rest/errors/v2";
    public static final String DYNAMIC_DATA = "/rest/device/update";
    public static final String THREAT = "/rest/device/threatPerception";
    public static final String BIOPROBE = "/rest/device/bioprobe";
    public static final String VERSION_CHECK = "/rest/update/sdk";
    public static final String DOWNLOAD = "/download";
    private static final String[] PATHS = {DEVICEID_ASYNC, DEVICEID_SYNC, TEXT_DISCERN, STAT_UPLOAD,
            CRASH, DYNAMIC_DATA, THREAT, BIOPROBE, VERSION_CHECK};

    /** Key of the cipher shared with the native stand-in: C(b)[i] = b[i] ^ K[i % 16] ^ (i & 0xff). */
    private static final byte[] K = "caesar-stand-in!".getBytes(StandardCharsets.US_ASCII);
    /** Score penalties: fp field, value that counts as risky, points taken. */
    private static final String[][] RISKS = {{"is_root", "1", "30"}, {"is_emulator", "true", "30"},
            {"kernel_qemu", "1", "20"}, {"is_cloud_phone", "1", "20"}, {"host_cheat", "true", "20"},
            {"location_cheat", "true", "20"}, {"is_debug", "1", "10"}, {"is_proxy", "1", "10"},
            {"is_vpn", "1", "10"}, {"adb", "true", "5"}, {"usb_debug", "true", "5"}};

    private final int requestedPort;
    private HttpServer server;

    private final Map<String, String> apps = new HashMap<String, String>();
    private final List<JSONObject> records = new ArrayList<JSONObject>();
    private final Map<String, Device> byUuid = new HashMap<String, Device>();
    private final List<String> bannedWords = new ArrayList<String>();
    private final Map<String, String> policies = new LinkedHashMap<String, String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private boolean threatPerception;
    private String genuineCertificate;
    private JSONObject offer;

    private static class Device {
        String uuid;
        String deviceId;
        int score = 100;
    }

    /** @param port the port to listen on, 0 for a free one. */
    public StandInServer(int port) {
        this.requestedPort = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        // HttpServer.stop waits for the exchanges in flight, whose handle takes this lock.
        HttpServer s;
        synchronized (this) {
            s = server;
            server = null;
        }
        if (s != null) {
            s.stop(0);
        }
    }

    public synchronized int port() {
        return server.getAddress().getPort();
    }

    /** The base URL to give the SDK (didServerUrl / init), e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** Registers an app: requests signed with this id and key are accepted. */
    public synchronized void addApp(String appId, String appKey) {
        apps.put(appId, appKey);
    }

    /** Whether device id answers ask the SDK for threat monitoring (isThreatPerception). Default false. */
    public synchronized void setThreatPerception(boolean on) {
        threatPerception = on;
    }

    /** Words that make the text filter reject a text (case, blanks and punctuation ignored). */
    public synchronized void setBannedWords(String... words) {
        bannedWords.clear();
        for (String w : words) {
            bannedWords.add(w);
        }
    }

    /**
     * A threat policy: name is debug_policy, soHook_policy, dexHook_policy, isHijack_policy,
     * rePackage_policy, screenShot_policy, accelerator_policy, deleteSp_policy or proxy_policy;
     * action is popupNotice, NoticeAndQuit or notNoticeAndQuit. Default none.
     */
    public synchronized void setPolicy(String name, String action) {
        policies.put(name, action);
    }

    /** MD5 of the genuine signing certificate; a threat report whose currentAppInfo.appCerFin differs is judged repackaged. */
    public synchronized void setGenuineCertificate(String md5) {
        genuineCertificate = md5;
    }

    /**
     * Offers a version to the version check: the dex file, and the so file per ABI (the SDK's names
     * arm32, arm64, x64, x32; any missing). Files are served at url() + "/download/...".
     * Read files from disk with java.nio.file.Files.readAllBytes. Call after start(). The answer
     * offers it to every SDK whose dynamic_version differs from dynamicVersion.
     */
    public synchronized void offerVersion(String dynamicVersion, String dexVersion, byte[] dex,
                                          String soVersion, Map<String, byte[]> soByAbi) {
        offer = new JSONObject();
        files.clear();
        put(offer, "dynamic_version", dynamicVersion);
        put(offer, "dex_version", dexVersion);
        put(offer, "so_version", soVersion);
        if (dex != null) {
            String name = "dex-" + dexVersion + ".jar";
            files.put(name, dex);
            put(offer, "dex_url", url() + DOWNLOAD + "/" + name);
            put(offer, "dex_md5", md5(dex));
        }
        String[][] abis = {{"arm32", "so_arm"}, {"arm64", "so_arm64"}, {"x64", "so_x64"}, {"x32", "so_x86"}};
        for (String[] abi : abis) {
            byte[] so = soByAbi == null ? null : soByAbi.get(abi[0]);
            if (so != null) {
                String name = "so-" + abi[0] + "-" + soVersion + ".so";
                files.put(name, so);
                put(offer, abi[1] + "_url", url() + DOWNLOAD + "/" + name);
                put(offer, abi[1] + "_md5", md5(so));
            }
        }
    }

    /**
     * What arrived at path (e.g. THREAT, or DOWNLOAD for every download), oldest first; null for
     * everything. Each record: path, status (HTTP), appId, headers (lower-case names), fields (the
     * form as sent, gzip field inflated), decoded (fields decoded as the sender encoded them),
     * answer (the JSON answered).
     */
    public synchronized List<JSONObject> received(String path) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject r : records) {
            String p = r.optString("path");
            if (path == null || p.equals(path) || p.startsWith(path + "/")) {
                out.add(r);
            }
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            JSONObject record = new JSONObject();
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
            }
            record.put("headers", headers);
            int at = path.indexOf(DOWNLOAD + "/");
            if ("GET".equals(ex.getRequestMethod()) && at >= 0) {
                String name = path.substring(at + DOWNLOAD.length() + 1);
                record.put("path", DOWNLOAD + "/" + name);
                byte[] file;
                synchronized (this) {
                    file = files.get(name);
                    record.put("status", file == null ? 404 : 200);
                    records.add(record);
                }
                send(ex, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
                return;
            }
            String known = null;
            for (String p : PATHS) {
                if (path.endsWith(p)) {
                    known = p;
                }
            }
            record.put("path", known == null ? path : known);
            Map<String, String> fields = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String gzipField = headers.optString("gzip-field");
            if (!gzipField.isEmpty() && fields.containsKey(gzipField)) {
                fields.put(gzipField, gunzip(fields.get(gzipField)));
            }
            record.put("fields", new JSONObject(fields));
            String appId = headers.optString("userid");
            record.put("appId", appId);
            int status;
            JSONObject answer;
            synchronized (this) {
                String appKey = apps.get(appId);
                if (!"POST".equals(ex.getRequestMethod()) || known == null) {
                    status = 404;
                    answer = result("0", "no such path");
                } else if (appKey == null || !md5(("timestamp=" + headers.optString("timestamp") + "&userId="
                        + appId + "&userKey=" + appKey).getBytes(StandardCharsets.UTF_8)).equals(headers.optString("signature"))) {
                    status = 401;
                    answer = result("401", "unknown app id or wrong signature");
                } else {
                    JSONObject decoded = new JSONObject();
                    record.put("decoded", decoded);
                    answer = serve(known, fields, decoded, appKey);
                    status = answer == null ? 401 : 200;
                    if (answer == null) {
                        answer = result("401", "wrong signature in the report");
                    }
                }
                record.put("status", status);
                record.put("answer", answer);
                records.add(record);
            }
            send(ex, status, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Decodes the fields of an authorised request into decoded and returns the answer (null: 401). */
    private JSONObject serve(String path, Map<String, String> f, JSONObject decoded, String appKey) throws Exception {
        if (path.equals(DEVICEID_ASYNC) || path.equals(DEVICEID_SYNC)) {
            return deviceId(f, decoded, appKey);
        } else if (path.equals(TEXT_DISCERN)) {
            String text = decrypt(f.get("fp"));
            decoded.put("fp", text);
            if (f.containsKey("user_name")) {
                decoded.put("user_name", decrypt(f.get("user_name")));
            }
            String norm = normalize(text);
            JSONArray hits = new JSONArray();
            for (String w : bannedWords) {
                if (!normalize(w).isEmpty() && norm.contains(normalize(w))) {
                    hits.put(w);
                }
            }
            JSONObject verdict = new JSONObject();
            verdict.put("verdict", hits.length() == 0 ? "pass" : "reject");
            verdict.put("hits", hits);
            return result("1", verdict.toString());
        } else if (path.equals(STAT_UPLOAD)) {
            decoded.put("stat", new JSONArray(decrypt(f.get("stat"))));
            return result("1", "");
        } else if (path.equals(CRASH)) {
            decoded.put("fp", new JSONObject(new String(b64(f.get("fp")), StandardCharsets.UTF_8)));
            return result("1", "");
        } else if (path.equals(THREAT)) {
            return threat(f, decoded);
        } else if (path.equals(VERSION_CHECK)) {
            for (Map.Entry<String, String> e : f.entrySet()) {
                decoded.put(e.getKey(), e.getValue());
            }
            JSONObject answer = result("1", "");
            if (offer != null && !offer.optString("dynamic_version").equals(f.get("dynamic_version"))) {
                answer.put("data", offer);
            } else {
                answer.put("errorMessage", "no update");
            }
            return answer;
        }
        // bioprobe (plain form fields) and dynamic data (sent by impl.PriderexServiceInterImpl): each
        // field as JSON, cipher text or Base64, whichever it reads as.
        for (Map.Entry<String, String> e : f.entrySet()) {
            decoded.put(e.getKey(), lenient(e.getValue()));
        }
        return result("1", "");
    }

    private JSONObject deviceId(Map<String, String> f, JSONObject decoded, String appKey) throws Exception {
        JSONObject fp;
        try {
            fp = new JSONObject(new String(xor(b64(f.get("fp")), appKey.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return result("0", "fp unreadable");
        }
        decoded.put("fp", fp);
        if (f.containsKey("ca")) {
            decoded.put("ca", lenient(f.get("ca")));
        }
        String uuid = fp.optString("uuid");
        Device d = uuid.isEmpty() ? null : byUuid.get(uuid);
        if (d == null) {
            d = new Device();
            // A uuid that this server doesn't know (e.g. after a restart) is kept for the device.
            d.uuid = uuid.isEmpty() ? UUID.randomUUID().toString().replace("-", "") : uuid;
            d.deviceId = "D" + md5(("did:" + d.uuid).getBytes(StandardCharsets.UTF_8)).substring(0, 31);
            byUuid.put(d.uuid, d);
        }
        if ("1".equals(fp.optString("all"))) {
            int score = 100;
            for (String[] r : RISKS) {
                if (r[1].equals(fp.optString(r[0]))) {
                    score -= Integer.parseInt(r[2]);
                }
            }
            d.score = Math.max(score, 0);
        }
        JSONObject answer = result("1", "");
        answer.put("uuid", encrypt(d.uuid));
        answer.put("deviceId", encrypt(d.deviceId));
        answer.put("repScore", encrypt(String.valueOf(d.score)));
        answer.put("outDeviceId", d.deviceId);
        answer.put("isThreatPerception", threatPerception);
        return answer;
    }

    private JSONObject threat(Map<String, String> f, JSONObject decoded) throws Exception {
        JSONObject data = new JSONObject(decrypt(f.get("data")));
        decoded.put("data", data);
        if (f.containsKey("sessionId")) {
            decoded.put("sessionId", f.get("sessionId"));
        }
        // The report carries its own signature, from its own timestamp (a proxy report may be older).
        String key = apps.get(data.optString("userId"));
        if (key == null || !md5(("timestamp=" + data.optString("timestamp") + "&userId=" + data.optString("userId")
                + "&userKey=" + key).getBytes(StandardCharsets.UTF_8)).equals(data.optString("signature"))) {
            return null;
        }
        JSONObject m = data.optJSONObject("attackMonitor");
        if (m == null) {
            m = new JSONObject();
        }
        JSONObject app = data.optJSONObject("currentAppInfo");
        JSONObject hijacker = m.optJSONObject("isHijack");
        String cert = app == null ? "" : app.optString("appCerFin");
        JSONObject v = new JSONObject();
        v.put("isDebug", m.optBoolean("isDebug"));
        v.put("soHook", m.optBoolean("soHook") || !m.optString("soHook").isEmpty() && !"false".equals(m.optString("soHook")));
        v.put("dexHook", m.optBoolean("dexHook") || !m.optString("dexHook").isEmpty() && !"false".equals(m.optString("dexHook")));
        v.put("isHijack", hijacker != null && "N".equals(hijacker.optString("isSystem"))
                && !hijacker.optString("appPackage").equals(app == null ? "" : app.optString("appPackage")));
        v.put("rePackage", genuineCertificate != null && !cert.isEmpty() && !genuineCertificate.equalsIgnoreCase(cert));
        v.put("isProxy", m.optBoolean("isProxy"));
        v.put("screenShot", m.optBoolean("screenShot"));
        v.put("isAccelerator", m.optBoolean("isAccelerator"));
        v.put("isDeleteSp", m.optBoolean("isDeleteSp"));
        if (!policies.isEmpty()) {
            v.put("attack_policy", new JSONObject(policies).toString());
        }
        return result("1", v.toString());
    }

    private static JSONObject result(String status, String errorMessage) {
        JSONObject o = new JSONObject();
        put(o, "status", status);
        put(o, "errorMessage", errorMessage);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            if (value != null) {
                o.put(key, value);
            }
        } catch (Exception ignored) {
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseForm(String body) throws Exception {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }
        return form;
    }

    /** Base64 with or without line breaks. */
    private static byte[] b64(String s) {
        return Base64.getDecoder().decode(s.replaceAll("\\s", ""));
    }

    private static String gunzip(String s) throws IOException {
        return new String(new GZIPInputStream(new ByteArrayInputStream(b64(s))).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The stand-in cipher C; its own inverse. */
    static byte[] cipher(byte[] b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = (byte) (b[i] ^ K[i % 16] ^ (i & 0xff));
        }
        return out;
    }

    /** As StringUtil.encrypted: Base64 of C(UTF-8 bytes). */
    static String encrypt(String text) {
        return Base64.getEncoder().encodeToString(cipher(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String base64) {
        return new String(cipher(b64(base64)), StandardCharsets.UTF_8);
    }

    /** As StringUtil.xorEncrypt (the device-id fp, keyed by the app key); its own inverse. */
    private static byte[] xor(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i % key.length] ^ (i & 136));
        }
        return out;
    }

    /** A field of unknown encoding: JSON as is, else C-cipher Base64 of JSON, else Base64 of JSON, else the text. */
    private static Object lenient(String s) {
        String[] tries = new String[3];
        tries[0] = s;
        try {
            byte[] raw = b64(s);
            tries[1] = new String(cipher(raw), StandardCharsets.UTF_8);
            tries[2] = new String(raw, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        for (String t : tries) {
            if (t == null) {
                continue;
            }
            try {
                String trimmed = t.trim();
                if (trimmed.startsWith("{")) {
                    return new JSONObject(trimmed);
                } else if (trimmed.startsWith("[")) {
                    return new JSONArray(trimmed);
                }
            } catch (Exception ignored) {
            }
        }
        return s;
    }

    private static String normalize(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("[\\s\\p{Punct}]", "");
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the stand-in from the command line:
     * java ... com.priderex.caesar.stubs.server.StandInServer [port [appId appKey]...]
     * The port comes from args[0], else the system property caesar.stub.port, else a free one.
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("caesar.stub.port", "0"));
        StandInServer s = new StandInServer(port);
        s.start();
        for (int i = 1; i + 1 < args.length; i += 2) {
            s.addApp(args[i], args[i + 1]);
        }
        System.out.println(s.url());
    }
}
