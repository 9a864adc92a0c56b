// A small stand-in replacement for the android-async-http client, written for this project.
package com.loopj.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of a POST body. Sent form-urlencoded, or as multipart/form-data as soon as one
 * field holds an InputStream.
 */
public class RequestParams {

    /**
     * Fields keep the order they were put in; android-async-http holds them in a
     * ConcurrentHashMap, with no set order.
     */
    private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
    private final Map<String, InputStream> fileParams = new LinkedHashMap<String, InputStream>();
    private final Map<String, String> fileNames = new LinkedHashMap<String, String>();

    public RequestParams() {
    }

    /** Adds a text field; a null key or value is dropped. */
    public void put(String key, String value) {
        if (key != null && value != null) {
            urlParams.put(key, value);
        }
    }

    /** Adds a file field read from the stream; a null file name is sent as "nofilename". */
    public void put(String key, InputStream in, String fileName) {
        if (key != null && in != null) {
            fileParams.put(key, in);
            fileNames.put(key, fileName != null ? fileName : "nofilename");
        }
    }

    String getContentType(String boundary) {
        if (fileParams.isEmpty()) {
            return "application/x-www-form-urlencoded; charset=UTF-8";
        }
        return "multipart/form-data; boundary=" + boundary;
    }

    byte[] getBody(String boundary) throws IOException {
        if (fileParams.isEmpty()) {
            return getFormString().getBytes("UTF-8");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"\r\n\r\n" + entry.getValue() + "\r\n");
        }
        for (Map.Entry<String, InputStream> entry : fileParams.entrySet()) {
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"; filename=\"" + fileNames.get(entry.getKey()) + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n"
                    + "Content-Transfer-Encoding: binary\r\n\r\n");
            InputStream in = entry.getValue();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            write(out, "\r\n");
        }
        write(out, "--" + boundary + "--\r\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }

    private String getFormString() {
        StringBuilder result = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : urlParams.entrySet()) {
                if (result.length() > 0) {
                    result.append('&');
                }
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return result.toString();
    }

    @Override
    public String toString() {
        String result = getFormString();
        for (Map.Entry<String, String> entry : fileNames.entrySet()) {
            result += (result.length() > 0 ? "&" : "") + entry.getKey() + "=FILE(" + entry.getValue() + ")";
        }
        return result;
    }
}
