/*
 * Turns an HTTP request into a parsed Gson JsonElement. send opens a connection with the given
 * method and hands it to readJson, which checks the status, reads the whole body as UTF-8 and
 * parses it through parseObject. Every failure surfaces as a bare AnalyzerException after its
 * stack trace is printed, so callers cannot tell the causes apart: an IOException from connecting
 * or reading, a status other than 200, or text that does not parse. readJson is package-visible so
 * MultipartRequest can reuse it after writing its own body.
 */
package tr.net.lorlabex.facebookanalyzer.util;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tr.net.lorlabex.facebookanalyzer.exception.AnalyzerException;

/**
 * Fetches JSON over HTTP. A failed connection, an answer other than 200 or a body that is not JSON
 * becomes an AnalyzerException.
 */
public class HttpJsonClient {

    /**
     * Delegates to send with GET; the context argument takes no part in the request.
     */
    public JsonElement getJson(Context context, String url) throws AnalyzerException {
        return send(url, "GET");
    }

    public JsonElement send(String url, String method) throws AnalyzerException {
        try {
            // openConnection does not contact the server yet; the request goes out inside readJson
            // when the status is read, and its IOException is caught below as well.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            return readJson(connection);
        } catch (IOException e) {
            e.printStackTrace();
            throw new AnalyzerException();
        }
    }

    public JsonElement parseObject(String json) throws AnalyzerException {
        try {
            // Any JSON value is returned, arrays and bare primitives as well as objects; malformed
            // text raises JsonParseException, which is turned into AnalyzerException.
            return JsonParser.parseString(json);
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new AnalyzerException();
        }
    }

    /**
     * Reads the answer of an opened connection as UTF-8 JSON and disconnects.
     */
    static JsonElement readJson(HttpURLConnection connection) throws IOException, AnalyzerException {
        try {
            // Reading the status sends the request if it has not gone out, and any code other than
            // 200, such as 201 or 204, fails before the body is touched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new AnalyzerException();
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The body is copied at most 8192 bytes per read until read returns -1, so a
                // 20,000-byte answer takes at least three reads.
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return new HttpJsonClient().parseObject(body.toString("UTF-8"));
            }
        } finally {
            // disconnect runs on every path, including the non-200 throw and parse failures.
            connection.disconnect();
        }
    }
}
