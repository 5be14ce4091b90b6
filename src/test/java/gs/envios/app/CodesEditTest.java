/*
 * Drives the code editor through MainActivity under Robolectric and checks both the views and the
 * stored rows, read back through the injected CodeDao. Each test calls start first, which builds
 * and resumes the activity and injects this class. Helpers wrap the common steps: choosing the
 * only carrier a search leaves, typing and reading fields of the fragment in the right container,
 * saving through the menu, and fetching a list row after scrolling to it. The main looper is
 * drained after each step, and waitFor polls for work that finishes later.
 */
package gs.envios.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

import gs.envios.app.db.CodeDao;
import gs.envios.app.fragments.EditCodeFragment;
import gs.envios.app.model.Code;
import gs.envios.app.ww.R;

/** Adding a code and editing it, through MainActivity and the editor. */
public class CodesEditTest extends AppTest {
    /**
     * Filled by Application.inject in start, so it is null until start is called.
     */
    @Inject CodeDao codes;
    MainActivity activity;

    /**
     * Full path: open the editor, choose a carrier, paste code and postcode together, name the
     * code and save, then check the stored row and the list.
     */
    @Test
    public void addCodeWithEditorStoresAndListsIt() throws Exception {
        start();
        activity.findViewById(R.id.add).performClick();
        idle();
        assertTrue(shown() instanceof EditCodeFragment);
        pickCarrier("netherl");
        // the carrier's pattern splits a pasted code and postcode when the code field is left
        EditText code = field(R.id.code);
        code.requestFocus();
        code.setText("3SABC123 1234ab");
        field(R.id.name).requestFocus();
        assertEquals("3SABC123", code.getText().toString());
        assertEquals("1234ab", text(R.id.value));
        type(R.id.name, "Shoes");
        save();

        List<Code> stored = codes.getAll();
        assertEquals(1, stored.size());
        // The carrier's stored id differs from the search text used to find it.
        assertEquals("postNL", stored.get(0).service);
        assertEquals("1234ab", stored.get(0).codeExtras[0]);
        // Saving closes the editor, so the right container is empty.
        assertTrue(shown() == null);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list is filled asynchronously, so its count is polled rather than read once.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Shoes", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());
    }

    /**
     * Checks the order of validation: carrier first, then the carrier's extra value, then the code
     * itself. Nothing is stored until all three pass.
     */
    @Test
    public void editorRefusesMissingCarrierCodeAndExtra() throws Exception {
        start();
        activity.findViewById(R.id.add).performClick();
        idle();
        type(R.id.code, "3SABC123");
        save();
        // A missing carrier gives a toast and opens the picker, recognised by its search box.
        assertEquals(activity.getString(R.string.err_service_required), ShadowToast.getTextOfLatestToast());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.search));
        assertTrue(codes.getAll().isEmpty());

        // picking the carrier retries the save, which the blank postcode stops
        pickCarrier("postnl");
        TextInputLayout extraLabel = activity.findViewById(R.id.label);
        assertEquals(activity.getString(R.string.err_code_extra_required), extraLabel.getError().toString());
        assertEquals(activity.getString(R.string.postnl_postcode_hint), extraLabel.getHint().toString());
        // Only the class bits are compared, so flags such as capitalisation do not matter.
        assertEquals(InputType.TYPE_CLASS_TEXT, field(R.id.value).getInputType() & InputType.TYPE_MASK_CLASS);
        type(R.id.value, "1234AB");
        // Whitespace alone counts as an empty code.
        type(R.id.code, " ");
        save();
        TextInputLayout codeLabel = activity.findViewById(R.id.codeLabel);
        assertEquals(activity.getString(R.string.err_code_required), codeLabel.getError().toString());
        assertTrue(codes.getAll().isEmpty());

        type(R.id.code, "3SABC123");
        save();
        assertEquals(1, codes.getAll().size());
        // the postcode is remembered for the carrier's next code
        activity.findViewById(R.id.add).performClick();
        idle();
        pickCarrier("postnl");
        assertEquals("1234AB", text(R.id.value));
    }

    @Test
    public void sameCodeAndCarrierAsksToReplaceOrViewPrevious() throws Exception {
        start();
        long previous = codes.insert(-1, "Old", "1Z999", null, "ups", null);
        // Neutral first, to open the older code, then positive, to replace it; each pass builds
        // the same duplicate.
        for (int button : new int[] {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}) {
            activity.findViewById(R.id.add).performClick();
            idle();
            pickCarrier("ups");
            type(R.id.code, "1Z999");
            type(R.id.name, "New");
            save();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.edit_code_replace_confirm),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(button).performClick();
            idle();
        }
        // The intent left by the neutral button. URI forms are compared because Intent has no
        // value equality.
        Intent viewPrevious = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.newOpenCodeIntent(activity, previous).toUri(0), viewPrevious.toUri(0));
        List<Code> stored = codes.getAll();
        assertEquals(1, stored.size());
        assertEquals("New", stored.get(0).name);
        // Replacing stores a new row and drops the old one, so the id changes.
        assertTrue(stored.get(0).id != previous);
    }

    /**
     * Opens a stored code from the list, edits it through the menu, and checks that the editor is
     * prefilled and that the same row is updated.
     */
    @Test
    public void editCodeFromEventsScreen() throws Exception {
        start();
        long id = codes.insert(-1, "Shoes", "3SABC123", new String[] {"1234AB"}, "postNL", "gift");
        RecyclerView list = activity.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        row(list, 0).performClick();
        idle();
        shadowOf(activity).clickMenuItem(R.id.edit);
        idle();
        assertTrue(shown() instanceof EditCodeFragment);
        // Fields are filled after the code loads, so the test waits for the code before reading
        // the rest.
        waitFor(() -> "3SABC123".equals(text(R.id.code)));
        assertEquals("Shoes", text(R.id.name));
        assertEquals("gift", text(R.id.notes));
        assertEquals("1234AB", text(R.id.value));
        // The service view shows the carrier's display name, not the stored id.
        assertEquals("PostNL", ((TextView) activity.findViewById(R.id.service)).getText().toString());

        type(R.id.name, "Boots");
        type(R.id.value, "5678CD");
        save();
        Code edited = codes.findById(id);
        assertEquals("Boots", edited.name);
        assertEquals("5678CD", edited.codeExtras[0]);
        // Editing updates in place rather than adding a row.
        assertEquals(1, codes.getAll().size());
    }

    /**
     * DHL has two codes and UPS one. The first row carries the most-used label, the second has no
     * category header, and the third opens a category without the label.
     */
    @Test
    public void pickerListsMostUsedCarriersFirstThenCategories() throws Exception {
        start();
        codes.insert(-1, null, "AA1", null, "dhl", null);
        codes.insert(-1, null, "BB2", null, "dhl", null);
        codes.insert(-1, null, "AA1", null, "ups", null);
        codes.insert(-1, null, "CC3", null, "usps", true, 0, null, 0, 0);
        activity.findViewById(R.id.add).performClick();
        idle();
        activity.findViewById(R.id.service).performClick();
        idle();
        RecyclerView carriers = ShadowDialog.getLatestDialog().findViewById(R.id.recycler);
        assertEquals("DHL", carrierRow(carriers, 0, R.id.text1));
        assertEquals(activity.getString(R.string.services_most_used), carrierRow(carriers, 0, R.id.mostUsed));
        assertEquals("UPS", carrierRow(carriers, 1, R.id.text1));
        assertEquals(null, carrierRow(carriers, 1, R.id.category));
        assertNotNull(carrierRow(carriers, 2, R.id.category));
        assertEquals(null, carrierRow(carriers, 2, R.id.mostUsed));
    }

    /**
     * For each field, types text, taps the clear drawable and expects the field to be empty.
     */
    @Test
    public void clearButtonsEmptyTheirFields() throws Exception {
        start();
        activity.findViewById(R.id.add).performClick();
        idle();
        pickCarrier("postnl");
        for (int id : new int[] {R.id.code, R.id.value, R.id.name, R.id.notes}) {
            EditText field = field(id);
            // Three lines make the notes field taller, which tests that the tap point follows the
            // drawable's vertical centring.
            field.setText(id == R.id.notes ? "X1\nX2\nX3" : "X1");
            idle();
            // the button is drawn at the right, centred between the paddings, also on the taller notes
            Drawable clear = field.getCompoundDrawables()[2];
            // Horizontal centre of the right drawable; width 600, right padding 20 and a 48-wide
            // icon give x = 600 - 20 - 24 = 556.
            float x = field.getWidth() - field.getPaddingRight() - clear.getBounds().width() / 2f;
            // Midpoint between the top and bottom paddings; height 100 with paddings 10 and 30
            // gives y = (100 + 10 - 30) / 2 = 40.
            float y = (field.getHeight() + field.getPaddingTop() - field.getPaddingBottom()) / 2f;
            long t = SystemClock.uptimeMillis();
            // Down and up at the same point and time make a tap without movement.
            field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            assertEquals("", field.getText().toString());
        }
    }

    /** The row's text of the given view, or null when the view is hidden. */
    private static String carrierRow(RecyclerView carriers, int position, int id) {
        TextView view = row(carriers, position).findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    private void start() {
        // setup takes the activity through create, start and resume before the looper is drained.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Injects codes from the app's own injector, so the test and the app share the DAO.
        Application.inject(this);
    }

    private Fragment shown() {
        // Returns null when no fragment is in that container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.rightFragmentContainer);
    }

    private void pickCarrier(String search) {
        activity.findViewById(R.id.service).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.search)).setText(search);
        RecyclerView carriers = picker.findViewById(R.id.recycler);
        // The search must leave exactly one carrier, or the test fails here.
        assertEquals(1, carriers.getAdapter().getItemCount());
        row(carriers, 0).performClick();
        idle();
        // Choosing a carrier closes the picker.
        assertTrue(!picker.isShowing());
    }

    private EditText field(int id) {
        // Looks inside the shown fragment's view, so it works only while the editor is open.
        return shown().getView().findViewById(id);
    }

    private void type(int id, String text) {
        field(id).setText(text);
    }

    private String text(int id) {
        return field(id).getText().toString();
    }

    private void save() {
        shadowOf(activity).clickMenuItem(R.id.save);
        idle();
    }

    static View row(RecyclerView recycler, int position) {
        idle();
        // Scrolling makes the list bind the row; the idle calls before and after let layout run.
        recycler.scrollToPosition(position);
        idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (about 10 s), draining the looper each time; the
        // final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
