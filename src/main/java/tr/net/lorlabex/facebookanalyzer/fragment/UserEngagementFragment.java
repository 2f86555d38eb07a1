/*
 * Shows user engagement reports as swipeable pages in a ViewPager fed by ReportPagerAdapter, with
 * a PagerSlidingTabStrip bound to the pager and colored with the app's primary color. Item clicks
 * that reach this fragment through onItemClick are passed to the adapter, which routes them to its
 * pages.
 */
package tr.net.lorlabex.facebookanalyzer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.adapter.ReportPagerAdapter;
import tr.net.lorlabex.facebookanalyzer.util.Utils;
import tr.net.lorlabex.facebookanalyzer.view.PagerSlidingTabStrip;

public class UserEngagementFragment extends AdFragment {
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private ReportPagerAdapter pagerAdapter;

    @Override
    protected View createContentView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        View view = li.inflate(R.layout.user_engagement_fragment, container, false);
        viewPager = view.findViewById(R.id.vpUserEng);
        pagerAdapter = new ReportPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        tabStrip = view.findViewById(R.id.userEngSlidingTab);
        tabStrip.setViewPager(viewPager);
        tabStrip.setBackgroundColor(Utils.getPrimaryColor(getActivity()));

        return view;
    }

    @Override
    public void onItemClick(View view, int position) {
        // The view and position are passed unchanged, so the adapter decides which page the click
        // belongs to.
        pagerAdapter.onPageItemClick(view, position);
    }

    @Override
    protected boolean showsAds() {
        return true;
    }
}
