// Stand-in for the GSN tracking server (log_directclient.php, log_direct_debug.php): keeps each request with its
// parameters, checks its MD5 signature and answers {"Result":"1"} ({"Result":"0"} when the signature is wrong).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackerServer {
    public static class Request {
        public final boolean debug;
        public final Map<String, String> params;
        public final boolean signatureOk;

        Request(boolean debug, Map<String, String> params, boolean signatureOk) {
            this.debug = debug;
            this.params = params;
            this.signatureOk = signatureOk;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<Request>();

    public TrackerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/TrackClickInstall/", this::handle);
        server.start();
    }

    public String getRequestUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/TrackClickInstall/log_directclient.php?";
    }

    public String getDebugUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/TrackClickInstall/log_direct_debug.php?";
    }

    public List<Request> getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    p.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        boolean debug = ex.getRequestURI().getPath().endsWith("log_direct_debug.php");
        String time = String.valueOf(p.get("actiontime"));
        String aTime = time.length() > 6 ? time.substring(time.length() - 6) : time;
        String type = p.get("actiontype");
        String signed = debug ? p.get("appname") + p.get("uniqueid") + aTime + type
                : "ALIVE".equals(type) ? p.get("partnerid") + p.get("appname") + aTime + type
                : p.get("partnerid") + p.get("appname") + p.get("uniqueid") + aTime + type;
        boolean ok = md5(signed).equals(p.get("sig"));
        requests.add(new Request(debug, p, ok));
        byte[] body = ("{\"Result\":\"" + (ok ? "1" : "0") + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
