/*
 * Runs the app's Facebook jobs from start to end against the server that the StandIn rule starts
 * for each test. Most tests sign in through the login screen with TestSupport.signIn, open
 * MainActivity and then poll the update-in-progress preference with waitUntil until the background
 * load ends. They then check database rows, stored preferences and the home counters. Between
 * loads a test changes the server's data (unfriend, befriend) or stops the server, and then starts
 * a refresh from the menu.
 */
package tr.net.lorlabex.facebookanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.facebook.FacebookData;
import tr.net.lorlabex.facebookanalyzer.activity.MainActivity;
import tr.net.lorlabex.facebookanalyzer.activity.MainAuthenticatorActivity;
import tr.net.lorlabex.facebookanalyzer.fragment.HomeFragment;
import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.service.UserEngagementService;

/** Sign in, loads of friends and photos, friend changes and log out, against the Facebook stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookJobsTest {
    /**
     * The owner's numeric id as text. This is the form used as the database user key, as the
     * current user id in preferences and as the suffix of per-user tables such as
     * CUR_MEDIA_LISTS_.
     */
    private static final String OWNER = String.valueOf(FacebookData.OWNER);
    /**
     * Runs before each test, dropping the app's singletons and starting the server. Tests reach
     * the server through facebook.server() to edit its data, count logouts or stop it.
     */
    @Rule
    public final TestSupport.StandIn facebook = new TestSupport.StandIn();

    /** Opens MainActivity for the signed-in user and waits until its Facebook update ends. */
    private MainActivity openMain() throws InterruptedException {
        // setup() runs create through resume, and the load begins during that. The wait below is
        // therefore needed before any counter is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> !TestSupport.prefs().getFacebookUpdateInProgress());
        return main;
    }

    private HomeFragment home(MainActivity main) {
        // Tests call this again after popping the back stack instead of keeping a reference from
        // before.
        return (HomeFragment) main.getFragmentManager().findFragmentByTag("HOME_FRAGMENT");
    }

    private String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void signInStoresTheUserAndOpensMain() throws Exception {
        // signIn returns once a current user id is stored, which can come before MainActivity is
        // started, so the next line waits for that start as well.
        MainAuthenticatorActivity activity = TestSupport.signIn(FacebookData.OWNER_EMAIL, FacebookData.OWNER_PASSWORD);
        TestSupport.waitUntil(() -> TestSupport.started(activity, MainActivity.class));

        assertEquals(OWNER, TestSupport.prefs().getCurrentUserId());
        FriendStats user = TestSupport.database().getUser(OWNER);
        assertEquals(FacebookData.OWNER_EMAIL, user.getProfile().getEmail());
        assertNotNull(user.getProfile().getSessionKey());
        assertNotNull(user.getProfile().getSecret());
        assertNotNull(user.getProfile().getAccessToken());
        assertEquals("Ada Lovelace", user.getFullName());
        assertEquals("ada", user.getUsername());
        // The picture URL is built from the graph address, the owner id and "/picture".
        assertEquals("https://graph.facebook.com/" + OWNER + "/picture", user.getPictureUrl());
        assertTrue(facebook.server().hasSessions(FacebookData.OWNER));
        // Signing in alone stores no friends; the friend load runs only once MainActivity itself
        // is built, which Robolectric does not do for a started intent.
        assertEquals(0, TestSupport.database().countCurrentUsers(OWNER, null));
    }

    @Test
    public void wrongPasswordShowsThePageAgainWithTheMessage() throws Exception {
        // The activity is built by hand because signIn would wait for a current user id that a
        // wrong password never stores, and it would time out.
        MainAuthenticatorActivity activity = Robolectric.buildActivity(MainAuthenticatorActivity.class).setup().get();
        WebView page = TestSupport.openLoginPage(activity);
        TestSupport.submitLogin(page, FacebookData.OWNER_EMAIL, "wrong");
        // The page is reloaded with the error message after '#', URL-encoded, so spaces arrive as
        // %20.
        TestSupport.waitUntil(() -> shadowOf(page).getLastLoadedUrl().contains("#"));

        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("#Invalid%20username%20or%20password"));
        assertTrue(TestSupport.database().getLoggedInUsers().isEmpty());
        assertNull(TestSupport.prefs().getCurrentUserId());
        assertFalse(TestSupport.started(activity, MainActivity.class));
    }

    @Test
    public void returningUserOpensMainDirectly() throws Exception {
        TestSupport.signIn(FacebookData.OWNER_EMAIL, FacebookData.OWNER_PASSWORD);

        // A second login screen finds the stored user and starts MainActivity during setup. The
        // missing tag and click listener on the button show that the login wiring was skipped.
        MainAuthenticatorActivity later = Robolectric.buildActivity(MainAuthenticatorActivity.class).setup().get();
        assertTrue(TestSupport.started(later, MainActivity.class));
        assertNull(later.findViewById(R.id.btnMainLogin).getTag());
        assertFalse(later.findViewById(R.id.btnMainLogin).hasOnClickListeners());
    }

    @Test
    public void firstLoadStoresFriendsAndPhotos() throws Exception {
        TestSupport.signIn(FacebookData.OWNER_EMAIL, FacebookData.OWNER_PASSWORD);
        MainActivity main = openMain();

        HomeFragment home = home(main);
        // On the first load every friend is counted as current and none as new or lost, since
        // there is no earlier list to compare with.
        assertEquals("6", text(home.getAllFriendsText()));
        assertEquals("0", text(home.getNewFriendsText()));
        assertEquals("0", text(home.getLostFriendsText()));
        assertEquals(3, TestSupport.database().countRows("CUR_MEDIA_LISTS_" + OWNER));
        assertTrue(TestSupport.database().getUser(OWNER).isFirstLoginMade());
    }

    @Test
    public void laterLoadShowsNewAndLostFriends() throws Exception {
        TestSupport.signIn(FacebookData.OWNER_EMAIL, FacebookData.OWNER_PASSWORD);
        MainActivity main = openMain();
        // One friend leaves and one joins, so the total stays 6 - 1 + 1 = 6 while the new and lost
        // counters each become 1.
        facebook.server().data.unfriend(FacebookData.OWNER, FacebookData.OWNER + 1);
        facebook.server().data.befriend(FacebookData.OWNER, 100008L);

        // The refresh starts a second load, which compares its answer with the friend list stored
        // by the first one.
        shadowOf(main).clickMenuItem(R.id.menuRefresh);
        TestSupport.waitUntil(() -> !TestSupport.prefs().getFacebookUpdateInProgress());

        HomeFragment home = home(main);
        assertEquals("1", text(home.getNewFriendsText()));
        assertEquals("1", text(home.getLostFriendsText()));
        assertEquals("6", text(home.getAllFriendsText()));

        assertEquals("Ken Thompson", openList(main, R.id.cvHomeNewFriends));
        main.getFragmentManager().popBackStackImmediate();
        // Back home, the stored counters are shown again and nothing is loaded; a load started
        // here would have reported within the second waited.
        Thread.sleep(1000);
        TestSupport.waitUntil(() -> !text(home(main).getLostFriendsTotalText()).isEmpty());
        assertEquals("1", text(home(main).getNewFriendsText()));
        assertEquals("1", text(home(main).getLostFriendsText()));
        assertEquals("Alan Turing", openList(main, R.id.cvHomeLostFriends));
    }

    @Test
    public void engagementAnalysisStartsOnceTheLoadHasEnded() throws Exception {
        TestSupport.signIn(FacebookData.OWNER_EMAIL, FacebookData.OWNER_PASSWORD);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).create();
        // Right after create the load is still pending, so the engagement service has not been
        // started yet.
        assertNull(shadowOf(first.get()).getNextStartedService());
        first.start().postCreate(null).resume().visible();
        TestSupport.waitUntil(() -> !TestSupport.prefs().getFacebookUpdateInProgress());
        // Once the load ends, UserEngagementService is the next started service.
        assertEquals(UserEngagementService.class.getName(), shadowOf(first.get()).getNextStartedService().getComponent().getClassName());

        // With nothing to load, the analysis starts at once.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(UserEngagementService.class.getName(), shadowOf(later).getNextStartedService().getComponent().getClassName());
    }

    /** Taps a home card and returns the name in the only row of the list it opens. */
    private String openList(MainActivity main, int card) {
        home(main).getView().findViewById(card).performClick();
        // Idling the main looper lets the click's fragment transaction commit, so the list
        // fragment can be found by its tag.
        ShadowLooper.idleMainLooper();
        Fragment list = main.getFragmentManager().findFragmentByTag("USER_RELATION_FRAGMENT");
        RecyclerView rows = list.getView().findViewById(R.id.rvUserList);
        assertEquals(1, rows.getAdapter().getItemCount());
        // getChildAt(0) is the first laid-out row, which the assertion above shows is the only
        // one.
        return text(rows.getChildAt(0).findViewById(R.id.tvUserFullName));
    }

    @Test
    public void failedLoadReportsNetworkProblemAndKeepsData() throws Exception {
        TestSupport.signIn(FacebookData.OWNER_EMAIL, FacebookData.OWNER_PASSWORD);
        MainActivity main = openMain();
        // With the server stopped, the refresh's requests fail.
        facebook.server().stop();

        shadowOf(main).clickMenuItem(R.id.menuRefresh);
        TestSupport.waitUntil(() -> !TestSupport.prefs().getFacebookUpdateInProgress());

        // The failure is reported as a network problem. The friend total and stored photo rows
        // keep the values from the first load, so a failed load does not clear data.
        assertEquals(main.getString(R.string.network_problem), ShadowToast.getTextOfLatestToast());
        assertEquals("6", text(home(main).getAllFriendsText()));
        assertEquals(3, TestSupport.database().countRows("CUR_MEDIA_LISTS_" + OWNER));
    }

    @Test
    public void logoutEndsTheSessionAndShowsLogin() throws Exception {
        TestSupport.signIn(FacebookData.OWNER_EMAIL, FacebookData.OWNER_PASSWORD);
        MainActivity main = openMain();

        shadowOf(main).clickMenuItem(R.id.menuLogout);
        // Log out ends by starting the login screen; the wait polls for that start intent.
        TestSupport.waitUntil(() -> TestSupport.started(main, MainAuthenticatorActivity.class));

        // The server saw exactly one logout call and holds no session for the owner, and the app
        // removed both the user row and the current user id.
        assertEquals(1, facebook.server().getLogoutCount());
        assertFalse(facebook.server().hasSessions(FacebookData.OWNER));
        assertNull(TestSupport.database().getUser(OWNER));
        assertNull(TestSupport.prefs().getCurrentUserId());

        // A notification tapped after log out opens the login screen.
        shadowOf(main).getNextStartedActivity();
        // Builds an intent like one from a tapped notification, carrying a "link" extra.
        Intent tapped = new Intent(main, MainActivity.class).putExtra("link", "https://example.com/x");
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        assertTrue(TestSupport.started(opened, MainAuthenticatorActivity.class));
        // With no stored user, MainActivity sends the user to login and finishes itself.
        assertTrue(opened.isFinishing());
    }
}
