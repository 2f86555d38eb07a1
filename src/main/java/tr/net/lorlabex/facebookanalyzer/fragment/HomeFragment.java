/*
 * Home screen with cards for new, lost and all friends, media analysis and user engagements.
 * createContentView binds the views, reads the current user's stats from the database and passes
 * them to loadStats. loadStats either starts a data task that is given the stats and this
 * fragment, or only sends a message to the main activity's handler. Tapping a friends card opens a
 * UserListFragment only when the number it shows is above zero. Every screen change replaces the
 * shared fragment container and is added to the back stack.
 */
package tr.net.lorlabex.facebookanalyzer.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.activity.MainActivity;
import tr.net.lorlabex.facebookanalyzer.loader.FacebookDataTask;
import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;
import tr.net.lorlabex.facebookanalyzer.util.Utils;

public class HomeFragment extends AdFragment{
    private TextView newFriendsText, lostFriendsText, allFriendsText, newFriendsTotalText, lostFriendsTotalText;
    private CardView newFriendsCard, lostFriendsCard, allFriendsCard, photoAnalysisCard, userEngagementsCard;
    private FacebookDataTask loader;
    private String userId;
    private AnalyzerDatabase database;
    /**
     * Set from an int argument in createContentView. Only the value 1 counts as true; any other
     * value, or a missing key read as 0, gives false.
     */
    private boolean updateFromFacebook;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_fragment, container, false);

        try{
            database = AnalyzerDatabase.getInstance(rootView.getContext());
            // getArguments() is null when no arguments were set. The NullPointerException then
            // lands in the catch below, and the rest of the setup is skipped.
            updateFromFacebook = getArguments().getInt("UPDATE_DATA_FROM_FACEBOOK") == 1;

            // Views are bound before loadStats, so the getters below already return them when the
            // data task receives this fragment.
            bindViews(rootView);
            userId = AppPreferences.getInstance(getActivity()).getCurrentUserId();
            FriendStats stats = database.getUser(userId);

            loadStats(updateFromFacebook, stats);

            CardClickListener clickListener = new CardClickListener();
            newFriendsCard.setOnClickListener(clickListener);
            lostFriendsCard.setOnClickListener(clickListener);
            allFriendsCard.setOnClickListener(clickListener);
            photoAnalysisCard.setOnClickListener(clickListener);
            userEngagementsCard.setOnClickListener(clickListener);
            applyTheme();
        }catch(Exception ex){
            // Any failure during setup is only logged. The inflated view is still returned,
            // possibly without stats, listeners or theme.
            ex.printStackTrace();
        }
        return rootView;
    }

    private void bindViews(View rootView) {
        newFriendsCard = rootView.findViewById(R.id.cvHomeNewFriends);
        lostFriendsCard = rootView.findViewById(R.id.cvHomeLostFriends);
        allFriendsCard = rootView.findViewById(R.id.cvHomeAllFriends);
        photoAnalysisCard = rootView.findViewById(R.id.cvHomePhotoAnalysis);
        userEngagementsCard = rootView.findViewById(R.id.cvHomeUserEngagements);

        newFriendsText = rootView.findViewById(R.id.tvHomeNewFriends);
        newFriendsTotalText = rootView.findViewById(R.id.tvHomeNewFriendsTotal);
        lostFriendsText = rootView.findViewById(R.id.tvHomeLostFriends);
        lostFriendsTotalText = rootView.findViewById(R.id.tvHomeLostFriendsTotal);
        allFriendsText = rootView.findViewById(R.id.tvHomeAllFriends);
    }

    public void loadStats(boolean updateFromFacebook, FriendStats stats){
        // With an update requested, a task built from the stored stats and this fragment loads all
        // data. Otherwise nothing is loaded here.
        if(updateFromFacebook){
            loader = new FacebookDataTask(stats, this, updateFromFacebook);
            loader.loadAll();
        }else{
            // Assumes the host is MainActivity; any other host throws ClassCastException.
            MainActivity mainActivity = (MainActivity) getActivity();
            Handler handler = mainActivity.getHandler();
            // Sends a message with what 0, arg1 50 and arg2 42. Their meaning lies with the
            // activity's handler.
            handler.sendMessage(handler.obtainMessage(0, 50, 42));
        }
    }

    /**
     * Can be called again later to repaint all five cards in the current primary color.
     */
    public void applyTheme(){
        int primaryColor = Utils.getPrimaryColor(getActivity());
        newFriendsCard.setCardBackgroundColor(primaryColor);
        lostFriendsCard.setCardBackgroundColor(primaryColor);
        allFriendsCard.setCardBackgroundColor(primaryColor);
        photoAnalysisCard.setCardBackgroundColor(primaryColor);
        userEngagementsCard.setCardBackgroundColor(primaryColor);
    }

    private class CardClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Each friends card passes its count view and a relation type: 0 for new, 1 for lost
            // and 2 for all friends.
            switch (view.getId()){
                case R.id.cvHomeNewFriends:
                    openUserList(view, R.id.tvHomeNewFriendsTotal, getString(R.string.newFriends), 0, true);
                    break;
                case R.id.cvHomeLostFriends:
                    openUserList(view, R.id.tvHomeLostFriendsTotal, getString(R.string.lostFriends), 1, true);
                    break;
                case R.id.cvHomeAllFriends:
                    openUserList(view, R.id.tvHomeAllFriends, getString(R.string.allFriends), 2, true);
                    break;
                case R.id.cvHomePhotoAnalysis:
                    openMedia();
                    break;
                case R.id.cvHomeUserEngagements:
                    openEngagements();
                    break;
            }
        }
    }

    public void onPopupItemSelected(int action, String userId){
    }

    private void openEngagements(){
        UserEngagementFragment fragment = new UserEngagementFragment();
        replaceFragment(fragment, "USER_ENGAGEMENT_FRAGMENT");
    }

    private void openMedia(){
        MediaFragment fragment = new MediaFragment();
        replaceFragment(fragment, "MEDIA_FRAGMENT");
    }

    /**
     * Reads the number shown in the given text view of the tapped card and opens the list only if
     * that number is positive. For example, "12" opens it, while "0" or empty text does nothing.
     */
    private void openUserList(View view, int textId, String title, int relationType, boolean removable){
        TextView textView = view.findViewById(textId);
        CharSequence text = textView.getText();

        if(text != null && !text.toString().isEmpty()){
            // Text that is not a plain integer throws NumberFormatException out of the click
            // handler.
            int value = Integer.parseInt(text.toString());
            if(value > 0){
                UserListFragment fragment = new UserListFragment();
                Bundle args = new Bundle();
                // Only the relation type and the title are passed. The list screen reads its other
                // keys with their false defaults.
                args.putInt("KEY_USER_RELATION_TYPE", relationType);
                args.putString("KEY_TITLE", title);
                fragment.setArguments(args);

                replaceFragment(fragment, "USER_RELATION_FRAGMENT");
            }
        }
    }

    private void replaceFragment(Fragment fragment, String tag){
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Fades in and out on entry. The two zero pop animations mean no animation when going
        // back.
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, 0, 0);
        transaction.replace(R.id.fragment, fragment, tag);
        // The back stack entry uses the same tag, so Back restores the home screen.
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    // Adds the banner only after a two-second delay
    @Override
    protected void addBanner(final View view) {
        // A 2000 ms timer that ticks every 50 ms. onTick does nothing, and only onFinish matters.
        new CountDownTimer(2000, 50) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Calls the base implementation, which still checks P5, P10 and showsAds.
                HomeFragment.super.addBanner(view);
            }
        }.start();
    }

    /**
     * These getters return null until bindViews has run.
     */
    public TextView getNewFriendsText() {
        return newFriendsText;
    }

    public TextView getNewFriendsTotalText() {
        return newFriendsTotalText;
    }

    public TextView getLostFriendsText() {
        return lostFriendsText;
    }

    public TextView getLostFriendsTotalText() {
        return lostFriendsTotalText;
    }

    public TextView getAllFriendsText() {
        return allFriendsText;
    }

    @Override
    protected boolean showsAds() {
        // Opts this screen in to banner ads.
        return true;
    }
}
