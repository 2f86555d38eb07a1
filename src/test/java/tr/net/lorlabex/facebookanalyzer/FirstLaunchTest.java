package tr.net.lorlabex.facebookanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;
import android.widget.Button;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tr.net.lorlabex.facebookanalyzer.activity.MainAuthenticatorActivity;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void firstLaunchWithoutUserShowsLoginScreen() {
        MainAuthenticatorActivity activity = Robolectric.buildActivity(MainAuthenticatorActivity.class).setup().get();

        Button login = activity.findViewById(R.id.btnMainLogin);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals("Login", login.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("ue"));
        assertNotNull(notifications.getNotificationChannel("remote_notification"));

        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("announcement_en"));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("topic_facebook_user_eng"));
    }
}
