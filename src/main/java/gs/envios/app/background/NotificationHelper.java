package gs.envios.app.background;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.ac;

import gs.envios.app.Application;
import gs.envios.app.ConfigActivity;
import gs.envios.app.ww.R;

public final class NotificationHelper
{
    private NotificationHelper()
    {
    }

    public static ac.c buildNotification(Context context, boolean silentOnly)
    {
        // silentOnly overrides the vibration setting and also drops the sound.
        int defaults = (!silentOnly && ConfigActivity.isVibrationEnabled(context))
                ? -2
                : -4;

        // There is no sound while the app is in the foreground, even when silentOnly is false.
        Uri alert = (silentOnly || Application.isInForeground(context))
                ? null
                : ConfigActivity.getNotificationSound(context);

        return new ac.c(context, "shipments")
                .a(R.drawable.ic_stat_notify)
                .c(defaults)
                .a(alert);
    }
}
