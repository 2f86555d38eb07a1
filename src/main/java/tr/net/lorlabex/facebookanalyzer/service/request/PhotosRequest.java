/*
 * Lists the photos in every album owned by the given uid, with small and big image sources, link,
 * caption, times and object_id, in one FQL query.
 */
package tr.net.lorlabex.facebookanalyzer.service.request;

import android.content.Context;

public class PhotosRequest extends FqlQueryRequest {

    public PhotosRequest(Context context, String sessionSecret, String sessionKey, long uid) {
        super(context, "SELECT pid, aid, src_small, src_big, link, caption, created, modified, object_id FROM photo WHERE aid IN (SELECT aid FROM album WHERE owner=" + uid + ")", sessionSecret, sessionKey);
    }

}
