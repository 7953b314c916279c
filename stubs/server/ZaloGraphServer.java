// Stand-in for the Zalo Graph and OAuth servers: the friend list (/v2.0/me/friends) keeps each user's friends under the
// oauth code the Zalo app gave that user and answers a page of them by offset and limit; the access token
// (/v2/access_token) keeps each form posted and gives a token for a known code. An unknown code is refused.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZaloGraphServer {

    private final HttpServer server;
    private final Map<String, List<JSONObject>> friends = new ConcurrentHashMap<String, List<JSONObject>>();
    private final List<Map<String, String>> tokenRequests = new CopyOnWriteArrayList<Map<String, String>>();

    public ZaloGraphServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2.0/me/friends", this::handle);
        server.createContext("/v2/access_token", this::handleToken);
        server.start();
    }

    /** Base address; the access token is at /v2/access_token. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The forms posted for an access token, in order. */
    public List<Map<String, String>> getTokenRequests() {
        return tokenRequests;
    }

    public String getFriendsUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v2.0/me/friends";
    }

    /** Adds a friend to the user who logged in with this oauth code. */
    public synchronized void addFriend(String oauthCode, long id, String name) {
        List<JSONObject> list = friends.get(oauthCode);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            friends.put(oauthCode, list);
        }
        try {
            list.add(new JSONObject().put("id", String.valueOf(id)).put("name", name));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parse(String raw) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    p.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return p;
    }

    private synchronized void handleToken(HttpExchange ex) throws IOException {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = ex.getRequestBody().read(buffer)) != -1) {
            in.write(buffer, 0, n);
        }
        Map<String, String> p = parse(in.toString("UTF-8"));
        tokenRequests.add(p);
        try {
            JSONObject answer = friends.containsKey(String.valueOf(p.get("code")))
                    ? new JSONObject().put("access_token", UUID.randomUUID().toString()).put("expires_in", 3600)
                    : new JSONObject().put("error", -14002).put("message", "invalid oauth code");
            send(ex, answer);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            answer(ex);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void answer(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
        JSONObject answer;
        List<JSONObject> list = p.get("code") == null ? null : friends.get(p.get("code"));
        if (list == null) {
            answer = new JSONObject().put("error", -124).put("message", "invalid oauth code");
        } else {
            try {
                int offset = Integer.parseInt(p.get("offset"));
                int limit = Integer.parseInt(p.get("limit"));
                JSONArray data = new JSONArray();
                for (int i = Math.max(offset, 0); i < list.size() && i < offset + limit; i++) {
                    data.put(list.get(i));
                }
                answer = new JSONObject().put("data", data)
                        .put("summary", new JSONObject().put("total_count", list.size()));
            } catch (NumberFormatException e) {
                answer = new JSONObject().put("error", -201).put("message", "invalid offset or limit");
            }
        }
        send(ex, answer);
    }

    private static void send(HttpExchange ex, JSONObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
