/*
 * Funnels every call into one private request method, which opens a fresh HttpURLConnection to the
 * configured server URL plus the path, adds the session's user id as a header when one is set,
 * writes any body as UTF-8 JSON and parses the reply with one shared Gson instance. The public
 * overloads differ only in method, body and read timeout.
 */
package paymentapi;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import session.SessionHolder;
import settings.AppSettings;

/**
 * JSON over HTTP to the taxi server whose base URL {@link AppSettings#getServerUrl()} holds.
 * Every call blocks; an answer other than 2xx throws an IOException with the server's message.
 */
public final class ApiClient {

    private static final Gson GSON = new Gson();

    private ApiClient() {
    }

    public static <T> T get(String path, Type type) throws IOException {
        // Allows 30 seconds of reading after the 10-second connect limit; the three-argument get
        // lets the caller pick that read timeout instead.
        return request("GET", path, null, type, 30000);
    }

    public static <T> T get(String path, Type type, int timeoutMs) throws IOException {
        return request("GET", path, null, type, timeoutMs);
    }

    public static <T> T post(String path, Object body, Type type) throws IOException {
        return request("POST", path, body, type, 30000);
    }

    /** A value made safe for one path segment or query value. */
    public static String encode(String value) throws IOException {
        // String.valueOf turns null into the text "null", and form encoding writes a space as "+",
        // so "a b/c" becomes "a+b%2Fc"; naming the charset as a string can throw the checked
        // UnsupportedEncodingException, an IOException, which is why this method declares one.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    private static <T> T request(String method, String path, Object body, Type type, int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(AppSettings.getServerUrl() + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            String userId = SessionHolder.getInstance().getUserId();
            if (userId != null) {
                connection.setRequestProperty("X-User-Id", userId);
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Codes below 400 are read from the normal stream and parsed; from 400 up, the
            // server's text sits in the error stream.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                if (code >= 400) {
                    StringBuilder message = new StringBuilder();
                    char[] buffer = new char[1024];
                    for (int n; (n = reader.read(buffer)) > 0; ) {
                        message.append(buffer, 0, n);
                    }
                    throw new IOException("HTTP " + code + ": " + message);
                }
                // A null type skips parsing and returns null, the way distribute and confirm in
                // TransactionApi call it.
                return type == null ? null : GSON.fromJson(reader, type);
            }
        } finally {
            // Runs after success and after every throw, so each call's connection is released.
            connection.disconnect();
        }
    }
}
