/*
 * Robolectric tests of UserEngagementService, EngagementAnalyzer and
 * FacebookFirebaseMessagingService against the FacebookData set. setUp signs in the data's owner,
 * opens MainActivity and waits until the Facebook update finishes, so every test starts with the
 * owner's photos loaded. Likes and comments are read back from the database by photo id and
 * notifications from the shadow NotificationManager, while scoped preferences under the ue scope
 * drive the resume and in-progress checks. Several tests poll with waitUntil because analysis runs
 * off the test thread.
 */
package tr.net.lorlabex.facebookanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.firebase.messaging.RemoteMessage;

import standin.facebook.FacebookData;
import tr.net.lorlabex.facebookanalyzer.activity.MainActivity;
import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.service.FacebookFirebaseMessagingService;
import tr.net.lorlabex.facebookanalyzer.service.UserEngagementService;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;
import tr.net.lorlabex.facebookanalyzer.util.EngagementAnalyzer;
import tr.net.lorlabex.facebookanalyzer.util.Utils;

/** Engagement analysis in the background and push messages. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * The owner's id as the string key for database rows and preferences.
     */
    private static final String UID = String.valueOf(FacebookData.OWNER);
    @Rule
    public final TestSupport.StandIn facebook = new TestSupport.StandIn();
    private Context context;
    private AnalyzerDatabase database;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn(FacebookData.OWNER_EMAIL, FacebookData.OWNER_PASSWORD);
        context = RuntimeEnvironment.getApplication();
        database = AnalyzerDatabase.getInstance(context);
        prefs = AppPreferences.getInstance(context);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the update MainActivity starts, so its writes do not overlap a test's own.
        TestSupport.waitUntil(() -> !prefs.getFacebookUpdateInProgress());
    }

    private int likes(String objectId) {
        // Photo rows carry the 100001_1_ prefix before the object id, so likes("5001") reads row
        // 100001_1_5001.
        return database.getPhoto(UID, "100001_1_" + objectId).getLikesCount();
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The shown notification with this title; their order follows their random ids. */
    private Notification notification(String title) {
        for (Notification n : notifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        // Fails the test at once when no shown notification carries the title.
        throw new AssertionError("no notification " + title);
    }

    private void waitForAnalysisEnd() throws InterruptedException {
        // Done needs both a recorded last update time and a cleared in_progress flag; the flag
        // alone is already clear before a first run starts.
        TestSupport.waitUntil(() -> prefs.getUserEngagementLastUpdateTime(UID) != null
                && !prefs.getScopedBoolean(UID, "ue", "in_progress"));
    }

    private String minutesAgo(int minutes) {
        // The long literal keeps the product a long; 300 minutes become 18,000,000 ms subtracted
        // from now, then formatted with Utils.formatDateTime.
        return Utils.formatDateTime(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    @Test
    public void engagementServiceCountsEveryPageNotifiesAndReschedules() throws Exception {
        ServiceController<UserEngagementService> service = Robolectric.buildService(UserEngagementService.class).create().startCommand(0, 1);
        // The single notification marks the end of the run; the counts below are read only after
        // it.
        TestSupport.waitUntil(() -> notifications().size() == 1);

        // 506 likes on the popular photo require every likers page to be counted, not only the
        // first.
        assertEquals(506, likes(FacebookData.POPULAR_PHOTO));
        assertEquals(1, database.getPhoto(UID, "100001_1_" + FacebookData.POPULAR_PHOTO).getCommentsCount());
        assertEquals(4, likes("5001"));
        // First row of the statistics read from offset 0, 25 rows; grace must lead with two likes
        // and two comments.
        FriendStats top = database.getStatisticUsers(UID, 0, 25, 0, false, true).get(0);
        assertEquals("grace", top.getUsername());
        assertEquals(2, top.getLikesCount());
        assertEquals(2, top.getCommentsCount());
        // Three friends and the 505 fans of the second likers page; the owner is not counted.
        assertEquals(508, database.countRows("CUR_USER_STATISTICS_" + UID));
        assertEquals(context.getString(R.string.userEngagementFinished),
                notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // Destroying the service leaves an alarm that must fall within a minute of 55 minutes from
        // now.
        service.destroy();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        long expected = System.currentTimeMillis() + 55 * 60000L;
        assertTrue(Math.abs(alarm.getTriggerAtMs() - expected) < 60000L);
    }

    @Test
    public void runResumesAtSavedPhotoAndSkipsRecentUsers() throws Exception {
        // A saved PROCESSED_MEDIA_COUNT of 2 makes the run resume past the first two photos: 5001
        // is counted, the popular photo stays at 0, and the counter is reset to 0 at the end.
        database.setUserColumn(UID, 2, "PROCESSED_MEDIA_COUNT");
        Robolectric.buildService(UserEngagementService.class).create().startCommand(0, 1);
        waitForAnalysisEnd();
        assertEquals(4, likes("5001"));
        assertEquals(0, likes(FacebookData.POPULAR_PHOTO));
        assertEquals(0, database.getUserInt(UID, "PROCESSED_MEDIA_COUNT"));

        // A new like by the owner's id plus 4 shows whether a later run re-reads photo 5001.
        facebook.server().data.addLike("5001", FacebookData.OWNER + 4);
        EngagementAnalyzer analyzer = EngagementAnalyzer.getInstance(database, context);
        // With the last update 200 minutes ago the new like is not counted and 4 stays; at 300
        // minutes it is and 5 results, so the rerun threshold lies between the two.
        prefs.setUserEngagementLastUpdateTime(UID, minutesAgo(200));
        analyzer.analyzeUser(database.getUser(UID));
        assertEquals(4, likes("5001"));
        prefs.setUserEngagementLastUpdateTime(UID, minutesAgo(300));
        analyzer.analyzeUser(database.getUser(UID));
        assertEquals(5, likes("5001"));
    }

    @Test
    public void checkpointCountsThePhotoJustProcessed() throws Exception {
        // One second of latency per request holds the run inside its second photo long enough to
        // read the checkpoint.
        facebook.server().latencyMs = 1000;
        Thread run = new Thread(() -> EngagementAnalyzer.getInstance(database, context).analyzeUser(database.getUser(UID)));
        run.start();
        // Read while the run still waits on the second photo, as a run that dies there leaves it.
        TestSupport.waitUntil(() -> database.getUserInt(UID, "PROCESSED_MEDIA_COUNT") > 0);
        // The first stored value must be 1, meaning the checkpoint counts a photo only after it
        // completes.
        assertEquals(1, database.getUserInt(UID, "PROCESSED_MEDIA_COUNT"));
        // Latency back to 0 lets the rest of the run finish before join.
        facebook.server().latencyMs = 0;
        run.join();
    }

    private FacebookFirebaseMessagingService messaging() {
        return Robolectric.buildService(FacebookFirebaseMessagingService.class).create().get();
    }

    /**
     * Arguments alternate key and value; an odd count throws at keyValues[i + 1].
     */
    private static RemoteMessage message(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    @Test
    public void pushedLinesAndContentBecomeNotificationsThatMainActsOn() throws Exception {
        messaging().onMessageReceived(message("title", "News", "line1", "first", "line3", "third", "line16", "no"));
        Notification lines = notification("News");
        // line1 and line3 become big-text lines joined by a newline, while line16 is left out.
        assertEquals("first\nthird", lines.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        messaging().onMessageReceived(message("title", "Hi", "content", "Open", "link", "https://example.com/x",
                "detailed_content", "ignored"));
        Notification content = notification("Hi");
        // The saved intent behind the content PendingIntent must open MainActivity without the
        // detailed_content extra.
        Intent opened = shadowOf(content.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(opened.hasExtra("detailed_content"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        Intent view = shadowOf(main).getNextStartedActivity();
        // Skips other started activities until the ACTION_VIEW one that carries the link.
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) {
            view = shadowOf(main).getNextStartedActivity();
        }
        assertEquals("https://example.com/x", view.getDataString());

        // A later push, the first one untapped, carries only its own extra when tapped.
        messaging().onMessageReceived(message("title", "Later", "content", "Read", "detailed_content", "Long text"));
        Intent detailed = shadowOf(notification("Later").contentIntent).getSavedIntent();
        MainActivity later = Robolectric.buildActivity(MainActivity.class, detailed).setup().get();
        // The later push shows its detailed text in a dialog and must start no ACTION_VIEW, so the
        // earlier push's link does not carry over.
        assertEquals("Long text", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        for (Intent next; (next = shadowOf(later).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_VIEW.equals(next.getAction()));
        }
    }

    @Test
    public void pushedActionRunsAnalysisUnlessAFreshRunIsInProgress() throws Exception {
        String started = minutesAgo(2);
        // A run marked in progress and started 2 minutes ago counts as fresh, so the pushed ue
        // action must leave the start time and the last update time untouched.
        prefs.setScopedBoolean(UID, "ue", "in_progress", true);
        prefs.setScopedString(UID, "ue", "start_time", started);
        messaging().onMessageReceived(message("action", "ue", "user_id", UID));
        // A fixed 300 ms wait gives any run started by the push time to write before the checks.
        Thread.sleep(300);
        assertEquals(started, prefs.getScopedString(UID, "ue", "start_time", null));
        assertNull(prefs.getUserEngagementLastUpdateTime(UID));

        // At 9 minutes the in-progress mark counts as stale, so the same action, now without
        // user_id, runs the analysis to its end.
        prefs.setScopedString(UID, "ue", "start_time", minutesAgo(9));
        messaging().onMessageReceived(message("action", "ue"));
        waitForAnalysisEnd();
        assertEquals(4, likes("5001"));
    }
}
