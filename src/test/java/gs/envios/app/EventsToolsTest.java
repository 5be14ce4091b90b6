/*
 * Exercises the events screen of a tracked code. It covers adding, editing and deleting a custom
 * event through the editor dialog and its date and time pickers, the read-only details of a
 * carrier event, sharing as text or with a screenshot, and the ask-to-rate prompt kept in the
 * askRate preferences. Most tests start from openTrackedDhl, which stores and tracks a code
 * against the test server and opens it with four events. The dialog helpers idle after each click,
 * so results can be asserted right away.
 */
package gs.envios.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.radialtimepicker.RadialPickerLayout;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import gs.envios.app.fragments.AskRateDialogFragment;
import gs.envios.app.fragments.EventDetailsDialog;
import gs.envios.app.fragments.EventEditDialog;
import gs.envios.app.fragments.EventsFragment;
import gs.envios.app.ww.R;

public class EventsToolsTest extends ToolsTest {
    private EventsFragment openTrackedDhl() throws Exception {
        start();
        // The server data gives this code four events, which the custom-event tests count up from.
        storeAndTrack("dhl", "JD014600006281112345");
        return openFirstCode(4);
    }

    private static AlertDialog editor(EventsFragment events) {
        // Returns the edit dialog shown by the fragment's child EventEditDialog. Since child()
        // gives null when none is attached, this fails when no editor is open.
        return (AlertDialog) child(events, EventEditDialog.class).getDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        // Idles after the click so saves and dismissals are done before the next assertion.
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void customEventIsAddedEditedAndDeleted() throws Exception {
        EventsFragment events = openTrackedDhl();
        RecyclerView rows = rows(events);

        shadowOf(activity).clickMenuItem(R.id.customEvent);
        idle();
        // the date field has the focus: the date picker opens, then the time picker
        CalendarDatePickerDialogFragment datePicker = child(events, CalendarDatePickerDialogFragment.class);
        // Sets the date as a tap would; only the day is checked later, shown as "05".
        datePicker.onDayOfMonthSelected(2024, 2, 5);
        datePicker.getView().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        idle();
        RadialTimePickerDialogFragment timePicker = child(events, RadialTimePickerDialogFragment.class);
        // setTime on the radial layout picks the time without touch input, and the row later shows
        // it as "14:30".
        view(timePicker.getView(), RadialPickerLayout.class).setTime(14, 30);
        timePicker.getView().findViewById(com.codetroopers.betterpickers.R.id.done_button).performClick();
        idle();
        AlertDialog dialog = editor(events);
        ((EditText) dialog.findViewById(R.id.description)).setText("Left with a neighbour");
        // A description is present, so saving closes the dialog and adds a fifth event shown as
        // the first row.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        waitFor(() -> rows.getAdapter().getItemCount() == 5);
        assertEquals("05", ((TextView) rows.getChildAt(0).findViewById(R.id.day)).getText().toString());
        assertEquals("14:30", ((TextView) rows.getChildAt(0).findViewById(R.id.time)).getText().toString());
        // shared now, the custom event leads, with no carrier code of its own to add
        assertTrue(share(DialogInterface.BUTTON_NEGATIVE).getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Box\nJD014600006281112345\n\nLeft with a neighbour\n"));

        // A long press on a custom event reopens the editor filled with its description.
        rows.getChildAt(0).findViewById(R.id.event1).performLongClick();
        idle();
        dialog = editor(events);
        assertEquals("Left with a neighbour", text(dialog, R.id.description));
        ((EditText) dialog.findViewById(R.id.description)).setText("Collected");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ((TextView) rows.getChildAt(0).findViewById(R.id.description)).getText().toString().startsWith("Collected"));
        // The edit changed the row in place, so the count stays at five.
        assertEquals(5, rows.getAdapter().getItemCount());

        rows.getChildAt(0).findViewById(R.id.event1).performLongClick();
        idle();
        // The neutral button deletes the event, bringing the count back to four.
        press(editor(events), DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> rows.getAdapter().getItemCount() == 4);
    }

    @Test
    public void blankDescriptionIsRefusedUntilTyped() throws Exception {
        EventsFragment events = openTrackedDhl();
        shadowOf(activity).clickMenuItem(R.id.customEvent);
        idle();
        AlertDialog dialog = editor(events);
        TextInputLayout label = dialog.findViewById(R.id.descriptionLabel);
        ((EditText) dialog.findViewById(R.id.description)).setText("  ");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.err_code_extra_required), label.getError().toString());
        ((EditText) dialog.findViewById(R.id.description)).setText("Held at customs");
        // Typing text clears the error at once, without another press.
        assertNull(label.getError());
        idle();
        // Still four rows, because the refused save stored nothing.
        assertEquals(4, rows(events).getAdapter().getItemCount());
    }

    @Test
    public void carrierEventShowsItsDetails() throws Exception {
        EventsFragment events = openTrackedDhl();
        // A long press on a carrier event opens the details dialog instead of the editor, filled
        // with description, location and code.
        rows(events).getChildAt(0).findViewById(R.id.event1).performLongClick();
        idle();
        AlertDialog dialog = (AlertDialog) child(events, EventDetailsDialog.class).getDialog();
        assertNull(child(events, EventEditDialog.class));
        assertEquals("Out for delivery", ((TextInputLayout) dialog.findViewById(R.id.description)).getEditText().getText().toString());
        assertEquals("Madrid, Spain", ((TextInputLayout) dialog.findViewById(R.id.location)).getEditText().getText().toString());
        assertEquals("JD014600006281112345", ((TextInputLayout) dialog.findViewById(R.id.code)).getEditText().getText().toString());
    }

    private Intent share(int button) {
        // Opens the share menu and picks by button: negative shares text only, positive adds a
        // screenshot. It then unwraps the send intent from the chooser.
        shadowOf(activity).clickMenuItem(R.id.share);
        idle();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        press(choice, button);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void trackingIsSharedAsText() throws Exception {
        openTrackedDhl();
        Intent send = share(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Formatted the same way while the test runs, so the expectation follows the machine's
        // locale and time zone.
        String date = DateUtils.formatDateTime(activity, 1709368200000L, 0); // 2024-03-02T08:30:00Z
        assertEquals("Box\nJD014600006281112345\n\nOut for delivery\nMadrid, Spain\n" + date,
                send.getStringExtra(Intent.EXTRA_TEXT));
        // A text share carries no stream.
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void trackingIsSharedWithScreenshot() throws Exception {
        openTrackedDhl();
        Intent send = share(DialogInterface.BUTTON_POSITIVE);
        assertEquals("image/png", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Box\nJD014600006281112345\n\nOut for delivery"));
        // Read permission is granted so the receiving app can open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("gs.envios.app.ww.share", image.getAuthority());
        // the provider serves it (left open: closing needs java.io opened to Robolectric on this JDK)
        Bitmap screenshot = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(image));
        // The screenshot has the full size of the window's decor view.
        View root = activity.getWindow().getDecorView();
        assertEquals(root.getWidth(), screenshot.getWidth());
        assertEquals(root.getHeight(), screenshot.getHeight());
    }

    private SharedPreferences askRate() {
        // The prompt keeps its state under lastAsked: the first-use time, or -1 once answered as
        // the tests expect.
        return activity.getSharedPreferences("askRate", Context.MODE_PRIVATE);
    }

    private AskRateDialogFragment askDialog() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof AskRateDialogFragment)
                return (AskRateDialogFragment) f;
        return null;
    }

    /**
     * MINUTE gives slack on both sides of the four-day mark.
     */
    private static final long DAYS_4 = TimeUnit.DAYS.toMillis(4), MINUTE = 60_000;

    @Test
    public void askRateAppearsFourDaysAfterFirstUse() throws Exception {
        openTrackedDhl();
        // The due check runs after a delay, so the looper is advanced three seconds. On first use
        // it records the current time and shows nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        long firstUse = askRate().getLong("lastAsked", 0);
        assertTrue(Math.abs(System.currentTimeMillis() - firstUse) < MINUTE);
        assertNull(askDialog());

        // Moving the stored time back four days makes the next open due. Backing out and reopening
        // a code runs the check again.
        askRate().edit().putLong("lastAsked", firstUse - DAYS_4).commit();
        activity.onBackPressed();
        openFirstCode(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        press((AlertDialog) askDialog().getDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=gs.envios.app.ww", store.getDataString());
        // Choosing to rate stores -1, after which showIfDue returns false.
        assertEquals(-1, askRate().getLong("lastAsked", 0));
        assertFalse(AskRateDialogFragment.showIfDue(activity));
    }

    @Test
    public void askRateWaitsFourDaysAndRemembersTheAnswer() throws Exception {
        start();
        long now = System.currentTimeMillis();
        // One minute short of four days is not yet due.
        askRate().edit().putLong("lastAsked", now - DAYS_4 + MINUTE).commit();
        assertFalse(AskRateDialogFragment.showIfDue(activity));

        // Each answer makes showIfDue false right after. After the negative answer, lastAsked
        // holds -1, and neither answer starts an activity.
        for (int button : new int[] {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            askRate().edit().putLong("lastAsked", now - DAYS_4 - MINUTE).commit();
            assertTrue(AskRateDialogFragment.showIfDue(activity));
            idle();
            press((AlertDialog) ShadowDialog.getLatestDialog(), button);
            assertFalse(AskRateDialogFragment.showIfDue(activity));
        }
        assertEquals(-1, askRate().getLong("lastAsked", 0));
        assertNull(nextStarted());
    }
}
