/*
 * Drives MainActivity and ShareChooserTargetService with the intents that other apps and the
 * launcher send, and checks which fragment, dialog or started activity results. Each test injects
 * a fresh Injected holder through Application.inject, so it can store codes in CodeDao and look up
 * carrier names in ServiceRegistry before any activity starts. Fragment state is read only after
 * idling the main looper, via shown and editorShowing, because the activity swaps fragments and
 * fills the editor asynchronously. ActivityController.newIntent delivers a second intent to the
 * same running activity.
 */
package gs.envios.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.service.chooser.ChooserTarget;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gs.envios.app.background.ShareChooserTargetService;
import gs.envios.app.db.CodeDao;
import gs.envios.app.fragments.EditCodeFragment;
import gs.envios.app.fragments.EventsFragment;
import gs.envios.app.ww.R;

/** What reaches the app from outside - shared text, links, intents, shortcuts, direct share. */
public class OutsideEntryTest extends AppTest {
    /**
     * Field-injection target: Application.inject fills both fields, giving the tests the app's
     * code store and carrier registry.
     */
    static class Injected {
        @Inject CodeDao codes;
        @Inject ServiceRegistry carriers;
    }

    private static final String DHL_CODE = "JD014600006281112345";
    private final Context app = RuntimeEnvironment.getApplication();
    private Injected injected;

    @Before
    public void setUp() {
        // A new holder for each test, injected before any activity is built.
        injected = new Injected();
        Application.inject(injected);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that pending fragment transactions are committed before the right-hand
     * container is read.
     */
    private static Fragment shown(MainActivity main) {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.rightFragmentContainer);
    }

    /** The editor shown, once its loader has filled the code field with the expected text. */
    private static EditCodeFragment editorShowing(MainActivity main, String code) throws InterruptedException {
        EditCodeFragment editor = (EditCodeFragment) shown(main);
        TextView field = editor.getView().findViewById(R.id.code);
        // Polls for up to ten seconds, sleeping 20 ms and idling the main looper on each pass,
        // because a loader fills the field and its result lands only after posted work runs. Once
        // the deadline passes, the assertion fails and reports the text shown at that moment.
        for (long end = System.currentTimeMillis() + 10000; !code.equals(field.getText().toString()); Thread.sleep(20)) {
            assertTrue("editor shows '" + field.getText() + "'", System.currentTimeMillis() < end);
            idle();
        }
        return editor;
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void sharedTextOpensTheEditorPrefilled() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, DHL_CODE);
        // the system finds the app for a shared text
        ComponentName target = app.getPackageManager().resolveActivity(share, 0).getComponentInfo().getComponentName();
        assertEquals(MainActivity.class.getName(), target.getClassName());

        // The resolved component is set explicitly because Robolectric builds the activity from
        // this intent directly.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(share).setComponent(target)).setup().get();
        editorShowing(main, DHL_CODE);
    }

    @Test
    public void unknownLinkOffersToOpenItElsewhereOrReportIt() {
        Uri link = Uri.parse("https://tracking.example/parcel?id=42");
        Intent view = new Intent(Intent.ACTION_VIEW, link).setClass(app, MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        MainActivity main = controller.get();
        idle();
        // An unknown link opens a dialog instead of the editor. Its positive button starts a
        // chooser that wraps a view intent for the same link.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent elsewhere = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, elsewhere.getAction());
        assertEquals(link, elsewhere.getData());

        // Redelivers the same link to the running activity, which shows the dialog again so that
        // the neutral button can be tested.
        controller.newIntent(view);
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent report = shadowOf(main).getNextStartedActivity();
        Intent mail = report.getParcelableExtra(Intent.EXTRA_INTENT);
        // The report is a chooser wrapping a mail intent, and that intent's text must contain the
        // link.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(link.toString()));
    }

    @Test
    public void addAndOpenCodeIntentsShowTheEditorOrTheCode() throws Exception {
        // Stores a code first and keeps its row id. The test later expects both a duplicate add
        // and an open-code intent to show this row.
        long stored = injected.codes.insert(-1, "Boots", DHL_CODE, null, "dhl", null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                MainActivity.newPrefilledAddCodeIntent(app, "Shoes", "RR123456789CN", "dhl", "size 42")).setup();
        MainActivity main = controller.get();
        EditCodeFragment editor = editorShowing(main, "RR123456789CN");
        assertEquals("Shoes", text(editor, R.id.name));
        assertEquals("size 42", text(editor, R.id.notes));
        // The carrier button shows the carrier's sortName, not its key, so the expected text is
        // looked up in the registry.
        assertEquals(injected.carriers.findService("dhl").sortName, text(editor, R.id.service));

        // adding a code that is already stored shows that code instead
        controller.newIntent(MainActivity.newPrefilledAddCodeIntent(app, null, DHL_CODE, "dhl", null));
        // The shown fragment carries the stored row's id in its codeId argument, rather than being
        // an editor for a new code.
        assertEquals(stored, shown(main).getArguments().getLong("codeId"));
        controller.newIntent(MainActivity.newOpenCodeIntent(app, stored));
        Fragment events = shown(main);
        assertTrue(events instanceof EventsFragment);
        assertEquals(stored, events.getArguments().getLong("codeId"));
    }

    @Test
    public void launcherShortcutsAddAndScan() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Copied into a mutable list so it can be sorted by rank; the test checks labels by rank,
        // not by the order the manager returns.
        List<ShortcutInfo> shortcuts = new ArrayList<>(app.getSystemService(ShortcutManager.class).getDynamicShortcuts());
        assertEquals(2, shortcuts.size());
        shortcuts.sort((a, b) -> a.getRank() - b.getRank());
        assertEquals(app.getString(R.string.shortcut_scan_label), shortcuts.get(0).getShortLabel());
        assertEquals(app.getString(R.string.shortcut_add_label), shortcuts.get(1).getShortLabel());

        // After sorting, index 1 is the add shortcut and opens the editor. Index 0, scan, is
        // expected to start the SCAN action.
        controller.newIntent(shortcuts.get(1).getIntent());
        assertTrue(shown(controller.get()) instanceof EditCodeFragment);
        controller.newIntent(shortcuts.get(0).getIntent());
        idle();
        Intent scanner = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
    }

    @Test
    public void directShareOffersEachCarrierInUseScoredByItsShare() throws Exception {
        CodeDao codes = injected.codes;
        codes.insert(-1, null, "JD1", null, "dhl", null);
        codes.insert(-1, null, "JD2", null, "dhl-express", null);
        codes.insert(-1, null, "JD3", null, "dhl", null);
        codes.insert(-1, null, "1Z1", null, "ups", null);
        // FX1 goes through the longer insert overload, and the scores expected below leave it out
        // of the count.
        codes.insert(-1, null, "FX1", null, "fedex", true, 0, null, 1L, 1L);

        ShareChooserTargetService service = Robolectric.buildService(ShareChooserTargetService.class).create().get();
        List<ChooserTarget> targets = service.onGetChooserTargets(new ComponentName(app, MainActivity.class), new IntentFilter(Intent.ACTION_SEND));
        // The map keeps one target per title, so targets sharing a title would collapse into one
        // entry; two entries is what the test asserts.
        Map<String, ChooserTarget> byTitle = new HashMap<>();
        for (ChooserTarget target : targets)
            byTitle.put(target.getTitle().toString(), target);
        assertEquals(2, byTitle.size());
        ChooserTarget dhl = byTitle.get(injected.carriers.findService("dhl").sortName);
        // The expected 0.75 is three of the four short-overload codes, so the test counts the two
        // dhl codes and the dhl-express code under the dhl title. ups scores one of four, 0.25.
        assertEquals(0.75f, dhl.getScore(), 0.001f);
        assertEquals(0.25f, byTitle.get(injected.carriers.findService("ups").sortName).getScore(), 0.001f);

        // picking the target shares the text to the app with the carrier chosen
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "JD9")
                .setComponent(dhl.getComponentName()).putExtras(dhl.getIntentExtras());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        Button carrier = editorShowing(main, "JD9").getView().findViewById(R.id.service);
        // The editor's carrier button must show the same title the target showed.
        assertEquals(dhl.getTitle(), carrier.getText().toString());
    }
}
