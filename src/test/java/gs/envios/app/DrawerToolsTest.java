/*
 * Opens entries of the main activity's drawer and checks what each one does: the carrier status
 * screen and its swipe reload against the test server's data, the feedback mail chooser, the rate
 * link with its web fallback, settings and the about screen. Each test calls the inherited start()
 * and drawer() first. It then reads the next started intent or waits on the status rows, because
 * the status loads in the background.
 */
package gs.envios.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import gs.envios.app.fragments.ServiceStatusFragment;
import gs.envios.app.ww.R;

public class DrawerToolsTest extends ToolsTest {
    /**
     * Returns one of a row's status icons by id; tests check which one is shown.
     */
    private static View icon(View row, int id) {
        return row.findViewById(id);
    }

    /**
     * The row's status line, which is empty for a carrier without a message.
     */
    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.text1)).getText().toString();
    }

    @Test
    public void statusScreenShowsEachCarriersStatus() throws Exception {
        start();
        drawer(R.id.drawer_service_status);
        ServiceStatusFragment fragment = (ServiceStatusFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.rightFragmentContainer);
        RecyclerView rows = rows(fragment);
        // carriers with a message come first; the others show the good icon once loaded
        waitFor(() -> rows.getChildCount() > 1 && icon(rows.getChildAt(1), R.id.statusGood).isShown()
                && icon(rows.getChildAt(0), R.id.statusWarning).isShown());
        // The first row is the carrier with a message in the server data. Its content view holds
        // the carrier label.
        View dhl = rows.getChildAt(0);
        assertEquals("DHL", ((TextView) view(dhl.findViewById(R.id.content), TextView.class)).getText().toString());
        assertTrue(status(dhl).endsWith("in deliveries to the Canary Islands"));
        assertEquals("", status(rows.getChildAt(1)));
        // Counts carriers not marked hidden in the registry, since the list must hold exactly
        // those.
        int visible = 0;
        for (ServiceRegistry.ServiceInfo s : services.getServices())
            visible += s.hidden ? 0 : 1;
        assertEquals(visible, rows.getAdapter().getItemCount());

        // Tapping a row that has a message opens a dialog with the message's full text.
        dhl.findViewById(R.id.content).performClick();
        idle();
        assertEquals("Weather has grounded flights; shipments will move once it clears.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void swipeReloadsTheStatus() throws Exception {
        start();
        drawer(R.id.drawer_service_status);
        Fragment status = activity.getSupportFragmentManager().findFragmentById(R.id.rightFragmentContainer);
        RecyclerView rows = rows(status);
        // The first load must finish before the data changes, so the new message can only come
        // from the reload.
        waitFor(() -> rows.getChildCount() > 1 && icon(rows.getChildAt(1), R.id.statusGood).isShown());
        // Gives another carrier a critical message and adds an entry under an unknown key just
        // before the existing one. The reload must show the message with the error icon.
        serverData(json -> json.replace("\"dhl\": {", "\"ups\": {\"message\": \"Strike\", \"critical\": true}, \"x\": {"));
        SwipeRefreshLayout swipe = status.getView().findViewById(R.id.swipeRefresh);
        // The refresh listener is read from the private field and called directly, doing what a
        // swipe would without building a gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // while loading, each row shows its progress
        RecyclerView.Adapter adapter = rows.getAdapter();
        // A fresh holder bound while the reload runs shows the updating icon and hides the
        // warning. This is checked before the rows refresh.
        RecyclerView.ViewHolder loading = adapter.createViewHolder(rows, adapter.getItemViewType(0));
        adapter.bindViewHolder(loading, 0);
        assertEquals(View.VISIBLE, icon(loading.itemView, R.id.statusUpdating).getVisibility());
        assertEquals(View.GONE, icon(loading.itemView, R.id.statusWarning).getVisibility());
        waitFor(() -> "Strike".equals(status(rows.getChildAt(0))) && icon(rows.getChildAt(0), R.id.statusError).isShown());
        // The second row goes back to the good icon with an empty status line.
        waitFor(() -> icon(rows.getChildAt(1), R.id.statusGood).isShown());
        assertEquals("", status(rows.getChildAt(1)));
    }

    @Test
    public void feedbackMailCarriesTheDeviceBlock() {
        start();
        drawer(R.id.drawer_feedback);
        // The feedback entry starts a chooser that wraps a mail intent.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Report", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body opens with a separator and the package name, leaving room above for the user's
        // text. It also contains the OS release and SDK level, and ends with the version name and
        // code.
        assertTrue(text, text.startsWith("\n--------------------\ngs.envios.app.ww\n"));
        assertTrue(text, text.contains("Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")"));
        assertTrue(text, text.endsWith(" 1.7 (17)"));
    }

    @Test
    public void rateOpensTheStoreElseItsWebPage() {
        start();
        drawer(R.id.drawer_rate);
        // The first try starts the market URI directly.
        assertEquals(Uri.parse("market://details?id=gs.envios.app.ww"), nextStarted().getData());

        // a device without the store app
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=gs.envios.app.ww"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        drawer(R.id.drawer_rate);
        assertEquals(web.getData(), nextStarted().getData());
    }

    @Test
    public void aboutShowsNameAndVersionAndSettingsOpen() {
        start();
        drawer(R.id.drawer_config);
        // The about intent is then used to build AboutActivity, whose text shows the app name and
        // version on two lines.
        assertEquals(ConfigActivity.class.getName(), nextStarted().getComponent().getClassName());
        drawer(R.id.drawer_about);
        Intent about = nextStarted();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Parcel Tracker\n1.7", ((TextView) screen.findViewById(android.R.id.text1)).getText().toString());
    }
}
