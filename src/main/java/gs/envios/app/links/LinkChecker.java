/*
 * Singleton link checker that reports every URI as not handleable.
 */
package gs.envios.app.links;

import android.content.Context;
import android.net.Uri;

import com.google.inject.Singleton;

@Singleton
public class LinkChecker {

    public boolean canHandle(Context context, Uri uri) {
        return false;
    }
}
