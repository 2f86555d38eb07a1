/*
 * Builds the settings screen from settings_layout and wires its controls to per-user data and
 * preferences. Two switches mirror flags stored for the current user in AnalyzerDatabase: each
 * reads the stored flag once at setup, writes 1 or 0 on every toggle, and is re-tinted to match
 * its state. The privacy link shows a bundled HTML page in a WebView and hides both text links.
 * The delete link asks for confirmation unless a Facebook update is in progress, then deletes the
 * user's data and finishes the activity.
 */
package tr.net.lorlabex.facebookanalyzer.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;
import tr.net.lorlabex.facebookanalyzer.util.Utils;

public class SettingsFragment extends AdFragment {
    /**
     * Set in createContentView before any setup helper runs; the switch setup helpers read and
     * write flags through it.
     */
    private AnalyzerDatabase db;
    /**
     * Current user id from AppPreferences; it keys every flag read, flag write and the data
     * deletion.
     */
    private String userKey;
    private TextView deleteDatabaseView, privacyPolicyView;
    private Switch alwaysUpdateSwitch, userEngagementSwitch;
    private WebView privacyWebView;

    /**
     * Primary dark color; tintSwitch applies it to both thumb and track when a switch is on.
     */
    private int accentColor;

    @Override
    protected View createContentView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        View v = li.inflate(R.layout.settings_layout, container, false);
        // The database, accent color and user id are assigned before the setup calls below,
        // because those helpers and the tint use them.
        db = AnalyzerDatabase.getInstance(getActivity());
        TextView headerView = v.findViewById(R.id.tvSettingsTitle);
        headerView.setBackgroundColor(Utils.getPrimaryColor(getActivity()));
        accentColor = Utils.getPrimaryDarkColor(getActivity());
        userKey = AppPreferences.getInstance(getActivity()).getCurrentUserId();
        deleteDatabaseView = v.findViewById(R.id.tvSettingsDeleteDatabase);
        privacyPolicyView = v.findViewById(R.id.tvSettingsPrivacyPolicy);
        alwaysUpdateSwitch = v.findViewById(R.id.swSettingsAlwaysUpdateFromInsValue);
        userEngagementSwitch = v.findViewById(R.id.swNotificationUserEngagement);
        privacyWebView = v.findViewById(R.id.wvPrivacyPolicy);
        setupDeleteDatabase();
        setupPrivacyPolicy();
        setupAlwaysUpdateSwitch();
        setupEngagementSwitch();
        return v;
    }

    private void setupEngagementSwitch() {
        // The stored flag is applied before the listener is attached, so the initial setChecked
        // does not write the same value back.
        boolean isChecked = db.getUserFlag(userKey, "SHOW_USER_ENGAGEMENTS_NOTIF");
        userEngagementSwitch.setChecked(isChecked);
        tintSwitch(userEngagementSwitch, isChecked);
        userEngagementSwitch.setOnCheckedChangeListener((buttonView, checked) -> {
            tintSwitch(userEngagementSwitch, checked);
            // Every toggle is persisted immediately as 1 for on and 0 for off in the same column
            // that was read above.
            db.setUserColumn(userKey, checked ? 1 : 0, "SHOW_USER_ENGAGEMENTS_NOTIF");
        });
    }

    /**
     * Colors a switch's thumb and track for its state, only on API 16 (JELLY_BEAN) and later; on
     * older versions the switch keeps its default look.
     */
    private void tintSwitch(Switch sw, boolean isChecked) {
        // tinting switches
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int thumbColor, trackColor;
            if (isChecked) {
                // Checked: thumb and track share the accent color.
                thumbColor = trackColor = accentColor;
            } else {
                // Unchecked: fixed opaque colors, independent of the theme.
                thumbColor = Color.argb(255, 236, 236, 236);
                trackColor = Color.argb(255, 0, 0, 0);
            }

            try {
                // MULTIPLY combines the color with the drawable's own pixels, so the result also
                // depends on the drawable's artwork.
                sw.getThumbDrawable().setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY);
                sw.getTrackDrawable().setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    private void setupAlwaysUpdateSwitch() {
        boolean isChecked = db.getUserFlag(userKey, "UPDATE_FROM_INSTAGRAM_ON_START");
        alwaysUpdateSwitch.setChecked(isChecked);
        tintSwitch(alwaysUpdateSwitch, isChecked);
        alwaysUpdateSwitch.setOnCheckedChangeListener((buttonView, checked) -> {
            tintSwitch(alwaysUpdateSwitch, checked);
            db.setUserColumn(userKey, checked ? 1 : 0, "UPDATE_FROM_INSTAGRAM_ON_START");
        });
    }

    private void setupPrivacyPolicy() {
        privacyPolicyView.setOnClickListener(view -> {
            privacyWebView.setVisibility(View.VISIBLE);
            // Loads the page from the app's assets folder, so no network is needed.
            privacyWebView.loadUrl("file:///android_asset/privacy_policy.htm");
            // Hides only the two text links; the switches stay visible below the page.
            hidePrivacyLinks();
        });
    }

    private void setupDeleteDatabase() {
        deleteDatabaseView.setOnClickListener(view -> {
            AppPreferences prefs = AppPreferences.getInstance(getActivity());
            // While the update flag is set, a toast is shown instead of the dialog, so data cannot
            // be deleted during an update.
            boolean facebookIsUpdating = prefs.getFacebookUpdateInProgress();
            if (!facebookIsUpdating) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Not cancelable, so back or a touch outside does not close it; only Yes or No
                // does.
                builder.setMessage(getString(R.string.deleteHistoryDialogMessage)).setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteDatabase();
                            }
                        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                showToast(getActivity().getString(R.string.waitToFinishUpdate));
            }
        });
    }

    /**
     * Deletes all stored data for userKey, then closes the hosting activity.
     */
    private void deleteDatabase() {
        AnalyzerDatabase db = AnalyzerDatabase.getInstance(getActivity());
        db.deleteUserData(userKey);
        getActivity().finish();
    }

    private void hidePrivacyLinks() {
        deleteDatabaseView.setVisibility(View.GONE);
        privacyPolicyView.setVisibility(View.GONE);
    }

    /**
     * Tells AdFragment that this screen shows ads.
     */
    @Override
    protected boolean showsAds() {
        return true;
    }
}
