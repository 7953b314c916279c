package com.ralravel.zalo.zalosdk.core.http;

import com.ralravel.zalo.zalosdk.core.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** One HTTP request; the answer is read with getText, getJSON or getBytes (null on failure). */
public class HttpClientRequest {
    public enum Type {
        GET, POST
    }

    private final Type type;
    private final String url;
    private final List<String[]> params = new ArrayList<String[]>();

    public HttpClientRequest(Type type, String url) {
        this.type = type;
        this.url = url;
    }

    public void addParams(String key, String value) {
        params.add(new String[] { key, value == null ? "" : value });
    }

    private String encodedParams() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String[] p : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
        }
        return sb.toString();
    }

    public byte[] getBytes() {
        HttpURLConnection conn = null;
        try {
            String query = encodedParams();
            String target = url;
            if (type == Type.GET && query.length() > 0) {
                target += (url.contains("?") ? "&" : "?") + query;
            }
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(type.name());
            if (type == Type.POST) {
                byte[] body = query.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            if (conn.getResponseCode() / 100 != 2) {
                Log.w("HttpClientRequest", url + " answered " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            return buffer.toByteArray();
        } catch (Exception e) {
            Log.w("HttpClientRequest", url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public String getText() {
        byte[] bytes = getBytes();
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public JSONObject getJSON() {
        String text = getText();
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            Log.w("HttpClientRequest", "not JSON: " + text);
            return null;
        }
    }
}
