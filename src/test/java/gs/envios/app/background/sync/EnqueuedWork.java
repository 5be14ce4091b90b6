/*
 * Shadows JobWorkItem so that every work item built in a test records its intent in one static
 * list that all items share, and lets the test replay that work. take pulls out, in enqueue order,
 * the intents whose component names the given service class and leaves the rest. run feeds those
 * intents to a single service instance created through Robolectric, calling BaseService's
 * onHandleWork for each, then destroys it. The list lives for the whole sandbox, so tests call
 * clear before anything is enqueued.
 */
package gs.envios.app.background.sync;

import android.app.job.JobWorkItem;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import gs.envios.app.base.BaseService;

/**
 * The host's part: a device's job scheduler hands the work enqueued for a JobIntentService to the
 * service, Robolectric's keeps only the job. This keeps each work item's intent as it is made, and
 * {@link #run} hands it to the app's service as the system would.
 * Registered with @Config(shadows = EnqueuedWork.class).
 */
@Implements(JobWorkItem.class)
public class EnqueuedWork {
    /**
     * Every read and write locks on this list itself.
     */
    private static final List<Intent> work = new ArrayList<>();

    @RealObject
    private JobWorkItem item;

    @Implementation
    protected void __constructor__(Intent intent) {
        // Runs JobWorkItem's own constructor, which the shadowed constructor would otherwise
        // replace, so the item still holds its intent.
        Shadow.invokeConstructor(JobWorkItem.class, item, ClassParameter.from(Intent.class, intent));
        synchronized (work) {
            work.add(intent);
        }
    }

    /** Takes the work enqueued for the service so far (in order), leaving the rest. */
    public static List<Intent> take(Class<? extends JobIntentService> service) {
        List<Intent> taken = new ArrayList<>();
        synchronized (work) {
            // Loops over a copy because matching intents are removed from work inside the loop.
            for (Intent intent : new ArrayList<>(work)) {
                if (intent.getComponent().getClassName().equals(service.getName())) {
                    work.remove(intent);
                    taken.add(intent);
                }
            }
        }
        return taken;
    }

    /** Runs the work enqueued for the service so far in one instance of it; returns how many. */
    public static int run(Class<? extends BaseService> service) throws Exception {
        // When nothing is queued, no service is created at all, so its onCreate does not run.
        List<Intent> intents = take(service);
        if (intents.isEmpty())
            return 0;
        ServiceController<? extends BaseService> controller = Robolectric.buildService(service).create();
        Method onHandleWork = BaseService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        for (Intent intent : intents)
            onHandleWork.invoke(controller.get(), intent);
        controller.destroy();
        return intents.size();
    }

    /** Forgets the work of earlier tests (the list outlives a test in the same sandbox). */
    public static void clear() {
        synchronized (work) {
            work.clear();
        }
    }
}
