/*
 * Builds equal-width text tabs from a ViewPager's adapter and keeps their look in step with the
 * pager. A tab click sets the pager's current item, while the page change listener and an initial
 * call both route through markSelected, which restyles every child. setViewPager needs an adapter
 * already set on the pager, and each call rebuilds the tabs from scratch.
 */
package tr.net.lorlabex.facebookanalyzer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page title of a ViewPager. Tapping a tab selects its page, and the tab of
 * the selected page is marked in bold and full white.
 */
public class PagerSlidingTabStrip extends LinearLayout {

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(final ViewPager pager) {
        removeAllViews();
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            // Copied to a final local so each click listener captures its own index rather than
            // the loop variable.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 splits the strip evenly, so four tabs on a 360-pixel strip
            // get 90 pixels each.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markSelected(position);
            }
        });
        // Marks the page already shown, since onPageSelected fires only on later changes.
        markSelected(pager.getCurrentItem());
    }

    private void markSelected(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            boolean selected = i == position;
            tab.setSelected(selected);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            // Unselected tabs stay white at alpha 170 of 255, about two thirds opaque.
            tab.setTextColor(selected ? Color.WHITE : Color.argb(170, 255, 255, 255));
        }
    }
}
