/*
 * Media statistics screen: a ViewPager filled by StatisticsPagerAdapter, with a tab strip linked
 * to it and painted in the primary color. Banner ads are enabled.
 */
package tr.net.lorlabex.facebookanalyzer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.activity.BaseAdActivity;
import tr.net.lorlabex.facebookanalyzer.adapter.StatisticsPagerAdapter;
import tr.net.lorlabex.facebookanalyzer.util.Utils;
import tr.net.lorlabex.facebookanalyzer.view.PagerSlidingTabStrip;

public class MediaFragment extends AdFragment {
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.media_statistics_fragment, container, false);
        viewPager = rootView.findViewById(R.id.vpMediaStats);

        // The host must be a BaseAdActivity, or this cast throws ClassCastException.
        viewPager.setAdapter(new StatisticsPagerAdapter((BaseAdActivity) getActivity()));

        tabStrip = rootView.findViewById(R.id.mediaStatsSlidingTab);
        tabStrip.setViewPager(viewPager);

        tabStrip.setBackgroundColor(Utils.getPrimaryColor(getActivity()));

        return rootView;
    }

    @Override
    protected boolean showsAds() {
        return true;
    }
}
