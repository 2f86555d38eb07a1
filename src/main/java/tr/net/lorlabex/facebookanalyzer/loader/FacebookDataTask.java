/*
 * Loads the current user's friends and photos on two background Workers and stores them through
 * temporary tables in the local database. Each fetch first recreates its temporary table, then,
 * only when shouldFetch is true, sends a request with the session's access token, session key and
 * numeric user id, parses the JSON array with Gson and writes it. The Worker sends code 1 for
 * users and 3 for photos, with the fetch's return value as the argument.
 */
package tr.net.lorlabex.facebookanalyzer.loader;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.exception.AnalyzerException;
import tr.net.lorlabex.facebookanalyzer.entitygson.FacebookUser;
import tr.net.lorlabex.facebookanalyzer.entitygson.Photo;
import tr.net.lorlabex.facebookanalyzer.fragment.HomeFragment;
import tr.net.lorlabex.facebookanalyzer.service.request.FriendsRequest;
import tr.net.lorlabex.facebookanalyzer.service.request.PhotosRequest;

/**
 * Fetches Facebook data and update local database
 * <p>
 * All fetch methods should be executed in a separate thread
 */
public class FacebookDataTask extends LoadTask {
    /**
     * When false, both fetches only recreate their temporary tables and return 0, and the Workers
     * still send codes 1 and 3 with argument 0.
     */
    private boolean shouldFetch;

    public FacebookDataTask(FriendStats session, HomeFragment homeFrag, boolean shouldFetch) {
        super(session, homeFrag);
        this.shouldFetch = shouldFetch;
    }

    /**
     * Both threads start without waiting for each other, so the users and photos results can reach
     * the handler in either order.
     */
    public void loadAll() {
        loadUsers();
        loadPhotos();
    }

    private void loadUsers() {
        new Worker() {
            @Override
            protected int doInBackground() throws AnalyzerException {
                return fetchUsers();
            }
        }.runAsync(1);
    }

    private void loadPhotos() {
        new Worker() {
            @Override
            protected int doInBackground() throws AnalyzerException {
                return fetchPhotos();
            }
        }.runAsync(3);
    }

    /**
     * Called only after insertTmpUsers, so the merge works on the freshly fetched users; the table
     * names are built by appending the user id.
     */
    private void cacheUserLists() {
        db.recreateUserListTable(currentUserId, 1);
        String tblCurFacebookList = "TBL_CUR_USER_LISTS_" + currentUserId;
        String tblTempFacebookList = "TBL_TMP_USER_LISTS_" + currentUserId;
        db.copyUserIds(tblCurFacebookList, tblTempFacebookList);
        db.mergeTmpUsers(currentUserId, tblTempFacebookList);
    }

    /**
     * Fetches the users. This method should be invoked in another thread
     *
     * @return status code
     */
    public int fetchUsers() throws AnalyzerException {
        int resultCode = 0;
        db.recreateTmpUserList(currentUserId);
        if (shouldFetch) {
            FriendsRequest request = new FriendsRequest(context, session.getProfile().getAccessToken()
                    , session.getProfile().getSessionKey(), Long.parseLong(currentUserId));
            JsonElement response = request.execute();
            GsonBuilder gson = new GsonBuilder();
            // A response that is not a JSON array of users throws during parsing and also ends as
            // code 7.
            FacebookUser[] users = gson.create().fromJson(response.toString(), FacebookUser[].class);
            db.insertTmpUsers(users, currentUserId);
            cacheUserLists();
            resultCode = 1;
        }
        return resultCode;
    }

    /**
     * Fetches the photos of current user. This method should be invoked in another thread
     *
     * @return status code
     */
    final int fetchPhotos() throws AnalyzerException {
        int resultCode = 0;
        db.recreateTempMediaList(currentUserId);
        if (shouldFetch) {
            PhotosRequest imageRequest = new PhotosRequest(context, session.getProfile().getAccessToken()
                    , session.getProfile().getSessionKey(), Long.parseLong(currentUserId));
            JsonElement imageResponse = imageRequest.execute();
            GsonBuilder gson = new GsonBuilder();
            Photo[] photos = gson.create().fromJson(imageResponse.toString(), Photo[].class);
            // Photos already stored keep their stored likes and comments counts, so insertMedia
            // writes those counts instead of the ones in the response.
            for (Photo photo : photos) {
                Photo p = db.getPhoto(currentUserId, photo.getPid());
                if (p != null) {
                    photo.setLikesCount(p.getLikesCount());
                    photo.setCommentsCount(p.getCommentsCount());
                }
            }
            db.insertMedia(photos, currentUserId);
            // The temporary media is committed only after every fetched photo has been inserted.
            db.commitTempMedia(currentUserId);
            resultCode = 1;
        }
        return resultCode;
    }
}
