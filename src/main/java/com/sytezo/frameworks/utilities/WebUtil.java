/*
 * Opens an HttpURLConnection with one timeout for both connecting and reading, then sends either a
 * form-encoded POST or a GET. Each method returns the connection once the request is written or
 * connected. Every request goes through openConnection, which turns the timeout in seconds into
 * milliseconds.
 */
package com.sytezo.frameworks.utilities;

import com.sytezo.frameworks.common.TimeSpan;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends HTTP requests and returns the connection once the request is sent, so the caller reads
 * the response code and body from it.
 */
public class WebUtil {
    /**
     * Only the shorter POST overload uses this default; both GET overloads take the timeout from
     * the caller.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    public static HttpURLConnection sendPostRequest(String url, Map<String, String> params, String userAgent) throws IOException {
        return sendPostRequest(url, params, userAgent, DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Posts the params form-encoded in UTF-8.
     */
    public static HttpURLConnection sendPostRequest(String url, Map<String, String> params, String userAgent, int timeoutSeconds) throws IOException {
        StringBuilder form = new StringBuilder();
        // Pairs are joined with '&' in the map's iteration order, and an empty map posts an empty
        // body. A null key or value makes URLEncoder.encode throw.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0)
                form.append('&');
            form.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        // The body is turned into bytes before the connection opens, so its exact length is known
        // for fixed-length streaming.
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = openConnection(url, timeoutSeconds);
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setDoOutput(true);
        // The Content-Length sent is body.length, so exactly that many bytes must be written.
        // Every property has to be set before getOutputStream, which starts the request.
        connection.setFixedLengthStreamingMode(body.length);
        // Closing the stream completes the request body, and the caller reads the response from
        // the returned connection.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection;
    }

    public static HttpURLConnection sendWebRequest(URI uri, int timeoutSeconds) throws IOException {
        HttpURLConnection connection = openConnection(uri.toString(), timeoutSeconds);
        connection.connect();
        return connection;
    }

    /**
     * A GET with the user agent; a query, when not null, is added to the uri after a '?'.
     */
    public static HttpURLConnection sendWebRequest(URI uri, int timeoutSeconds, String userAgent, String query) throws IOException {
        // The query is appended exactly as given, so it must already be encoded. For example, a
        // uri ending in /scores with the query "d=1" gives .../scores?d=1.
        HttpURLConnection connection = openConnection(query == null ? uri.toString() : uri + "?" + query, timeoutSeconds);
        connection.setRequestProperty("User-Agent", userAgent);
        connection.connect();
        return connection;
    }

    private static HttpURLConnection openConnection(String url, int timeoutSeconds) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The same limit, timeoutSeconds times TimeSpan.MILLISECONDS_IN_SECOND, applies to
        // connecting and to each read.
        connection.setConnectTimeout(timeoutSeconds * TimeSpan.MILLISECONDS_IN_SECOND);
        connection.setReadTimeout(timeoutSeconds * TimeSpan.MILLISECONDS_IN_SECOND);
        return connection;
    }
}
