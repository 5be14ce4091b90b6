/*
 * Checks that the full-upgrade purchase is never believed when the billing service cannot confirm
 * it: the buy menu item stays visible and the banner fragment stays attached. Before each test a
 * fresh PlayStoreBillingStandIn is registered as the service bound for its bind intent, so
 * MainActivity's billing connection reaches it. Each test then starts MainActivity through
 * start(), triggers the buy item, and reads the state back through buyItem and bannerShown.
 */
package gs.envios.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;

import com.android.vending.billing.PlayStoreBillingStandIn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import gs.envios.app.ww.R;

/** The buy item, the Play Store (billing stand-in, unpaid) and the banner. */
public class FullUpgradeTest extends AppTest {
    /**
     * Purchase data naming the full_upgrade product with purchaseState 0. It is paired with FORGED
     * both in the purchase-flow result and in the owned-purchases list, so only the signature
     * check can reject it.
     */
    private static final String PURCHASE = "{\"productId\":\"full_upgrade\",\"purchaseState\":0}";
    /** No private key exists for the app's licence key, so any signature a test can make is forged. */
    private static final String FORGED = Base64.encodeToString(new byte[256], Base64.NO_WRAP);

    private PlayStoreBillingStandIn store;

    @Before
    public void playStore() {
        store = new PlayStoreBillingStandIn();
        // Robolectric routes a bindService call matching this intent straight to the store object,
        // so store settings made inside a test apply to activities started afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                PlayStoreBillingStandIn.bindIntent(), PlayStoreBillingStandIn.COMPONENT, store);
    }

    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper so callbacks posted during setup, such as the billing connection,
        // run before the test reads menu or fragment state.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static MenuItem buyItem(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.buy);
    }

    private static boolean bannerShown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.bannerFragmentContainer) != null;
    }

    @Test
    public void buyingWhileThePlayStoreAnswersUnpaidKeepsTheBanner() {
        MainActivity main = start();
        assertTrue(buyItem(main).isVisible());
        assertTrue(bannerShown(main));

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.buy, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // No buy intent was set on the store in this test, and no activity is expected to have
        // been started for a result.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(buyItem(main).isVisible());
        assertTrue(bannerShown(main));
    }

    @Test
    public void purchasesWithAForgedSignatureAreNotBelieved() {
        // a purchase flow that answers with a forged purchase
        Intent flow = new Intent(RuntimeEnvironment.getApplication(), Activity.class);
        // The pending intent's target, a plain Activity, is what the buy action is expected to
        // start for a result.
        store.setBuyIntent(PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, flow, 0));
        MainActivity main = start();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.buy, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Activity.class.getName(), started.intent.getComponent().getClassName());
        // Feeds RESULT_OK back under the billing extra names. No dialog and a banner that is still
        // attached show that the purchase was rejected.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", FORGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(bannerShown(main));

        // the Play Store reporting that purchase as owned
        store.addOwnedPurchase("full_upgrade", PURCHASE, FORGED);
        // A second MainActivity, started after the store lists the purchase as owned, must still
        // show the banner and the buy item, so the owned-purchases path is held to the signature
        // too.
        main = start();
        assertTrue(bannerShown(main));
        assertTrue(buyItem(main).isVisible());
    }
}
