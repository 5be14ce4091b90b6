/*
 * Provides the app's settings screen and static readers that other code uses to query the stored
 * settings, and manages a Google API client that backs the data sync option. Every static reader
 * goes through getPrefs, which writes a version marker into the default shared preferences before
 * returning them. On creation the activity registers itself as listener on the language,
 * threshold, ringtone, sync and restore preferences, connects the API client and fills in
 * summaries. Change listeners post messages to a handler, so summary refreshes and the language
 * restart run after the new value has been stored. The sync checkbox is not toggled by the user's
 * tap: the connection callbacks set it from the client's connected state, while startDriveConnect
 * and onActivityResult step through account resolution.
 */
package gs.envios.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.inject.Inject;

import gs.envios.app.background.AlarmBroadcastReceiver;
import gs.envios.app.background.sync.DataSyncService;
import gs.envios.app.background.sync.RestoreCodesActivity;
import gs.envios.app.base.BasePreferenceActivity;
import gs.envios.app.ww.R;
import gs.util.lang.StringUtils;
import gs.util.widget.HtmlImages;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The class implements the handler, preference, connection and drawable-transformer callbacks so
 * it can pass itself to each of them; subclasses must supply initServicePreferences.
 */
public abstract class BaseConfigActivity extends BasePreferenceActivity implements Handler.Callback, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, HtmlImages.Transformer {
    private static final String TAG = ConfigActivity.class.getSimpleName();

    /** Initialises default values for all preferences. */
    public static void initDefaults(Context context) {
        // Passing true makes the XML defaults be read again even if they were applied before;
        // values already stored are kept and only missing keys are filled.
        PreferenceManager.setDefaultValues(context, R.xml.preferences_config, true);
    }

    /**
     * A missing marker reads as 1, so the first call on a fresh or older store writes 2 and later
     * calls skip the write; nothing else in the store is changed.
     */
    private static SharedPreferences getPrefs(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp.getInt("preferences.version", 1) < 2) {
            sp.edit().putInt("preferences.version", 2).apply();
        }
        return sp;
    }

    /** Returns the language preference, or null if it hasn't been set. */
    public static Locale getLanguage(Context context) {
        String language = getPrefs(context).getString(context.getString(R.string.config_language_key), null);
        return !StringUtils.isBlank(language) ? new Locale(language) : null;
    }

    /** Returns true if the single column design preference has been set. */
    public static boolean isSingleColumnDesign(Context context) {
        return getPrefs(context).getBoolean(context.getString(R.string.config_design_single_columns_key), false);
    }

    /** Returns true if the auto sort preference is set. */
    public static boolean isAutoSort(Context context) {
        return getPrefs(context).getBoolean(context.getString(R.string.config_behavior_auto_sort_key), false);
    }

    /** Returns the event update interval, in milliseconds, or 0 if updates are disabled. */
    public static long getUpdateInterval(Context context) {
        SharedPreferences prefs = getPrefs(context);
        boolean enabled = prefs.getBoolean(context.getString(R.string.config_update_events_enabled_key), true);
        if (enabled) {
            String hours = prefs.getString(context.getString(R.string.config_update_events_interval_key), context.getString(R.string.config_update_events_interval_default));
            // The stored value is in hours and is clamped to at least half an hour, then rounded
            // to whole minutes: "1.5" gives 90 minutes, 5,400,000 ms, while "0.25" is raised to
            // 0.5 and gives 30 minutes, 1,800,000 ms.
            return TimeUnit.MINUTES.toMillis(Math.round(Math.max(Float.parseFloat(hours), 0.5f) * TimeUnit.HOURS.toMinutes(1)));
        } else {
            return 0L;
        }
    }

    /** Returns the age days threshold past which a code is considered delayed. */
    public static int getAgeDelayedThreshold(Context context) {
        String ageThresholdString = getPrefs(context).getString(context.getString(R.string.config_age_delayed_threshold_key), context.getString(R.string.config_age_delayed_threshold_default));
        try {
            return Integer.parseInt(ageThresholdString);
        } catch (NumberFormatException ex) {
            // A stored value that is not an integer falls back to the resource default rather than
            // failing.
            return Integer.parseInt(context.getString(R.string.config_age_delayed_threshold_default));
        }
    }

    /** Returns true if the enable event notifications preference has been set. */
    public static boolean isEventNotificationsEnabled(Context context) {
        return getPrefs(context).getBoolean(context.getString(R.string.config_notifications_events_enabled_key), true);
    }

    /** Returns true if only finalized events should trigger notifications, false if all events should. */
    public static boolean isFinalizedOnlyNotifications(Context context) {
        return getPrefs(context).getBoolean(context.getString(R.string.config_notifications_events_finalized_only_key), false);
    }

    /** Returns the ringtone URI for notifications. */
    public static Uri getRingtoneUri(Context context) {
        String uri = getPrefs(context).getString(context.getString(R.string.config_notifications_ringtone_key), null);
        return Uri.parse(uri);
    }

    /** Returns whether vibrate is on, true by default. */
    public static boolean isVibrateEnabled(Context context) {
        return getPrefs(context).getBoolean(context.getString(R.string.config_notifications_vibrate_key), true);
    }

    /**
     * Injected broadcast manager exposed to subclasses.
     */
    @Inject protected LocalBroadcastManager helper;

    /**
     * Created with the activity, so its messages run on the thread that built it; message 1
     * refreshes summaries and message 2 restarts for a language change.
     */
    private final Handler handler = new Handler(this);

    private ListPreference languagePreference;
    private EditTextPreference thresholdPreference;
    private RingtonePreference ringtonePreference;
    private CheckBoxPreference dataSyncPreference;
    private Preference restorePreference;

    /**
     * Created and connected in onCreate and disconnected in onDestroy; its connected state is what
     * the sync checkbox shows.
     */
    private GoogleApiClient apiClient;
    /**
     * Last failure reported by the client, kept until startDriveConnect consumes it and resets it
     * to null.
     */
    private ConnectionResult connectionResult;
    /**
     * True while a connect started here is pending; selects the progress child of the view
     * switcher and is saved across recreation.
     */
    private boolean googleApiConnecting;
    /**
     * Set before a connect or reconnect started by the user, so the next failure callback launches
     * resolution instead of only recording the result.
     */
    private boolean launchConnectResolution;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Some initial setup.
        getPrefs(this);
        addPreferencesFromResource(R.xml.preferences_config);

        // Handle language and threshold preference change.
        languagePreference = (ListPreference) findPreference(getString(R.string.config_language_key));
        // Replaces each language entry's text with one that includes the matching icon from the
        // icon array, each icon passed through transform.
        HtmlImages.withImagesFromResources(this, languagePreference.getEntries(), R.array.config_language_icons, this);
        languagePreference.setOnPreferenceChangeListener(this);
        thresholdPreference = (EditTextPreference) findPreference(getString(R.string.config_age_delayed_threshold_key));
        thresholdPreference.setOnPreferenceChangeListener(this);

        // Handle ringtone, sync and restore preferences.
        ringtonePreference = (RingtonePreference) findPreference(getString(R.string.config_notifications_ringtone_key));
        ringtonePreference.setOnPreferenceChangeListener(this);
        dataSyncPreference = (CheckBoxPreference) findPreference(getString(R.string.config_datasync_enabled_key));
        dataSyncPreference.setOnPreferenceChangeListener(this);
        restorePreference = findPreference(getString(R.string.config_datasync_restore_key));
        restorePreference.setOnPreferenceClickListener(this);
        // The two service preferences are handed to the subclass, which decides how to handle
        // them.
        initServicePreferences(findPreference(getString(R.string.config_notifications_meli_enabled_key)), findPreference(getString(R.string.config_notifications_oca_enabled_key)));

        // Initialise the sync API client.
        apiClient = DataSyncService.createApiClient(this);
        // Connecting right away lets the callbacks set the sync checkbox to the real connection
        // state.
        apiClient.connect();

        // And set the summaries and sync state.
        updateRingtoneSummary();
        showDelayedThresholdSummary();
        refreshDataSyncState();
    }

    /** Initialises the service selection preferences of concrete classes, must be overridden. */
    abstract void initServicePreferences(Preference meliServicePreference, Preference ocaServicePreference);

    /**
     * Each flag is placed in the content layer of its own mutated copy of the wrapper drawable;
     * mutate keeps one entry's layer change from altering the shared drawable state seen by the
     * other entries.
     */
    @Override public Drawable transform(Drawable src) {
        LayerDrawable layers = (LayerDrawable) getResources().getDrawable(R.drawable.flag_wrapper).mutate();
        layers.setDrawableByLayerId(R.id.content, src);
        return layers;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both flags are kept so that a pending connection or resolution survives activity
        // recreation, such as a rotation.
        outState.putBoolean("googleApiConnecting", googleApiConnecting);
        outState.putBoolean("launchConnectResolution", launchConnectResolution);
    }

    @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        googleApiConnecting = savedInstanceState.getBoolean("googleApiConnecting");
        launchConnectResolution = savedInstanceState.getBoolean("launchConnectResolution");
    }

    /** Updates the summary for the delayed threshold preference. */
    private void showDelayedThresholdSummary() {
        try {
            // A SecurityException leaves the existing summary in place.
            thresholdPreference.setSummary(getString(R.string.config_age_delayed_threshold_summary, getAgeDelayedThreshold(this)));
        } catch (SecurityException ex) {}
    }

    /** Updates the summary for the ringtone preference. */
    private void updateRingtoneSummary() {
        try {
            // When no ringtone can be resolved for the stored URI the summary is cleared.
            Ringtone ringtone = RingtoneManager.getRingtone(this, getRingtoneUri(this));
            ringtonePreference.setSummary(ringtone != null ? ringtone.getTitle(this) : null);
        } catch (SecurityException ex) {}
    }

    /**
     * The requested layout is wrapped in the config layout so that every screen gets the toolbar;
     * inflating with no parent is what the lint warning is suppressed for.
     */
    @SuppressLint("InflateParams")
    @Override public void setContentView(int layoutResId) {
        LayoutInflater inf = LayoutInflater.from(this);

        View container = inf.inflate(R.layout.config, null, false);
        Toolbar toolbar = (Toolbar) container.findViewById(R.id.toolbar);
        toolbar.setTitle(getTitle());
        // The toolbar's navigation button simply finishes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        // The caller's layout goes into the wrapper's content container, and the wrapper becomes
        // the window content.
        inf.inflate(layoutResId, (ViewGroup) container.findViewById(R.id.content), true);
        getWindow().setContentView(container);
    }

    @Override public void onStop() {
        super.onStop();
        // Scheduled on every stop as well as on destroy, so leaving this screen always reschedules
        // with whatever settings were just saved.
        AlarmBroadcastReceiver.scheduleAlarm(this);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        apiClient.disconnect();
        AlarmBroadcastReceiver.scheduleAlarm(this);
    }

    @Override public boolean onPreferenceClick(Preference preference) {
        // Only the restore entry is handled; other clicks return false to keep default handling.
        if (preference == restorePreference) {
            Intent intent = new Intent(this, RestoreCodesActivity.class);
            startActivity(intent);
            return true;
        }

        return false;
    }

    @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == languagePreference) {
            // Posted rather than run directly, so the restart happens after this method returns
            // true and the new language has been stored.
            handler.sendEmptyMessage(2);
            return true;

        } else if (preference == thresholdPreference) {
            // Only whole numbers from 1 to 100 are accepted: "30" is stored and refreshes the
            // summary, while "0", "101" or "abc" return false and leave the old value.
            try {
                int days = Integer.parseInt(newValue.toString());
                if (days > 0 && days <= 100) {
                    handler.sendEmptyMessage(1);
                    return true;
                }
            } catch (NumberFormatException ex) {}
            return false;

        } else if (preference == ringtonePreference) {
            // The summary refresh is posted because getRingtoneUri reads the stored value, which
            // is only written after this returns true.
            handler.sendEmptyMessage(1);
            return true;

        } else if (preference == dataSyncPreference) {
            // Returning false keeps the tap from flipping the box; a checked box asks to
            // disconnect, an unchecked one starts connecting, and the box is updated later from
            // the connection callbacks.
            if (dataSyncPreference.isChecked()) {
                confirmDisconnect();
            } else {
                startDriveConnect();
            }
            return false;

        } else {
            // Only the four preferences registered in onCreate should reach this listener.
            throw new IllegalArgumentException(preference.toString());
        }
    }

    @Override public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Refresh the preference summaries.
                showDelayedThresholdSummary();
                updateRingtoneSummary();
                return true;

            case 2:
                // Restart to apply the new language.
                Application.restart(this);
                return true;

            default:
                return false;
        }
    }

    /**
     * Each successful connection asks for a sync before the checkbox is updated.
     */
    @Override public void onConnected(Bundle bundle) {
        DataSyncService.requestSync(this);
        googleApiConnecting = false;
        refreshDataSyncState();
    }

    @Override public void onConnectionSuspended(int i) {
        googleApiConnecting = false;
        refreshDataSyncState();
    }

    /**
     * The result is stored after the refresh so startDriveConnect can resolve it; the flag is
     * cleared first, so one user request launches at most one resolution.
     */
    @Override public void onConnectionFailed(final ConnectionResult result) {
        googleApiConnecting = false;
        refreshDataSyncState();
        connectionResult = result;

        if (launchConnectResolution) {
            launchConnectResolution = false;
            startDriveConnect();
        }
    }

    /**
     * Child 1 of the switcher is shown while connecting and child 0 otherwise; the switcher may be
     * missing from the layout, but the checkbox is always set from the client state.
     */
    private void refreshDataSyncState() {
        ViewSwitcher sw = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        if (sw != null) {
            sw.setDisplayedChild(googleApiConnecting ? 1 : 0);
        }

        dataSyncPreference.setChecked(apiClient.isConnected());
    }

    private void startDriveConnect() {
        // A stored failure is consumed here: resolvable ones open the resolution flow with request
        // code 1, others show the platform error dialog, and the result is then discarded.
        if (connectionResult != null) {
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(this, 1);
                } catch (IntentSender.SendIntentException ex) {
                    Log.e(TAG, "Google Drive connect failed!", ex);
                }
            } else {
                GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
            }
            connectionResult = null;
        } else {
            // When already connected, clearing the default account forces a new account choice;
            // the resulting failure returns here through onConnectionFailed with a result to
            // resolve.
            if (apiClient.isConnected()) {
                launchConnectResolution = true;
                apiClient.clearDefaultAccountAndReconnect();
            } else {
                // When not connected, the progress view is shown and a connect is started; a
                // failure comes back here because launchConnectResolution is set.
                launchConnectResolution = true;
                googleApiConnecting = true;
                refreshDataSyncState();
                apiClient.connect();
            }
        }
    }

    private void confirmDisconnect() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.msg_config_datasync_disconect)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        // Clearing the account without setting launchConnectResolution means the
                        // following failure only unchecks the box and does not prompt for an
                        // account.
                        apiClient.clearDefaultAccountAndReconnect();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Result of the connection resolution.
                if (resultCode == RESULT_OK) {
                    googleApiConnecting = true;
                    refreshDataSyncState();
                    apiClient.connect();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
