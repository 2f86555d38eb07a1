/*
 * Checks what a fresh install shows on its first launch, without the Facebook server: the login
 * screen, the notification channels and messaging topics set up at launch, and the version page,
 * which appears only once for a given version.
 */
package tr.net.lorlabex.facebookanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tr.net.lorlabex.facebookanalyzer.activity.MainAuthenticatorActivity;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Before
    public void setUp() throws Exception {
        // This class does not use the StandIn rule, which would otherwise drop the singletons, so
        // it drops them itself.
        TestSupport.resetSingletons();
    }

    @Test
    public void firstLaunchWithoutUserShowsLoginScreen() {
        MainAuthenticatorActivity activity = Robolectric.buildActivity(MainAuthenticatorActivity.class).setup().get();

        Button login = activity.findViewById(R.id.btnMainLogin);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals("Login", login.getText().toString());
        // With no stored user, no other screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Both notification channels already exist after the first launch.
        assertNotNull(notifications.getNotificationChannel("ue"));
        assertNotNull(notifications.getNotificationChannel("remote_notification"));

        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("announcement_en"));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("topic_facebook_user_eng"));
    }

    @Test
    public void versionPageShowsOnceForAVersion() {
        // The first launch shows the version page from the app's assets, and its close button
        // dismisses the dialog.
        Robolectric.buildActivity(MainAuthenticatorActivity.class).setup();
        Dialog version = ShadowDialog.getLatestDialog();
        WebView page = version.findViewById(R.id.wvVersionInfoDialog);
        assertEquals("file:///android_asset/version_info.htm", shadowOf(page).getLastLoadedUrl());
        version.findViewById(R.id.btnVersionInfoCloseDialog).performClick();
        assertFalse(version.isShowing());

        Robolectric.buildActivity(MainAuthenticatorActivity.class).setup();
        // Shown dialogs are counted over the whole test; the count is still 1 after a second
        // launch, so the page was not shown again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
