/*
 * Sends one JSON POST with optional extra headers, reads the whole reply body and parses it with
 * TestJSONUtil into a map; the connection is released on every path.
 */
package cn.com.brinetec.basictemperature.network.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class TestHttpUtil {
    private static final String CHARSET = "UTF-8";
    private static final int TIMEOUT = 10000;

    /**
     * Posts the JSON text to the address and returns the JSON reply as a map. Any failure to reach
     * the server, or a reply that is not JSON, is an IOException.
     */
    public static Map<String, Object> doSimplePostReturnMap(String address, String data,
                                                            Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            // Set before the caller's headers, so an entry in headers with the same name replaces
            // it.
            connection.setRequestProperty("Content-Type", "application/json; charset=" + CHARSET);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            OutputStream out = connection.getOutputStream();
            out.write(data.getBytes(CHARSET));
            // The body must be fully written and closed before the reply is read.
            out.close();

            // For an error status such as 404 or 500, this throws an IOException instead of
            // returning the body.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                reply.write(buffer, 0, n);
            }
            in.close();
            // A null map from the parser means the text was not a JSON object.
            Map<String, Object> map = TestJSONUtil.stringToMap(reply.toString(CHARSET));
            if (map == null) {
                throw new IOException("not a JSON reply");
            }
            return map;
        } finally {
            // Runs after a return and after any exception alike.
            connection.disconnect();
        }
    }
}
