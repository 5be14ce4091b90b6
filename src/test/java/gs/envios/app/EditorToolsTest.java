/*
 * Checks the code editor's tools: scanning a barcode into the code field, and the carrier help
 * image card. The card loads for a carrier that has an image, opens full screen when tapped, and
 * stays hidden when the server has none. Tests open the editor through the add button or an
 * existing code's edit menu, then wait on conditions, because the help image loads in the
 * background.
 */
package gs.envios.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import gs.envios.app.ww.R;

public class EditorToolsTest extends ToolsTest {
    /**
     * The add button opens an empty editor.
     */
    private void openEditor() {
        start();
        activity.findViewById(R.id.add).performClick();
        idle();
    }

    /** Picks a carrier in the editor's searchable picker. */
    private void pick(String name) throws Exception {
        // Filters the picker by name and waits for a single remaining row, so the click picks
        // exactly that carrier. The name must match only one entry.
        activity.findViewById(R.id.service).performClick();
        idle();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.search)).setText(name);
        RecyclerView list = picker.findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        idle();
    }

    private View shownCard() {
        // Reads the card from whichever child the switcher currently shows.
        ViewSwitcher help = activity.findViewById(R.id.helpImage);
        return help.getCurrentView().findViewById(R.id.card);
    }

    @Test
    public void scanResultFillsTheCode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        openEditor();
        activity.findViewById(R.id.scan).performClick();
        idle();
        Intent scan = nextStarted();
        // The scan starts the bundled CaptureActivity with the scanner action.
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // the camera is a device: its answer is handed back as the scanner would
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "JD014600006281112345").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        idle();
        assertEquals("JD014600006281112345", ((EditText) activity.findViewById(R.id.code)).getText().toString());
    }

    @Test
    public void helpImageOfTheCarrierOpensFullScreen() throws Exception {
        openEditor();
        pick("DHL");
        waitFor(() -> shownCard().isShown());
        Bitmap help = ((BitmapDrawable) ((ImageView) shownCard().findViewById(R.id.image)).getDrawable()).getBitmap();
        // Compared with the stub file decoded directly, to show the card holds the server's image.
        assertEquals(BitmapFactory.decodeFile("stubs/trackingserver/help-dhl.png").getWidth(), help.getWidth());

        shownCard().performClick();
        Intent full = nextStarted();
        assertEquals(FullImageViewActivity.class.getName(), full.getComponent().getClassName());
        FullImageViewActivity screen = Robolectric.buildActivity(FullImageViewActivity.class, full).setup().get();
        // assertSame proves the full-screen view shows the same bitmap object the card had, not a
        // fresh decode.
        assertSame(help, ((BitmapDrawable) ((ImageView) screen.findViewById(android.R.id.icon)).getDrawable()).getBitmap());
    }

    @Test
    public void carrierWithoutHelpImageHidesTheCard() throws Exception {
        start();
        // Stores and tracks a code for a carrier that has no help image on the server, then opens
        // it.
        storeAndTrack("ups", "1Z999AA10123456784");
        openFirstCode(2);
        shadowOf(activity).clickMenuItem(R.id.edit);
        // no help-ups.png: the server answers 404, and the loader hands the card no image
        waitFor(() -> shownCard().hasOnClickListeners());
        // Once the click listener is attached, loading is done. The tag stays null and the card
        // hidden.
        assertNull(shownCard().getTag());
        assertFalse(shownCard().isShown());
    }
}
