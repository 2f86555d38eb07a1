/*
 * Keeps one interstitial ad loaded and shows it on every Nth back press, where N is the remote
 * config value interstitial_number_of_back_pressed. onCreate builds the ad from the full_ad_id
 * remote config value and starts the first load. The listener reloads after each close, and after
 * a failed load it retries only once the time since adTimer is more than twice the back-press
 * interval. onKeyUp sends the back key through onBackPressed and then through a counter stored in
 * preferences. The ad is not shown while the database holds a value for P5 or P10.
 */
package tr.net.lorlabex.facebookanalyzer.activity;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;

public class BaseAdActivity extends AppCompatActivity {

    /**
     * Reference point chosen so that now minus this value gives the time spent in the foreground;
     * onResume and onPause shift it.
     */
    private long sessionTimer;
    private long adTimer;
    private long adElapsed;
    private long foregroundTime;
    /**
     * Both intervals are 1000*60 = 60000 ms; the retry check uses twice the back-press interval,
     * 120000 ms.
     */
    private long adIntervalMs=1000*60;
    private long backPressIntervalMs=1000*60;
    private InterstitialAd interstitialAd;
    public BaseAdActivity() {
        super();
        sessionTimer = System.currentTimeMillis();
        adTimer = System.currentTimeMillis();
    }

    /**
     * Returns the name of the top back stack entry, or null when the stack is empty; with 3
     * entries it reads index 2.
     */
    protected String getCurrentFragmentName() {
        int count=fragmentManager().getBackStackEntryCount();
        if(count>0){
            return fragmentManager().getBackStackEntryAt(count-1).getName();
        }
        return null;
    }

    /**
     * The ad unit id is set before the first load because loadAd needs it; the listener is
     * attached after that load has started.
     */
    private void initInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(FirebaseRemoteConfig.getInstance().getString("full_ad_id"));
        loadInterstitialAd();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failure within 120000 ms of adTimer triggers no retry from here.
                if(System.currentTimeMillis()>adTimer+backPressIntervalMs*2)
                    loadInterstitialAd();
            }
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
    }

    /**
     * The guard keeps a second request from starting while one is in flight or while an ad is
     * already waiting.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        if(!interstitialAd.isLoading()&&!interstitialAd.isLoaded())
            interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        long now = System.currentTimeMillis();
        // Example: paused after 5000 ms of foreground time, then resumed at time T, sessionTimer
        // becomes T-5000, so a pause at T+3000 records 8000. On the first resume foregroundTime is
        // 0 and both timers become now.
        sessionTimer = now - foregroundTime;
        adTimer = now - foregroundTime;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        long now = System.currentTimeMillis();
        foregroundTime = now - sessionTimer;
        adElapsed = now - adTimer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initInterstitialAd();
    }

    protected FragmentManager fragmentManager() {
        return getFragmentManager();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handled on key-up: onBackPressed runs first, then the ad counter; returning true
        // consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            handleBackPressAd();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void handleBackPressAd() {
        // The counter is kept as a string and starts at 1 when nothing is stored. With a config
        // value of 3, the ad is tried at counts 3, 6 and 9. The stored count goes up on each call,
        // whether or not an ad was shown.
        String value= AppPreferences.getInstance(this).getStringValue("back_pressed");
        int backPress;
        if(value!=null)
            backPress=Integer.parseInt(value);
        else
            backPress=1;
        if(backPress% FirebaseRemoteConfig.getInstance().getLong("interstitial_number_of_back_pressed")==0){
            showInterstitialAd();
        }
        AppPreferences.getInstance(this).setStringValue("back_pressed", String.valueOf(backPress + 1));
    }

    public void showInterstitialAd(){
        // If neither parameter exists but the ad is not loaded yet, nothing is shown for this
        // press.
        AnalyzerDatabase database=AnalyzerDatabase.getInstance(this);
        String removeAd5=database.getParameter("P5");
        String removeAd10=database.getParameter("P10");
        if(removeAd5==null&&removeAd10==null){
            if(interstitialAd!=null&&interstitialAd.isLoaded())
                interstitialAd.show();
        }
    }
}
