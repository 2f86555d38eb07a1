/*
 * Runs an FQL query as a signed GET fql.query call, signed with the session secret instead of the
 * app secret; call_id holds the current time in milliseconds.
 */
package tr.net.lorlabex.facebookanalyzer.service.request;

import android.content.Context;

public class FqlQueryRequest extends ApiRequest {

    private String secret;

    public FqlQueryRequest(Context context, String query, String sessionSecret, String sessionKey) {
        super(context, "GET", "https://api-read.facebook.com/restserver.php", "fql.query");
        this.secret = sessionSecret;
        params.put("call_id", "" + System.currentTimeMillis());
        params.put("query", query);
        // When sessionKey is null the parameter is left out, but the session secret is still used
        // for signing.
        if (sessionKey != null)
            params.put("session_key", sessionKey);
    }

    @Override
    protected String getSecret() {
        return this.secret;
    }
}
