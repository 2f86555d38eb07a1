/*
 * Holds the views of one user engagement row: avatar, names, and total, like and comment counts
 * with their icons. Click handling and the number label come from ClickableViewHolder, so the
 * adapter must still call bind to get a working click. The constructor resolves every view once,
 * and the getters expose the ones the adapter fills.
 */
package tr.net.lorlabex.facebookanalyzer.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.view.CircularImageView;

public class UserEngagementViewHolder extends ClickableViewHolder {

    private CircularImageView profileHeader;
    private TextView fullName;
    private TextView username;

    private TextView totalText;
    private TextView likesText;
    private TextView commentsText;

    private RelativeLayout totalRow;
    private RelativeLayout likesRow;
    private RelativeLayout commentsRow;

    private ImageView totalIcon;
    private ImageView likesIcon;
    private ImageView commentsIcon;

    /**
     * The super call only stores the item view; the views here are looked up afterwards from that
     * same itemView.
     */
    public UserEngagementViewHolder(View itemView) {
        super(itemView);

        profileHeader = itemView.findViewById(R.id.ivUserEngProfileHeader);
        totalIcon = itemView.findViewById(R.id.ivUserEngTotal);
        likesIcon = itemView.findViewById(R.id.ivUserEngLikes);
        commentsIcon = itemView.findViewById(R.id.ivUserEngComments);

        fullName = itemView.findViewById(R.id.tvUserEngFullName);
        username = itemView.findViewById(R.id.tvUserEngUsername);

        totalText = itemView.findViewById(R.id.tvUserEngTotal);
        likesText = itemView.findViewById(R.id.tvUserEngLikes);
        commentsText = itemView.findViewById(R.id.tvUserEngComments);

        totalRow = itemView.findViewById(R.id.rlUserEngTotal);
        likesRow = itemView.findViewById(R.id.rlUserEngLikes);
        commentsRow = itemView.findViewById(R.id.rlUserEngComments);

    }

    /**
     * Returns the project's CircularImageView type rather than a plain ImageView, so callers can
     * use its own API.
     */
    public CircularImageView getProfileHeader() {
        return profileHeader;
    }

    public TextView getFullName() {
        return fullName;
    }

    public TextView getUsername() {
        return username;
    }

    public TextView getTotalText() {
        return totalText;
    }

    public TextView getLikesText() {
        return likesText;
    }

    public TextView getCommentsText() {
        return commentsText;
    }

}
