/*
 * Common base for Robolectric tests of the app. TestServer is started once per class. After every
 * test, the support LocalBroadcastManager singleton is cleared by reflection, so the next test
 * gets a fresh one with no receivers left over.
 */
package gs.envios.app;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Base of the app's tests: the tracking stand-in server answers (TestServer) before the app's own
 * Application starts, and the process-wide LocalBroadcastManager, which a device would not keep
 * from one process to the next, is dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @After
    public void newProcess() throws Exception {
        // mInstance is the support library's private static singleton; setting it to null makes
        // the next getInstance build a new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
