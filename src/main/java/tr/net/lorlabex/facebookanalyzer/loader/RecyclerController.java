/*
 * Sets up a RecyclerView for a list screen: finds it in the given view, adds a divider decoration
 * and a LinearLayoutManager, and attaches a ScrollListener whose onLoadMore asks the
 * BaseListAdapter to append the next page. At construction it also reads the current user id from
 * AppPreferences and loads that user from the database. Item clicks toggle selection in the
 * adapter by the clicked view's layout position.
 */
package tr.net.lorlabex.facebookanalyzer.loader;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tr.net.lorlabex.facebookanalyzer.adapter.BaseListAdapter;
import tr.net.lorlabex.facebookanalyzer.activity.BaseAdActivity;
import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.listener.ScrollListener;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;
import tr.net.lorlabex.facebookanalyzer.util.Utils;
import tr.net.lorlabex.facebookanalyzer.view.DividerItemDecoration;

public class RecyclerController {
    private BaseAdActivity activity;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private boolean showHeader;
    private FriendStats user;
    private String userKey;
    private AnalyzerDatabase db;
    private BaseListAdapter adapter;

    public RecyclerController(int recyclerViewId, BaseAdActivity activity, View view,
                              boolean showHeader, boolean showTitle, BaseListAdapter adapter) {
        this.db = AnalyzerDatabase.getInstance(activity);
        this.adapter = adapter;
        this.activity = activity;
        this.showHeader = showHeader;
        this.userKey = AppPreferences.getInstance(this.activity).getCurrentUserId();
        this.user = db.getUser(userKey);
        recyclerView = view.findViewById(recyclerViewId);
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext()));
        // The same manager is handed to ScrollListener, which casts it to LinearLayoutManager to
        // find the first visible item.
        layoutManager = new LinearLayoutManager(this.activity);
        recyclerView.setLayoutManager(layoutManager);
        Utils.getPrimaryColor(this.activity);
        // Runs last because the listener needs layoutManager to be set.
        setupScrollListener();
    }


    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new ScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // ScrollListener counts pages up from 0, so the first call gets page 1, and
                // totalItemsCount is the item count when the threshold was reached.
                adapter.appendPage(page, totalItemsCount);
            }
        });
    }

    /**
     * Recyclerview selection
     */
    public void onItemClick(View view, int position) {
        // Uses the view's layout position rather than the position argument; a view that is not a
        // child of this list gives -1 (RecyclerView.NO_POSITION).
        int idx = this.recyclerView.getChildLayoutPosition(view);
        this.adapter.toggleSelection(idx);
    }

    public BaseListAdapter getAdapter() {
        return adapter;
    }
}
