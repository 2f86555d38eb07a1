/*
 * Base for screens that may carry a bottom banner ad. onCreateView asks the subclass for its
 * content view through createContentView, then passes that view to addBanner. addBanner adds and
 * loads a Google Mobile Ads banner only when showsAds is overridden to return true and neither
 * stored parameter P5 nor P10 exists. The banner is kept in a field so hideAd can collapse it and
 * onDestroyView can release it.
 */
package tr.net.lorlabex.facebookanalyzer.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;

import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;

public abstract class AdFragment extends Fragment {
    private AdView adView;
    /**
     * Captured in onCreateView before addBanner runs, because the banner is built with this
     * activity as its context.
     */
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        View view = createContentView(inflater, container, savedInstanceState);
        // Runs after the subclass has built its view, so the banner is appended as the last child
        // of that root.
        addBanner(view);
        return view;
    }

    public void hideAd(){
        // GONE also frees the banner's layout space. Without a banner this does nothing.
        if (adView != null) adView.setVisibility(View.GONE);
    }
    protected void addBanner(View view){
        AnalyzerDatabase database = AnalyzerDatabase.getInstance(getActivity());
        String paramP5 = database.getParameter("P5");
        String paramP10 = database.getParameter("P10");

        // A non-null value for either P5 or P10 suppresses the banner, whatever that value is. The
        // default showsAds of false also suppresses it.
        if(paramP5 == null && paramP10 == null && showsAds()){
            adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            // The ad unit id is read from Firebase Remote Config under the key general_ban_id.
            adView.setAdUnitId(FirebaseRemoteConfig.getInstance().getString("general_ban_id"));
            ((ViewGroup) view).addView(adView);
            // Reading the params back after addView gives the parent's own LayoutParams type,
            // which lets the instanceof check below work. The cast before it requires
            // createContentView to return a ViewGroup, or it throws ClassCastException.
            ViewGroup.LayoutParams lp = adView.getLayoutParams();

            // Only a RelativeLayout root gets the banner pinned to the bottom center. Other roots
            // keep the default placement of an appended child.
            if( lp instanceof RelativeLayout.LayoutParams){
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lp;
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                adView.setLayoutParams(params);
            }
            if (adView!=null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The banner goes with the view it was added to; the next onCreateView adds a new one.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroyView();
    }

    /**
     * Subclasses build and return their root here. It must be a ViewGroup when ads are shown.
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * No ads by default; subclasses opt in by overriding.
     */
    protected boolean showsAds(){
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the framework's private fragment manager field via reflection
        try {
            Field childFragmentManager;
            // From API 17 the field cleared is mChildFragmentManager, and on older releases it is
            // mFragmentManager.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            }else{
                childFragmentManager = Fragment.class.getDeclaredField("mFragmentManager");
            }
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            // Either failure is rethrown unchecked, so a platform without the field crashes on
            // detach.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

    }

    protected void showToast(String message){
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Empty by default; list fragments override it to route item clicks.
     */
    public void onItemClick(View view, int position){

    }
}
