/*
 * Shared helpers for the tests. The StandIn rule drops the singletons and starts the server around
 * each test. The accessors look up the database and preferences for the current app, and waitUntil
 * polls a condition while driving the main looper. The login helpers find the login page inside
 * the dialog and call its JavaScript interface, and started peeks at the next started intent
 * without consuming it.
 */
package tr.net.lorlabex.facebookanalyzer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.facebook.FacebookStandIn;
import tr.net.lorlabex.facebookanalyzer.activity.MainAuthenticatorActivity;
import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.login.LoginPresenter;
import tr.net.lorlabex.facebookanalyzer.util.ApiKeys;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;
import tr.net.lorlabex.facebookanalyzer.util.EngagementAnalyzer;

/**
 * Helpers of the tests. Robolectric keeps static fields between tests of one run while each test
 * gets a new app, so the app's singletons are dropped before each test.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Each listed class must declare a static field named exactly "instance", or getDeclaredField
     * throws and the test fails. Setting it to null makes the next getInstance build a new
     * instance for the current app.
     */
    public static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{AnalyzerDatabase.class, AppPreferences.class, EngagementAnalyzer.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Drops the app's singletons and runs the Facebook stand-in around each test.
     */
    public static class StandIn extends ExternalResource {
        private FacebookStandIn server;

        @Override
        protected void before() throws Exception {
            resetSingletons();
            // The server is started with the app's own API key and secret from ApiKeys.
            server = FacebookStandIn.start(ApiKeys.API_KEY, ApiKeys.APP_SECRET);
        }

        @Override
        protected void after() {
            server.stop();
        }

        public FacebookStandIn server() {
            return server;
        }
    }

    public static AnalyzerDatabase database() {
        return AnalyzerDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    public static AppPreferences prefs() {
        return AppPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 20 seconds; past that, the assertion fails the test with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs callbacks that background work posted to the main thread, and the 20 ms
            // sleep gives those threads time to go on.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle runs callbacks posted along with the change that made the condition true.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the login button and returns the login page of the dialog it opens. */
    public static WebView openLoginPage(MainAuthenticatorActivity activity) {
        activity.findViewById(R.id.btnMainLogin).performClick();
        // Searches the latest dialog's views depth-first and returns the first WebView found.
        return findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Returns null when the tree holds no WebView.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Submits the login page's form, as its JavaScript does. */
    public static void submitLogin(WebView page, String email, String password) {
        ((LoginPresenter) shadowOf(page).getJavascriptInterface("Login")).login(email, password);
    }

    /** Signs in through the login screen and returns the screen, once it has opened the next one. */
    public static MainAuthenticatorActivity signIn(String email, String password) throws InterruptedException {
        MainAuthenticatorActivity activity = Robolectric.buildActivity(MainAuthenticatorActivity.class).setup().get();
        submitLogin(openLoginPage(activity), email, password);
        // Returns as soon as a current user id is stored, without waiting for the next screen to
        // start.
        waitUntil(() -> AppPreferences.getInstance(activity).getCurrentUserId() != null);
        return activity;
    }

    public static <T extends Activity> boolean started(Activity from, Class<T> type) {
        // peek leaves the intent in place, so repeated checks see the same one. A null intent
        // gives false.
        Intent next = shadowOf(from).peekNextStartedActivity();
        return next != null && type.getName().equals(next.getComponent().getClassName());
    }
}
