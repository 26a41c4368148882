/*
 * Builds every server call on HttpURLConnection: get and post assemble the request, open points it
 * at the target server and attaches the stored cookie, and execute reads the status and body,
 * stores new cookies and hands the body to the parser. Parameters come in a Bundle; GET puts them
 * in the query string, and POST sends them form-encoded, or as multipart when any value is a byte
 * array. Failures surface as DrabedexException for statuses of 300 and above,
 * DrabedexParseException when parsing throws a runtime exception, and IOException from the
 * network.
 */
package com.drabedex.api;

import android.os.Bundle;
import android.webkit.CookieManager;

import com.drabedex.error.DrabedexException;
import com.drabedex.error.DrabedexParseException;
import com.drabedex.parsers.json.Parser;
import com.drabedex.types.DrabedexType;
import com.drabedex.util.JSONUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Sends the app's requests to its REST server and parses the replies through JSONUtils.consume.
 * The session is a cookie, kept in the WebView's CookieManager so that web pages share it. When
 * the system property drabedex.api names a server (for example http://127.0.0.1:8080), every
 * request goes there, keeping its path and query.
 */
public final class HttpApi {

    /**
     * Read on every request, so a change takes effect at the next call.
     */
    public static final String API_SERVER_PROPERTY = "drabedex.api";

    /**
     * Connect limit 15 s and read limit 30 s, set on each connection.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;
    /**
     * Written before each multipart part, and with a trailing "--" after the last one.
     */
    private static final String BOUNDARY = "----drabedex-part-boundary";

    private HttpApi() {
    }

    public static DrabedexType get(String url, Bundle params, Parser<? extends DrabedexType> parser)
            throws DrabedexException, IOException {
        String query = encode(params);
        if (query.length() > 0) {
            // Joins with '&' when the URL already has a query: "/songs?page=2" with q set to "a b"
            // becomes "/songs?page=2&q=a+b".
            url += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        HttpURLConnection conn = open(url);
        conn.setRequestMethod("GET");
        return execute(conn, parser);
    }

    public static DrabedexType post(String url, Bundle params, Parser<? extends DrabedexType> parser)
            throws DrabedexException, IOException {
        HttpURLConnection conn = open(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        byte[] body;
        // Multipart as soon as one value is a byte array; otherwise a plain form body.
        if (hasBytes(params)) {
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            body = multipart(params);
        } else {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            body = encode(params).getBytes("UTF-8");
        }
        // The body is built whole first so its exact length can be declared; fixed-length mode
        // sends that Content-Length and expects exactly that many bytes.
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream out = conn.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
        return execute(conn, parser);
    }

    /** The URL that is really called: the configured server's, or the given one. */
    public static String target(String url) {
        String server = System.getProperty(API_SERVER_PROPERTY);
        if (server == null || server.length() == 0) {
            return url;
        }
        int hostStart = url.indexOf("://") + 3;
        int pathStart = url.indexOf('/', hostStart);
        String rest = pathStart < 0 ? "" : url.substring(pathStart);
        return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + rest;
    }

    private static HttpURLConnection open(String url) throws IOException {
        String target = target(url);
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(true);
        // Looked up for the target, so cookies follow the configured server when one is set.
        String cookie = CookieManager.getInstance().getCookie(target);
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        return conn;
    }

    private static DrabedexType execute(HttpURLConnection conn, Parser<? extends DrabedexType> parser)
            throws DrabedexException, IOException {
        try {
            int status = conn.getResponseCode();
            // The status line's header key is null, so the literal comes first in the comparison.
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    for (String cookie : header.getValue()) {
                        // Stored under conn.getURL(), which after followed redirects is the final
                        // URL.
                        CookieManager.getInstance().setCookie(conn.getURL().toString(), cookie);
                    }
                }
            }
            // getInputStream throws for 400 and above, so those use the error stream, which can be
            // null and then gives an empty body.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String body = in == null ? "" : read(in);
            // A 3xx seen here is one the connection did not follow itself.
            if (status >= 300) {
                // An error reply of the API says why; any other body only has the status.
                if (body.trim().startsWith("{\"error\"")) {
                    JSONUtils.consume(parser, body);
                }
                throw new DrabedexException("HTTP " + status);
            }
            // Only runtime failures are wrapped; checked exceptions from consume reach the caller
            // as they are.
            try {
                return JSONUtils.consume(parser, body);
            } catch (RuntimeException e) {
                throw new DrabedexParseException("Error parsing JSON response: " + e);
            }
        } finally {
            // Runs on every path, including the thrown ones.
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads until the stream reports its end with -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the reply declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static boolean hasBytes(Bundle params) {
        if (params != null) {
            for (String key : params.keySet()) {
                // Only a raw byte array counts, not other binary types.
                if (params.get(key) instanceof byte[]) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Each value that is not null, as text and URL-encoded, in the bundle's order. */
    private static String encode(Bundle params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Key and value are each UTF-8 URL-encoded; String.valueOf turns a long 42 into
                // "42".
                sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private static byte[] multipart(Bundle params) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value == null) {
                continue;
            }
            out.write(("--" + BOUNDARY + "\r\n").getBytes("UTF-8"));
            if (value instanceof byte[]) {
                // A byte-array part is sent as a JPEG file named after its key, "photo" becoming
                // "photo.jpg".
                out.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key
                        + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                out.write((byte[]) value);
            } else {
                // Other values are sent as plain text through string concatenation.
                out.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
                        + value).getBytes("UTF-8"));
            }
            // CRLF ends each part's content before the next boundary line.
            out.write("\r\n".getBytes("UTF-8"));
        }
        // The closing delimiter tells the server no parts follow.
        out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }
}
