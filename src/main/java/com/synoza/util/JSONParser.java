/*
 * Sends one blocking HTTP request with form-encoded parameters and returns the response body as
 * UTF-8 text, so it must run off the UI thread.
 */
package com.synoza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** HTTP requests to the app's server; the answer's text is JSON. */
public class JSONParser {
    /**
     * Applied separately to connecting and to each read, so one request can take longer than 15 s
     * in total.
     */
    private static final int TIMEOUT_MS = 15000;

    /** Sends the parameters as a form (POST) or query (GET) and returns the answer's text. */
    public String makeHttpRequest(String url, String method, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Null values are left out entirely, not sent as empty.
            if (param.getValue() == null) continue;
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        boolean post = method.equals("POST");
        if (!post && form.length() > 0) {
            // For GET the form becomes the query: url?x=1 with a=b gives url?x=1&a=b.
            url += (url.contains("?") ? "&" : "?") + form;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // getInputStream throws for an error status, so only successful answers return text;
            // failures reach the caller as IOException.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
                return text.toString("UTF-8");
            }
        } finally {
            // Runs even when writing or reading throws.
            connection.disconnect();
        }
    }
}
