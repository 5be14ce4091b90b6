/*
 * Schedules a repeating wake-up alarm that broadcasts to AlarmBroadcastReceiver, and on each
 * delivery asks for a refresh of every tracking code and a data sync before passing the intent to
 * the subclass hook.
 */
package gs.envios.app.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import gs.envios.app.ConfigActivity;
import gs.envios.app.background.sync.DataSyncService;
import gs.util.AppUtils;

public abstract class AlarmBaseReceiver extends BroadcastReceiver {
	
	private static final String TAG = AlarmBroadcastReceiver.class.getSimpleName();
	
	/**
	 * A positive interval from the settings sets the repeating alarm, and zero or a negative value
	 * cancels it. The intent and request code 0 never change, so each call replaces or cancels the
	 * same alarm.
	 */
	public static void scheduleAlarm(Context context) {
        long interval = ConfigActivity.getUpdateInterval(context);
        Log.i(TAG, "Scheduling alarm for " + interval + " milliseconds");
        AlarmManager alarmMgr = AppUtils.getAlarmManager(context);
        Intent alarmIntent = new Intent(context, AlarmBroadcastReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        if(interval > 0) {
            //initial delay is derived from the device id
            long delay = Math.abs(AppUtils.getAndroidId(context).hashCode() % interval);
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, interval, pending);
        } else {
            alarmMgr.cancel(pending);
        }
    }


    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + intent);
        TrackerIntentService.refreshAllCodes(context);
        DataSyncService.requestSync(context);

        handleAlarm(context, intent);
    }

    protected abstract void handleAlarm(Context context, Intent intent);
}
