/*
 * Builds and starts an email chooser for user feedback, adding a diagnostic footer to the body.
 * The footer has the package name, device name, screen size, Android release and SDK level,
 * default locale, UTC offset and app version name and code, all gathered through AppUtils and the
 * platform Build and TimeZone APIs.
 */
package gs.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.Display;

import java.util.Locale;
import java.util.TimeZone;

public final class FeedbackUtils {
    public static Intent createEmailIntent(CharSequence chooserTitle, String[] to, String subject, String text) {
        // The message/rfc822 type narrows the chooser to apps that handle email-style sends; the
        // address list is passed as a String array, as EXTRA_EMAIL expects.
        return Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, to)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text), chooserTitle
        );
    }

    public static void sendFeedback(Context context, CharSequence chooserTitle, String address, String subject, String text) {
        PackageInfo packageInfo = AppUtils.getPackageInfo(context);
        Display display = AppUtils.getWindowManager(context).getDefaultDisplay();

        String deviceName = AppUtils.getDeviceName();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        String androidVersion = Build.VERSION.RELEASE;    // 4.2.2
        int androidVersionCode = Build.VERSION.SDK_INT;   // 17 (API)
        String appVersion = packageInfo.versionName;      // 1.0.0
        int appBuild = packageInfo.versionCode;           // 1
        // The raw offset in hours is formatted with trailing ".0" removed and "+" added before
        // non-negative values, so -3h gives "GMT-3", 5.5h gives "GMT+5.5" and 0 gives "GMT+0". The
        // raw offset ignores daylight saving time.
        String utcOffsetId = "GMT" + String.valueOf(TimeZone.getDefault().getRawOffset() / (float) (60 * 60 * 1000)).replaceFirst("\\.0+$", "").replaceFirst("^(?=\\d)", "+");
        // Locale.US keeps the digits in ASCII whatever the device locale; the positional indexes
        // match the argument order, with the locale and offset coming before the app version.
        String textInfo = String.format(Locale.US, "\n--------------------\n%1$s\n%2$s (%3$dx%4$d)\nAndroid %5$s (SDK %6$d) %7$s %8$s\nVersión %9$s (%10$d)", context.getPackageName(), deviceName, screenWidth, screenHeight, androidVersion, androidVersionCode, Locale.getDefault(), utcOffsetId, appVersion, appBuild);

        // A null text is treated as empty, so the body holds only the footer.
        context.startActivity(createEmailIntent(chooserTitle, new String[]{address}, subject, (text != null ? text : "") + textInfo));
    }

    private FeedbackUtils() {
    }
}
