/*
 * A three-page ViewPager adapter for photo statistics. Each page inflates a list whose
 * MediaStatsAdapter uses the page position as its statsMode, so the position ties the adapter to a
 * title in getPageTitle. A rounded button on each page flips the sort order, reloads the first
 * page and refreshes the list. A scroll listener appends further pages as the user scrolls.
 * Buttons and layout managers are kept in maps keyed by position.
 */
package tr.net.lorlabex.facebookanalyzer.adapter;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.HashMap;
import java.util.Map;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.activity.BaseAdActivity;
import tr.net.lorlabex.facebookanalyzer.listener.ScrollListener;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;
import tr.net.lorlabex.facebookanalyzer.util.Utils;
import tr.net.lorlabex.facebookanalyzer.view.DividerItemDecoration;

public class StatisticsPagerAdapter extends PagerAdapter {
    private BaseAdActivity activity;
    /**
     * An entry is overwritten when its page is instantiated again; destroyItem does not remove it.
     */
    private Map<Integer, Button> toggleButtons = new HashMap<>();
    private Map<Integer, LinearLayoutManager> layoutManagers = new HashMap<>();

    public StatisticsPagerAdapter(BaseAdActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the view itself, because instantiateItem returns pagerView.
        return object == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View pagerView = activity.getLayoutInflater().inflate(R.layout.media_statistics_layout, container, false);
        // The page view is added to the container here, since the pager expects instantiateItem to
        // do it.
        container.addView(pagerView);

        final RecyclerView recyclerView = pagerView.findViewById(R.id.rvMediaStats);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity));

        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        layoutManagers.put(position, layoutManager);

        final Button button = pagerView.findViewById(R.id.btnMediaStatsReverse);

        int color = AppPreferences.getInstance(activity).getButtonColor();
        // A stored value of 0 falls back to the app's primary color.
        if (color == 0) {
            color = Utils.getColorCompat(activity, R.color.primary);
        }
        // Both gradient stops are the same color, so the background is solid. The 100-pixel radius
        // rounds its corners.
        GradientDrawable backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, color});
        backgroundGradient.setCornerRadius(100);

        // The position becomes statsMode: page 0 shows likes, comments and total, page 1 only
        // likes, page 2 only comments.
        final MediaStatsAdapter adapter = new MediaStatsAdapter(activity, position);

        // setBackground needs API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(backgroundGradient);
        } else {
            button.setBackgroundDrawable(backgroundGradient);
        }

        // Matches the adapter's starting state, where reverse is false.
        button.setText(activity.getString(R.string.maximumAtTop));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is chosen from the state before the flip, so it describes the order
                // that is about to be shown.
                Button toggleButton = toggleButtons.get(position);
                if (adapter.isReverse()) {
                    toggleButton.setText(activity.getString(R.string.maximumAtTop));
                } else {
                    toggleButton.setText(activity.getString(R.string.minimumAtTop));
                }
                adapter.setReverse(!adapter.isReverse());
                // reload replaces the list without notifying, so it must run before
                // notifyDataSetChanged or the list would show stale rows.
                adapter.reload();
                adapter.notifyDataSetChanged();
            }
        });
        toggleButtons.put(position, button);

        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new ScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Scroll paging goes to the adapter, which turns the page into an offset of page
                // times 25.
                adapter.appendPage(page, totalItemsCount);
            }
        });

        return pagerView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles follow the same position order as statsMode, and any position above 1 gets the
        // comments title.
        if (position == 0) {
            return activity.getString(R.string.likesAndComments);
        } else if (position == 1) {
            return activity.getString(R.string.justLikes);
        } else {
            return activity.getString(R.string.justComments);
        }
    }
}
