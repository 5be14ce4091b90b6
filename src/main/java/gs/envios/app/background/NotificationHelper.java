/*
 * Creates a NotificationCompat builder on the "shipments" channel with the app's small icon. It
 * chooses the vibration defaults and the alert sound from the silentOnly flag, the user's settings
 * and whether the app is in the foreground.
 */
package gs.envios.app.background;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import gs.envios.app.Application;
import gs.envios.app.ConfigActivity;
import gs.envios.app.ww.R;

public final class NotificationHelper
{
    private NotificationHelper()
    {
    }

    public static NotificationCompat.Builder buildNotification(Context context, boolean silentOnly)
    {
        // The vibrate-enabled defaults value is chosen only when the notification is not silent
        // and vibration is turned on in settings.
        int defaults = (!silentOnly && ConfigActivity.isVibrateEnabled(context))
                ? -2
                : -4;

        // A null sound means no custom ringtone plays, both for silent notifications and while the
        // app is in the foreground.
        Uri alert = (silentOnly || Application.isInForeground(context))
                ? null
                : ConfigActivity.getRingtoneUri(context);

        return new NotificationCompat.Builder(context, "shipments")
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setDefaults(defaults)
                .setSound(alert);
    }
}
