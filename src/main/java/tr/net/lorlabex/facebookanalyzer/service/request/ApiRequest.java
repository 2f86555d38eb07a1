/*
 * Builds, signs and sends a call to a REST-style endpoint whose parameters travel in the query
 * string. Subclasses put their own entries into params in their constructors; execute then adds
 * the shared parameters, signs the whole sorted map with the secret from getSecret, and sends the
 * resulting URL through HttpJsonClient. The order matters, since the signature must be computed
 * only after every other parameter is in the map.
 */
package tr.net.lorlabex.facebookanalyzer.service.request;

import android.content.Context;

import com.google.gson.JsonElement;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import tr.net.lorlabex.facebookanalyzer.exception.AnalyzerException;
import tr.net.lorlabex.facebookanalyzer.util.ApiKeys;
import tr.net.lorlabex.facebookanalyzer.util.HttpJsonClient;
import tr.net.lorlabex.facebookanalyzer.util.Utils;

public class ApiRequest {

    private Context context;
    // Sorted so the signature is computed over parameters in key order
    protected final Map params = new TreeMap();
    protected final String method;
    protected final String url;
    protected final String apiMethod;

    public ApiRequest(Context context, String method, String url, String apiMethod) {
        this.method = method;
        this.url = url;
        this.apiMethod = apiMethod;
        this.context = context;
    }

    public JsonElement execute() throws AnalyzerException {
        // Common params go in before the signature so that they are part of the signed set; sig
        // itself is added last and so is not part of its own base.
        addCommonParams();
        addSignature();
        HttpJsonClient client = new HttpJsonClient();

        final String url = buildUrl();

        // GET fetches through the client with the context. Any other method is sent as it is.
        if (method.equals("GET")) {
            return client.getJson(context, url);
        }

        return client.send(url, method);
    }

    private String buildUrl() {
        return new StringBuilder(this.url).append("?").append(Utils.buildUrlEncodedQuery(this.params)).toString();
    }

    private void addSignature() {
        params.put("sig", computeSignature());
    }

    private String computeSignature() {
        final String signatureBase = Utils.buildSignatureBase(this.params, getSecret());
        try {
            return Utils.md5(signatureBase);
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Subclasses that hold a session override this so that the call is signed with the session
     * secret instead of the app secret.
     */
    protected String getSecret() {
        return ApiKeys.APP_SECRET;
    }

    private void addCommonParams() {
        params.put("api_key", ApiKeys.API_KEY);
        params.put("format", "JSON");
        params.put("method", this.apiMethod);
        params.put("v", "1.0");
        params.put("migrations_override", "{'empty_json': true}");
        params.put("return_ssl_resources", "0");
        params.put("locale", "user");
    }
}
