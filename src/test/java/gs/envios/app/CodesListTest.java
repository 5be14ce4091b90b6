/*
 * Drives MainActivity under Robolectric against the injected CodeDao to check archiving,
 * unarchiving and deleting codes with snackbar undo, the archived list, search filtering, drag
 * reordering and the auto-sorted refresh. Each test seeds rows through the DAO first and only then
 * calls start(), so the first list load shows them. Helpers feed clicks and touch events and then
 * either idle the main looper or wait on a condition, because DAO writes and list reloads finish
 * later than the click. The static drag() also serves select(): a drag with no movement is just a
 * held press.
 */
package gs.envios.app;

import static gs.envios.app.CodesEditTest.idle;
import static gs.envios.app.CodesEditTest.row;
import static gs.envios.app.CodesEditTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gs.envios.app.background.TrackerIntentService;
import gs.envios.app.base.BaseService;
import gs.envios.app.db.CodeDao;
import gs.envios.app.model.Code;
import gs.envios.app.ww.R;

/** Archive / unarchive / delete with undo, the archived list, search and reorder. */
public class CodesListTest extends AppTest {
    /**
     * Filled by Application.inject in inject(). It writes the same store the activity reads, so
     * rows inserted here show up once start() builds the activity.
     */
    @Inject CodeDao codes;
    /**
     * Set by start() in each test and null before it, so every helper that reads it must run after
     * start().
     */
    MainActivity activity;

    @Before
    public void inject() {
        // Injection has to happen before each test body, since tests insert through codes before
        // any activity exists.
        Application.inject(this);
    }

    @Test
    public void archiveFromMultiSelectUndoThenUnarchiveFromArchivedList() throws Exception {
        // The returned id lets the test read the stored archived flag back after each UI step,
        // independent of what the list shows.
        long shoes = codes.insert(-1, "Shoes", "AA1", null, "ups", null);
        codes.insert(-1, "Books", "BB2", null, "dhl", null);
        start();
        // list(2) also waits until both seeded rows are bound, so the row lookups in select() do
        // not run against an empty adapter.
        RecyclerView list = list(2);

        // The long press opens selection mode, which is what puts the archive action into the
        // window for clickAction to find.
        select(list, "Shoes");
        clickAction(R.id.archive);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Archiving asks for confirmation first. After the positive button the stored flag is
        // checked at once, but the list shrink is waited for, because the reload lands later.
        idle();
        assertTrue(codes.findById(shoes).archived);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Undo must clear the stored flag and bring the list back to two rows.
        undo();
        assertTrue(!codes.findById(shoes).archived);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // Archived straight through the DAO so the second half starts from a known state without
        // repeating the UI flow.
        codes.setArchived(shoes, true);
        ((NavigationView) activity.findViewById(R.id.drawerContainer)).getMenu().performIdentifierAction(R.id.drawer_archived, 0);
        // The drawer's archived entry swaps in a list of archived codes only, so exactly one row
        // is expected.
        idle();
        RecyclerView archived = list(1);
        assertEquals("Shoes", name(archived, 0));
        select(archived, "Shoes");
        clickAction(R.id.unarchive);
        assertTrue(!codes.findById(shoes).archived);
        waitFor(() -> archived.getAdapter().getItemCount() == 0);
        // Once the last archived code is unarchived, the list is empty and the fragment shows its
        // empty view with the nothing-here message instead.
        TextView empty = activity.findViewById(R.id.empty);
        assertEquals(activity.getString(R.string.msg_nothing_here), empty.getText().toString());
        assertTrue(empty.isShown());
    }

    @Test
    public void archiveAndUnarchiveFromEventsMenu() throws Exception {
        long shoes = codes.insert(-1, "Shoes", "AA1", null, "ups", null);
        start();
        // Tapping a row opens that code's events in the right container. In this test, archive and
        // unarchive come from that screen's options menu rather than from selection mode.
        row(list(1), 0).performClick();
        idle();
        shadowOf(activity).clickMenuItem(R.id.archive);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(codes.findById(shoes).archived);
        // Archiving from the events screen also closes it, leaving the right container empty.
        // list(0) then waits until the main list no longer holds the code.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.rightFragmentContainer));
        list(0);
        undo();
        assertTrue(!codes.findById(shoes).archived);

        codes.setArchived(shoes, true);
        ((NavigationView) activity.findViewById(R.id.drawerContainer)).getMenu().performIdentifierAction(R.id.drawer_archived, 0);
        idle();
        row(list(1), 0).performClick();
        idle();
        shadowOf(activity).clickMenuItem(R.id.unarchive);
        assertTrue(!codes.findById(shoes).archived);
    }

    @Test
    public void deleteFromEditorThenUndoRestoresEveryField() throws Exception {
        // Every field is set, including extras, archived flag, position, notes and both
        // timestamps, so the undo can be proven to restore the old row rather than insert a fresh
        // one.
        codes.insert(-1, "Shoes", "3SABC123", new String[] {"1234AB"}, "postNL", false, 3, "gift", 1000L, 5000L);
        start();
        row(list(1), 0).performClick();
        idle();
        // Delete lives in the editor's menu, so the editor is opened from the events screen first.
        shadowOf(activity).clickMenuItem(R.id.edit);
        idle();
        shadowOf(activity).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(codes.getAll().isEmpty());
        // Deleting closes the detail pane just as archiving does.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.rightFragmentContainer));
        list(0);

        undo();
        Code restored = codes.getAll().get(0);
        // Compared as one list so a failure shows every field at once. The timestamps are compared
        // as raw millis (1000 and 5000), so a restore that stamped the current time would fail.
        assertEquals(Arrays.asList("Shoes", "3SABC123", "postNL", "gift", false, 3, 1000L, 5000L),
                Arrays.asList(restored.name, restored.code, restored.service, restored.notes, restored.archived,
                        restored.position, restored.created.getTime(), restored.updated.getTime()));
        assertArrayEquals(new String[] {"1234AB"}, restored.codeExtras);
        // The restored code is back in the main list as well.
        assertEquals("Shoes", name(list(1), 0));
    }

    @Test
    public void searchFiltersByNameNotesAndCarrier() throws Exception {
        // Three rows are seeded: one with notes, one whose name and notes lack the word
        // "netherlands", and one with no name. The third row shows its code as the name, as the
        // "cc" query shows.
        codes.insert(-1, "Shoes", "AA1", null, "ups", "for Ana");
        codes.insert(-1, "Books", "BB2", null, "postNL", null);
        codes.insert(-1, null, "CC3", null, "dhl", null);
        start();
        RecyclerView list = list(3);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();

        // setQuery without submitting filters as the text changes. Matching ignores case: "ANA"
        // finds the notes "for Ana".
        search.setQuery("shoe", false);
        assertEquals(Arrays.asList("Shoes"), names(list));
        search.setQuery("ANA", false);
        assertEquals(Arrays.asList("Shoes"), names(list));
        // Books has neither this word in its name nor any notes, so the match can only come from
        // its carrier's data.
        search.setQuery("netherlands", false);
        assertEquals(Arrays.asList("Books"), names(list));
        search.setQuery("cc", false);
        assertEquals(Arrays.asList("CC3"), names(list));
        // An empty query restores all three rows.
        search.setQuery("", false);
        assertEquals(3, names(list).size());
    }

    @Test
    public void dragReordersAndSavesTheOrderAfterAPause() throws Exception {
        long first = codes.insert(-1, "First", "AA1", null, "ups", null);
        long second = codes.insert(-1, "Second", "BB2", null, "ups", null);
        start();
        RecyclerView list = list(2);
        // With no drag yet, the later insert is listed first.
        assertEquals(Arrays.asList("Second", "First"), names(list));

        // drag(0, 1) moves Second below First. The list updates at once, but the DAO still has
        // Second first, which shows the save is deferred.
        drag(list, 0, 1);
        assertEquals(Arrays.asList("First", "Second"), names(list));
        assertEquals(second, codes.getByArchived(false).get(0).id);
        // Advancing the main looper one second lets the pending save run. The stored order then
        // follows the list, with Second at position 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> codes.getByArchived(false).get(0).id == first);
        // find() yields null when no matching action is shown, so this checks that no archive
        // action from selection mode is left after the drag.
        assertEquals(1, codes.findById(second).position);
        // a drag leaves no selection mode behind
        assertEquals(null, find(activity.getWindow().getDecorView(), R.id.archive));
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp")
    public void dragDownAColumnOfTheGridSavesTheOrderShown() throws Exception {
        // In the 600dp-wide configuration the list lays out as a grid. drag(0, 2) moves straight
        // down to the row at index 2, and the stored order must match the whole order shown, not
        // only the moved row's new index.
        long third = codes.insert(-1, "Third", "CC3", null, "ups", null);
        long second = codes.insert(-1, "Second", "BB2", null, "ups", null);
        codes.insert(-1, "First", "AA1", null, "ups", null);
        start();
        RecyclerView list = list(3);
        assertEquals(Arrays.asList("First", "Second", "Third"), names(list));

        drag(list, 0, 2);
        assertEquals(Arrays.asList("Second", "Third", "First"), names(list));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> codes.getByArchived(false).get(0).id == second);
        // Second first and Third second in the DAO means the saved order is exactly Second, Third,
        // First as shown.
        assertEquals(third, codes.getByArchived(false).get(1).id);
    }

    @Test
    public void refreshWithAutoSortPutsNewestNewsFirstAndRowsShowTrackingState() throws Exception {
        // Truncated to seconds so the instant written as text into the server data parses back
        // unchanged. Three days old, it appears as an age of "3" on the row.
        Instant recent = Instant.now().minus(Duration.ofDays(3)).truncatedTo(ChronoUnit.SECONDS);
        // Rewrites the test server's data. The sample file's opening codes-array header is
        // stripped with a regex, and the rest is appended after a new RECENT1 entry, so one valid
        // JSON object now holds the new code plus all the sample codes.
        Files.write(TestServer.DATA.toPath(), ("{\"codes\": [{\"service\": \"dhl\", \"code\": \"RECENT1\", \"events\": ["
                + "{\"date\": \"" + recent + "\", \"location\": \"Leipzig\", \"description\": \"Picked up\"}]},"
                + new String(Files.readAllBytes(Paths.get("stubs/trackingserver/sample-data.json")), StandardCharsets.UTF_8)
                        .replaceFirst("^\\{\\s*\"codes\":\\s*\\[", "")).getBytes(StandardCharsets.UTF_8));
        // Auto sort is switched on in the default preferences before the activity starts, so the
        // list picks it up when it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.config_behavior_auto_sort_key), true).apply();
        codes.insert(-1, null, "JD014600006281112345", null, "dhl", null);
        codes.insert(-1, null, "RECENT1", null, "dhl", null);
        codes.insert(-1, null, "1ZC06F10D3A991C1F7", null, "ups", null);
        // UNKNOWN1 has no entry in the server data. Before any refresh, the list shows the four
        // codes in reverse insert order.
        codes.insert(-1, null, "UNKNOWN1", null, "dhl", null);
        start();
        RecyclerView list = list(4);
        assertEquals(Arrays.asList("UNKNOWN1", "1ZC06F10D3A991C1F7", "RECENT1", "JD014600006281112345"), names(list));

        // The service is built by Robolectric, and its onHandleWork is reached through reflection
        // on BaseService. This runs the refresh action directly on the test thread.
        TrackerIntentService service = Robolectric.buildService(TrackerIntentService.class).create().get();
        Method work = BaseService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent(activity, TrackerIntentService.class).setAction("gs.envios.app.ww.ACTION_REFRESH_EVENTS"));
        waitFor(() -> names(list).get(0).equals("RECENT1"));
        // After the refresh, auto sort moves RECENT1 to the top and UNKNOWN1, which got no events,
        // to the end.
        assertEquals(Arrays.asList("RECENT1", "JD014600006281112345", "1ZC06F10D3A991C1F7", "UNKNOWN1"), names(list));

        int primary = activity.getResources().getColor(R.color.primary), red = activity.getResources().getColor(R.color.red);
        // rowState gives content text, age text and badge colour. Row 0 shows its description, an
        // age of 3 and the primary colour, while row 1 shows ":)" on red instead of a number.
        assertEquals(Arrays.asList("Picked up", "3", primary), rowState(list, 0));
        ImageView logo = row(list, 0).findViewById(R.id.serviceLogo);
        // The logo's round background is tinted with the carrier's colour resource.
        assertEquals(activity.getResources().getColor(R.color.tracker_dhl), ((GradientDrawable) logo.getBackground()).getColor().getDefaultColor());
        assertEquals(Arrays.asList("Out for delivery", ":)", red), rowState(list, 1));
        // A finalized code shows its finalized mark and hides the age badge.
        assertTrue(row(list, 2).findViewById(R.id.finalized).isShown());
        assertTrue(!row(list, 2).findViewById(R.id.age).isShown());
        // The code the server does not know shows the failure mark and the empty-events message.
        assertTrue(row(list, 3).findViewById(R.id.failedMark).isShown());
        assertEquals(activity.getString(R.string.msg_events_empty), ((TextView) row(list, 3).findViewById(R.id.content)).getText().toString());
    }

    /**
     * Gathers a row's content text, age text and age-badge colour into one list, so a test checks
     * all three in one assertion. The cast requires the badge background to be a GradientDrawable.
     */
    private static List<Object> rowState(RecyclerView list, int position) {
        View row = row(list, position);
        TextView age = row.findViewById(R.id.age);
        return Arrays.asList(((TextView) row.findViewById(R.id.content)).getText().toString(), age.getText().toString(),
                ((GradientDrawable) age.getBackground()).getColor().getDefaultColor());
    }

    /**
     * Collects the shown name of every adapter position in order, so tests can compare the whole
     * order at once.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            names.add(name(list, i));
        return names;
    }

    private void start() {
        // setup() takes the activity through creation to a visible, resumed state. idle() then
        // lets the first list load run.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private RecyclerView list(int count) throws InterruptedException {
        // Finds the RecyclerView in the left fragment container and waits until the adapter holds
        // exactly count items. It therefore doubles as an assertion on the row count.
        RecyclerView list = activity.getSupportFragmentManager().findFragmentById(R.id.leftFragmentContainer)
                .getView().findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter().getItemCount() == count);
        return list;
    }

    private static String name(RecyclerView list, int position) {
        // Reads the row's name view. For a code stored without a name this shows the code itself,
        // as the search test's "CC3" shows.
        return ((TextView) row(list, position).findViewById(R.id.name)).getText().toString();
    }

    /** A long press opens the selection mode with the pressed row selected. */
    private void select(RecyclerView list, String name) {
        // Each matching row gets a drag onto itself. That gives dy 0, so no move events are sent,
        // only the held press and the release. A second row with the same name would be pressed
        // too.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (name.equals(name(list, i)))
                drag(list, i, i);
        }
    }

    /**
     * Presses row {@code from} long, moves it just past row {@code to} (not so far that the list
     * would scroll), and lifts.
     */
    static void drag(RecyclerView list, int from, int to) {
        View row = row(list, from), target = row(list, to);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // Moving up aims one pixel above the target's top, and moving down aims one pixel past its
        // bottom. For example, with 100px rows at tops 0 and 100, drag(0, 1) gives dy = 201 - 100
        // = 101.
        float dy = to < from ? target.getTop() - 1 - row.getTop() : to > from ? target.getBottom() + 1 - row.getBottom() : 0;
        // All events of the gesture share this down time, so they read as one gesture.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout, plus 50ms of margin, makes the press a long press
        // before any move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        // Four moves of a quarter of dy each, with idling between them, so the drag handler sees
        // gradual motion. The loop is skipped when dy is 0.
        for (int step = 1; step <= 4 && dy != 0; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * step / 4, 0));
            idle();
        }
        // The release happens at the full offset, which ends the gesture over the target.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        idle();
    }

    private void clickAction(int id) {
        // Searches the whole window, since the selection-mode action bar is not inside the list's
        // fragment.
        ActionMenuItemView item = find(activity.getWindow().getDecorView(), id);
        item.performClick();
        idle();
    }

    private static ActionMenuItemView find(View view, int id) {
        // Only a shown item counts, so a hidden menu item with the same id is ignored. The drag
        // test relies on this returning null when no action is shown.
        return (ActionMenuItemView) ToolsTest.view(view, v -> v instanceof ActionMenuItemView
                && ((ActionMenuItemView) v).getItemData().getItemId() == id && v.isShown());
    }

    private void undo() {
        // Clicks the action of the snackbar on screen, so it must follow the step that raised that
        // snackbar.
        activity.findViewById(R.id.snackbar_action).performClick();
        idle();
    }
}
