// Stand-in for the app's backend hosts (*.example): an HTTP proxy-form server on 127.0.0.1 answering the app's endpoints, game files and images.
package com.dordavex.gameintro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

/**
 * One server per class loader: start() starts it on a free loopback port and returns the port; reset() reloads the seed.
 * Requests come in proxy form (absolute URI), so routing is on the path: *.png/*.jpg give a solid-colour PNG,
 * *.apk a generated file with Range support, anything else an endpoint answer {"Result","Msg","Data"}.
 */
public class StubServer {
    private static HttpServer server;
    private static StubState state;

    public static synchronized int start() throws Exception {
        if (server == null) {
            state = new StubState(seedFile());
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return server.getAddress().getPort();
    }

    /** Fresh state from the seed file (accounts, gifts, replies, downloads, plays, pushes as seeded). */
    public static synchronized void reset() throws Exception {
        state = new StubState(seedFile());
    }

    /** The code (or the new password) in the last SMS the stand-in "sent" to this phone, or null. */
    public static synchronized String lastCode(String phone) {
        String[] sms = state == null ? null : state.lastSms(phone);
        return sms == null ? null : sms[1];
    }

    /** How many statistics of this kind (appStatis, pageView, download) and type the stand-in recorded. */
    public static synchronized int reports(String kind, String type) {
        return state == null ? 0 : state.reports(kind, type);
    }

    private static Path seedFile() {
        return Paths.get(System.getProperty("stub.seed", "stubs/seed.json"));
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = (uri.getPath() == null ? "/" : uri.getPath()).replaceAll("/{2,}", "/");
            String lower = path.toLowerCase();
            if (lower.endsWith(".png") || lower.endsWith(".jpg")) {
                send(ex, 200, "image/png", png(path), null);
            } else if (lower.endsWith(".apk")) {
                sendFile(ex, path);
            } else if (state.down(path)) {
                send(ex, 502, "text/html", "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(StandardCharsets.UTF_8), null);
            } else if (state.busy(path)) {
                send(ex, 503, "application/json; charset=utf-8", "{\"Result\":false,\"Msg\":\"服务器繁忙\",\"Data\":\"\"}".getBytes(StandardCharsets.UTF_8), null);
            } else {
                Map<String, String> params = new HashMap<>();
                parseForm(uri.getRawQuery(), params);
                parseForm(new String(readAll(ex), StandardCharsets.UTF_8), params);
                JSONObject answer;
                synchronized (StubServer.class) {
                    answer = state.answer(path, params);
                }
                if (answer == null) {
                    answer = new JSONObject().put("Result", false).put("Msg", "no such endpoint: " + path).put("Data", "");
                    send(ex, 404, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8), null);
                } else {
                    send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8), null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            ex.close();
        }
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, String contentRange) throws IOException {
        send(ex, code, type, body, contentRange, false);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, String contentRange, boolean chunked) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (contentRange != null) ex.getResponseHeaders().set("Content-Range", contentRange);
        boolean noBody = body == null || body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, noBody ? -1 : chunked ? 0 : body.length);
        if (!noBody) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    // ---- game files: a few hundred KB of bytes generated from the path

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** Length of the generated file behind a download URL (or a path), 150-500 KB. */
    static long fileLength(String urlOrPath) {
        String path = URI.create(urlOrPath.isEmpty() ? "/" : urlOrPath).getPath().replaceAll("/{2,}", "/");
        return 150_000 + Math.floorMod(mix(path.hashCode()), 350_000);
    }

    private static void sendFile(HttpExchange ex, String path) throws IOException {
        long len = fileLength(path);
        String range = ex.getRequestHeaders().getFirst("Range");
        long from = 0, to = len - 1;
        int code = 200;
        String contentRange = null;
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, len - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            }
            if (from >= len || from > to) {
                send(ex, 416, null, null, "bytes */" + len);
                return;
            }
            code = 206;
            contentRange = "bytes " + from + "-" + to + "/" + len;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        byte[] body = new byte[(int) (to - from + 1)];
        int seed = path.hashCode();
        for (int i = 0; i < body.length; i++) body[i] = (byte) mix(seed + (int) (from + i));
        // a file the seed lists as streamed goes as a streaming server sends it: in chunks, with no length
        send(ex, code, "application/vnd.android.package-archive", body, contentRange, state.chunked(path));
    }

    private static int mix(int x) {
        x ^= x >>> 16;
        x *= 0x7feb352d;
        x ^= x >>> 15;
        x *= 0x846ca68b;
        return x ^ (x >>> 16);
    }

    // ---- images: a 32x32 solid-colour PNG, colour from the path

    static byte[] png(String path) throws IOException {
        int rgb = mix(path.hashCode()) & 0xffffff, size = 32;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0); // filter: none
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            raw.writeTo(z);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
