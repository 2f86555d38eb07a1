/*
 * analyzeUser sets the per-user guard and calls syncUser, which runs only when the stored progress
 * time is stale. syncUser loads the saved statistics map and the resume index. For each remaining
 * photo, fetchPhotoEngagement pages the feedback endpoint through fetchEngagementPage until both
 * cursor chains end, adding one to a person's likes or comments for every node. saveProgress
 * checkpoints the index and the whole map, and when every photo is done the statistics are
 * committed and the index reset. One map belongs to each run and is passed down by reference, so
 * all helpers write into it.
 */
package tr.net.lorlabex.facebookanalyzer.util;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.entitygson.Photo;
import tr.net.lorlabex.facebookanalyzer.exception.AnalyzerException;
import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.model.PagingInfo;
import tr.net.lorlabex.facebookanalyzer.model.UserEngagement;
import tr.net.lorlabex.facebookanalyzer.service.request.NodeFeedbackRequest;

/**
 * Counts the likes and comments that others left on a user's stored photos. Progress resumes from
 * a saved media index. A run marks the user's scoped ("ue") in_progress flag and start_time, and
 * a user whose run is in progress is skipped.
 */
public class EngagementAnalyzer {

    private static EngagementAnalyzer instance;
    private final AnalyzerDatabase database;
    private final AppPreferences preferences;
    private final Context context;

    private EngagementAnalyzer(AnalyzerDatabase database, Context context) {
        this.database = database;
        this.context = context.getApplicationContext();
        this.preferences = AppPreferences.getInstance(context);
    }

    /**
     * The database and context of the first call are kept; arguments of later calls are ignored.
     */
    public static synchronized EngagementAnalyzer getInstance(AnalyzerDatabase database, Context context) {
        if (instance == null) {
            instance = new EngagementAnalyzer(database, context);
        }
        return instance;
    }

    /**
     * The check and the set share one synchronized block, so two threads on this instance cannot
     * both start the same user. The flag is stored in preferences, and finally clears it even when
     * syncUser throws.
     */
    public void analyzeUser(FriendStats user) {
        String userId = user.getUserId();
        synchronized (this) {
            if (preferences.getScopedBoolean(userId, "ue", "in_progress")) {
                return;
            }
            preferences.setScopedBoolean(userId, "ue", "in_progress", true);
            preferences.setScopedString(userId, "ue", "start_time", Utils.getCurrentDateTime());
        }
        try {
            syncUser(user);
        } finally {
            preferences.setScopedBoolean(userId, "ue", "in_progress", false);
        }
    }

    private void syncUser(FriendStats user) {

        // A user is skipped unless the last saved progress is missing or older than 240 minutes.
        if (needsRefresh(user.getUserId())) {

            database.createUserData(user.getUserId());

            HashMap<String, UserEngagement> userEngagements
                    = database.getStatistics(user.getUserId());

            // The row count of the current media table is the total that decides, further down,
            // whether this run finished the list.
            int mediaCount = database.countRows("CUR_MEDIA_LISTS_" + user.getUserId());
            // PROCESSED_MEDIA_COUNT is the resume point: photos before it were counted in an
            // earlier run. Counts carry over because the map starts from the saved statistics.
            int startIndex = database.getUserInt(user.getUserId(), "PROCESSED_MEDIA_COUNT");
            // Counts photos finished in this run; startIndex + current is the absolute position of
            // the next photo.
            int current = 0;

            List<Photo> photos = database.getPhotos(user.getUserId(), startIndex, Integer.MAX_VALUE);

            try {

                for (Photo photo : photos) {

                    fetchPhotoEngagement(user, photo, userEngagements);

                    // A checkpoint is written after the 1st, 31st, 61st photo and so on. It records
                    // the number of photos processed, the one just processed included.
                    if (current % 30 == 0) {
                        // Example: with startIndex 10, the first photo saves 11 and the photo at
                        // current 30 saves 41.
                        saveProgress(startIndex + current + 1, userEngagements, user.getUserId());
                    }

                    current++;

                }

                // This save always records every photo processed in this run.
                saveProgress(startIndex + current, userEngagements, user.getUserId());

                // Once the whole list is processed, the resume point is reset to 0, the statistics
                // are committed, and the notification is shown only if the user's flag is set.
                if (startIndex + current >= mediaCount) {

                    // Reached when, for example, 10 photos were counted before and 90 now with 100
                    // rows in the media table, since 100 >= 100. A saved index already past the
                    // row count also lands here.
                    database.setUserColumn(user.getUserId(), 0, "PROCESSED_MEDIA_COUNT");
                    database.commitStatistics(user.getUserId());
                    database.recreateStatisticsTable(user.getUserId(), "TMP_USER_STATISTICS");

                    if (database.getUserFlag(user.getUserId(), "SHOW_USER_ENGAGEMENTS_NOTIF")) {
                        showCompletionNotification(user.getFullName());
                    }

                }

            } catch (Exception e) {
                // Work done so far is saved, so the next run resumes at startIndex + current.
                preferences.setFacebookUpdateInProgress(false);
                // The photo that failed is not included in current, so the next run starts with
                // it; saveProgress also stamps the time, so that run waits out the 240 minutes.
                saveProgress(startIndex + current, userEngagements, user.getUserId());
            }

        }

    }

    /**
     * Each photo gets its own PagingInfo, so cursors and feedback id never carry over between
     * photos, and the do-while always makes at least one request.
     */
    private void fetchPhotoEngagement(FriendStats user,
                                      Photo photo,
                                      HashMap<String, UserEngagement> userEngagements)
            throws AnalyzerException {

        // Both cursors start with the "initial-cursor" marker, so the first request is keyed by the
        // photo's object id.
        PagingInfo pagingInfo = new PagingInfo("initial-cursor", "initial-cursor", null, photo.getObject_id());

        // Pages until both likers and comments are exhausted
        do {

            // Each page advances only the cursors it returned, the likers cursor and the comments
            // cursor. The loop ends only when both are "no-cursor".
            fetchEngagementPage(user, photo, pagingInfo, userEngagements);

        } while (!"no-cursor".equals(pagingInfo.likersCursor) || !"no-cursor".equals(pagingInfo.commentsCursor));

    }

    private void fetchEngagementPage(FriendStats user,
                                     Photo photo,
                                     PagingInfo pagingInfo,
                                     HashMap<String, UserEngagement> userEngagements)
            throws AnalyzerException {

        // A new request is built for every page from the same pagingInfo object, whose cursors the
        // previous page advanced.
        NodeFeedbackRequest request = new NodeFeedbackRequest(user.getProfile().getAccessToken(), pagingInfo);

        JsonElement result = request.execute();

        if (result != null) {

            JsonObject mediaNode = result.getAsJsonObject();

            // The first response is keyed by the photo's object id. Later responses are keyed by
            // the feedback id that the previous page stored in feedbackId.
            String id = pagingInfo.hasInitialCursor() ? photo.getObject_id() : pagingInfo.feedbackId;

            if (mediaNode.has(id)) {

                mediaNode = mediaNode.get(id).getAsJsonObject();

                // Without a "feedback" wrapper, the node itself is expected to hold id, comments
                // and likers.
                if (mediaNode.has("feedback")) {
                    mediaNode = mediaNode.get("feedback").getAsJsonObject();
                }

                // Read before the sub-nodes but stored into feedbackId only after them; a node
                // without id throws, which syncUser catches and treats as a failed run.
                String nextId = mediaNode.get("id").getAsString();

                if (mediaNode.has("comments")) {

                    JsonObject comments = mediaNode.get("comments").getAsJsonObject();

                    // The total comment count is stored only from the first page, while the comments
                    // cursor still holds the initial marker.
                    if ("initial-cursor".equals(pagingInfo.commentsCursor)) {
                        database.updateMediaColumn(user.getUserId(),
                                photo.getPid(),
                                comments.get("count").getAsInt(),
                                "COMMENTS_COUNT");
                    }

                    // nodes is required whenever comments is present.
                    countCommentAuthors(user, userEngagements, comments.get("nodes").getAsJsonArray());

                    // The cursor advances only after the initial-cursor test above; that order is
                    // what keeps the total count to the first page.
                    readCommentsPage(pagingInfo, comments);

                }

                if (mediaNode.has("likers")) {

                    JsonObject likers = mediaNode.get("likers").getAsJsonObject();

                    // The total like count is stored only from the first page, while the likers
                    // cursor still holds the initial marker.
                    if ("initial-cursor".equals(pagingInfo.likersCursor)) {
                        database.updateMediaColumn(user.getUserId(),
                                photo.getPid(),
                                likers.get("count").getAsInt(),
                                "LIKES_COUNT");
                    }

                    countLikers(user, userEngagements, likers.get("nodes").getAsJsonArray());

                    readLikesPage(pagingInfo, likers);

                }

                // Only reached when the node was found; otherwise feedbackId keeps its old value.
                pagingInfo.feedbackId = nextId;

            }

        }

    }

    /**
     * Sets the likers cursor. It takes end_cursor only when has_next_page is true. A
     * missing page_info, flag or end_cursor ends likes paging with "no-cursor".
     */
    private void readLikesPage(PagingInfo pagingInfo, JsonObject likers) {
        // Example: page_info {has_next_page: true, end_cursor: "abc"} sets "abc"; {has_next_page:
        // false} sets "no-cursor".
        if (likers.has("page_info")) {
            JsonObject pageInfo = likers.get("page_info").getAsJsonObject();

            if (pageInfo.has("has_next_page")) {

                if (pageInfo.get("has_next_page").getAsBoolean()) {

                    String endCursor = pageInfo.has("end_cursor") ? pageInfo.get("end_cursor").getAsString() : "no-cursor";

                    pagingInfo.likersCursor = endCursor;
                } else {
                    pagingInfo.likersCursor = "no-cursor";
                }
            } else {
                pagingInfo.likersCursor = "no-cursor";
            }
        } else {
            pagingInfo.likersCursor = "no-cursor";
        }
    }

    /**
     * Same rules as readLikesPage, but for the comments cursor.
     */
    private void readCommentsPage(PagingInfo pagingInfo, JsonObject comments) {
        if (comments.has("page_info")) {
            JsonObject pageInfo = comments.get("page_info").getAsJsonObject();

            if (pageInfo.has("has_next_page")) {

                if (pageInfo.get("has_next_page").getAsBoolean()) {

                    String endCursor = pageInfo.has("end_cursor") ? pageInfo.get("end_cursor").getAsString() : "no-cursor";

                    pagingInfo.commentsCursor = endCursor;
                } else {
                    pagingInfo.commentsCursor = "no-cursor";
                }
            } else {
                pagingInfo.commentsCursor = "no-cursor";
            }
        } else {
            pagingInfo.commentsCursor = "no-cursor";
        }
    }

    /**
     * Adds one per comment to its author's count, so three comments from one person add 3. Nodes
     * without an author and the profile owner's own comments are skipped.
     */
    private void countCommentAuthors(FriendStats user,
                                     HashMap<String, UserEngagement> userEngagements,
                                     JsonArray nodes) {
        // Each node must be a JSON object, and an author present must carry an id, or the call
        // throws.
        for (JsonElement n : nodes) {

            if (n.getAsJsonObject().has("author")) {

                String fromId = n.getAsJsonObject().get("author").getAsJsonObject().get("id").getAsString();

                // Ids are compared as strings, so the owner is excluded only when the author id
                // has the same text as getUserId.
                if (!fromId.equals(user.getUserId())) {

                    // One map entry holds both counts, so a friend who likes and comments has a
                    // single record.
                    UserEngagement userEngagement = userEngagements.get(fromId);

                    if (userEngagement == null) {
                        userEngagement = new UserEngagement();
                        userEngagement.setCommentsCount(1);
                        userEngagements.put(fromId, userEngagement);
                    } else {
                        userEngagement.setCommentsCount(userEngagement.getCommentsCount() + 1);
                        userEngagements.put(fromId, userEngagement);
                    }

                }

            }
        }
    }

    /**
     * Adds one like per liker node. Every node must carry an "id", and the profile owner is
     * excluded.
     */
    private void countLikers(FriendStats user,
                             HashMap<String, UserEngagement> userEngagements,
                             JsonArray nodes) {

        for (JsonElement n : nodes) {

            // Unlike a comment node without an author, a liker node without id throws instead of
            // being skipped.
            String fromId = n.getAsJsonObject().get("id").getAsString();

            if (!fromId.equals(user.getUserId())) {

                UserEngagement userEngagement = userEngagements.get(fromId);

                if (userEngagement == null) {
                    userEngagement = new UserEngagement();
                    userEngagement.setLikesCount(1);
                    userEngagements.put(fromId, userEngagement);
                } else {
                    userEngagement.setLikesCount(userEngagement.getLikesCount() + 1);
                    userEngagements.put(fromId, userEngagement);
                }
            }
        }
    }

    /**
     * The timestamp is written first, so needsRefresh skips this user for 240 minutes even if the
     * run then fails. The whole in-memory map is written each time.
     */
    private void saveProgress(int current, HashMap<String, UserEngagement> userEngagements, String userId) {
        // current becomes the next run's startIndex, so it counts photos from the start of the
        // list, not from this run.
        preferences.setUserEngagementLastUpdateTime(userId, Utils.getCurrentDateTime());
        database.setUserColumn(userId, current, "PROCESSED_MEDIA_COUNT");
        database.recreateStatisticsTable(userId, "TMP_USER_STATISTICS");
        database.saveStatistics(userId, userEngagements);
    }

    /**
     * Example: a last update 300 minutes old passes the check, but exactly 240 minutes does not,
     * since the test is strictly greater. A stored string that parses to null counts as missing.
     */
    private boolean needsRefresh(String userId) {

        String lastUpdateTime = preferences.getUserEngagementLastUpdateTime(userId);
        Date lastUpdate = null;
        if (lastUpdateTime != null) {
            lastUpdate = Utils.parseDateTime(lastUpdateTime);
        }

        // A missing stored time always triggers a refresh.
        if (lastUpdate == null ||
                Utils.minutesBetween(new Date(), lastUpdate) > 240L) {
            return true;
        }

        return false;
    }

    private void showCompletionNotification(String username) {

        // Posts on the "ue" channel; the text is "@" followed by the name passed in, which
        // syncUser takes from getFullName.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ue")

                .setSmallIcon(R.drawable.ic_facebook_analyzer_white)
                .setContentTitle(context.getString(R.string.userEngagementFinished))
                .setStyle(new NotificationCompat.BigTextStyle().bigText("@".concat(username)))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // The id changes from call to call, so completion notices for different users usually do
        // not replace each other.
        double random = 1000000 % Math.random() * Integer.MAX_VALUE;

        // The cast binds before the division, so the division is on an int. Math.random() is below
        // 1 and the remainder is below it, so random stays below Integer.MAX_VALUE and the id is
        // 165629 or more. Example: random 1000.0 gives 500 + 165629 = 166129. If Math.random()
        // returns 0.0, the remainder is NaN, the cast gives 0, and the id is 165629.
        notificationManager.notify((int) random / 2 + 165629, builder.build());
    }
}
