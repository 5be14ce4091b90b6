/*
 * Restarts background work for any broadcast it receives: onReceive logs the action, then
 * schedules the alarm and shows unread notifications through startBackgroundWork, which is public
 * and static so other code can run the same steps.
 */
package gs.envios.app.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = BootCompletedBroadcastReceiver.class.getName();

	public static void startBackgroundWork(Context context) {
		AlarmBroadcastReceiver.scheduleAlarm(context);

		TrackerIntentService.showUnreadNotifications(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + intent.getAction());
		startBackgroundWork(context);
	}

}
