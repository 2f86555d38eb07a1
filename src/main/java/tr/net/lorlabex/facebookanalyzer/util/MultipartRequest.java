/*
 * Builds a multipart/form-data POST step by step. The constructor opens the connection, sets the
 * boundary header and takes the output stream, addFormField writes one part per call, and finish
 * writes the closing boundary, closes the stream and reads the JSON answer through
 * HttpJsonClient.readJson. Calls must come in that order, and no field can be added after finish
 * because the stream is closed by then, so each instance sends exactly one request.
 */
package tr.net.lorlabex.facebookanalyzer.util;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import tr.net.lorlabex.facebookanalyzer.exception.AnalyzerException;

/**
 * Posts form fields as multipart/form-data; finish() sends the request and returns the JSON answer.
 */
public class MultipartRequest {
    private static final String LINE_END = "\r\n";
    /**
     * A fresh boundary per request: four dashes before a UUID stripped of its dashes, 4 plus 32
     * hex digits, so 36 characters.
     */
    private final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    /**
     * Charset for boundary lines and part headers; each field value may use its own.
     */
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream out;

    public MultipartRequest(String url, String charset) throws AnalyzerException {
        this.charset = charset;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // getOutputStream implicitly connects, so a connection failure surfaces here as
            // AnalyzerException rather than on the first field.
            out = connection.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            throw new AnalyzerException();
        }
    }

    public void addFormField(String name, String value, String fieldCharset) throws AnalyzerException {
        // Each part opens with the dash-prefixed boundary, then its disposition and a Content-Type
        // announcing fieldCharset, then a blank line before the value.
        write("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
                + "Content-Type: text/plain; charset=" + fieldCharset + LINE_END
                + LINE_END, charset);
        // The value is encoded in fieldCharset and ended by CRLF, which precedes the next boundary
        // line.
        write(value + LINE_END, fieldCharset);
    }

    public JsonElement finish() throws AnalyzerException {
        // The closing delimiter is the boundary followed by two dashes; without it the body ends
        // unterminated.
        write("--" + boundary + "--" + LINE_END, charset);
        try {
            // Closing the stream completes the body before readJson asks for the status, which is
            // when the answer is read.
            out.close();
            return HttpJsonClient.readJson(connection);
        } catch (IOException e) {
            e.printStackTrace();
            throw new AnalyzerException();
        }
    }

    private void write(String text, String textCharset) throws AnalyzerException {
        try {
            // getBytes throws UnsupportedEncodingException, an IOException, for an unknown charset
            // name, so a bad charset also becomes AnalyzerException.
            out.write(text.getBytes(textCharset));
        } catch (IOException e) {
            e.printStackTrace();
            throw new AnalyzerException();
        }
    }
}
