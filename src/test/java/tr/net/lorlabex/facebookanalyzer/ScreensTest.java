/*
 * Drives the screens reached from the home cards and the settings menu, after a full sign-in and
 * load against the server. signInAndLoad sets main, which every helper uses, so it must run first
 * in each test. openCard taps a card and returns the opened fragment's view by its tag. row and
 * page idle the main looper so RecyclerView and ViewPager are laid out before rows are read. The
 * photo and engagement screens need analyzeEngagements first, which runs EngagementAnalyzer on the
 * stored user instead of relying on the started service.
 */
package tr.net.lorlabex.facebookanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.facebook.FacebookData;
import tr.net.lorlabex.facebookanalyzer.activity.MainActivity;
import tr.net.lorlabex.facebookanalyzer.fragment.HomeFragment;
import tr.net.lorlabex.facebookanalyzer.util.EngagementAnalyzer;
import tr.net.lorlabex.facebookanalyzer.view.PagerSlidingTabStrip;

/** The screens opened from home: friend lists, photo analysis, engagement report and settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String UID = String.valueOf(FacebookData.OWNER);
    @Rule
    public final TestSupport.StandIn facebook = new TestSupport.StandIn();
    /**
     * Set by signInAndLoad; null until then.
     */
    private MainActivity main;

    private void signInAndLoad() throws InterruptedException {
        TestSupport.signIn(FacebookData.OWNER_EMAIL, FacebookData.OWNER_PASSWORD);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> !TestSupport.prefs().getFacebookUpdateInProgress());
    }

    private void analyzeEngagements() {
        EngagementAnalyzer.getInstance(TestSupport.database(), main).analyzeUser(TestSupport.database().getUser(UID));
    }

    /** Taps a home card and returns the view of the screen it opens, or null. */
    private View openCard(int card, String tag) {
        HomeFragment home = (HomeFragment) main.getFragmentManager().findFragmentByTag("HOME_FRAGMENT");
        home.getView().findViewById(card).performClick();
        ShadowLooper.idleMainLooper();
        Fragment opened = main.getFragmentManager().findFragmentByTag(tag);
        // Null when the card opens nothing, as the new friends card does after a first load with
        // zero new friends.
        return opened == null ? null : opened.getView();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        ShadowLooper.idleMainLooper();
        // findViewHolderForAdapterPosition returns null for a position not laid out, so the looper
        // is idled first; a row off screen would still fail here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView page(ViewPager pager, int position, int listId) {
        // The false argument turns off smooth scrolling, so the pager lands on the page at once.
        pager.setCurrentItem(position, false);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView list = pager.getChildAt(i).findViewById(listId);
            // ViewPager keeps neighbouring pages as children, so the current page is the one whose
            // left edge equals the pager's scroll. For example, page 3 at width w has left 3w
            // while scrollX is 3w.
            if (list != null && ((ViewGroup) pager.getChildAt(i)).getLeft() == pager.getScrollX()) {
                return list;
            }
        }
        throw new AssertionError("no page " + position);
    }

    @Test
    public void friendListShowsSearchesSelectsAndOpensProfiles() throws Exception {
        signInAndLoad();
        assertNull(openCard(R.id.cvHomeNewFriends, "USER_RELATION_FRAGMENT"));

        View screen = openCard(R.id.cvHomeAllFriends, "USER_RELATION_FRAGMENT");
        RecyclerView list = screen.findViewById(R.id.rvUserList);
        // The list numbers its rows from "1" and shows the last post date as yyyy-MM-dd digits.
        assertEquals(6, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("1", text(first, R.id.tvUserListNumber));
        // The last friend of the answer comes first.
        assertEquals("Margaret Hamilton", text(first, R.id.tvUserFullName));
        assertEquals("@margaret", text(first, R.id.tvUserListUsername));
        assertTrue(text(first, R.id.tvLastPostDate).matches("\\d{4}-\\d{2}-\\d{2}"));

        TextView title = screen.findViewById(R.id.tvUserListTitle);
        EditText search = screen.findViewById(R.id.etSearch);
        // Tapping the search icon swaps the title for the search field. Each setText filters at
        // once, so "hop" leaves one match.
        screen.findViewById(R.id.ivSearch).performClick();
        assertEquals(View.GONE, title.getVisibility());
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setText("hop");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Grace Hopper", text(row(list, 0), R.id.tvUserFullName));
        search.setText("");

        // Each tap toggles the row's selection background, and colour 0 means no selection. The
        // cast assumes row backgrounds are ColorDrawables.
        row(list, 0).performClick();
        assertEquals(main.getColor(R.color.selectionRowBackground),
                ((ColorDrawable) row(list, 0).getBackground()).getColor());
        row(list, 0).performClick();
        assertEquals(0, ((ColorDrawable) row(list, 0).getBackground()).getColor());
        // A selection does not pass to the row that a new search puts in its place.
        row(list, 0).performClick();
        search.setText("hop");
        assertEquals(0, ((ColorDrawable) row(list, 0).getBackground()).getColor());
        search.setText("");

        row(list, 0).findViewById(R.id.ivUserListProfileHeader).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        // The profile opened is the top row's friend, owner id + 6, on facebook.com.
        assertEquals("https://www.facebook.com/" + (FacebookData.OWNER + 6), profile.getDataString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Adds 30 friends, so the owner has 6 + 30 = 36.
        for (long uid = 200000; uid < 200030; uid++) {
            facebook.server().data.addUser(uid, "Reader " + uid, "reader" + uid, null, null);
            facebook.server().data.befriend(FacebookData.OWNER, uid);
        }
        signInAndLoad();
        RecyclerView list = openCard(R.id.cvHomeAllFriends, "USER_RELATION_FRAGMENT").findViewById(R.id.rvUserList);
        // The list shows a first page of 25; scrolling to the end loads the other 11, giving 36.
        assertEquals(25, list.getAdapter().getItemCount());

        // The large offset is simply clamped at the end of the list.
        list.scrollBy(0, 100000);
        ShadowLooper.idleMainLooper();
        assertEquals(36, list.getAdapter().getItemCount());
    }

    @Test
    public void photoAnalysisRanksPhotosAndFlipsTheOrder() throws Exception {
        signInAndLoad();
        analyzeEngagements();
        View screen = openCard(R.id.cvHomePhotoAnalysis, "MEDIA_FRAGMENT");
        ViewPager pager = screen.findViewById(R.id.vpMediaStats);
        PagerSlidingTabStrip tabs = screen.findViewById(R.id.mediaStatsSlidingTab);
        // Three tabs. Tapping tab 1 moves the pager to page 1 and moves the selected state to that
        // tab.
        assertEquals(3, tabs.getChildCount());
        assertEquals(main.getString(R.string.justLikes), ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());

        RecyclerView list = page(pager, 0, R.id.rvMediaStats);
        View first = row(list, 0);
        assertEquals("1", text(first, R.id.tvMediaStatsNumber));
        assertEquals("Analytical engine", text(first, R.id.tvMediaCaption));
        // In the top photo's row the total is 507 and the like count 506, so the total exceeds the
        // likes by one.
        assertEquals("507", text(first, R.id.tvMediaStatsTotal));
        assertEquals("506", text(first, R.id.tvMediaStatsLike));
        assertTrue(text(first, R.id.tvMediaCreateTime).matches("\\d{2}:\\d{2}:\\d{2}"));
        assertEquals("8", text(row(list, 1), R.id.tvMediaStatsTotal));

        Button reverse = ((View) list.getParent()).findViewById(R.id.btnMediaStatsReverse);
        assertEquals(main.getString(R.string.maximumAtTop), reverse.getText().toString());
        // Reversing switches the label to minimum-at-top and brings the lowest-ranked photo to row
        // 0.
        reverse.performClick();
        assertEquals(main.getString(R.string.minimumAtTop), reverse.getText().toString());
        assertEquals("Notes", text(row(list, 0), R.id.tvMediaCaption));

        // Tapping a photo's image opens a dialog showing it.
        row(list, 0).findViewById(R.id.ivMediaStats).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ivMediaViewDialog));
    }

    @Test
    public void friendsAndPhotosWithoutOptionalFieldsAreStoredAndShown() throws Exception {
        FacebookData data = facebook.server().data;
        // A friend with no username, an empty picture and a photo whose third argument is null
        // check that missing fields are stored without failing the load.
        data.addUser(200000L, "Nameless Friend", null, null, null);
        data.setPicture(200000L, "");
        data.befriend(FacebookData.OWNER, 200000L);
        data.addPhoto("100001_1", "5004", null, 1500259200L);
        signInAndLoad();
        // The photo count is 3 + 1 = 4 and the friend count 6 + 1 = 7; the newest friend comes
        // first.
        assertEquals(4, TestSupport.database().countRows("CUR_MEDIA_LISTS_" + UID));

        RecyclerView friends = openCard(R.id.cvHomeAllFriends, "USER_RELATION_FRAGMENT").findViewById(R.id.rvUserList);
        assertEquals(7, friends.getAdapter().getItemCount());
        assertEquals("Nameless Friend", text(row(friends, 0), R.id.tvUserFullName));
        main.getFragmentManager().popBackStackImmediate();

        analyzeEngagements();
        ViewPager pager = openCard(R.id.cvHomePhotoAnalysis, "MEDIA_FRAGMENT").findViewById(R.id.vpMediaStats);
        RecyclerView photos = page(pager, 0, R.id.rvMediaStats);
        // The last photo has no caption; bound into the first row's holder, it clears the caption.
        RecyclerView.ViewHolder holder = photos.findViewHolderForAdapterPosition(0);
        // Position 3 is the fourth, newly added photo.
        photos.getAdapter().onBindViewHolder(holder, 3);
        assertEquals("", text(holder.itemView, R.id.tvMediaCaption));
    }

    @Test
    public void engagementReportNeedsARunThenRanksFriends() throws Exception {
        signInAndLoad();
        View screen = openCard(R.id.cvHomeUserEngagements, "USER_ENGAGEMENT_FRAGMENT");
        // Before any analysis the screen reports partial results, and page 3 reports that it is
        // not ready.
        assertEquals(main.getString(R.string.userEngagementPartiallyCalculated), ShadowToast.getTextOfLatestToast());
        ViewPager pager = screen.findViewById(R.id.vpUserEng);
        pager.setCurrentItem(3, false);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.ghostNotReady)));
        main.getFragmentManager().popBackStackImmediate();
        TestSupport.waitUntil(() -> !TestSupport.prefs().getFacebookUpdateInProgress());

        analyzeEngagements();
        screen = openCard(R.id.cvHomeUserEngagements, "USER_ENGAGEMENT_FRAGMENT");
        pager = screen.findViewById(R.id.vpUserEng);
        RecyclerView list = page(pager, 0, R.id.rvUserEng);
        // After analysis, three friends are ranked. The top one's total 4 is its 2 likes plus 2
        // comments.
        assertEquals(3, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("@grace", text(first, R.id.tvUserEngUsername));
        assertEquals("4", text(first, R.id.tvUserEngTotal));
        assertEquals("2", text(first, R.id.tvUserEngLikes));
        assertEquals("2", text(first, R.id.tvUserEngComments));

        Button reverse = ((View) list.getParent()).findViewById(R.id.btnUserEngReverse);
        reverse.performClick();
        assertEquals(main.getString(R.string.minimumSupporterAtTop), reverse.getText().toString());
        // Reversed, the friend with the lowest total moves to the top.
        assertEquals("@edsger", text(row(list, 0), R.id.tvUserEngUsername));

        // Page 3 holds a user list with its own search field, which filters 3 rows down to 1.
        RecyclerView ghosts = page(pager, 3, R.id.rvUserList);
        assertEquals(3, ghosts.getAdapter().getItemCount());
        ((EditText) ((View) ghosts.getParent()).findViewById(R.id.etSearch)).setText("knuth");
        assertEquals(1, ghosts.getAdapter().getItemCount());
    }

    private View openSettings() {
        shadowOf(main).clickMenuItem(R.id.menuSettings);
        // Runs the menu's fragment transaction at once, so the settings fragment can be found by
        // its tag.
        main.getFragmentManager().executePendingTransactions();
        return main.getFragmentManager().findFragmentByTag("SETTINGS_FRAGMENT").getView();
    }

    @Test
    public void settingsStoreSwitchesShowPolicyAndDeleteHistory() throws Exception {
        signInAndLoad();
        View screen = openSettings();
        Switch notify = screen.findViewById(R.id.swNotificationUserEngagement);
        Switch alwaysUpdate = screen.findViewById(R.id.swSettingsAlwaysUpdateFromInsValue);
        // By default notifications are on and the start switch is off. Each tap stores the new
        // flag value in the user's row right away.
        assertTrue(notify.isChecked());
        assertFalse(alwaysUpdate.isChecked());
        notify.performClick();
        alwaysUpdate.performClick();
        assertFalse(TestSupport.database().getUserFlag(UID, "SHOW_USER_ENGAGEMENTS_NOTIF"));
        assertTrue(TestSupport.database().getUserFlag(UID, "UPDATE_FROM_INSTAGRAM_ON_START"));

        // The flag is set by hand to act as a running load. While it is set, deleting is refused
        // with a toast, and it is cleared again so the next attempt proceeds.
        TestSupport.prefs().setFacebookUpdateInProgress(true);
        screen.findViewById(R.id.tvSettingsDeleteDatabase).performClick();
        assertEquals(main.getString(R.string.waitToFinishUpdate), ShadowToast.getTextOfLatestToast());
        TestSupport.prefs().setFacebookUpdateInProgress(false);

        screen.findViewById(R.id.tvSettingsDeleteDatabase).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming deletes the user's friends and photos and finishes MainActivity.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, TestSupport.database().countCurrentUsers(UID, null));
        assertEquals(0, TestSupport.database().countRows("CUR_MEDIA_LISTS_" + UID));
        assertTrue(main.isFinishing());

        // The settings view is still used after the activity finishes, to check that the privacy
        // policy loads from the app's assets.
        screen.findViewById(R.id.tvSettingsPrivacyPolicy).performClick();
        WebView policy = screen.findViewById(R.id.wvPrivacyPolicy);
        assertEquals(View.VISIBLE, policy.getVisibility());
        assertEquals("file:///android_asset/privacy_policy.htm", shadowOf(policy).getLastLoadedUrl());
    }
}
