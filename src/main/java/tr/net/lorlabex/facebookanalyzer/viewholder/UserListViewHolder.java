/*
 * Holds the views of one user list row: avatar, full name, username, and the date and time of the
 * last post. It extends ClickableViewHolder, so the adapter calls bind to attach the click
 * callback and the number label. The constructor looks up each view once for reuse while the row
 * is recycled.
 */
package tr.net.lorlabex.facebookanalyzer.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tr.net.lorlabex.facebookanalyzer.R;

public class UserListViewHolder extends ClickableViewHolder {

    private TextView username;
    private ImageView profileHeader;
    private TextView fullName;
    private TextView lastPostDate;
    private TextView lastPostTime;


    /**
     * Looks up the date and time in separate views, so the adapter sets each part on its own.
     */
    public UserListViewHolder(View itemView) {
        super(itemView);

        profileHeader = itemView.findViewById(R.id.ivUserListProfileHeader);
        fullName = itemView.findViewById(R.id.tvUserFullName);
        username = itemView.findViewById(R.id.tvUserListUsername);
        lastPostDate = itemView.findViewById(R.id.tvLastPostDate);
        lastPostTime = itemView.findViewById(R.id.tvLastPostTime);

    }

    public TextView getUsername() {
        return username;
    }

    public ImageView getProfileHeader() {
        return profileHeader;
    }

    public TextView getFullName() {
        return fullName;
    }

    public TextView getLastPostDate() {
        return lastPostDate;
    }

    public TextView getLastPostTime() {
        return lastPostTime;
    }

}
