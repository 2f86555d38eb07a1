/*
 * Fetches uid, name, pic and username of each friend of the given uid through a nested FQL
 * subquery on the friend table.
 */
package tr.net.lorlabex.facebookanalyzer.service.request;

import android.content.Context;

public class FriendsRequest extends FqlQueryRequest {

    public FriendsRequest(Context context, String sessionSecret, String sessionKey, long uid) {
        super(context, "SELECT uid, name, pic, username FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=" + uid + ")", sessionSecret, sessionKey);
    }

}
