/*
 * Runs the sign-in flow. startLogin builds a JavaScript-enabled WebView in a title-less dialog and
 * exposes this object to the page as Login. The page calls login, which runs signIn on a new
 * thread: a LoginRequest, then a profile request, then the user is saved and made current. Results
 * and errors reach the LoginView through runOnUiThread. setView must be called before startLogin,
 * since the dismiss listener and every result call the view.
 */
package tr.net.lorlabex.facebookanalyzer.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.entitygson.FacebookUser;
import tr.net.lorlabex.facebookanalyzer.exception.AnalyzerException;
import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.model.UserProfile;
import tr.net.lorlabex.facebookanalyzer.service.request.LoginRequest;
import tr.net.lorlabex.facebookanalyzer.service.request.UserProfileRequest;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;

/**
 * Shows the login page in a WebView dialog. Its form hands e-mail and password to login(), which
 * signs in off the UI thread, stores the user and makes it the current one.
 */
public class LoginPresenter {
    /**
     * Bundled in the app's assets; a message travels to it as the URL fragment.
     */
    private static final String LOGIN_PAGE = "file:///android_asset/login.htm";

    /**
     * Callbacks run on the UI thread; onDismissed fires whenever the dialog closes, including the
     * dismissal after a successful login.
     */
    public interface LoginView {
        void onDismissed();

        void onLoginSuccess();

        void showError(String message);
    }

    private final Activity activity;
    private LoginView view;
    private Dialog dialog;
    private WebView webView;

    public LoginPresenter(Activity activity) {
        this.activity = activity;
    }

    public void setView(LoginView view) {
        this.view = view;
    }

    /**
     * The WebView must exist before loadLoginPage, so it is created and configured first; a
     * loadLoginPage call before startLogin would find webView null.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void startLogin() {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // On API 17 and later only methods annotated @JavascriptInterface, here login, are
        // callable from the page's script.
        webView.addJavascriptInterface(this, "Login");
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(webView);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                view.onDismissed();
            }
        });
        loadLoginPage(null);
        dialog.show();
    }

    /**
     * Loads the login page; a message, such as the server's error, is shown above the form.
     */
    public void loadLoginPage(String msg) {
        // Example: "Wrong password" loads login.htm#Wrong%20password.
        webView.loadUrl(msg == null ? LOGIN_PAGE : LOGIN_PAGE + "#" + Uri.encode(msg));
    }

    /**
     * Called from the page's script on a WebView thread, not the UI thread; the sign-in moves to
     * its own thread so network work blocks neither.
     */
    @JavascriptInterface
    public void login(final String email, final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    signIn(email, password);
                } catch (AnalyzerException | RuntimeException e) {
                    // A failed request or an answer of another shape.
                    e.printStackTrace();
                    showError(activity.getString(R.string.network_problem));
                }
            }
        }).start();
    }

    private void signIn(String email, String password) throws AnalyzerException {
        JsonObject answer = new LoginRequest(activity, email, password).execute().getAsJsonObject();
        // An error answer is shown as it stands and nothing is stored.
        if (answer.has("error_msg")) {
            showError(answer.get("error_msg").getAsString());
            return;
        }
        // A missing field makes get return null and getAsString throw, which login reports as the
        // generic network problem.
        String uid = answer.get("uid").getAsString();
        String sessionKey = answer.get("session_key").getAsString();
        String accessToken = answer.get("access_token").getAsString();

        // The profile holds the session as AnalyzerDatabase.saveUser stores it.
        UserProfile profile = new UserProfile();
        profile.setSessionKey(sessionKey);
        profile.setSecret(answer.get("secret").getAsString());
        profile.setAccessToken(accessToken);
        profile.setMachineId(answer.get("machine_id").getAsString());
        profile.setEmail(email);
        profile.setUserId(uid);

        JsonElement users = new UserProfileRequest(activity, accessToken, sessionKey, Long.parseLong(uid)).execute();
        // Only the first element is used; an empty array throws and is reported the same way.
        FacebookUser me = new GsonBuilder().create().fromJson(users, FacebookUser[].class)[0];
        FriendStats user = new FriendStats();
        user.setProfile(profile);
        user.setFullName(me.getName());
        user.setUsername(me.getUsername());
        user.setPictureUrl(me.getPic());

        // Saving comes before setCurrentUserId, so anything reading the current id finds the
        // stored user.
        AnalyzerDatabase database = AnalyzerDatabase.getInstance(activity);
        database.saveUser(user);
        database.createUserData(uid);
        AppPreferences.getInstance(activity).setCurrentUserId(uid);
        // Dialog and view work must run on the UI thread, so both are posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissWebView();
                view.onLoginSuccess();
            }
        });
    }

    private void showError(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.showError(message);
            }
        });
    }

    public void clearWebView() {
        if (webView != null) {
            webView.clearHistory();
            // true also deletes the disk cache files.
            webView.clearCache(true);
        }
    }

    public void dismissWebView() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
