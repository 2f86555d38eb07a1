/*
 * Starts a session from an email and password through auth.login, signed with the app secret
 * because getSecret is not overridden.
 */
package tr.net.lorlabex.facebookanalyzer.service.request;

import android.content.Context;

public class LoginRequest extends ApiRequest {

    public LoginRequest(Context context, String email, String password) {
        super(context, "GET", "https://api.facebook.com/restserver.php", "auth.login");
        params.put("email", email);
        params.put("password", password);
    }
}
