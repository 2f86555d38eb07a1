/*
 * Lists the current user's photos with like and comment counts, loaded from getSortedPhotos 25 at
 * a time by offset. statsMode 0, 1 or 2 chooses which stat rows each row shows and which counts
 * are written. The reverse flag is sent with every query. reload replaces the list with the first
 * page but sends no notification, so the caller must notify afterwards. appendPage adds later
 * pages and reports the inserted range.
 */
package tr.net.lorlabex.facebookanalyzer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.entitygson.Photo;
import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.viewholder.MediaStatsViewHolder;
import tr.net.lorlabex.facebookanalyzer.listener.ImageDialogListener;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;
import tr.net.lorlabex.facebookanalyzer.util.Utils;

public class MediaStatsAdapter extends RecyclerView.Adapter {
    private Context context;
    private AnalyzerDatabase database;
    private String userId;
    /**
     * Fixed at construction: it selects both the stat rows left visible and the value passed to
     * the sorted query.
     */
    private int statsMode;
    private List<Photo> photos;
    private boolean reverse = false;

    public MediaStatsAdapter(Context context, int statsMode) {
        this.context = context;
        this.statsMode = statsMode;
        database = AnalyzerDatabase.getInstance(context);
        userId = AppPreferences.getInstance(context).getCurrentUserId();
        reload();
    }

    private List<Photo> loadPage(int page) {
        // The page becomes a row offset, so page 2 asks for rows 50 to 74.
        return database.getSortedPhotos(userId, page * 25, 25, reverse, statsMode);
    }

    /**
     * Sends no change notification; StatisticsPagerAdapter calls notifyDataSetChanged right after
     * this.
     */
    public void reload() {
        photos = loadPage(0);
    }

    public MediaStatsViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.media_statistics_row, parent, false);
        RelativeLayout likesLayout = v.findViewById(R.id.llMediaStatsLikesRow);
        RelativeLayout commentsLayout = v.findViewById(R.id.llMediaStatsCommentsRow);
        RelativeLayout totalLayout = v.findViewById(R.id.llMediaStatsTotalRow);

        // mode 0 shows likes, comments and total
        if (statsMode == 1) {
            commentsLayout.setVisibility(View.GONE);
            totalLayout.setVisibility(View.GONE);
        } else if (statsMode == 2) {
            likesLayout.setVisibility(View.GONE);
            totalLayout.setVisibility(View.GONE);
        }

        return new MediaStatsViewHolder(v);
    }

    public void bindPhoto(MediaStatsViewHolder holder, final int position) {
        Photo photo = photos.get(position);
        Picasso.with(context).load(photo.getSrc_small()).into(holder.getMediaIcon());
        // Tapping the thumbnail opens a dialog with the large image. The anonymous subclass
        // supplies the dialog layout and the image view id.
        holder.getMediaIcon().setOnClickListener(new ImageDialogListener(context, photo.getSrc_big()) {
            @Override
            public int getLayoutId() {
                return R.layout.media_view_dialog;
            }

            @Override
            public int getImageViewId() {
                return R.id.ivMediaViewDialog;
            }
        });

        if (statsMode == 0) {
            // Total is the sum of the two counts, so 12 likes and 3 comments show 15.
            holder.getTotalText().setText(String.valueOf(photo.getLikesCount() + photo.getCommentsCount()));
            holder.getLikesText().setText(String.valueOf(photo.getLikesCount()));
            holder.getCommentsText().setText(String.valueOf(photo.getCommentsCount()));
        } else if (statsMode == 1) {
            holder.getLikesText().setText(String.valueOf(photo.getLikesCount()));
        } else {
            holder.getCommentsText().setText(String.valueOf(photo.getCommentsCount()));
        }

        // Ranks are 1-based, so position 0 shows 1.
        holder.getStatsNumber().setText(String.valueOf(position + 1));

        // When the date or caption is null, those views are cleared, since the holder may be
        // recycled from another photo.
        if (photo.getCreatedDate() != null) {
            holder.getCreateDate().setText(Utils.formatDate(photo.getCreatedDate(), "yyyy-MM-dd"));
            holder.getCreateTime().setText(Utils.formatDate(photo.getCreatedDate(), "HH:mm:ss"));
        } else {
            holder.getCreateDate().setText("");
            holder.getCreateTime().setText("");
        }

        if (photo.getCaption() != null) {
            holder.getCaption().setText(photo.getCaption());
        } else {
            holder.getCaption().setText("");
        }
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    public void appendPage(int page, int totalItemsCount) {
        List<Photo> newItems = loadPage(page);
        // An empty page means there are no more rows, and nothing is notified.
        if (newItems.size() > 0) {
            int oldSize = getItemCount();
            photos.addAll(newItems);
            notifyItemRangeInserted(oldSize, newItems.size());
        }
    }

    public boolean isReverse() {
        return reverse;
    }

    /**
     * Only flips the flag. The new order takes effect on the next reload.
     */
    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPhoto(((MediaStatsViewHolder)holder), position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
}
