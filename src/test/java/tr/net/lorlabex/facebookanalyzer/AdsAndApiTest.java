/*
 * Robolectric tests of ad display and of ApiClient's token and signing flow. setUp stores user 42
 * with its first load marked made and starts MainAuthenticatorActivity, so each test begins signed
 * in. The ad tests open MainActivity, idle the main looper past the banner delay and send three
 * back-key releases, then read the private interstitialAd through reflection. The API test runs an
 * in-process HttpServer on a loopback port whose handlers check the OAuth form and the request
 * signature and reject the first token once, which drives ApiClient's retry.
 */
package tr.net.lorlabex.facebookanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import tr.net.lorlabex.facebookanalyzer.activity.BaseAdActivity;
import tr.net.lorlabex.facebookanalyzer.activity.MainActivity;
import tr.net.lorlabex.facebookanalyzer.activity.MainAuthenticatorActivity;
import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.fragment.HomeFragment;
import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.model.UserProfile;
import tr.net.lorlabex.facebookanalyzer.util.ApiClient;
import tr.net.lorlabex.facebookanalyzer.util.ApiKeys;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;

/** Banner and interstitial ads, and ApiClient against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndApiTest {
    private AnalyzerDatabase database;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        database = AnalyzerDatabase.getInstance(RuntimeEnvironment.getApplication());
        // A user whose first load is made, so that home does not fetch.
        UserProfile profile = new UserProfile();
        profile.setUserId("42");
        profile.setSessionKey("session");
        profile.setAccessToken("token");
        FriendStats user = new FriendStats();
        user.setProfile(profile);
        database.saveUser(user);
        database.createUserData("42");
        database.setFirstLoginMade("42", true);
        // Makes user 42 the current user for the activities started below.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setCurrentUserId("42");
        // The app starts here; it loads the remote config defaults and opens MainActivity.
        Robolectric.buildActivity(MainAuthenticatorActivity.class).setup();
    }

    /** Opens home, waits past its banner delay, presses back three times; returns the interstitials shown. */
    private int showHomeAndPressBackThrice(MainActivity main) throws Exception {
        // Three virtual seconds run the main looper's delayed tasks, letting home's banner delay
        // pass before the presses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (int i = 0; i < 3; i++) {
            // Only key-up events are sent, straight to onKeyUp, three in a row.
            main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        // Reflection reads BaseAdActivity's private interstitialAd field, so renaming that field
        // breaks this helper at run time, not at compile time.
        Field ad = BaseAdActivity.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        return ((InterstitialAd) ad.get(main)).getShownCount();
    }

    private static View lastChild(MainActivity main) {
        // The banner is expected as the last child of the home fragment's root view, found by the
        // HOME_FRAGMENT tag through the platform fragment manager.
        ViewGroup home = (ViewGroup) ((HomeFragment) main.getFragmentManager().findFragmentByTag("HOME_FRAGMENT")).getView();
        return home.getChildAt(home.getChildCount() - 1);
    }

    @Test
    public void homeShowsABottomBannerAndEveryThirdBackPressAnInterstitial() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three presses must show exactly one interstitial.
        assertEquals(1, showHomeAndPressBackThrice(main));
        View banner = lastChild(main);
        assertTrue(banner instanceof AdView);
        int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        // The banner must be pinned to the bottom of its RelativeLayout parent.
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
    }

    @Test
    public void storedParameterStopsBothAds() throws Exception {
        // A stored P10 of "1" must suppress both the interstitial and the banner.
        database.saveParameter("P10", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, showHomeAndPressBackThrice(main));
        assertFalse(lastChild(main) instanceof AdView);
    }

    private int tokenRequests;
    private int apiRequests;

    /**
     * Sends status 200 with a fixed length equal to the UTF-8 byte count, then the body; closing
     * the stream ends the exchange.
     */
    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Recomputes the expected signature: HMAC-SHA256 keyed with SIGNATURE_KEY over the call-time,
     * nonce and version lines joined by CRLF, cut to the first 16 of its 32 bytes and
     * Base64-encoded into 24 characters.
     */
    private static String signature(String callTime, String nonce) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(ApiKeys.SIGNATURE_KEY.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        byte[] hash = mac.doFinal(("LAUCallTime:" + callTime + "\r\nLAURequestNonce:" + nonce + "\r\nLAUVersion:1.0")
                .getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(Arrays.copyOf(hash, 16));
    }

    @Test
    public void apiClientFetchesATokenSignsAndRetriesOnceWhenUnauthorized() throws Exception {
        // Set as Utils.loadConfig would from the conf asset, which is not shipped.
        ApiKeys.OAUTH_CLIENT_ID = "client";
        ApiKeys.OAUTH_CLIENT_SECRET = "Y2omKI43ZpFnQ3UtnX==";
        ApiKeys.SIGNATURE_KEY = "signing-key";
        ApiKeys.USERNAME = "reporter";
        ApiKeys.PASSWORD = "pass";
        // Port 0 lets the system pick a free port, read back through getAddress when the server
        // address is set.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oauth/token", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The token endpoint accepts only this exact form body, field order included, with
            // Basic plus the configured client secret as Authorization; anything else gets
            // invalid_grant.
            boolean valid = body.equals("username=reporter&grant_type=password&client_id=client&password=pass")
                    && ("Basic " + ApiKeys.OAUTH_CLIENT_SECRET).equals(exchange.getRequestHeaders().getFirst("Authorization"));
            // Each valid token request counts up, so the first token handed out is token1 and the
            // second token2.
            answer(exchange, valid ? "{\"access_token\":\"token" + (++tokenRequests) + "\"}" : "{\"error\":\"invalid_grant\"}");
        });
        server.createContext("/reports", exchange -> {
            apiRequests++;
            String callTime = exchange.getRequestHeaders().getFirst("LAUCallTime");
            String nonce = exchange.getRequestHeaders().getFirst("LAURequestNonce");
            String signed;
            try {
                signed = signature(callTime, nonce);
            } catch (Exception e) {
                throw new IOException(e);
            }
            boolean signatureOk = signed.equals(exchange.getRequestHeaders().getFirst("LAUSignature"))
                    && callTime.matches("\\d{4}-\\d{2}-\\d{2}\\d{2}:\\d{2}:\\d{2}");
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            // Bearer token1 gets an OAuth unauthorized error, which should make ApiClient fetch a
            // new token and retry; any other token gets saved true.
            answer(exchange, !signatureOk ? "{\"error\":\"bad signature\"}"
                    : token.equals("Bearer token1") ? "{\"oauth\":{\"error\":\"unauthorized\"}}" : "{\"saved\":true}");
        });
        server.start();
        try {
            // The server_address default points ApiClient at this loopback server.
            FirebaseRemoteConfig.getInstance().setDefaults(Collections.singletonMap("server_address",
                    "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort()));
            JSONObject answer = ApiClient.post(RuntimeEnvironment.getApplication(), "reports", "{\"n\":1}");

            assertTrue(answer.getBoolean("saved"));
            // Two token fetches and two API calls: token1 is rejected once, token2 succeeds, and
            // no third attempt follows.
            assertEquals(2, tokenRequests);
            assertEquals(2, apiRequests);
            // The refreshed token is the one kept in preferences.
            assertEquals("token2", AppPreferences.getInstance(RuntimeEnvironment.getApplication()).getOauthToken());
        } finally {
            // stop(0) shuts the server down without waiting, also after a failed assertion.
            server.stop(0);
        }
    }
}
