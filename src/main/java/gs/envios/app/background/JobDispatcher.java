package gs.envios.app.background;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.JobIntentService;

public final class JobDispatcher
{
    /**
     * The ordinal of each constant is passed to enqueueWork as the job id, so TRACKER is 0 and OCA is 3.
     * Reordering or inserting constants changes the ids of existing jobs.
     */
    public enum JobType
    {
        TRACKER,
        DATA_SYNC,
        MELI,
        OCA
    }

    public static void startJob(Context context, JobType job, Intent intent)
    {
        ComponentName component = intent.getComponent();
        // The target component is enabled before enqueueWork receives the intent.
        setComponentEnabled(context, component, true);
        JobIntentService.enqueueWork(context, component, job.ordinal(), intent);
    }

    @Deprecated
    protected static void setComponentEnabled(Context context, ComponentName component, boolean enabled)
    {
        context.getPackageManager().setComponentEnabledSetting(component, enabled ? 1 : 2, 1);
    }

    @Deprecated
    public static void cancelLegacyJobs(Context context)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            SharedPreferences prefs = context.getSharedPreferences("servicesMixedIdsFix", 0);

            // This runs at most once per install. The flag is set only after cancelAll, and both
            // the preferences file and the key are named servicesMixedIdsFix.
            if(!prefs.getBoolean("servicesMixedIdsFix", false))
            {
                JobScheduler scheduler = context.getSystemService(JobScheduler.class);
                scheduler.cancelAll();
                prefs.edit().putBoolean("servicesMixedIdsFix", true).apply();
            }
        }
    }
}
