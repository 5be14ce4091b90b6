/*
 * Supplies direct-share targets for the system chooser, one for each service that has a positive
 * count in countByService and is known to the registry. A target's score is its share of the
 * summed counts. Its icon is the service drawable centered on a rounded square in the service
 * color, sized like the launcher icon. Every target opens MainActivity with arguments naming the
 * service.
 */
package gs.envios.app.background;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;

import com.google.inject.Inject;

import gs.envios.app.Application;
import gs.envios.app.MainActivity;
import gs.envios.app.ServiceRegistry;
import gs.envios.app.db.CodeDao;
import gs.envios.app.ww.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@TargetApi(23)
public class ShareChooserTargetService extends ChooserTargetService {
    private static final String TAG = ShareChooserTargetService.class.getSimpleName();

    @Inject
    private ServiceRegistry shareTargetRegistry;
    @Inject
    private CodeDao targetCounts;

    private int iconWidth;
    private int iconHeight;
    private int margin;

    @Override
    public void onCreate() {
        super.onCreate();
        Application.initContext(this);
        Application.inject(this);
        // The launcher icon's intrinsic size fixes the bitmap size of every target icon, and the
        // margin dimension serves as both inset and corner radius; resources are read only after
        // context setup and injection.
        Drawable icon = getResources().getDrawable(R.mipmap.ic_launcher);
        iconWidth = icon.getIntrinsicWidth();
        iconHeight = icon.getIntrinsicHeight();
        margin = getResources().getDimensionPixelSize(R.dimen.margin);
    }

    @Override
    public List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName, IntentFilter matchedFilter) {
        Map<String, Integer> targets = targetCounts.countByService();

        // remove worthless targets
        float max = 0;
        // Sums positive counts into max and drops zero or negative ones through the values()
        // iterator, which removes the entry from the map itself. Example: {a=3, b=1, c=0} leaves a
        // and b with max 4; if nothing is positive the map ends empty, so the division below never
        // meets a zero max.
        for (Iterator<Integer> iter = targets.values().iterator(); iter.hasNext(); ) {
            int current = iter.next();
            if (current > 0)
                max += current;
            else
                iter.remove();
        }

        final ComponentName name = new ComponentName(this, MainActivity.class);
        List<ChooserTarget> result = new ArrayList<>(targets.size());
        RectF area = new RectF();
        Paint backPaint = new Paint();

        for (Map.Entry<String, Integer> target : targets.entrySet()) {
            // Ids the registry does not know are skipped, but their counts stay in max, so the
            // returned scores can sum to less than 1.
            ServiceRegistry.ServiceInfo info = shareTargetRegistry.findService(target.getKey());
            if (info != null) {
                String title = info.sortName;
                Icon icon = createIcon(info, area, backPaint);
                // With max 4, a count of 3 scores 0.75.
                float score = target.getValue() / max;
                Bundle extras = MainActivity.newServiceArguments(target.getKey());
                ChooserTarget t = new ChooserTarget(title, icon, score, name, extras);
                result.add(t);
            }
        }

        return result;
    }

    /**
     * The RectF and Paint are shared across targets, and each call resets both before drawing.
     */
    private Icon createIcon(ServiceRegistry.ServiceInfo info, RectF area, Paint backPaint) {
        Drawable icon = getResources().getDrawable(info.iconResId);

        // target drawable to margins available
        float scaleDown = Math.min((float)(iconWidth - margin) / icon.getIntrinsicWidth(),
                (float)(iconHeight - margin) / icon.getIntrinsicHeight());
        // The scale keeps the aspect ratio so the drawable fits the icon minus the margin, and it
        // is then centered. Example: 48x48 icon, margin 8, 80x60 drawable gives min(40/80,
        // 40/60)=0.5, size 40x30, offset 4,9.
        int width = Math.round(icon.getIntrinsicWidth() * scaleDown);
        int height = Math.round(icon.getIntrinsicHeight() * scaleDown);
        int dx = (iconWidth - width) / 2;
        int dy = (iconHeight - height) / 2;
        icon.setBounds(dx, dy, dx + width, dy + height);

        // prepare background
        area.set(0, 0, iconWidth, iconHeight);
        backPaint.setColor(info.color);

        // paint the target with background
        Bitmap canvas = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(canvas);
        c.drawRoundRect(area, margin, margin, backPaint);
        icon.draw(c);

        return Icon.createWithBitmap(canvas);
    }
}
