/*
 * Keeps a context and a URL so that a click on any view passes both to Utils.openFacebookProfile.
 */
package tr.net.lorlabex.facebookanalyzer.listener;

import android.content.Context;
import android.view.View;

import tr.net.lorlabex.facebookanalyzer.util.Utils;

public class UrlClickListener implements View.OnClickListener {
    private String url;
    private Context context;

    public UrlClickListener(Context context, String url) {
        this.url = url;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        Utils.openFacebookProfile(context, url);
    }
}
