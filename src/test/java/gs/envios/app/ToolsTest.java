/*
 * Shared base for UI tests that drive MainActivity under Robolectric. start builds the activity
 * and only afterwards injects the test's fields. The other helpers find views and fragments, open
 * drawer items, open the first code and poll until background work shows its result, idling the
 * main looper after each UI step so posted work runs before the checks. serverData rewrites the
 * tracking server's data file starting from the first copy it read, and restoreServerData writes
 * that copy back after every test, so a change never carries over to the next test.
 */
package gs.envios.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;

import org.junit.After;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import gs.envios.app.background.TrackerIntentService;
import gs.envios.app.base.BaseService;
import gs.envios.app.db.CodeDao;
import gs.envios.app.fragments.EventsFragment;
import gs.envios.app.ww.R;

/** What the tests of custom events, share, status, scan, help image and the drawer's tools share. */
abstract class ToolsTest extends AppTest {
    /**
     * Filled by Application.inject in start, so this field and services stay null until start has
     * run.
     */
    @Inject
    CodeDao codes;
    @Inject
    ServiceRegistry services;
    /**
     * The data file exactly as serverData first read it. JUnit makes a new instance per test, so
     * this is null in any test that never called serverData, and restoreServerData then leaves the
     * file alone.
     */
    private byte[] data;

    MainActivity activity;

    MainActivity start() {
        // setup() takes the activity through create, start and resume; idle then drains whatever
        // those steps posted to the main looper.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Application.inject(this);
        return activity;
    }

    /** Stores a code as the editor does and runs the tracking job its broadcast enqueues. */
    long storeAndTrack(String service, String code) throws Exception {
        // insert returns the new row id, which the intent below carries as the codeId extra.
        long id = codes.insert(-1, "Box", code, null, service, null);
        TrackerIntentService tracker = Robolectric.buildService(TrackerIntentService.class).create().get();
        // onHandleWork is declared on BaseService, so it is looked up there and opened by
        // reflection. Invoking it on the tracker runs the job synchronously on the test thread
        // instead of through the work queue.
        Method work = BaseService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(tracker, new Intent(activity, TrackerIntentService.class)
                .setAction("gs.envios.app.ww.ACTION_CODE_META_CHANGED").putExtra("codeId", id));
        return id;
    }

    /** Taps the first code of the list and waits for its events. */
    EventsFragment openFirstCode(int rows) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list fills asynchronously, so the tap has to wait until at least one row is bound.
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        // Idling lets the fragment transaction started by the tap commit, so findFragmentById
        // finds the events fragment.
        idle();
        EventsFragment events = (EventsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.rightFragmentContainer);
        // rows is the exact item count expected. If the adapter never reaches it, waitFor fails
        // after its timeout.
        waitFor(() -> rows(events).getAdapter().getItemCount() == rows);
        return events;
    }

    static RecyclerView rows(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recycler);
    }

    /**
     * Returns the first child fragment that is an instance of type, or null when the child manager
     * holds none.
     */
    static <T> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    static <T> T view(View root, Class<T> type) {
        // The predicate is type::isInstance, so the cast cannot fail. When nothing matches, null
        // passes through the cast and comes back as null.
        return type.cast(view(root, type::isInstance));
    }

    /** The first view in the tree, depth first, that matches. */
    static View view(View root, Predicate<View> match) {
        // The root is tested before its children, so a matching group is returned without
        // searching inside it.
        if (match.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = view(((ViewGroup) root).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        return null;
    }

    void drawer(int item) {
        NavigationView drawer = activity.findViewById(R.id.drawerContainer);
        // Runs the menu item's action with flags 0, as a tap on it would; idle then runs what the
        // action posts.
        drawer.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Changes what the tracking server answers, until the test ends. */
    void serverData(UnaryOperator<String> change) throws IOException {
        // The file is read only on the first call, so each change is applied to the original text
        // rather than to the previous change.
        if (data == null)
            data = Files.readAllBytes(TestServer.DATA.toPath());
        Files.write(TestServer.DATA.toPath(), change.apply(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void restoreServerData() throws IOException {
        if (data != null)
            Files.write(TestServer.DATA.toPath(), data);
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the background work shows its result. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds, expressed in nanoseconds (20_000_000_000 ns).
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            // Idling before each check delivers results that background threads posted to the main
            // looper. The 20 ms sleep gives those threads time to work, and the deadline is
            // checked only after the condition has failed once more.
            idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
        }
    }
}
