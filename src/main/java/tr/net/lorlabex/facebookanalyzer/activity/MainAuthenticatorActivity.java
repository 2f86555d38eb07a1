/*
 * Starts app-wide services, then either forwards a stored user to MainActivity or shows the login
 * screen. onCreate initialises Firebase, sets remote config defaults and starts a fetch, creates
 * notification channels, subscribes to messaging topics, loads utility config and initialises
 * Mobile Ads with the ad_id value, then checks login state. selectDefaultUser may replace the
 * stored current user with the first logged-in user in the database before that check. Login is
 * handed to a LoginPresenter, which answers through the LoginView callbacks; success opens
 * MainActivity with request code 78.
 */
package tr.net.lorlabex.facebookanalyzer.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;
import java.util.Locale;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.login.LoginPresenter;
import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;
import tr.net.lorlabex.facebookanalyzer.util.Utils;
import tr.net.lorlabex.facebookanalyzer.view.BackgroundCycler;

public class MainAuthenticatorActivity extends AppCompatActivity implements LoginPresenter.LoginView {
    private BackgroundCycler gradientBackground;
    private RelativeLayout homeLayout;
    private AppPreferences prefs;
    private LoginPresenter loginManager;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase must be initialised before remote config and messaging are used in the
        // following steps.
        FirebaseApp.initializeApp(this);
        setupRemoteConfig();

        createNotificationChannels();
        setupLanguageTopics();
        Utils.loadConfig(this);

        // prefs must be assigned before checkLoginState, which reads the current user id through
        // it.
        prefs = AppPreferences.getInstance(this);
        setContentView(R.layout.activity_main_authenticator);

        // The fetch started above is asynchronous, so ad_id here comes from the defaults or from
        // values activated earlier, not from that fetch.
        MobileAds.initialize(this, FirebaseRemoteConfig.getInstance().getString("ad_id"));

        checkLoginState();
    }

    private void setupLanguageTopics() {
        Locale locale = Locale.getDefault();
        String langTopic;
        // A Turkish default locale subscribes to announcement_tr and any other locale to
        // announcement_en; every device also joins topic_facebook_user_eng.
        if(locale.getLanguage().equals("tr")){
            langTopic ="announcement_tr";
            FirebaseMessaging.getInstance().subscribeToTopic(langTopic);
        }else{
            langTopic ="announcement_en";
            FirebaseMessaging.getInstance().subscribeToTopic(langTopic);
        }

        FirebaseMessaging.getInstance().subscribeToTopic("topic_facebook_user_eng");
     }

    private void setupRemoteConfig() {
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.config_defaults);
        // 1800 seconds is 30 minutes; activateFetched runs only on success, so a failed fetch
        // leaves the defaults or earlier values in effect.
        long cacheExpiration = 1800;
        FirebaseRemoteConfig.getInstance().fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            FirebaseRemoteConfig.getInstance().activateFetched();
                        }
                    }
                });
    }

    private void createNotificationChannels() {
        // Creating a channel whose id already exists does not duplicate it, so this can run on
        // each onCreate.
        createNotificationChannel("ue",R.string.userEngagementChannelName,R.string.userEngagementChannelDescription);
        createNotificationChannel("remote_notification",R.string.remoteNotificationName,R.string.remoteNotificationDescription);

    }

    private void createNotificationChannel(String channelId,int channelName,int channelDesc) {
        // Below API 26 no channel is created and nothing else happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name=getString(channelName);
            String description = getString(channelDesc);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // getSystemService can return null, so registration is skipped in that case.
            if(notificationManager!=null)
                notificationManager.createNotificationChannel(channel);
        }
    }

    private void checkLoginState() {
        // Runs first so that the null check below sees any replacement user id.
        selectDefaultUser();
        if(prefs.getCurrentUserId()!=null) {
            openMainActivity();
        }else{
            setupViews();
            setupLoginButton();
            Utils.showVersionInfoDialog(this);
        }
    }

    private void openMainActivity() {
        Intent intent=new Intent(MainAuthenticatorActivity.this,MainActivity.class);
        // With these flags an existing MainActivity instance on the stack is reused and the
        // activities above it are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Request code 78 is the one onActivityResult checks.
        startActivityForResult(intent,78);
    }

    private void selectDefaultUser() {
        AnalyzerDatabase database=AnalyzerDatabase.getInstance(this);
        List<FriendStats> loggedInUsers=database.getLoggedInUsers();
        String userId=prefs.getCurrentUserId();
        FriendStats currentUser=database.getUser(userId);
        // The id is replaced when none is stored, or when the stored user has a profile with a
        // null access token. Example: stored user A has no token and the logged-in list is [B, C],
        // so B becomes current. An empty list stores null, which leads to the login screen. A
        // stored id with no matching database user is kept.
        if(userId==null||(currentUser!=null&& currentUser.getProfile()!=null&&currentUser.getProfile().getAccessToken()==null)){
            if(loggedInUsers.size()>0) {
                String newUserId = loggedInUsers.get(0).getProfile().getUserId();
                prefs.setCurrentUserId(newUserId);
            }else{
                prefs.setCurrentUserId(null);
            }
        }
    }

    private void setupLoginButton() {
        // loginButton is only set by setupViews, which runs only on the logged-out branch.
        if(loginButton!=null){
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLogin();
                }
            });
        }
    }

    private void startLogin() {
        // Each click creates a new presenter, replacing any earlier one.
        loginManager = new LoginPresenter(this);
        loginManager.setView(this);
        loginManager.startLogin();
    }

    private void setupViews() {
        loginButton = findViewById(R.id.btnMainLogin);
        Typeface scriptFont= Typeface.createFromAsset(getAssets(), "Dancing_Script.ttf");
        Typeface monoFont= Typeface.createFromAsset(getAssets(), "DroidSansMono.ttf");
        TextView title= findViewById(R.id.tvInstagram);
        title.setTypeface(scriptFont);
        TextView analyzer= findViewById(R.id.tvAnalyzer);
        analyzer.setTypeface(scriptFont);
        TextView hello = findViewById(R.id.tvHello);
        hello.setTypeface(monoFont);

        homeLayout = findViewById(R.id.rlHomeAuthentcation);

        setupBackground();
    }

    private void setupBackground() {
        // setStatusBarColor exists only from API 21.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(Color.BLACK);
        // Cycles the layout background through four gradient drawables; the cycler is stopped in
        // onDestroy.
        gradientBackground = new BackgroundCycler(homeLayout,new int[] {R.drawable.gradient1,R.drawable.gradient2,R.drawable.gradient3,R.drawable.gradient4});
        gradientBackground.start();
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onLoginSuccess() {
        openMainActivity();
    }

    @Override
    public void showError(String msg) {
        // Needs loginManager to exist, so this callback is only valid after startLogin.
        loginManager.loadLoginPage(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 0 (RESULT_CANCELED) from MainActivity finishes this activity as well,
        // so the login screen is not shown behind it.
        if(requestCode==78&&resultCode==0){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The web view is cleared before the cycler stops and is dismissed last; each step is
        // skipped when its object was never created.
        if(loginManager!=null){
            loginManager.clearWebView();
        }
        if(gradientBackground !=null){
            gradientBackground.stop();
        }
        if(loginManager!=null)
            loginManager.dismissWebView();
    }
}
