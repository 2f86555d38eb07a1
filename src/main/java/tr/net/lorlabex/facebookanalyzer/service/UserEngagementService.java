/*
 * Runs engagement analysis for all logged-in users, then reschedules itself to run again later.
 * onStartCommand hands the work to a background thread and calls stopSelf at once. That call
 * reaches onDestroy, which sets a wake-up alarm 55 minutes ahead to start the service again. A
 * shared in-progress flag in AppPreferences keeps runs from overlapping. clearStaleFlag resets
 * that flag when no user's last update time is recent.
 */
package tr.net.lorlabex.facebookanalyzer.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import tr.net.lorlabex.facebookanalyzer.database.AnalyzerDatabase;
import tr.net.lorlabex.facebookanalyzer.model.FriendStats;
import tr.net.lorlabex.facebookanalyzer.util.AppPreferences;
import tr.net.lorlabex.facebookanalyzer.util.EngagementAnalyzer;
import tr.net.lorlabex.facebookanalyzer.util.Utils;

public class UserEngagementService extends Service {

    private Handler handler;
    private AppPreferences preferences;
    private AnalyzerDatabase database;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        handler = new Handler();
        preferences = AppPreferences.getInstance(UserEngagementService.this);
        database = AnalyzerDatabase.getInstance(UserEngagementService.this);

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Runs before the check so a flag left set by an interrupted earlier run cannot
                // block every later run.
                clearStaleFlag();

                if (!preferences.getUserEngagementUpdateInProgress()) {

                    try {

                        // The flag is set before the loop and cleared in finally, so even a user
                        // whose analysis throws does not leave it stuck.
                        preferences.setUserEngagementUpdateInProgress(true);

                        for (FriendStats user : database.getLoggedInUsers()) {
                            EngagementAnalyzer.getInstance(database, UserEngagementService.this).analyzeUser(user);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        preferences.setUserEngagementUpdateInProgress(false);
                    }

                }

            }
        }).start();

        // The service stops right away while the thread keeps working, so shutdown, and the
        // reschedule in onDestroy, happen without waiting for the analysis.
        stopSelf();

        return START_NOT_STICKY;
    }

    // Clears the in-progress flag when no user was updated within the last 30 minutes
    private void clearStaleFlag() {

        List<FriendStats> users = database.getLoggedInUsers();

        Calendar cal = Calendar.getInstance();

        cal.setTime(new Date());

        // Starts five years back as a floor, so with no stored update times the latest value stays
        // old and the flag gets cleared.
        cal.add(Calendar.YEAR, -5);

        Date latestUpdate = cal.getTime();

        for (FriendStats user : users) {

            latestUpdate = latestOf(latestUpdate, preferences.getUserEngagementLastUpdateTime(user.getUserId()));

        }

        if (Utils.minutesBetween(new Date(), latestUpdate) > 30L) {
            preferences.setUserEngagementUpdateInProgress(false);
        }

    }

    /**
     * Returns the later of the date and the parsed string; a null string keeps the given date.
     */
    private Date latestOf(Date date, String curTime) {
        if (curTime != null) {
            Date other = Utils.parseDateTime(curTime);
            if (other.after(date)) {
                date = other;
            }
        }

        return date;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Intent intent = new Intent(this, UserEngagementService.class);

        // A fixed request code with the same intent yields the same PendingIntent, so setting the
        // alarm replaces any earlier pending one instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(this, 568912, intent, 0);

        // 3300000 ms is 55 minutes; RTC_WAKEUP fires on wall-clock time even if the device is
        // asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3300000L, pendingIntent);
    }

}
