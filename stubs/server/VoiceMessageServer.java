// Stand-in for the voice-message server (upload and download pages): an upload (multipart userfile, user_id, hash_key)
// is checked against HMAC-SHA256(key2, hex(HMAC-SHA256(key1, file)) + user_id), kept and answered with its name;
// a download (name, hash_key = HMAC-SHA256(key1, name)) is answered with the kept compressed bytes. Bad hashes get 403.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class VoiceMessageServer {
    private final HttpServer server;
    private final String key1;
    private final String key2;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final AtomicInteger counter = new AtomicInteger();

    public VoiceMessageServer(int port, String key1, String key2) throws IOException {
        this.key1 = key1;
        this.key2 = key2;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload", this::upload);
        server.createContext("/download", this::download);
        server.start();
    }

    public String getUploadUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    public String getDownloadUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/download";
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = type != null && type.contains("boundary=")
                ? parseMultipart(readAll(ex.getRequestBody()), type.substring(type.indexOf("boundary=") + 9).replace("\"", ""))
                : new HashMap<String, byte[]>();
        byte[] file = parts.get("userfile");
        String userId = parts.containsKey("user_id") ? new String(parts.get("user_id"), StandardCharsets.UTF_8) : null;
        String hash = parts.containsKey("hash_key") ? new String(parts.get("hash_key"), StandardCharsets.UTF_8) : "";
        if (file == null || userId == null || !same(hex(hmac(key2, (hex(hmac(key1, file)) + userId).getBytes(StandardCharsets.UTF_8))), hash)) {
            send(ex, 403, "application/json", "{\"error\":\"invalid hash\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = "voice_" + counter.incrementAndGet() + "_" + System.currentTimeMillis() + ".m4a";
        files.put(name, file);
        send(ex, 200, "application/json", ("{\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        String name = query.get("name");
        if (name == null || !same(hex(hmac(key1, name.getBytes(StandardCharsets.UTF_8))), query.get("hash_key"))) {
            send(ex, 403, "text/html", "invalid hash".getBytes(StandardCharsets.UTF_8));
        } else if (!files.containsKey(name)) {
            send(ex, 404, "text/html", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/octet-stream", files.get(name));
        }
    }

    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            int next = text.indexOf("\r\n" + delimiter, start);
            if (next < 0 || text.startsWith("--", start)) {
                break;
            }
            String part = text.substring(start + 2, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, headerEnd);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                parts.put(name, part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
            }
            pos = next + 2;
        }
        return parts;
    }

    private static byte[] hmac(String key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static boolean same(String expected, String given) {
        return given != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
