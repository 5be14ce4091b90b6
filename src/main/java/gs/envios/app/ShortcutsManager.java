/*
 * Publishes launcher shortcuts for adding and scanning a code when the singleton is constructed,
 * on API 25 or later; earlier versions get none.
 */
package gs.envios.app;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.google.inject.Inject;

import gs.envios.app.ww.R;
import gs.util.AppUtils;

import java.util.Arrays;

import javax.inject.Singleton;

@Singleton
public class ShortcutsManager {
    @Inject
    public ShortcutsManager(Context context) {
        if(Build.VERSION.SDK_INT >= 25) {
            publishShortcuts(context);
        }
    }

    private void publishShortcuts(Context context) {
        final ShortcutManager shortcutManager = AppUtils.getShortcutManager(context);
        // setDynamicShortcuts replaces any earlier set, and scan ranks first at 0. The add
        // shortcut's all-null details make dispatchIntent open an empty edit form.
        shortcutManager.setDynamicShortcuts(Arrays.asList(
                new ShortcutInfo.Builder(context, "add-code")
                        .setShortLabel(context.getString(R.string.shortcut_add_label))
                        .setIcon(Icon.createWithResource(context, R.drawable.shortcut_add))
                        .setIntent(MainActivity.newPrefilledAddCodeIntent(context,
                                null, null, null, null)).setRank(1).build(),
                new ShortcutInfo.Builder(context, "scan-code")
                        .setShortLabel(context.getString(R.string.shortcut_scan_label))
                        .setIcon(Icon.createWithResource(context, R.drawable.shortcut_scan))
                        .setIntent(MainActivity.newScanCodeIntent(context)).setRank(0).build()
        ));
    }
}
