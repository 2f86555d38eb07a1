/*
 * Turns incoming push data messages into either a local notification or a background engagement
 * task. onMessageReceived looks only at the data map. A "title" key leads to a notification: a
 * multi-line one built from "line1".."line15", or a single tappable one from "content". An
 * "action" key instead runs that action on a worker thread for one user or for every logged-in
 * user. Each action first clears a progress flag that has gone stale in AppPreferences.
 */
package tr.net.lorlabex.facebookanalyzer.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.activity.MainActivity;
import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;
import tr.net.lorlabex.facebookanalyzer.util.EngagementAnalyzer;
import tr.net.lorlabex.facebookanalyzer.util.Utils;

public class FacebookFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        final AnalyzerDatabase database = AnalyzerDatabase.getInstance(this);

        final Map<String, String> data = remoteMessage.getData();

        // Messages whose data map is null or empty fall through with no effect; a notification
        // payload alone shows nothing here.
        if (data != null && data.size() > 0) {

            // "title" takes precedence: a message with both "title" and "action" shows a
            // notification and never runs the action.
            if (data.containsKey("title")) {

                String title = data.get("title");

                if (data.containsKey("line1")) {

                    List<String> lines = new ArrayList<>();

                    // Keys are probed in order from line1 to line15, and missing numbers are
                    // skipped. For example, line1 and line3 alone give two lines with no gap, and
                    // any line16 or later is ignored.
                    for (int i = 1; i <= 15; i++) {
                        addLine(data, lines, i);
                    }

                    // Guards against a message whose line keys all fail to match, though line1
                    // alone is enough to enter this branch.
                    if (lines.size() > 0) {
                        showBundledNotification(title, lines);
                    }

                } else if (data.containsKey("content")) {
                    showNotification(title, data.get("content"), data);
                }

            } else if (data.containsKey("action")) {

                final String action = data.get("action");
                String userId = data.get("user_id");

                // With a user_id, the action runs only if that user exists in the database.
                // Without one, it fans out to every logged-in user, each on its own thread.
                if (userId != null) {

                    final FriendStats user = database.getUser(userId);

                    if (user != null) {
                        handleUserAction(database, user, action);
                    }
                } else {

                    for (FriendStats user : database.getLoggedInUsers()) {
                        handleUserAction(database, user, action);
                    }
                }

            }

        }

    }

    /**
     * Starts a new thread per call, so database and network work stay off the main thread. Several
     * users mean several concurrent threads.
     */
    private void handleUserAction(final AnalyzerDatabase database, final FriendStats user, final String action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs for every action string. Only "ue" goes on to an engagement analysis, so
                // any other action just clears a stale in-progress flag.
                resetStaleProgress(user.getUserId(), action);
                if ("ue".equals(action)) {
                    EngagementAnalyzer.getInstance(database, FacebookFirebaseMessagingService.this).analyzeUser(user);
                }
            }
        }).start();
    }

    // Clears the in-progress flag of a task that started more than 8 minutes ago
    private void resetStaleProgress(String userId, String action) {
        AppPreferences preferences = AppPreferences.getInstance(this);

        // The flag and its start time are stored per user and per action. With no stored start,
        // the epoch default makes the task look long overdue, so the flag gets cleared.
        String startTime = preferences.getScopedString(userId, action,
                "start_time", "1970-01-01 00:00:00");

        if (startTime != null) {
            Date start = Utils.parseDateTime(startTime);
            Date now = new Date();

            if (Utils.minutesBetween(start, now) > 8L) {
                preferences.setScopedBoolean(userId, action,
                        "in_progress", false);
            }
        }
    }

    /**
     * Copies one numbered line if present; a key whose value is null is still added as null.
     */
    private void addLine(Map<String, String> data, List<String> lines, int lineNo) {
        if (data.containsKey("line" + lineNo)) {
            lines.add(data.get("line" + lineNo));
        }
    }

    /**
     * Posts the collected lines as one expanded text notification. It has no content intent and no
     * auto-cancel, unlike showNotification.
     */
    private void showBundledNotification(String title, List<String> lines) {
        String content = getInboxStyleContent(lines);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "remote_notification")

                .setSmallIcon(R.drawable.ic_facebook_analyzer_white)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Derives a pseudo-random id instead of the fixed 1346 used by showNotification. Each
        // bundled notification then usually appears beside earlier ones rather than replacing
        // them.
        double random = 100000 % Math.random() * Integer.MAX_VALUE;

        notificationManager.notify((int) random / 2 + 1346, builder.build());
    }

    /**
     * Joins the lines with newlines but no trailing one; for example ["a", "b"] gives "a\nb", and
     * an empty list gives "".
     */
    private String getInboxStyleContent(List<String> lines) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);

            builder.append(line);

            if (i < lines.size() - 1) {
                builder.append("\n");
            }
        }

        return builder.toString();
    }

    /**
     * Opens MainActivity on tap, carrying at most one extra. package_name wins over link, and link
     * wins over detailed_content.
     */
    private void showNotification(String title, String content, Map<String, String> data) {

        Intent intent = new Intent(this, MainActivity.class);

        if (data != null && data.size() > 0) {

            if (data.containsKey("package_name")) {

                intent.putExtra("package_name", data.get("package_name"));

            } else if (data.containsKey("link")) {

                intent.putExtra("link", data.get("link"));

            } else if (data.containsKey("detailed_content")) {

                intent.putExtra("detailed_content", data.get("detailed_content"));
            }

        }

        // If MainActivity is already in the task, the activities above it are closed so the
        // existing instance receives the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The fixed request code plus FLAG_ONE_SHOT makes this intent usable for only one launch;
        // FLAG_CANCEL_CURRENT drops the pending one of a replaced notification, so a tap carries
        // only this message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 331279, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this, "remote_notification")

                .setSmallIcon(R.drawable.ic_facebook_analyzer_white)
                .setContentTitle(title)
                .setContentText(content)

                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id makes each new single notification replace the previous one instead of
        // stacking.
        notificationManager.notify(1346, notiBuilder.build());
    }
}
