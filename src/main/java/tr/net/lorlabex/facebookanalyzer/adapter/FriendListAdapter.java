/*
 * Shows the base adapter's FriendStats rows in the friend_list_row layout. Each row gets the
 * profile picture, full name, username, and the date and time of the stored timestamp. The base
 * constructor loads data first; this class then stores the context and inflater that creating and
 * binding rows need.
 */
package tr.net.lorlabex.facebookanalyzer.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.fragment.AdFragment;
import tr.net.lorlabex.facebookanalyzer.viewholder.ClickableViewHolder;
import tr.net.lorlabex.facebookanalyzer.viewholder.UserListViewHolder;
import tr.net.lorlabex.facebookanalyzer.listener.UrlClickListener;
import tr.net.lorlabex.facebookanalyzer.util.Utils;

public class FriendListAdapter extends BaseListAdapter {
    private boolean showDate;
    private Context context;
    private LayoutInflater inflater;

    public FriendListAdapter(AdFragment fragment, boolean showDate, int type) {
        super(fragment, type);
        // This runs only after the base constructor has already loaded the first batch. That is
        // workable because context and inflater are used only when views are created and bound.
        init(fragment.getActivity(), showDate);
    }

    private void init(Context context, boolean showDate) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.showDate = showDate;
    }

    public UserListViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflateRow(parent);
        return new UserListViewHolder(view);
    }

    protected View inflateRow(ViewGroup parent) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return inflater.inflate(R.layout.friend_list_row, parent, false);
    }

    @Override
    protected void populateRow(ClickableViewHolder holder, int position) {
        bindFriendRow(((UserListViewHolder)holder), position);
    }

    protected void bindFriendRow(UserListViewHolder holder, int position) {
        // The supertype is used raw, so items is seen as a plain List here and needs the cast.
        FriendStats friendStats = (FriendStats) items.get(position);
        // The image URL is read from getPictureUrl(). Picasso rejects an empty path, so it gets null
        // and clears the image instead.
        String photo = friendStats.getPictureUrl();
        Picasso.with(context).load(TextUtils.isEmpty(photo) ? null : photo).into(holder.getProfileHeader());

        holder.getFullName().setText(friendStats.getFullName());
        // The username is shown with an "@" prefix.
        holder.getUsername().setText("@" + friendStats.getUsername());

        // Tapping the picture builds its click action from the friend's user id.
        holder.getProfileHeader().setOnClickListener(new UrlClickListener(activity, friendStats.getUserId()));

        // The same timestamp fills two views, one with a date pattern and one with a time pattern.
        holder.getLastPostDate().setText(Utils.formatDate(friendStats.getDate(), "yyyy-MM-dd"));
        holder.getLastPostTime().setText(Utils.formatDate(friendStats.getDate(), "HH:mm:ss"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
