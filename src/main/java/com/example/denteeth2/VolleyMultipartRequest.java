/*
 * Turns a map of text fields and a map of DataPart files into one multipart/form-data body held in
 * memory. getBodyContentType and getBody share the same boundary string, so the header announces
 * exactly the delimiter the body uses. getBody iterates both maps, so neither may be null, and
 * parts follow each map's iteration order. The reply is decoded in parseNetworkResponse and handed
 * to the listener in deliverResponse.
 */
package com.example.denteeth2;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A POST whose body is multipart/form-data: the text fields first, then one file part per
 * attachment. The reply is read as a string, as StringRequest does.
 */
public class VolleyMultipartRequest extends Request<String> {
    /**
     * Fixed once per request from the clock, e.g. "denteeth-" followed by the current
     * milliseconds; the parser splits parts on it, so it must not occur inside any field value or
     * file bytes.
     */
    private final String boundary = "denteeth-" + System.currentTimeMillis();
    private final Map<String, String> params;
    /**
     * Each key becomes the part's form field name; the DataPart supplies the filename, bytes and
     * Content-Type.
     */
    private final Map<String, DataPart> data;
    private final Response.Listener<String> listener;

    public VolleyMultipartRequest(int method, String url, Map<String, String> params, Map<String, DataPart> data,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.data = data;
        this.listener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : params.entrySet()) {
            // Each field part is "--boundary", its headers, a blank line, the value and CRLF;
            // names and values are inserted without escaping.
            write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n"
                    + "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + field.getValue() + "\r\n");
        }
        for (Map.Entry<String, DataPart> file : data.entrySet()) {
            DataPart part = file.getValue();
            write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + part.fileName + "\"\r\nContent-Type: " + part.type + "\r\n\r\n");
            // File bytes are copied as they are, with no text encoding.
            body.write(part.content, 0, part.content.length);
            write(body, "\r\n");
        }
        // The trailing "--" marks the final delimiter, telling the server that no more parts
        // follow.
        write(body, "--" + boundary + "--\r\n");
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Uses the charset from the Content-Type header, falling back to UTF-8 when the header
        // names none.
        String text = new String(response.data, java.nio.charset.Charset.forName(
                HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

    /** One file of the body: its name, its bytes and its MIME type. */
    public static class DataPart {
        /**
         * Private, but readable from getBody because a nested class shares private access with its
         * enclosing class.
         */
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
