/*
 * Captures an Activity's whole view hierarchy, or any single view, into a Bitmap using the view
 * drawing cache. Each capture restores the view's previous drawing-cache setting afterwards.
 */
package gs.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

public final class ScreenshotUtils {
    public static Bitmap captureScreen(Activity activity) {
        return captureView(
                activity.getWindow().getDecorView()
                        .findViewById(android.R.id.content)
                        .getRootView()
        );
    }

    public static Bitmap captureView(View view) {
        // The previous setting is saved so the finally block can restore it, whether the capture
        // succeeds or throws.
        boolean wasDrawingCacheEnabled = view.isDrawingCacheEnabled();
        try {
            view.setDrawingCacheEnabled(true);
            // The bitmap is built from the cache before the finally block resets the cache
            // setting.
            return Bitmap.createBitmap(view.getDrawingCache());
        } finally {
            view.setDrawingCacheEnabled(wasDrawingCacheEnabled);
        }
    }

    private ScreenshotUtils() {
    }
}
