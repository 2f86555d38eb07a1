/*
 * Sends HTTP requests that return JSON to a server whose base address comes from the Firebase
 * Remote Config key server_address. The post method goes through request, which uses the OAuth
 * token stored in AppPreferences or fetches one with a password grant. It then sends the call with
 * signed headers through execute. On an error reply it fetches a new token, stores it and sends
 * the call once more. Tokens persist between calls only through AppPreferences, and every method
 * here is static.
 */
package tr.net.lorlabex.facebookanalyzer.util;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.facebookanalyzer.api.HttpRequestParameter;

public class ApiClient {

    /**
     * The call time and a random UUID nonce are signed by Utils.computeSignature, and the same two
     * strings are sent as LAUCallTime and LAURequestNonce. The server can then recompute the
     * signature from the headers. The time pattern puts no separator between the day and the hour.
     */
    private static List<HttpRequestParameter> buildHeaders(String oauthToken) {
        List<HttpRequestParameter> headers = new ArrayList<>();
        String callTime = Utils.formatDateInTimeZone(new Date(), "yyyy-MM-ddHH:mm:ss", "UTC");
        String nonce = UUID.randomUUID().toString();
        String signature = Utils.computeSignature(callTime, nonce);
        headers.add(new HttpRequestParameter("Content-Type", "application/json"));
        headers.add(new HttpRequestParameter("Authorization", "Bearer " + oauthToken));
        headers.add(new HttpRequestParameter("LAUCallTime", callTime));
        headers.add(new HttpRequestParameter("LAURequestNonce", nonce));
        headers.add(new HttpRequestParameter("LAUVersion", "1.0"));
        headers.add(new HttpRequestParameter("LAUSignature", signature));
        return headers;
    }

    /**
     * The credentials from ApiKeys go form-encoded in the body, and the client secret goes in a
     * Basic Authorization header. Returns access_token, or null when the call fails or the reply
     * lacks that key. ApiKeys is filled by Utils.loadConfig, which must run first, because
     * String.concat throws on a null argument.
     */
    private static String fetchAccessToken() {
        JSONObject tokenRequestJson = new JSONObject();
        try {
            tokenRequestJson.put("username", ApiKeys.USERNAME);
            tokenRequestJson.put("grant_type", "password");
            tokenRequestJson.put("client_id", ApiKeys.OAUTH_CLIENT_ID);
            tokenRequestJson.put("password", ApiKeys.PASSWORD);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "oauth/token";
        String body = "username=".concat(ApiKeys.USERNAME).concat("&grant_type=password&client_id=").concat(ApiKeys.OAUTH_CLIENT_ID).concat("&password=").concat(ApiKeys.PASSWORD);
        List<HttpRequestParameter> headers = new ArrayList<>();
        headers.add(new HttpRequestParameter("Content-Type", "application/x-www-form-urlencoded"));
        headers.add(new HttpRequestParameter("Authorization", "Basic " + ApiKeys.OAUTH_CLIENT_SECRET));

        // An empty header-free token reply and a failed connection both arrive here as null, or as
        // JSON without access_token.
        JSONObject tokenResponse = execute(url, headers, body, "POST");
        if (tokenResponse != null && tokenResponse.has("access_token")) {
            try {
                return tokenResponse.getString("access_token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The request is sent with the method string POST.
     */
    public static JSONObject post(Context ctx, String url, String body) {
        return request(ctx, url, body, "POST");
    }

    /**
     * A null stored token triggers a fetch before the first call, and the fetched value, which may
     * itself be null, is stored as is.
     */
    private static JSONObject request(Context ctx, String url, String body, String method) {
        String oauthToken = AppPreferences.getInstance(ctx).getOauthToken();
        if (oauthToken == null) {
            oauthToken = fetchAccessToken();
            AppPreferences.getInstance(ctx).setOauthToken(oauthToken);
        }
        JSONObject response = execute(url, buildHeaders(oauthToken), body, method);
        // A null reply means a transport or parse failure, and it is returned without a retry.
        if (response != null) {
            try {
                // The reply counts as an auth failure if oauth.error equals unauthorized or if it
                // has any top-level error key. The token is then replaced and the call repeated
                // exactly once, and the second reply is returned whatever it holds.
                if ((response.has("oauth") && response.getJSONObject("oauth").has("error") && response.getJSONObject("oauth").getString("error").equals("unauthorized")) || response.has("error")) {
                    String newOauthToken = fetchAccessToken();
                    AppPreferences.getInstance(ctx).setOauthToken(newOauthToken);
                    response = execute(url, buildHeaders(newOauthToken), body, method);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Returns the parsed body, or null on any exception. Causes include a bad URL, a network
     * error, a missing stream or a body that is not a JSON object.
     */
    private static JSONObject execute(String url, List<HttpRequestParameter> headerList, String postData, String requestMethod) {
        try {
            String serverAddress = getServerAddress();
            String serverUrl = serverAddress.concat("/").concat(url);
            URL srvUrl = new URL(serverUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) srvUrl.openConnection();
            urlConnection.setRequestMethod(requestMethod);
            // Only POST enables output, so for other methods postData is ignored and may be null.
            if ("POST".equals(requestMethod)) {
                urlConnection.setDoOutput(true);
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setUseCaches(false);
            }
            if (headerList != null) {
                for (HttpRequestParameter header : headerList) {
                    urlConnection.setRequestProperty(header.getName(), header.getValue());
                }
            }
            if ("POST".equals(requestMethod)) {
                OutputStream os = urlConnection.getOutputStream();
                // The body is encoded with the platform default charset.
                os.write(postData.getBytes());
                os.flush();
            }

            InputStream responseStream;
            // Non-200 codes read the error stream, so server error bodies still parse into JSON
            // for the error check in request.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                responseStream = urlConnection.getInputStream();
            } else {
                responseStream = urlConnection.getErrorStream();
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
            StringBuilder sbBody = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with their line breaks dropped, which JSON parsing tolerates.
                sbBody.append(line);
            }
            reader.close();

            return new JSONObject(sbBody.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The address is read on every call, so an activated Remote Config change applies from the
     * next request.
     */
    private static String getServerAddress() {
        return FirebaseRemoteConfig.getInstance().getString("server_address");
    }
}
