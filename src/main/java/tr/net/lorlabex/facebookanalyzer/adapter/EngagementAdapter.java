/*
 * Supplies rows for one engagement ranking list; listType picks the content: 0 shows total, likes
 * and comments, 1 only likes, 2 only comments. Rows come from database.getStatisticUsers in pages
 * of 25. The query is filtered by the current user id, the list type, the ghost filter flag and
 * whether engagement data has been calculated. onInit checks the stored last engagement update
 * time; when it is missing, it marks data as unavailable and shows a toast. Inflation hides the
 * count sections the list type does not use, and binding fills the picture, names and matching
 * counts.
 */
package tr.net.lorlabex.facebookanalyzer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.fragment.AdFragment;
import tr.net.lorlabex.facebookanalyzer.listener.UrlClickListener;
import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;
import tr.net.lorlabex.facebookanalyzer.viewholder.ClickableViewHolder;
import tr.net.lorlabex.facebookanalyzer.viewholder.UserEngagementViewHolder;

public class EngagementAdapter extends BaseListAdapter {

    /**
     * Passed to every page query; decided once in onInit from the stored update time.
     */
    private boolean dataAvailable;
    /**
     * Starts off; the pager's reverse button flips it and then reloads from page 0.
     */
    private boolean ghostFilter = false;

    @Override
    protected void populateRow(ClickableViewHolder holder, int position) {
        bindFriendViewHolder((UserEngagementViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowViewHolder(parent,viewType);
    }

    @Override
    protected void onInit() {
        updateDataAvailability(fragment);
    }

    private void updateDataAvailability(AdFragment fragment) {
        AppPreferences prefs=AppPreferences.getInstance(fragment.getActivity());
        if(prefs.getUserEngagementLastUpdateTime(prefs.getCurrentUserId())==null){
            showToast(fragment.getString(R.string.userEngagementPartiallyCalculated));
            dataAvailable =false;
        }else{
            dataAvailable =true;
        }
    }

    public EngagementAdapter(AdFragment fragment, int listType) {
        super(fragment, listType);
    }

    public UserEngagementViewHolder createRowViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.user_engagement_row, parent, false);
        RelativeLayout rlUserEngLikes = view.findViewById(R.id.rlUserEngLikes);
        RelativeLayout rlUserEngComments = view.findViewById(R.id.rlUserEngComments);
        RelativeLayout rlUserEngTotal = view.findViewById(R.id.rlUserEngTotal);
        // Type 0 and any other value keep all three sections visible.
        if(listType==1){
            rlUserEngComments.setVisibility(View.GONE);
            rlUserEngTotal.setVisibility(View.GONE);
        }else if(listType==2){
            rlUserEngLikes.setVisibility(View.GONE);
            rlUserEngTotal.setVisibility(View.GONE);
        }
        return new UserEngagementViewHolder(view);
    }

    protected void bindFriendViewHolder(final UserEngagementViewHolder holder, int position) {
        FriendStats friend = (FriendStats) items.get(position);
        // getPictureUrl() is the image source. A null or empty value clears both the image and
        // the click target, because recycled holders would otherwise keep the previous row's
        // picture and link.
        if (friend.getPictureUrl() != null && !friend.getPictureUrl().isEmpty()) {
            Picasso.with(activity)
                    .load(friend.getPictureUrl())
                    .into(holder.getProfileHeader());
            holder.getProfileHeader().setOnClickListener(new UrlClickListener(activity,friend.getUserId()));
        } else {
            holder.getProfileHeader().setImageResource(android.R.color.transparent);
            holder.getProfileHeader().setOnClickListener(null);
        }
        holder.getFullName().setText(friend.getFullName());
        // The username is shown with an "@" prefix, so "x" becomes "@x".
        holder.getUsername().setText("@" + friend.getUsername());
        // Only the counts of the visible sections are written; any type other than 0 or 1 writes
        // comments only.
        if(listType==0){
            holder.getTotalText().setText(String.valueOf(friend.getTotalEngagements()));
            holder.getLikesText().setText(String.valueOf(friend.getLikesCount()));
            holder.getCommentsText().setText(String.valueOf(friend.getCommentsCount()));
        }else if(listType==1){
            holder.getLikesText().setText(String.valueOf(friend.getLikesCount()));
        }else{
            holder.getCommentsText().setText(String.valueOf(friend.getCommentsCount()));
        }
    }

    public void loadInitial(){
        // Replaces the items with the first 25 rows; the caller must notify the adapter
        // afterwards.
        items=fetchPage(0,25);
    }
    @Override
    protected List<FriendStats> fetchPage(int page,int count) {
        // The offset is page*25 and the count argument is not used, so page 2 reads 25 rows from
        // offset 50.
        return database.getStatisticUsers(userId,page*25, 25, listType, ghostFilter,dataAvailable);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public boolean isGhostFilter() {
        return ghostFilter;
    }

    public void setGhostFilter(boolean ghostFilter) {
        this.ghostFilter = ghostFilter;
    }
}
