/*
 * Drives tracking end to end against the local test server. Each test writes the server's data
 * file with serve, entry and event, inserts codes through CodeDao, then drains the enqueued
 * tracker work with TrackerJobs.run before checking the database, notifications, alarms and list
 * rows. The EnqueuedWork shadow holds enqueued work so that it runs on the test thread. setUp
 * clears that work, signs the app and injects the fields, and sampleData copies the sample file
 * back after every test so other test classes read the data they expect.
 */
package gs.envios.app.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.function.BooleanSupplier;

import gs.envios.app.AppTest;
import gs.envios.app.Application;
import gs.envios.app.MainActivity;
import gs.envios.app.TestServer;
import gs.envios.app.background.sync.DataSyncService;
import gs.envios.app.background.sync.EnqueuedWork;
import gs.envios.app.db.CodeDao;
import gs.envios.app.db.TrackDataStore;
import gs.envios.app.model.Code;
import gs.envios.app.model.TrackingEvent;
import gs.envios.app.trackers.TrackersCache;
import gs.envios.app.ww.R;
import gs.envios.core.trackers.TrackersService;

/** Tracking, notifications, periodic refresh and remote trackers, and their rules. */
@Config(shadows = EnqueuedWork.class)
public class TrackingTest extends AppTest {
    public static final String DHL = "JD014600006281112345";
    /**
     * Computed once per class load, so all events of a run share one base time. Truncating to
     * seconds makes Instant.toString print whole seconds with no fraction.
     */
    static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.SECONDS);

    @Inject CodeDao codes;
    @Inject TrackDataStore events;
    @Inject TrackersService trackers;
    Context context;

    @Before
    public void setUp() throws Exception {
        // Clears work left by an earlier test so it is not run in this one.
        EnqueuedWork.clear();
        context = RuntimeEnvironment.getApplication();
        TrackerJobs.signApp(context);
        Application.inject(this);
    }

    @After
    public void sampleData() throws Exception {
        restoreSampleData();
    }

    /** Other tests read the sample data file the server was started with. */
    public static void restoreSampleData() throws Exception {
        Files.copy(Paths.get("stubs/trackingserver/sample-data.json"), TestServer.DATA.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** The server's data file: one entry per given JSON object. */
    public static void serve(String... entries) throws Exception {
        // With no arguments the codes array is empty, so the server knows no code. The status
        // block is always written with the same message and details.
        Files.write(TestServer.DATA.toPath(), ("{\"codes\": [" + String.join(",", entries) + "],"
                + " \"status\": {\"dhl\": {\"message\": \"<b>Delays</b> ahead\", \"details\": \"Weather\"}}}").getBytes("UTF-8"));
    }

    public static String entry(String service, String code, String fields, String... events) {
        // fields is inserted as raw JSON right after the code, so it must start with a comma, as
        // in ", \"finalized\": true". An empty string adds nothing.
        return "{\"service\": \"" + service + "\", \"code\": \"" + code + "\"" + fields
                + ", \"events\": [" + String.join(",", events) + "]}";
    }

    public static String event(int daysAgo, String location, String description) {
        // daysAgo 1 gives NOW minus one day, written in Instant's ISO form; 0 gives NOW itself.
        return "{\"date\": \"" + NOW.minus(daysAgo, ChronoUnit.DAYS)
                + "\", \"location\": \"" + location + "\", \"description\": \"" + description + "\"}";
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each 10 ms sleep, for up to 1000 rounds (about 10 s), idling
        // the looper after each sleep. The final assert fails if the condition is still false.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A pull on the list, as SwipeRefreshLayout reports it to its listener. */
    public static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // mListener is private in SwipeRefreshLayout, so it is read by reflection. Calling
        // onRefresh directly skips the drag gesture and its animation.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** The retry alarm: the one that starts TrackerIntentService (the periodic one is a broadcast). */
    ShadowAlarmManager.ScheduledAlarm retryAlarm() {
        // Returns the first alarm whose PendingIntent starts a service, or null when no such alarm
        // is scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (shadowOf(alarm.operation).isService())
                return alarm;
        return null;
    }

    /** As the system starts the service with an intent (from a PendingIntent or startService). */
    static void startService(Intent intent) throws Exception {
        // startCommand(0, 1) delivers the intent with flags 0 and start id 1; TrackerJobs.run then
        // executes the work that command enqueued.
        Robolectric.buildService(TrackerIntentService.class, intent).create().startCommand(0, 1);
        TrackerJobs.run();
    }

    @Test
    public void storedCodeIsTrackedListedAndRefreshedBySwipe() throws Exception {
        // The server answers with two events, the newest from one day ago, and with an origin.
        serve(entry("dhl", DHL, ", \"origin\": \"Leipzig\"", event(1, "Madrid", "Arrived"), event(3, "Leipzig", "Picked up")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long id = codes.insert(-1, "Books", DHL, null, "dhl", null);
        TrackerJobs.run();

        assertEquals(2, events.getEvents(id).size());
        assertEquals("Leipzig", codes.findById(id).origin);
        RecyclerView list = activity.findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.content).equals("Arrived"));
        // The row shows the newest event's text, while its age field is expected to read 3, the
        // daysAgo of the oldest event.
        assertEquals("3", text(list.getChildAt(0), R.id.age));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.date).getVisibility());

        // The server now lists the events oldest first and adds one from today with finalized set.
        // The row must still show "Delivered", although it comes last in the server's list.
        serve(entry("dhl", DHL, ", \"finalized\": true", event(3, "Leipzig", "Picked up"), event(1, "Madrid", "Arrived"), event(0, "Madrid", "Delivered")));
        // The pull enqueues the refresh that TrackerJobs.run then executes.
        pullToRefresh(activity.findViewById(R.id.swipeRefresh));
        TrackerJobs.run();
        waitFor(() -> text(list.getChildAt(0), R.id.content).equals("Delivered"));
        assertTrue(codes.findById(id).finalized);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.finalized).getVisibility());
    }

    @Test
    public void queryIsTheCodeWithItsExtrasUntilTheServerCorrectsIt() throws Exception {
        // The first entry answers the query "ab12 7", which is the code and its extra joined by a
        // space, with overrideCode and the corrected code AB12-7. The second entry is keyed by
        // AB12-7. The first run therefore sets the title and saves one event, and the refresh, now
        // querying AB12-7, finds two.
        serve(entry("correoscl", "ab12 7", ", \"overrideCode\": true, \"resultCode\": \"AB12-7\"", event(2, "Santiago", "Admitted")),
                entry("correoscl", "AB12-7", "", event(2, "Santiago", "Admitted"), event(1, "Talca", "Delivered")));
        long id = codes.insert(-1, "Shoes", "ab12", new String[] {"7"}, "correoscl", null);
        TrackerJobs.run();
        Code code = codes.findById(id);
        assertEquals("AB12-7", code.getTitle());
        assertEquals(1, events.getEvents(id).size());

        TrackerIntentService.enqueueRefresh(context, id, true, null);
        TrackerJobs.run();
        assertEquals(2, events.getEvents(id).size());
        assertFalse(codes.findById(id).failed);
    }

    @Test
    public void invalidCodeIsMarkedFailedUntilTheCarrierKnowsIt() throws Exception {
        // With no entries the server knows no code, so the inserted code ends up marked failed.
        serve();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long id = codes.insert(-1, null, "RR000000000XX", null, "dhl", null);
        TrackerJobs.run();

        assertTrue(codes.findById(id).failed);
        RecyclerView list = activity.findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.failedMark).getVisibility() == View.VISIBLE);

        // Once the server knows the code, a forced refresh clears the failed mark.
        serve(entry("dhl", "RR000000000XX", "", event(1, "Berlin", "Accepted")));
        TrackerIntentService.enqueueRefresh(context, id, true, null);
        TrackerJobs.run();
        assertFalse(codes.findById(id).failed);
    }

    @Test
    public void tryLaterRetriesByAlarmThreeTimesAndASuccessDropsThePendingRetry() throws Exception {
        // The server answers this code only with the TRY_LATER error.
        serve(entry("usps", "9400111899223197428490", ", \"error\": \"TRY_LATER\""));
        long id = codes.insert(-1, null, "9400111899223197428490", null, "usps", null);
        TrackerJobs.run();
        // The successive retry alarms carry retryCount 1, 2 and 3. Firing each one starts the
        // service, which runs the retry, and after the third retry no retry alarm is left.
        for (int retry = 1; retry <= 3; retry++) {
            ShadowAlarmManager.ScheduledAlarm alarm = retryAlarm();
            assertEquals(retry, shadowOf(alarm.operation).getSavedIntent().getIntExtra("retryCount", 0));
            alarms().fireAlarm(alarm);
            // fireAlarm sends the PendingIntent; the service intent it started is taken from the
            // shadow application and run through startService.
            startService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        }
        assertNull(retryAlarm());

        // A forced refresh after the retries ran out schedules a retry alarm again. The successful
        // refresh that follows removes the pending alarm.
        TrackerIntentService.enqueueRefresh(context, id, true, null);
        TrackerJobs.run();
        assertNotNull(retryAlarm());
        serve(entry("usps", "9400111899223197428490", "", event(1, "Denver", "Accepted")));
        TrackerIntentService.enqueueRefresh(context, id, true, null);
        TrackerJobs.run();
        assertNull(retryAlarm());
        assertEquals(1, events.getEvents(id).size());
    }

    @Test
    public void needUpdateAndShouldUpdatePostTheUpdateNotice() throws Exception {
        // The NEED_UPDATE error and the shouldUpdate flag both post under tag "events" with id
        // -101, each with its own title.
        serve(entry("usps", "9400111899223197428513", ", \"error\": \"NEED_UPDATE\""),
                entry("dhl", DHL, ", \"shouldUpdate\": true", event(1, "Leipzig", "Picked up")));
        codes.insert(-1, null, "9400111899223197428513", null, "usps", null);
        TrackerJobs.run();

        Notification notice = notifications().getNotification("events", -101);
        assertEquals(context.getString(R.string.err_need_update_title), NotificationCompat.getContentTitle(notice).toString());
        assertTrue(shadowOf(notice.contentIntent).isActivity());

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        codes.insert(-1, null, DHL, null, "dhl", null);
        TrackerJobs.run();
        notice = notifications().getNotification("events", -101);
        assertEquals(context.getString(R.string.msg_should_update_title), NotificationCompat.getContentTitle(notice).toString());
    }

    @Test
    public void newEventsNotifyPerCodeAndOpeningTheCodeMarksThemRead() throws Exception {
        serve(entry("dhl", DHL, "", event(2, "Leipzig", "Picked up"), event(1, "Madrid", "Arrived")),
                entry("ups", "1Z999AA10123456784", "", event(1, "Toronto", "Delivered")));
        long id = codes.insert(-1, "Books", DHL, null, "dhl", null);
        long other = codes.insert(-1, null, "1Z999AA10123456784", null, "ups", null);
        TrackerJobs.run();

        // Each code's notification uses its row id, cast to int, as the id.
        Notification books = notifications().getNotification("events", (int) id);
        assertEquals("Books", NotificationCompat.getContentTitle(books).toString());
        List<CharSequence> lines = java.util.Arrays.asList(books.extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES));
        // The lines run newest event first, each event giving its location and then its
        // description.
        assertEquals("[Madrid, Arrived, Leipzig, Picked up]", lines.toString());
        assertTrue(books.extras.getCharSequence(NotificationCompat.EXTRA_SUMMARY_TEXT).toString().contains("2"));
        assertEquals("newEvents", books.getGroup());
        // The group summary has id -100. Its number 3 is the sum of the new events of both codes,
        // 2 + 1.
        Notification summary = notifications().getNotification("events", -100);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals(3, summary.number);
        assertTrue(shadowOf(books.deleteIntent).isService());
        assertNotNull(notifications().getNotification("events", (int) other));

        Intent open = shadowOf(books.contentIntent).getSavedIntent();
        // Opening the activity with the notification's content intent marks that code's events
        // read. Its notification goes away, and the summary drops to 1, the other code's single
        // event.
        Robolectric.buildActivity(MainActivity.class, open).setup();
        TrackerJobs.run();
        assertNull(notifications().getNotification("events", (int) id));
        assertTrue(events.getActiveEvents(id).isEmpty());
        assertEquals(1, notifications().getNotification("events", -100).number);

        // Running the other code's delete intent through the service clears its new events too,
        // and with none left the summary is removed.
        startService(shadowOf(notifications().getNotification("events", (int) other).deleteIntent).getSavedIntent());
        assertNull(notifications().getNotification("events", -100));
    }

    @Test
    public void onlyDeliveredCodesAreNotifiedAtTheRefreshThatFindsThemDelivered() throws Exception {
        // With the finalized-only setting on, the first refresh posts nothing. The periodic
        // refresh that finds the code finalized posts its notification, while the other code,
        // still not finalized, never gets one.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.config_notifications_events_finalized_only_key), true).commit();
        serve(entry("dhl", DHL, "", event(1, "Leipzig", "Picked up")),
                entry("ups", "1Z999AA10123456784", "", event(1, "Toronto", "Sorted")));
        long id = codes.insert(-1, "Books", DHL, null, "dhl", null);
        long other = codes.insert(-1, null, "1Z999AA10123456784", null, "ups", null);
        TrackerJobs.run();
        assertNull(notifications().getNotification("events", (int) id));

        serve(entry("dhl", DHL, ", \"finalized\": true", event(1, "Leipzig", "Picked up"), event(0, "Madrid", "Delivered")),
                entry("ups", "1Z999AA10123456784", "", event(1, "Toronto", "Sorted")));
        // An explicit intent to the receiver acts as a firing of the periodic alarm.
        new AlarmBroadcastReceiver().onReceive(context, new Intent(context, AlarmBroadcastReceiver.class));
        TrackerJobs.run();
        assertTrue(codes.findById(id).finalized);
        assertEquals("Books", NotificationCompat.getContentTitle(notifications().getNotification("events", (int) id)).toString());
        assertNull(notifications().getNotification("events", (int) other));
    }

    @Test
    public void deletedCodeLosesItsNotification() throws Exception {
        serve(entry("dhl", DHL, "", event(1, "Leipzig", "Picked up")));
        long id = codes.insert(-1, null, DHL, null, "dhl", null);
        TrackerJobs.run();
        assertNotNull(notifications().getNotification("events", (int) id));

        codes.delete(id);
        // Draining work after the delete removes both the code's notification and the summary,
        // since no code has new events left.
        TrackerJobs.run();
        assertNull(notifications().getNotification("events", (int) id));
        assertNull(notifications().getNotification("events", -100));
    }

    @Test
    public void bootReschedulesTheAlarmWhichRefreshesAllCodesAndRepostsUnread() throws Exception {
        serve(entry("dhl", DHL, "", event(1, "Leipzig", "Picked up")));
        long id = codes.insert(-1, null, DHL, null, "dhl", null);
        TrackerJobs.run();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Notifications and alarms are cleared so only the effects of the boot receiver are
        // checked.
        ShadowAlarmManager.reset();

        new BootCompletedBroadcastReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The rescheduled alarm repeats at the interval ConfigActivity.getUpdateInterval reports.
        assertEquals(gs.envios.app.ConfigActivity.getUpdateInterval(context), alarm.interval);
        TrackerJobs.run();
        // After boot, the code's unread event is posted again.
        assertNotNull(notifications().getNotification("events", (int) id));

        serve(entry("dhl", DHL, "", event(1, "Leipzig", "Picked up"), event(0, "Leipzig", "Sorted")));
        // Cleared so the check below sees only work that the periodic alarm enqueued.
        EnqueuedWork.clear();
        new AlarmBroadcastReceiver().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        // Advancing the looper clock by 10 s lets delayed posts run; the alarm must have enqueued
        // DataSyncService work by then.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertFalse(EnqueuedWork.take(DataSyncService.class).isEmpty());
        TrackerJobs.run();
        assertEquals(2, events.getEvents(id).size());

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.config_update_events_enabled_key), false).commit();
        new BootCompletedBroadcastReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With event updates disabled, boot schedules no alarm at all.
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void carrierNotAllowedOnServerIsInvalidWithoutRemoteTrackers() throws Exception {
        // Clears the log so only this test's entries are searched.
        ShadowLog.clear();
        serve(entry("royalmail", "AB123456789GB", "", event(1, "London", "Posted")));
        long id = codes.insert(-1, null, "AB123456789GB", null, "royalmail", null);
        TrackerJobs.run();

        // The server holds events for this code, yet it is marked failed with none saved, because
        // the trackers service only allows the first service. TrackersCache is expected to have
        // logged that it found no trackers data.
        assertTrue(codes.findById(id).failed);
        assertTrue(events.getEvents(id).isEmpty());
        assertTrue(trackers.canTrackService("dhl"));
        assertFalse(trackers.canTrackService("royalmail"));
        boolean asked = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TrackersCache.class.getName()))
            asked |= item.msg.equals("No trackers data found!");
        assertTrue(asked);
    }

    @Test
    public void savedResultsUpdateChangedEventsKeepManualOnesAndDropSurplusRows() throws Exception {
        serve(entry("dhl", DHL, "", event(3, "Leipzig", "Picked up"), event(2, "Leipzig", "Sorted"), event(1, "Madrid", "Arrived")));
        long id = codes.insert(-1, null, DHL, null, "dhl", null);
        TrackerJobs.run();
        // Everything is marked read first, so only rows changed by the next refresh come back
        // marked new.
        events.markEventsRead(id);
        events.addEvent(id, -1, new java.util.Date(), "Left with neighbour");

        // The server drops "Arrived" and moves "Sorted" to a new location. Expected outcome:
        // "Picked up" unchanged and not new; "Sorted" updated, marked new and keeping its old
        // location; the manual event kept; and the surplus third server row gone, leaving 3 rows.
        serve(entry("dhl", DHL, "", event(3, "Leipzig", "Picked up"), event(2, "Leipzig Hub", "Sorted")));
        TrackerIntentService.enqueueRefresh(context, id, true, null);
        TrackerJobs.run();

        List<TrackingEvent> saved = events.getEvents(id);
        assertEquals(3, saved.size());
        assertFalse(saved.get(0).isNew);
        assertTrue(saved.get(1).isNew);
        assertEquals("Leipzig Hub", saved.get(1).location);
        assertEquals("Leipzig", saved.get(1).oldLocation);
        assertTrue(saved.get(2).manual);
    }
}
