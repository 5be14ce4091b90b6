/*
 * Runs the app once under Robolectric to capture its first screen for inspection outside the test
 * run. A static setup starts TestServer with a data file before any test. start then builds a
 * MainActivity intent from system properties, lets the activity go through setup, drains the main
 * looper and draws the decor view into a PNG. It also writes an indented tree of the visible
 * views, each with its class, resource id name and text.
 */
package gs.envios.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import gs.envios.app.background.TrackerJobs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The README's start: the host's part only. Starts the tracking stand-in server with a data file
 * (-Dstart.file, default the sample in stubs/), points the app at it, runs the app's own Application
 * and MainActivity under Robolectric with native graphics (installed signed, as on a device), and writes target/start-screen.png and
 * target/start-screen.txt (the visible views). What can be asked of the app from outside goes in as
 * properties: -Dstart.action, -Dstart.uri, -Dstart.type and -Dstart.extras=key=value;key=value.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start(new File(System.getProperty("start.file", "stubs/trackingserver/sample-data.json")));
    }

    @Test
    public void start() throws Exception {
        // Done before the activity is built, so the app is signed from its first check.
        TrackerJobs.signApp(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.setAction(System.getProperty("start.action", Intent.ACTION_MAIN));
        if (System.getProperty("start.uri") != null)
            intent.setData(Uri.parse(System.getProperty("start.uri")));
        intent.setType(System.getProperty("start.type", intent.getType()));
        // Each ';'-separated entry is split at its first '=': "a=b=c" becomes key a with value
        // b=c. Entries with no '=', and the empty default, are skipped.
        for (String extra : System.getProperty("start.extras", "").split(";")) {
            if (extra.contains("="))
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs work posted during start-up, so the drawn screen includes it.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // The size comes from the laid-out decor view on the configured 360x640 dp xhdpi screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter("target/start-screen.txt", "UTF-8")) {
            dump(root, "", out);
        }
        System.out.println("Wrote target/start-screen.png and target/start-screen.txt");
    }

    private static void dump(View view, String indent, PrintWriter out) {
        // A hidden view is left out together with all its children.
        if (!view.isShown())
            return;
        // Only views with an id get a #name after the class name.
        String id = view.getId() != View.NO_ID && view.getResources() != null ? idName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                dump(((ViewGroup) view).getChildAt(i), indent + "  ", out);
        }
    }

    private static String idName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
