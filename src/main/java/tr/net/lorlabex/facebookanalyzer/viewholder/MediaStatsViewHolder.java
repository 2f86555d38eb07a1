/*
 * Holds the views of one media statistics row so an adapter can fill them without repeated
 * lookups. The constructor finds every view once from the inflated item layout, and the getters
 * hand out the text and icon views the adapter sets. Unlike the user row holders, it does not
 * extend ClickableViewHolder, so it has no click callback.
 */
package tr.net.lorlabex.facebookanalyzer.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tr.net.lorlabex.facebookanalyzer.R;

public class MediaStatsViewHolder extends RecyclerView.ViewHolder {

    private ImageView mediaIcon;
    private ImageView likeIcon;
    private TextView likesText;
    private TextView commentsText;
    private TextView totalText;
    private TextView statsNumber;
    private TextView caption;
    private TextView createDate;
    private TextView createTime;
    private RelativeLayout likesRow;
    private RelativeLayout commentsRow;
    private RelativeLayout totalRow;

    /**
     * Each id must exist in the inflated item layout; a missing id leaves that field null, and the
     * matching getter returns null.
     */
    public MediaStatsViewHolder(View itemView) {
        super(itemView);
        mediaIcon = itemView.findViewById(R.id.ivMediaStats);
        likeIcon = itemView.findViewById(R.id.ivMediaStatsLike);
        likesText = itemView.findViewById(R.id.tvMediaStatsLike);
        commentsText = itemView.findViewById(R.id.tvMediaStatsComment);
        totalText = itemView.findViewById(R.id.tvMediaStatsTotal);
        statsNumber = itemView.findViewById(R.id.tvMediaStatsNumber);
        caption = itemView.findViewById(R.id.tvMediaCaption);
        createDate = itemView.findViewById(R.id.tvMediaCreateDate);
        createTime = itemView.findViewById(R.id.tvMediaCreateTime);
        likesRow = itemView.findViewById(R.id.llMediaStatsLikesRow);
        commentsRow = itemView.findViewById(R.id.llMediaStatsCommentsRow);
        totalRow = itemView.findViewById(R.id.llMediaStatsTotalRow);
    }

    public TextView getCreateTime() {
        return createTime;
    }

    public TextView getCreateDate() {
        return createDate;
    }

    public TextView getCaption() {
        return caption;
    }

    public TextView getStatsNumber() {
        return statsNumber;
    }

    public ImageView getMediaIcon() {
        return mediaIcon;
    }

    public TextView getLikesText() {
        return likesText;
    }

    public TextView getCommentsText() {
        return commentsText;
    }

    public TextView getTotalText() {
        return totalText;
    }
}
