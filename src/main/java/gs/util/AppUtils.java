/*
 * Static Android helpers for system services, toasts, the keyboard, package metadata, the device
 * name, store links and the app's signing key. Toasts go through a Handler bound to the main
 * looper, so they can be requested from any thread. Package lookups use the app's own package
 * name, so a NameNotFoundException is wrapped in an unchecked exception instead of being declared.
 */
package gs.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;

public final class AppUtils {
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // Reads the per-device secure ANDROID_ID setting; the lint annotation suppresses the
        // hardware-identifier warning.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void showToastRes(Context context, int res) {
        showToast(context, context.getText(res));
    }

    public static void showToast(Context context, CharSequence text) {
        // Only the application context is captured by the posted Runnable, so an Activity passed
        // in is not kept alive until the toast runs.
        Context appContext = context.getApplicationContext();
        // Posting to the main looper lets callers on background threads show a toast; the toast
        // appears asynchronously after this method returns.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static InputMethodManager getInputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = getInputMethodManager(activity);
        View v = activity.getCurrentFocus();
        // With no focused view there is no window token to use, so the keyboard is left as it is.
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /** Since API 25 */
    public static ShortcutManager getShortcutManager(Context context) {
        return context.getSystemService(ShortcutManager.class);
    }

    public static PackageInfo getPackageInfo(Context context) {
        return getPackageInfoWithFlags(context, 0);
    }

    /**
     * Flags are passed through to PackageManager.getPackageInfo to ask for extra data.
     */
    public static PackageInfo getPackageInfoWithFlags(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            // esto nunca deberia suceder
            throw new IllegalArgumentException(e);
        }
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The manufacturer is prefixed unless the model already starts with it; for example,
        // manufacturer "abc" and model "z1" give "abc z1", which the next step turns into "Abc
        // z1".
        String deviceName = (model.startsWith(manufacturer)) ? model : manufacturer + " " + model;
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = "UNKNOWN";
        } else if (!Character.isUpperCase(deviceName.charAt(0))) {
            // Only the first character is upper-cased, using the default locale, and the rest is
            // kept as it is.
            deviceName = deviceName.substring(0, 1).toUpperCase(Locale.getDefault()) + deviceName.substring(1);
        }
        return deviceName;
    }

    public static Intent getMarketIntent(Context context) {
        return buildMarketIntent(context, context.getPackageName());
    }

    public static Intent buildMarketIntent(Context context, String packageName) {
        // The market: scheme is handled by an installed app store; FLAG_ACTIVITY_NEW_TASK allows
        // starting the activity from a non-Activity context.
        Uri uri = Uri.parse("market://details?id=" + packageName);
        return new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static boolean rateApp(Context context) throws ActivityNotFoundException {
        return openMarketOrWeb(context, context.getPackageName());
    }

    /**
     * Tries the store intent first and, if no activity handles it, the Play Store web page. It
     * returns false only when neither intent can be started.
     */
    public static boolean openMarketOrWeb(Context context, String packageName) throws ActivityNotFoundException {
        try {
            context.startActivity(buildMarketIntent(context, packageName));
            return true;
        } catch (ActivityNotFoundException e) {
            // market app (store) is probably not installed, let's open the app page on a web browser
            try {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e2) {
                return false;
            }
        }
        return true;
    }

    public static Signature[] getSignatures(Context context) {
        try {
            // GET_SIGNATURES fills PackageInfo.signatures with the app's signing certificates.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("getSignature failed!", e);
        }
    }

    public static PublicKey getPublicKey(Context context) {
        // Uses only the first signature, so the array must contain at least one entry.
        return toPublicKey(getSignatures(context)[0]);
    }

    public static PublicKey toPublicKey(Signature signature) {
        try {
            // The signature bytes are parsed as an X.509 certificate, and its public key is
            // returned.
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            ByteArrayInputStream in = new ByteArrayInputStream(signature.toByteArray());
            X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(in);
            return certificate.getPublicKey();
        } catch (CertificateException e) {
            throw new RuntimeException("getPublicKey failed!", e);
        }
    }

    /**
     * Shared Handler on the main looper, used by showToast to run toasts on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AppUtils() {
    }
}
