/*
 * Drives MainActivity under Robolectric through the screen that a tapped code opens: its event
 * rows, header, theme colour, snackbars and pull-to-refresh. Tracking answers come from
 * TrackingTest.serve. The EnqueuedWork shadow keeps the jobs the app enqueues until a test calls
 * TrackerJobs.run. Each test starts by clearing jobs left from earlier tests and injecting the
 * DAOs, opens the screen with open, and ends by restoring the sample data.
 */
package gs.envios.app.fragments;

import static gs.envios.app.background.TrackingTest.DHL;
import static gs.envios.app.background.TrackingTest.entry;
import static gs.envios.app.background.TrackingTest.event;
import static gs.envios.app.background.TrackingTest.serve;
import static gs.envios.app.background.TrackingTest.pullToRefresh;
import static gs.envios.app.background.TrackingTest.text;
import static gs.envios.app.background.TrackingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import gs.envios.app.AppTest;
import gs.envios.app.Application;
import gs.envios.app.MainActivity;
import gs.envios.app.background.TrackerJobs;
import gs.envios.app.background.TrackingTest;
import gs.envios.app.background.sync.EnqueuedWork;
import gs.envios.app.db.CodeDao;
import gs.envios.app.db.TrackDataStore;
import gs.envios.app.ww.R;

/** The events screen of a tapped code. */
@Config(shadows = EnqueuedWork.class)
public class EventsScreenTest extends AppTest {
    @Inject CodeDao codes;
    @Inject TrackDataStore events;
    MainActivity activity;

    @Before
    public void setUp() {
        // Must come before anything is enqueued, or jobs recorded in an earlier test would be
        // replayed in this one.
        EnqueuedWork.clear();
        TrackerJobs.signApp(RuntimeEnvironment.getApplication());
        Application.inject(this);
    }

    @After
    public void sampleData() throws Exception {
        TrackingTest.restoreSampleData();
    }

    /** Stores a code, lets the app track it, and taps its row in the list. */
    EventsFragment open(long id) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work enqueued so far, including what the launch enqueued, before waiting for
        // the list.
        TrackerJobs.run();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Rows bind asynchronously, so this waits until the single row exists and has its click
        // listener before tapping it.
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).hasOnClickListeners());
        list.getChildAt(0).performClick();
        // Idles the main looper so the fragment transaction posted by the tap has run before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (EventsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.rightFragmentContainer);
    }

    static int colorOf(Drawable background) {
        // A TransitionDrawable fades between two layers, and layer 1 is the colour it ends on. Any
        // other background must be a ColorDrawable, or the cast throws.
        if (background instanceof TransitionDrawable)
            background = ((TransitionDrawable) background).getDrawable(1);
        return ((ColorDrawable) background).getColor();
    }

    @Test
    public void tappedCodeShowsGroupedEventsHeaderStatusAndRefreshes() throws Exception {
        // Two events share the first argument 2 and Leipzig, and one has 1 and Madrid. The extra
        // JSON adds origin and destination for the header.
        serve(entry("dhl", DHL, ", \"origin\": \"Leipzig\", \"destination\": \"Madrid\"",
                event(2, "Leipzig", "Picked up"), event(2, "Leipzig", "Sorted"), event(1, "Madrid", "Arrived")));
        long id = codes.insert(-1, "Books", DHL, null, "dhl", null);
        EventsFragment screen = open(id);
        RecyclerView rows = screen.getView().findViewById(R.id.recycler);
        waitFor(() -> rows.getAdapter().getItemCount() == 3 && rows.getChildCount() > 1);

        // Arrived has row 0 to itself. The two Leipzig events share row 1, with Sorted in the
        // first slot and Picked up in the second.
        assertEquals("Arrived", text(rows.getChildAt(0).findViewById(R.id.event1), R.id.description));
        View grouped = rows.getChildAt(1);
        assertEquals("Sorted", text(grouped.findViewById(R.id.event1), R.id.description));
        assertEquals("Picked up", text(grouped.findViewById(R.id.event2), R.id.description));
        assertEquals(View.VISIBLE, grouped.findViewById(R.id.event2).findViewById(R.id.description).getVisibility());

        View header = activity.findViewById(R.id.headerFragmentContainer);
        assertEquals(DHL, text(header, R.id.title));
        assertEquals("Books", text(header, R.id.subtitle));
        assertEquals("Leipzig", text(header, R.id.origin));
        assertEquals("Madrid", text(header, R.id.destination));
        assertTrue(text(header, R.id.updated).startsWith("Updated"));
        assertEquals("2", text(header, R.id.age));
        assertEquals(R.style.AppTheme_Tracker_DHL, ((ThemedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.headerFragmentContainer)).resolveThemeResId());
        int dhl = activity.getResources().getColor(R.color.tracker_dhl);
        assertEquals(dhl, colorOf(activity.findViewById(R.id.appBarLayout).getBackground()));

        // The snackbar appears asynchronously; its action opens a dialog whose message is checked
        // next.
        waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
        assertEquals("Delays ahead", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        activity.findViewById(R.id.snackbar_action).performClick();
        assertEquals("Weather", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));

        TrackerJobs.run();
        assertTrue(events.getActiveEvents(id).isEmpty());
        serve(entry("dhl", DHL, "", event(2, "Leipzig", "Picked up"), event(2, "Leipzig", "Sorted"),
                event(1, "Madrid", "Arrived"), event(0, "Madrid", "Delivered")));
        // The following TrackerJobs.run carries out what the pull enqueued, against the four-event
        // answer just served.
        pullToRefresh(screen.getView().findViewById(R.id.swipeRefresh));
        TrackerJobs.run();
        waitFor(() -> rows.getAdapter().getItemCount() == 4);
        assertEquals("Delivered", text(rows.getChildAt(0).findViewById(R.id.event1), R.id.description));
        // Only Delivered, the event that is new in this answer, carries the new marker; the
        // Arrived row seen before does not.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.newMarker).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.newMarker).getVisibility());
    }

    @Test
    public void invalidCodeSnackbarReportsAnOldCodeAndExplainsANewOne() throws Exception {
        // No entries are served, so tracking finds nothing for the code and the snackbar reports
        // it invalid.
        serve();
        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3);
        // Both created and updated lie three days back, and this old code gets an action that
        // sends a report.
        long id = codes.insert(-1, null, "1Z000", null, "ups", false, 0, null, old, old);
        open(id);
        waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
        assertEquals(activity.getString(R.string.err_invalid_code), text(activity.getWindow().getDecorView(), R.id.snackbar_text));
        activity.findViewById(R.id.snackbar_action).performClick();
        // The started intent wraps the mail in EXTRA_INTENT. Sending the report raises
        // reportedTimes from 0 to 1.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("1Z000"));
        assertEquals(1, codes.findById(id).reportedTimes);

        // This code is created now through the editor's insert. When opened straight from an
        // intent, its snackbar offers Details, whose dialog explains instead of reporting.
        long fresh = codes.insert(-1, null, "1Z001", null, "ups", null);
        TrackerJobs.run();
        MainActivity second = Robolectric.buildActivity(MainActivity.class,
                MainActivity.newOpenCodeIntent(RuntimeEnvironment.getApplication(), fresh)).setup().get();
        waitFor(() -> second.findViewById(R.id.snackbar_action) != null);
        TextView details = second.findViewById(R.id.snackbar_action);
        assertEquals(second.getString(R.string.details), details.getText().toString());
        details.performClick();
        assertEquals(second.getString(R.string.events_invalid_code_feedback_confirm_title),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle));
    }
}
