/*
 * Receives alarms through AlarmBaseReceiver and does nothing when one fires.
 */
package gs.envios.app.background;

import android.content.Context;
import android.content.Intent;

public class AlarmBroadcastReceiver extends AlarmBaseReceiver {

	@Override
	public void handleAlarm(Context context, Intent intent) {
	}

}
