/*
 * Ends the session named by its key through auth.logout, signed with that session's secret;
 * call_id holds the current time in milliseconds.
 */
package tr.net.lorlabex.facebookanalyzer.service.request;

import android.content.Context;

public class LogoutRequest extends ApiRequest {

    private final String secret;

    public LogoutRequest(Context context, String sessionKey, String sessionSecret) {
        super(context, "GET", "https://api.facebook.com/restserver.php", "auth.logout");
        this.secret = sessionSecret;
        params.put("call_id", Long.toString(System.currentTimeMillis()));
        params.put("session_key", sessionKey);

    }

    @Override
    protected String getSecret() {
        return this.secret;
    }
}
