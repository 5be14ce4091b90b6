/*
 * Test helpers for background tracking. signApp writes a fixed certificate into the shadow package
 * manager's record for the app; TrackingTest calls it in its setUp, before any tracking work runs.
 * run is called after each action that enqueues tracker work and drains that work round by round.
 */
package gs.envios.app.background;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.util.Base64;

import gs.envios.app.background.sync.EnqueuedWork;

/**
 * The host's part for the tracking tests: {@link #run()} hands the work enqueued for
 * TrackerIntentService (kept by EnqueuedWork, registered with @Config(shadows = EnqueuedWork.class))
 * to the service's own work method, as the system would; {@link #signApp} gives the test install a
 * signing certificate, as a device has.
 */
public class TrackerJobs {

    /**
     * An installed app is signed; Robolectric's install of it is not. This is a signing certificate
     * made for these tests (its private key was not kept): TrackersCache encrypts its Data-Key with it.
     */
    static final String CERTIFICATE = "MIIC1DCCAbygAwIBAgIJAPowVMNfKaPVMA0GCSqGSIb3DQEBCwUAMBcxFTATBgNVBAMTDFRlc3QgaW5zdGFsbDAgFw0yNjEy" +
            "MTYwNzM2MzVaGA8yMTI2MTEyMjA3MzYzNVowFzEVMBMGA1UEAxMMVGVzdCBpbnN0YWxsMIIBIjANBgkqhkiG9w0BAQEFAAOC" +
            "AQ8AMIIBCgKCAQEA1weW6mNuK+O3jqFj20bW6V9DH6BNpStOAEBkjU1+a923oYvdRS2vATt+NxEy9eKUjGDPNmmQ8QirPm6J" +
            "rVCmFFUd5v61I5DxPJ5+CR5yD4z+X93QQAqNcUYtHQg618s0jeeJZ00+kIP2ACiR2ih+b9iWNLCdvKkkhpnnhdCz1uGco7a+" +
            "soCzpSLszby96wzNcBtz+ENnM7Zy+xs+TzR7N9X1g9lz2RT+pv/ikZq+qbON7zyGwIm4J3jQy7x7A7a/rc6xAkX/UQ2CT80V" +
            "BAStAiU/OvHm56dt4OEnZUrzOrCux8GvXjbRSwVrFDF6wqZSO/Ls6XP6TzkQSzG8qbYa9wIDAQABoyEwHzAdBgNVHQ4EFgQU" +
            "Cnysoc/fc4g8v2P/bp2TXS7pQncwDQYJKoZIhvcNAQELBQADggEBAJbfykGasG1Y1dp+FICGBm7zqZZ+OqU/dOYnVwVCC7fU" +
            "JIqdRmeZ6pPI0S6wPmuh/+oMFdtfqvCpqRRFpc/0mserbght6mwAQf1uCME/b2NVDK2qTbIcReb2RiZgMjCdS2WgjL/6PMZx" +
            "QLQn1ZnKO7YgYMtHuLznXkdGifYH5mwWT/shDXrqFa2PD909PRDlsiKXuWpB3xOFgxso6Xv4gW50N6E1kyHoTxn8aagD/bEJ" +
            "zWHmCKg4W4Sb/eHBe01rpK2d6zVqQcyYHe5f0sj0SgIYT2CLMmvGNZe1AkcKX4+2c6Gt1sAZvgTzMeu3euSj7RJkoMCvHBGL" +
            "bIYWFJcCw/M=";

    public static void signApp(Context context) {
        // getInternalMutablePackageInfo returns the record the shadow package manager keeps, so
        // assigning its signatures changes what later lookups of this package report.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        // The Base64 text decodes to the bytes of the single Signature the app is given.
        info.signatures = new Signature[] {new Signature(Base64.getDecoder().decode(CERTIFICATE))};
    }

    /** Runs the enqueued tracker jobs (and those they enqueue) until none is left. */
    public static void run() throws Exception {
        // At most 50 rounds. Each round idles the main looper and then runs the pending
        // TrackerIntentService work. Jobs enqueued during a round run in the next one, and the
        // first round that runs nothing returns.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (EnqueuedWork.run(TrackerIntentService.class) == 0)
                return;
        }
        // Reached only when all 50 rounds each found work to run.
        throw new AssertionError("tracker jobs keep enqueueing");
    }
}
