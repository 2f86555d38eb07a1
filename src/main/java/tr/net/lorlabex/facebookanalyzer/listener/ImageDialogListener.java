/*
 * Click listener base that opens a Dialog, loads the stored URL into an ImageView with Picasso and
 * shows the dialog. Subclasses supply the layout id and the image view id; they may override
 * getTitle, which is empty by default, and onDialogCreated, which runs after the image load starts
 * and before the dialog is shown.
 */
package tr.net.lorlabex.facebookanalyzer.listener;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import tr.net.lorlabex.facebookanalyzer.R;

/**
 * Show a dialog with selected image when an image item is clicked
 */
public abstract class ImageDialogListener implements View.OnClickListener {
    private String url;
    private Context context;


    public ImageDialogListener(Context context, String url) {
        this.url = url;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        Dialog dialog = new Dialog(context);
        dialog.setTitle(getTitle());
        dialog.setContentView(getLayoutId());
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Both width and height are set to the screen width, so the dialog is a square as wide as
        // the display.
        dialog.getWindow().setLayout(metrics.widthPixels, metrics.widthPixels);
        ImageView imgView = dialog.findViewById(getImageViewId());
        Picasso.with(context).load(url).into(imgView);
        onDialogCreated(dialog);
        // The animation style is set before show so that the opening uses it.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
    }

    public void onDialogCreated(Dialog dialog) {}
    public abstract int getLayoutId();
    public abstract int getImageViewId();
    public String getTitle() {
        return "";
    }
}
