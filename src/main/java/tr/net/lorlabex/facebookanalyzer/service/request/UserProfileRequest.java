/*
 * Fetches uid, name, pic and username for the single user with the given uid through FQL.
 */
package tr.net.lorlabex.facebookanalyzer.service.request;

import android.content.Context;

public class UserProfileRequest extends FqlQueryRequest {

    public UserProfileRequest(Context context, String sessionSecret, String sessionKey, long uid) {
        super(context, "SELECT uid, name, pic, username FROM user WHERE uid=" + uid, sessionSecret, sessionKey);
    }
}
