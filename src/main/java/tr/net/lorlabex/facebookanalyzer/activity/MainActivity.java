/*
 * Drives the signed-in user's home screen. onCreate picks the stored user, decides whether the
 * HomeFragment should fetch from Facebook, and shows it. Background loaders post result codes to
 * the main-thread handler. There onLoaderMessage folds friend-list changes into the database,
 * counts down the two expected reports and refreshes the counters on the fragment. The engagement
 * service starts when that count reaches zero, or at once when no fetch was asked for. The menu
 * reruns the fetch, opens settings on the back stack, or logs out on a worker thread before
 * deleting the local user.
 */
package tr.net.lorlabex.facebookanalyzer.activity;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.fragment.HomeFragment;
import tr.net.lorlabex.facebookanalyzer.fragment.SettingsFragment;
import tr.net.lorlabex.facebookanalyzer.model.FriendDifference;
import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.service.UserEngagementService;
import tr.net.lorlabex.facebookanalyzer.service.request.LogoutRequest;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;

/**
 * Home of the signed-in user. Loaders report to getHandler(): what 0 = no fetch, 1 = friends
 * fetched, 3 = photos fetched, 7 = failed, 99; each message refreshes the home counters.
 */
public class MainActivity extends BaseAdActivity {
    private AnalyzerDatabase database;
    private AppPreferences prefs;
    /**
     * Read once in onCreate; every database call in this class is keyed on it.
     */
    private String userId;
    // Loaders of the running Facebook update that have not reported yet.
    private int pendingLoads;

    /**
     * Bound to the main looper, so messages posted from loader threads run on the UI thread;
     * pendingLoads and the fragment views are therefore only touched there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onLoaderMessage(msg.what);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        database = AnalyzerDatabase.getInstance(this);
        prefs = AppPreferences.getInstance(this);
        userId = prefs.getCurrentUserId();

        // The first load of a user, or every start when the user asked for it, fetches from
        // Facebook.
        FriendStats user = database.getUser(userId);
        if (user == null) {
            // Signed out, e.g. a notification tapped after log out.
            startActivity(new Intent(this, MainAuthenticatorActivity.class));
            finish();
            return;
        }
        // A user who never completed a first login always fetches, whatever the update-on-start
        // setting.
        boolean update = !user.isFirstLoginMade() || user.isUpdateOnStart();
        showHome(update);
        // The engagement analysis reads the photos, so it starts once an update has stored them.
        if (!update) {
            startService(new Intent(this, UserEngagementService.class));
        }
        handleNotificationExtras(getIntent());
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Called from onCreate and from the refresh menu item, both on the UI thread. A fetch sets
     * pendingLoads to 2 even if an earlier fetch has not finished, so the count restarts from the
     * newest request.
     */
    private void showHome(boolean update) {
        if (update) {
            pendingLoads = 2;
            prefs.setFacebookUpdateInProgress(true);
        }
        HomeFragment home = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt("UPDATE_DATA_FROM_FACEBOOK", update ? 1 : 0);
        home.setArguments(args);
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back stack entry,
        // such as an open settings screen, before the new home replaces it.
        fragmentManager().popBackStackImmediate(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager().beginTransaction().replace(R.id.fragment, home, "HOME_FRAGMENT").commit();
    }

    /**
     * For what 1 the order matters: friend differences are computed before commitUserList stores
     * the new list. Any nonzero code counts as one report, and code 0 never does. Example: after
     * showHome(true), reports 1 then 3 take pendingLoads from 2 to 1 to 0, which clears the update
     * flag and starts the engagement service once.
     */
    private void onLoaderMessage(int what) {
        if (what == 1) {
            // Friend changes are counted only against a list from an earlier load.
            if (database.getUser(userId).isFirstLoginMade()) {
                database.updateFriendDiffs(userId);
            }
            database.commitUserList(userId);
        }
        // pendingLoads > 0 is tested before the decrement, so reports beyond the expected two
        // leave it at 0 and do not start the service again.
        if (what != 0 && pendingLoads > 0 && --pendingLoads == 0) {
            prefs.setFacebookUpdateInProgress(false);
            // A home brought back from the back stack shows the stored counters, not a new load.
            HomeFragment home = (HomeFragment) fragmentManager().findFragmentByTag("HOME_FRAGMENT");
            if (home != null) {
                home.getArguments().putInt("UPDATE_DATA_FROM_FACEBOOK", 0);
            }
            startService(new Intent(this, UserEngagementService.class));
        }
        showCounters();
    }

    private void showCounters() {
        HomeFragment home = (HomeFragment) fragmentManager().findFragmentByTag("HOME_FRAGMENT");
        // The fragment can exist before its views are created; a null text view means there is
        // nothing to update yet.
        if (home == null || home.getNewFriendsText() == null) {
            return;
        }
        FriendDifference dif = database.getTotalsDif(userId, "friend");
        // A null gained or lost difference is shown as 0.
        home.getNewFriendsText().setText(String.valueOf(dif.getGainedDif() == null ? 0 : dif.getGainedDif()));
        home.getLostFriendsText().setText(String.valueOf(dif.getLostDif() == null ? 0 : dif.getLostDif()));
        home.getNewFriendsTotalText().setText(String.valueOf(database.countUsers(userId, "friend", 1)));
        home.getLostFriendsTotalText().setText(String.valueOf(database.countUsers(userId, "friend", 0)));
        home.getAllFriendsText().setText(String.valueOf(database.countCurrentUsers(userId, null)));
    }

    /**
     * A notification's extra opens its link, the store page of its package, or shows its text.
     */
    private void handleNotificationExtras(Intent intent) {
        // Only the first key present is used, in the order link, package_name, detailed_content;
        // an intent without extras does nothing.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        if (extras.containsKey("link")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(extras.getString("link"))));
        } else if (extras.containsKey("package_name")) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + extras.getString("package_name"))));
        } else if (extras.containsKey("detailed_content")) {
            new AlertDialog.Builder(this)
                    .setMessage(extras.getString("detailed_content"))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menuRefresh) {
            showHome(true);
        } else if (id == R.id.menuSettings) {
            FragmentTransaction transaction = fragmentManager().beginTransaction();
            transaction.replace(R.id.fragment, new SettingsFragment(), "SETTINGS_FRAGMENT");
            // Added to the back stack so Back returns to home; showHome clears it again.
            transaction.addToBackStack("SETTINGS_FRAGMENT");
            transaction.commit();
        } else if (id == R.id.menuLogout) {
            logout();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The user row is read on the UI thread before the worker starts and is deleted only after the
     * request returns or fails, so the session key and secret are still there for the request.
     */
    private void logout() {
        final FriendStats user = database.getUser(userId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new LogoutRequest(MainActivity.this, user.getProfile().getSessionKey(), user.getProfile().getSecret()).execute();
                } catch (Exception e) {
                    // The user is removed here even when Facebook is not reached.
                    e.printStackTrace();
                }
                // Deletion, the preference change and navigation are posted back to the UI thread;
                // CLEAR_TOP with NEW_TASK brings up the sign-in screen, and the activity then
                // finishes itself.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        database.deleteUser(userId);
                        prefs.setCurrentUserId(null);
                        Intent intent = new Intent(MainActivity.this, MainAuthenticatorActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        }).start();
    }
}
