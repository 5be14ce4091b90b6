/*
 * Decides when to show a rate-the-app prompt and records the answer in the "askRate" preferences
 * under "lastAsked". showIfDue() reads that value, and the dialog's buttons write it back through
 * onClick(). A value of 0 means nothing has been stored yet. A value of -1 means the user will
 * never be asked again. Any other value is the time the countdown started, in epoch milliseconds.
 */
package gs.envios.app.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.util.concurrent.TimeUnit;

import gs.envios.app.base.BaseFragment;
import gs.envios.app.ww.R;
import gs.util.AppUtils;

public class AskRateDialogFragment extends BaseFragment implements DialogInterface.OnClickListener {

    private static final long RATE_DELAY_MILLIS = TimeUnit.DAYS.toMillis(4);

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("askRate", Context.MODE_PRIVATE);
    }

    public static boolean showIfDue(android.support.v4.app.FragmentActivity activity) {

        SharedPreferences prefs = getPrefs(activity);
        // On the first call the current time is stored rather than showing the prompt, so a new
        // install waits the full delay before being asked.
        long time = prefs.getLong("lastAsked", 0);
        if (time == 0) {
            time = System.currentTimeMillis();
            saveLastAsked(activity, time);
        }
        // -1 is checked before the age test because -1 is always older than any cutoff. For
        // example, a time stored on day 0 passes the check from just after day 4.
        if (time != -1 && time < System.currentTimeMillis() - RATE_DELAY_MILLIS) {
            activity.getSupportFragmentManager().beginTransaction().add(new AskRateDialogFragment(), null).commit();
            return true;
        }

        return false;
    }

    private static void saveLastAsked(Context ctx, long lastAsked) {
        getPrefs(ctx).edit().putLong("lastAsked", lastAsked).apply();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context ctx = getContext();

        View v = LayoutInflater.from(ctx).inflate(R.layout.ask_rate, null, false);
        ((GradientDrawable)v.findViewById(R.id.logo).getBackground().mutate()).setColor(getResources().getColor(R.color.primary));

        return new android.support.v7.app.AlertDialog.Builder(ctx)
            .setView(v)
            .setPositiveButton(R.string.ask_rate_action_ok, this)
            .setNeutralButton(R.string.ask_rate_action_later, this)
            .setNegativeButton(R.string.ask_rate_action_no, this)
            .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        Context ctx = getContext();

        long newLastAsked;
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                AppUtils.rateApp(ctx);
                // Once the user has been sent to rate, the prompt stops for good.
                newLastAsked = -1;
                break;

            case Dialog.BUTTON_NEUTRAL:
                // "Later" restarts the four-day countdown from now.
                newLastAsked = System.currentTimeMillis();
                break;

            // The negative button and any other button value also store -1, so the prompt never
            // returns.
            default:
                newLastAsked = -1;
                break;
        }

        saveLastAsked(ctx, newLastAsked);

        dialog.dismiss();
    }
}
