/*
 * Stand-in for the app's server, which cannot be had: a small HTTP server on this machine
 * (com.sun.net.httpserver) that does the server's work from its own data. Runs and tests reach it
 * through the proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=its port), so the app's URLs
 * stay as written.
 * - search: answers from the food table file (stubs/foods.txt), encrypted as the app expects;
 * - feedback: keeps each submission; a food with one waiting answers as being reviewed;
 * - upgrade: offers the file and version code it is given, and serves the file, with ranges.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cn.velveza.health.gravidaassistant.util.CipherUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes each request by the end of its path and handles it on the server's own threads, while the
 * public setters change the upgrade settings through volatile fields and feedback lands in a
 * concurrent map. Search answers are encrypted with the transformation and key from CipherUtils,
 * so CipherUtils.decrypt reads them back. Every reply, including a 500 carrying the exception's
 * text, ends with the exchange closed in handle.
 */
public class StubServer {

    public static final String FOOD_TABLE = "stubs/foods.txt";
    static final int SUCCESS = 200;
    static final int BAD_REQUEST = 400;
    static final int NOT_FOUND = 404;
    static final int UNKNOWN = 4;
    static final int APPROVALING = 6;
    static final int APP_ID = 1;

    private final HttpServer server;
    private final Map<String, String[]> foods = new HashMap<>();
    private final Map<String, List<Map<String, String>>> submissions = new ConcurrentHashMap<>();
    private volatile String packageName;
    private volatile int versionCode;
    private volatile File upgradeFile;
    private volatile long chunkDelayMillis;
    private volatile String lastRange;
    private volatile boolean rangesIgnored;

    public StubServer(File foodTable) throws IOException {
        for (String line : Files.readAllLines(foodTable.toPath(), StandardCharsets.UTF_8)) {
            String[] row = line.split("\t");
            if (!line.startsWith("#") && row.length == 3) {
                foods.put(row[0], new String[] {row[1], row[2]});
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the server and points this JVM's HTTP proxy at it; returns its port. */
    public int start() {
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    public void stop() {
        server.stop(0);
    }

    /** Offers {@code file} as version {@code code} of the app {@code pkg}. */
    public void offerUpgrade(String pkg, int code, File file) {
        packageName = pkg;
        versionCode = code;
        upgradeFile = file;
    }

    /** Sleeps this long after each 16 KiB of a download, as a slow network would. */
    public void setChunkDelayMillis(long millis) {
        chunkDelayMillis = millis;
    }

    /** With {@code ignored}, downloads answer 200 with the whole file whatever their range, as some servers do. */
    public void setRangesIgnored(boolean ignored) {
        rangesIgnored = ignored;
    }

    /** The Range header of the last download request, or null. */
    public String getLastRange() {
        return lastRange;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/getHealthPregnancyByName.json")) {
                respond(exchange, 200, encrypt(search(form(exchange))));
            } else if (path.endsWith("/userUpdateFood.json")) {
                respond(exchange, 200, feedback(form(exchange)));
            } else if (path.endsWith("/getAppUpgrade.json")) {
                respond(exchange, 200, upgrade(query(exchange)));
            } else if (path.endsWith("/downloadFile.json")) {
                download(exchange, query(exchange));
            } else {
                respond(exchange, 404, "");
            }
        } catch (Exception e) {
            respond(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private String search(Map<String, String> form) throws JSONException {
        String name = form.get("name");
        if (name == null || name.isEmpty()) {
            return result(BAD_REQUEST, "缺少食物名称").toString();
        }
        String[] food = foods.get(name);
        // A waiting submission takes precedence, so even a name in the food table answers as being
        // reviewed until the map drops it.
        if (submissions.containsKey(name)) {
            return result(SUCCESS, "“" + name + "”的反馈正在审核中，请稍后再查。")
                    .put("typeCount", APPROVALING).toString();
        } else if (food == null) {
            return result(SUCCESS, "暂时还不知道“" + name + "”能不能吃，欢迎追加。")
                    .put("typeCount", UNKNOWN).toString();
        }
        return result(SUCCESS, food[1]).put("typeCount", Integer.parseInt(food[0])).toString();
    }

    private String feedback(Map<String, String> form) throws JSONException {
        String action = form.get("action");
        String type = form.get("isFood");
        String name = form.get("name");
        if (!("1".equals(action) || "2".equals(action))
                || !("0".equals(type) || "1".equals(type) || "2".equals(type) || "5".equals(type))
                || name == null || name.isEmpty()) {
            return result(BAD_REQUEST, "参数错误").toString();
        }
        submissions.computeIfAbsent(name, k -> new ArrayList<>()).add(form);
        return result(SUCCESS, "提交成功，等待审核").toString();
    }

    private String upgrade(Map<String, String> query) throws Exception {
        File file = upgradeFile;
        if (file == null || !query.getOrDefault("packageName", "").equals(packageName)) {
            return result(NOT_FOUND, "未知的应用").toString();
        }
        JSONObject data = new JSONObject()
                .put("versionCode", versionCode)
                .put("appid", APP_ID)
                .put("updateText", "版本 " + versionCode + " 已发布，共 " + file.length() + " 字节。")
                .put("md5", md5(Files.readAllBytes(file.toPath())));
        return result(SUCCESS, "").put("data", data).toString();
    }

    private void download(HttpExchange exchange, Map<String, String> query) throws Exception {
        File file = upgradeFile;
        if (file == null || !String.valueOf(APP_ID).equals(query.get("appid"))) {
            respond(exchange, 404, "");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        lastRange = range;
        int from = 0;
        // Only an open-ended "bytes=N-" range moves the start; any other Range value sends from
        // byte 0 yet still answers 206 unless ranges are ignored. Example: "bytes=16384-" on a
        // 40000-byte file sends 23616 bytes.
        if (range != null && !rangesIgnored && range.matches("bytes=\\d+-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
        }
        if (from >= bytes.length) {
            respond(exchange, 416, "");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(range == null || rangesIgnored ? 200 : 206, bytes.length - from);
        OutputStream out = exchange.getResponseBody();
        for (int i = from; i < bytes.length; i += 16 * 1024) {
            out.write(bytes, i, Math.min(16 * 1024, bytes.length - i));
            out.flush();
            if (chunkDelayMillis > 0) {
                Thread.sleep(chunkDelayMillis);
            }
        }
    }

    private static JSONObject result(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static String encrypt(String json) throws Exception {
        Cipher cipher = Cipher.getInstance(CipherUtils.TRANSFORMATION);
        byte[] key = CipherUtils.getKey().getBytes(StandardCharsets.UTF_8);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The body's name=value pairs, joined by '&' and sent without URL-encoding. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        in.transferTo(body);
        return pairs(body.toString(StandardCharsets.UTF_8.name()));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        return pairs(query == null ? "" : query);
    }

    private static Map<String, String> pairs(String text) {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                pairs.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return pairs;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }

}
