/*
 * Checks the rules beneath the Facebook jobs without signing in. setUp writes a user straight into
 * the database with a session key the server does not know, creates its data and marks it as
 * current, so MainActivity opens as it would for a returning user. The tests read the home
 * fragment's update argument to see whether a load is requested. They also check that a refused
 * answer stores nothing, send a POST through ApiRequest, and pin the signature base string and its
 * MD5.
 */
package tr.net.lorlabex.facebookanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.facebook.FacebookData;
import tr.net.lorlabex.facebookanalyzer.activity.MainActivity;
import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.fragment.HomeFragment;
import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.model.UserProfile;
import tr.net.lorlabex.facebookanalyzer.service.request.ApiRequest;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;
import tr.net.lorlabex.facebookanalyzer.util.Utils;

/** The rules the Facebook jobs rest on: when a load fetches, a refused FQL answer, a request other than GET, the signature. */
@RunWith(RobolectricTestRunner.class)
public class FacebookRulesTest {
    private static final String UID = String.valueOf(FacebookData.OWNER);
    @Rule
    public final TestSupport.StandIn facebook = new TestSupport.StandIn();
    private AnalyzerDatabase database;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // These are obtained after the rule has dropped the singletons, so they are the same
        // instances TestSupport.database() and prefs() return in this test.
        database = AnalyzerDatabase.getInstance(RuntimeEnvironment.getApplication());
        prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // A stored user whose session the stand-in does not know.
        UserProfile profile = new UserProfile();
        profile.setUserId(UID);
        // Requests signed with this session are refused by the server, which
        // refusedFqlAnswerEndsTheLoadWithoutData relies on.
        profile.setSessionKey("unknown-session");
        profile.setSecret("secret");
        profile.setAccessToken("token");
        FriendStats user = new FriendStats();
        user.setProfile(profile);
        database.saveUser(user);
        database.createUserData(UID);
        prefs.setCurrentUserId(UID);
    }

    /** Opens MainActivity and returns its home's update argument, read before the home loads. */
    private int homeUpdateArgument() {
        // Only create() runs here, so the argument is read before the home fragment starts any
        // load; the remaining lifecycle calls then let the activity run as usual.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        HomeFragment home = (HomeFragment) main.get().getFragmentManager().findFragmentByTag("HOME_FRAGMENT");
        // In these tests 1 means the home fetches from Facebook and 0 means it shows only stored
        // data.
        int update = home.getArguments().getInt("UPDATE_DATA_FROM_FACEBOOK");
        main.start().postCreate(null).resume().visible();
        return update;
    }

    @Test
    public void onlyFirstLoadOrTheStartSwitchFetches() {
        // Once the first login is made and the start switch is off, nothing is fetched and the
        // in-progress flag stays false.
        database.setFirstLoginMade(UID, true);
        assertEquals(0, homeUpdateArgument());
        assertFalse(prefs.getFacebookUpdateInProgress());

        // Setting the UPDATE_FROM_INSTAGRAM_ON_START column to 1 turns fetching on start back on.
        database.setUserColumn(UID, 1, "UPDATE_FROM_INSTAGRAM_ON_START");
        assertEquals(1, homeUpdateArgument());
    }

    @Test
    public void refusedFqlAnswerEndsTheLoadWithoutData() throws Exception {
        // The first login is not yet made, so this start fetches.
        assertEquals(1, homeUpdateArgument());
        TestSupport.waitUntil(() -> !prefs.getFacebookUpdateInProgress());

        // A refused answer is not reported as a network problem, and it leaves no friends, no
        // photos and the first login still unmade, so the next start fetches again.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, database.countCurrentUsers(UID, null));
        assertEquals(0, database.countRows("CUR_MEDIA_LISTS_" + UID));
        assertFalse(database.getUser(UID).isFirstLoginMade());
    }

    @Test
    public void requestOtherThanGetIsSentToo() throws Exception {
        // The anonymous subclass fills the inherited params map in an instance initializer, before
        // execute() sends the request.
        JsonElement answer = new ApiRequest(RuntimeEnvironment.getApplication(), "POST",
                "https://api.facebook.com/restserver.php", "auth.login") {{
            params.put("email", FacebookData.OWNER_EMAIL);
            params.put("password", FacebookData.OWNER_PASSWORD);
        }}.execute();
        assertEquals(FacebookData.OWNER, answer.getAsJsonObject().get("uid").getAsLong());
    }

    @Test
    public void signatureIsMd5OfSortedParametersAndSecret() throws Exception {
        // A LinkedHashMap keeps insertion order (b before a), so the expected "a=1b=2s" shows the
        // keys are sorted. Each pair is written as key=value with no separator, and the secret is
        // appended last.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        assertEquals("a=1b=2s", Utils.buildSignatureBase(params, "s"));
        // md5 returns 32 lowercase hex digits.
        assertEquals("7a6643dba2345e0f26b44b068e967357", Utils.md5("a=1b=2s"));
    }
}
