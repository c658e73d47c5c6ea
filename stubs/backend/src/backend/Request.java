// Part of the backend stand-in (see BackendServer): one request's parameters, read from the
// query string and from a url-encoded or multipart/form-data body, as PHP's $_REQUEST and $_FILES hold them.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Request {
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, UploadedFile> files = new LinkedHashMap<>();

    Request(HttpExchange exchange) throws IOException {
        parseUrlEncoded(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()));
        } else {
            // Any body that is not multipart/form-data is parsed as url-encoded here, whatever its
            // Content-Type, unlike PHP, which fills $_POST from a body only for form content
            // types.
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
    }

    /** The parameter's value, trimmed, or "" when it is absent. */
    public String param(String name) {
        String value = params.get(name);
        // PHP's $_REQUEST keeps the whitespace around a value.
        return value == null ? "" : value.trim();
    }

    public boolean has(String name) {
        return params.containsKey(name);
    }

    /** The file sent under this field name, or null. */
    public UploadedFile file(String name) {
        return files.get(name);
    }

    private void parseUrlEncoded(String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            // Keys are kept exactly as decoded, unlike PHP, which turns dots and spaces in names
            // into underscores and makes "name[]" keys into arrays.
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (fileName != null) {
                String type = "application/octet-stream";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
                }
                files.put(name, new UploadedFile(fileName, type, content));
            } else if (name != null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String headerValue(String headers, String key) {
        String marker = " " + key + "=\"";
        int at = headers.indexOf(marker);
        if (at < 0) at = headers.indexOf(";" + key + "=\"");
        if (at < 0) return null;
        int from = at + marker.length();
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** A file of a multipart body. */
    public static final class UploadedFile {
        public final String fileName;
        public final String type;
        public final byte[] content;

        UploadedFile(String fileName, String type, byte[] content) {
            this.fileName = fileName;
            this.type = type;
            this.content = content;
        }
    }
}
