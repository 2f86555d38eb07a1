/*
 * A RecyclerView adapter base that holds FriendStats rows read from AnalyzerDatabase in
 * cursor-paged batches and tracks selected rows by position. The constructor reads the current
 * user id, runs the onInit hook, sets the cursor's start and loads the first batch. After that,
 * appendPage extends items and setQuery replaces them, both through fetchPage, which advances
 * lastId after each non-empty batch. Binding numbers each row, hands its content to the subclass's
 * populateRow and tints rows whose position is selected.
 */
package tr.net.lorlabex.facebookanalyzer.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.fragment.AdFragment;
import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.viewholder.ClickableViewHolder;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;
import tr.net.lorlabex.facebookanalyzer.util.Utils;

/**
 * Pages FriendStats rows by cursor: lastId holds getId() of the last loaded item and is passed
 * to the query. listType 0–3 selects which query runs.
 */
public abstract class BaseListAdapter<MVH extends ClickableViewHolder> extends RecyclerView.Adapter {
    /**
     * Row count requested from the database on every query, first load and appends alike.
     */
    private static final int PAGE_SIZE = 25;
    protected List<FriendStats> items;
    protected AdFragment fragment;
    protected Activity activity;
    protected AnalyzerDatabase database;
    protected String userId;
    /**
     * Keys are adapter positions, not row ids, so a selection stays with a position when the rows
     * behind it change.
     */
    protected SparseBooleanArray selectedItems;
    protected int listType;
    private String query;
    private int lastId = 0;

    public BaseListAdapter(AdFragment fragment, int showType) {
        listType = showType;
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        database = AnalyzerDatabase.getInstance(fragment.getActivity());
        userId = AppPreferences.getInstance(fragment.getActivity()).getCurrentUserId();
        selectedItems = new SparseBooleanArray();

        // This hook runs inside the base constructor, before any subclass constructor body, so
        // overriding code cannot rely on subclass fields being set yet.
        onInit();
        // The cursor has to be set before the first fetch, since every query is bounded by lastId.
        resetLastId();
        loadInitial();
    }

    private void loadInitial() {
        items = fetchPage(0, PAGE_SIZE);
    }

    protected void onInit() {
    }

    private void resetLastId() {
        // Lists 2 and 3 begin the cursor at 0. Lists 0 and 1, and any other listType, begin it at
        // Integer.MAX_VALUE.
        if (listType == 2 || listType == 3) {
            lastId = 0;
        } else {
            lastId = Integer.MAX_VALUE;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Unchecked cast: the holders this adapter is given must be of the subclass's MVH type.
        bindHolder((MVH) holder, position);
    }

    public void bindHolder(final MVH holder, int position) {
        // Any exception while binding is printed and swallowed, which can leave a row only partly
        // filled.
        try {
            bindClickListener(holder, position);
            String pos = "" + (position + 1); // Offset for not showing 0th items
            if (holder.getNumberView() != null) {
                holder.getNumberView().setText(pos);
            }

            populateRow(holder, position);

            // Selection is looked up by position, so selecting position 3 tints the fourth visible
            // row.
            if (selectedItems.get(position, false)) {
                holder.itemView.setBackgroundColor(Utils.getColorCompat(fragment.getActivity(), R.color.selectionRowBackground));
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract void populateRow(MVH holder, int position);

    /**
     * Appends the next page of data into the adapter
     */
    public void appendPage(int page, int totalItems) {
        // The batch is chosen by lastId from earlier fetches, not by the page number passed in.
        List<FriendStats> newItems = fetchPage(page, PAGE_SIZE);
        // An empty batch sends no notification, so reaching the end of the data changes nothing.
        if (newItems.size() > 0) {
            int oldSize = getItemCount();
            items.addAll(newItems);
            // The inserted range starts at the old size; with 25 rows held and 25 new ones,
            // positions 25 to 49 are reported.
            notifyItemRangeInserted(oldSize, newItems.size());
        }
    }

    protected List<FriendStats> fetchPage(int page, int pageSize) {
        List<FriendStats> newItems = new ArrayList<>();
        // Types 0 and 1 differ only in the 1 or 0 passed to getHistoryUsers. An unknown type
        // returns an empty list and leaves the cursor unchanged.
        if (listType == 0) {
            newItems = database.getHistoryUsers(userId, "friend", 1, lastId, PAGE_SIZE, query, true);
        } else if (listType == 1) {
            newItems = database.getHistoryUsers(userId, "friend", 0, lastId, PAGE_SIZE, query, true);
        } else if (listType == 2) {
            newItems = database.getUserListPage(userId, lastId, PAGE_SIZE, query, true);
        } else if (listType == 3) {
            newItems = database.getUsersWithoutStatistics(userId, lastId, PAGE_SIZE, query);
        }
        updateLastId(newItems);
        return newItems;
    }

    private void updateLastId(List<FriendStats> newItems) {
        int totalCount = newItems.size();

        if (totalCount > 0) {
            // The cursor advances to the last row's id only when rows came back.
            lastId = newItems.get(totalCount - 1).getId();
        }
    }

    /**
     * The callback captures the position at bind time, and fragment.onItemClick receives that
     * value.
     */
    protected void bindClickListener(final MVH holder, final int position) {
        ClickableViewHolder.ClickCallback callback = new ClickableViewHolder.ClickCallback() {
            @Override
            public void onItemClick(View v) {
                fragment.onItemClick(v, position);
            }
        };

        holder.bind(callback);
    }

    protected void showToast(final String message) {
        // Posting to the UI thread lets this be called from a background thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reports 0 while items is null.
        return items != null ? items.size() : 0;
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        // Rebinding the row through bindHolder updates its background to the new selection state.
        notifyItemChanged(position);
    }

    public void setQuery(String newQuery) {
        query = newQuery;
        // The cursor must be reset before fetching, or the filtered list would start after the
        // previous list's last item. Selections are by position, so they do not carry over.
        resetLastId();
        selectedItems.clear();
        // The -1 arguments do not drive the query. The reset cursor makes this load the first
        // batch that matches the new query.
        items = fetchPage(-1, -1);
        notifyDataSetChanged();
    }
}
