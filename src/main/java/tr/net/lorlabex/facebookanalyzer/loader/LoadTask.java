/*
 * Shared base for background loads: it takes the MainActivity that hosts a HomeFragment, the
 * database, preferences and the session's user id. Worker runs doInBackground on a new thread and
 * reports to the activity's Handler with a Message whose what is the result code and whose arg1 is
 * a value. Toasts are posted to the UI thread through runOnUiThread.
 */
package tr.net.lorlabex.facebookanalyzer.loader;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import tr.net.lorlabex.facebookanalyzer.R;
import tr.net.lorlabex.facebookanalyzer.activity.MainActivity;
import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.exception.AnalyzerException;
import tr.net.lorlabex.facebookanalyzer.fragment.HomeFragment;
import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;
import tr.net.lorlabex.facebookanalyzer.util.Utils;

public abstract class LoadTask {
    protected String currentUserId;
    protected FriendStats session;
    protected MainActivity activity;
    protected AppPreferences prefs;
    protected boolean isRunning;
    protected Context context;
    protected AnalyzerDatabase db;

    public LoadTask(FriendStats session, HomeFragment homeFrag) {
        // The fragment must be attached to a MainActivity; the cast fails for any other activity.
        this.activity = (MainActivity) homeFrag.getActivity();
        this.context = this.activity;
        setSession(session);
    }

    private void setSession(FriendStats session) {
        this.db = AnalyzerDatabase.getInstance(context);
        this.prefs = AppPreferences.getInstance(context);
        this.isRunning = false;
        this.session = session;
        // The session and its profile must be non-null, or construction fails here.
        this.currentUserId = this.session.getProfile().getUserId();
    }

    protected abstract class Worker {
        protected void runAsync(final int successCode) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int result = doInBackground();
                        int resultCode;
                        // A result of 99 is passed on as code 99; any other result takes the
                        // caller's code, e.g. fetchUsers returning 0 or 1 with successCode 1 sends
                        // what=1 and arg1 equal to that result.
                        if (result == 99) {
                            resultCode = 99;
                        } else {
                            resultCode = successCode;
                        }
                        sendHandlerMessage(resultCode, result);
                    } catch (AnalyzerException e) {
                        e.printStackTrace();
                        showErrorAndNotify(R.string.network_problem, 0);
                    } catch (Exception e) {
                        if (!Utils.isNetworkAvailable(context))
                            showToast(context.getString(R.string.no_internet_access));
                        sendHandlerMessage(7, 0);
                    }
                }
            }).start();
        }

        protected abstract int doInBackground() throws AnalyzerException;
    }


    protected void showErrorAndNotify(int errorMessage, int bundleValue) {
        String message = context.getString(errorMessage);
        showToast(message);
        sendHandlerMessage(7, bundleValue);
    }

    protected void showToast(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Can be called from the worker thread because the Handler delivers the message on its own
     * looper; arg2 is always 0.
     */
    protected void sendHandlerMessage(int resultCode, int arg) {
        Handler uiHandler = activity.getHandler();
        uiHandler.sendMessage(uiHandler.obtainMessage(resultCode, arg, 0));
    }


}
