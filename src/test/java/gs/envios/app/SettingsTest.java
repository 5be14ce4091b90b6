/*
 * Exercises ConfigActivity the way a user reaches it. openSettings starts MainActivity, picks the
 * drawer's settings item, and builds ConfigActivity from the recorded intent, because Robolectric
 * records started activities without launching them. click, choose and typeThreshold tap rows in
 * the preference list and answer the dialogs that open, idling the main looper after each step so
 * that listeners have run. Results are read back through BaseConfigActivity's static getters,
 * preference summaries, the alarm manager shadow and the restart intent.
 */
package gs.envios.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.design.widget.NavigationView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import gs.envios.app.ww.R;

/** The settings screen, opened from the drawer as a user opens it. */
public class SettingsTest extends AppTest {

    /** Starts the main screen and picks Settings in its drawer. */
    public static ActivityController<ConfigActivity> openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        NavigationView drawer = main.findViewById(R.id.drawerContainer);
        drawer.getMenu().performIdentifierAction(R.id.drawer_config, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Checks the drawer item's target before building it, so a wrong target fails here rather
        // than later.
        assertEquals(ConfigActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ConfigActivity> settings = Robolectric.buildActivity(ConfigActivity.class, intent).setup();
        idle();
        return settings;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the preference's row in the settings list. */
    public static void click(ConfigActivity settings, int keyRes) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        Preference preference = settings.findPreference(settings.getString(keyRes));
        // The root adapter lists category headers as rows too, so the position passed to
        // performItemClick is found by identity rather than from the preference's order.
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                // A null view is accepted; the list's item click handler uses only the position
                // and id to open or toggle the preference.
                settings.getListView().performItemClick(null, i, rows.getItemId(i));
                idle();
                return;
            }
        }
        // Reached when the preference is not in the list, for instance when this flavour removed
        // it; findPreference then gives null and the message reads "not listed: null".
        throw new AssertionError("not listed: " + preference);
    }

    /** Taps a list preference's row and picks the entry at index in its dialog. */
    static void choose(ConfigActivity settings, int keyRes, int index) {
        click(settings, keyRes);
        // Selects by index in the list dialog the row opened; the index follows the preference's
        // entries array.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** Types text into the delayed-threshold dialog and presses OK. */
    private static void typeThreshold(ConfigActivity settings, String text) {
        click(settings, R.string.config_age_delayed_threshold_key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditTextPreference threshold = (EditTextPreference) settings.findPreference(settings.getString(R.string.config_age_delayed_threshold_key));
        // Writes the text into the preference's own EditText, which the open dialog shows, before
        // OK is pressed.
        threshold.getEditText().setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void settingsAreStoredAndLanguageRestartsTheApp() {
        ConfigActivity settings = openSettings().get();
        Context app = RuntimeEnvironment.getApplication();
        // this flavour imports nothing from other services
        assertNull(settings.findPreference(settings.getString(R.string.config_notifications_meli_enabled_key)));
        assertNull(settings.findPreference(settings.getString(R.string.config_notifications_oca_enabled_key)));

        // the device has this sound; the picker answers it as the user's choice
        Uri chime = Uri.parse("file:///system/media/audio/notifications/Chime.ogg");
        // Registers media info for the sound's data source, because Robolectric's media player
        // shadow rejects data sources it has no info for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, chime), new ShadowMediaPlayer.MediaInfo());
        click(settings, R.string.config_notifications_ringtone_key);
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // Answers the picker's request with RESULT_OK and the picked uri, as the system picker
        // would.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
        idle();
        assertEquals(chime, BaseConfigActivity.getRingtoneUri(app));
        // The summary is the file name taken from the picked uri's path.
        assertEquals("Chime.ogg", settings.findPreference(settings.getString(R.string.config_notifications_ringtone_key)).getSummary());

        // Each click toggles a checkbox preference. Vibrate starts on and ends off; the other
        // three start off and end on, as the assertions expect.
        click(settings, R.string.config_notifications_vibrate_key);
        click(settings, R.string.config_notifications_events_finalized_only_key);
        click(settings, R.string.config_design_single_columns_key);
        click(settings, R.string.config_behavior_auto_sort_key);
        assertFalse(BaseConfigActivity.isVibrateEnabled(app));
        assertTrue(BaseConfigActivity.isFinalizedOnlyNotifications(app));
        assertTrue(BaseConfigActivity.isSingleColumnDesign(app));
        assertTrue(BaseConfigActivity.isAutoSort(app));
        // Notifications for events start enabled, so one click switches them off.
        click(settings, R.string.config_notifications_events_enabled_key);
        assertFalse(BaseConfigActivity.isEventNotificationsEnabled(app));

        // each language but the device's shows its flag, laid out at the flag's size and gap
        ListPreference language = (ListPreference) settings.findPreference(settings.getString(R.string.config_language_key));
        // Entry 2 is a Spanned label whose first character carries an ImageSpan. Its drawable's
        // bounds width must equal its intrinsic width.
        Drawable flag = ((Spanned) language.getEntries()[2]).getSpans(0, 1, ImageSpan.class)[0].getDrawable();
        assertEquals(flag.getIntrinsicWidth(), flag.getBounds().width());
        // Picking entry 2 stores the language and starts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TASK, so the new language applies in a fresh task.
        choose(settings, R.string.config_language_key, 2);
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Builds the restarted activity to check that both its configuration locale and
        // Application.getLocale report "es".
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("es", main.getResources().getConfiguration().locale.getLanguage());
        assertEquals(new Locale("es"), Application.getLocale(main));
    }

    @Test
    public void delayedThresholdTakesOneToHundredOnly() {
        ConfigActivity settings = openSettings().get();
        Preference threshold = settings.findPreference(settings.getString(R.string.config_age_delayed_threshold_key));
        // The default threshold is 10, formatted into the summary string.
        String shown = settings.getString(R.string.config_age_delayed_threshold_summary, 10);
        assertEquals(shown, threshold.getSummary());

        // Each refused value leaves both the stored value and the summary at 10: zero, above 100,
        // negative and non-numeric.
        for (String refused : new String[] {"0", "101", "-5", "x"}) {
            typeThreshold(settings, refused);
            assertEquals(10, BaseConfigActivity.getAgeDelayedThreshold(settings));
            assertEquals(shown, threshold.getSummary());
        }
        // 100 is accepted, so the upper bound is inclusive, and the summary is reformatted with
        // it.
        typeThreshold(settings, "100");
        assertEquals(100, BaseConfigActivity.getAgeDelayedThreshold(settings));
        assertEquals(settings.getString(R.string.config_age_delayed_threshold_summary, 100), threshold.getSummary());
    }

    @Test
    public void leavingAfterAnIntervalChangeReschedulesTheRefresh() {
        ActivityController<ConfigActivity> controller = openSettings();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Opening the app has already scheduled a repeating refresh every two hours.
        assertEquals(TimeUnit.HOURS.toMillis(2), alarms.peekNextScheduledAlarm().interval);

        // Picks entry 4 of the interval list. The alarm keeps its old interval until the screen is
        // paused and stopped; after that it repeats every eight hours.
        choose(controller.get(), R.string.config_update_events_interval_key, 4);
        controller.pause().stop();
        assertEquals(TimeUnit.HOURS.toMillis(8), alarms.peekNextScheduledAlarm().interval);

        // Brings the same activity back before switching refreshing off; stopping it again then
        // leaves no alarm scheduled.
        controller.restart().start().resume();
        click(controller.get(), R.string.config_update_events_enabled_key);
        controller.pause().stop();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
