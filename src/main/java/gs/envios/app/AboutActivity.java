/*
 * Builds the about screen in code as a single centred TextView holding the app name and the
 * package's version name. A static helper lets any screen start feedback, passing the report,
 * recipient and subject texts from string resources.
 */
package gs.envios.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import gs.envios.app.base.BaseAppCompatActivity;
import gs.envios.app.ww.R;
import gs.util.AppUtils;
import gs.util.FeedbackUtils;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends BaseAppCompatActivity {

    /** Opens the chooser for a feedback e-mail. */
    public static void sendFeedback(Context context) {
        FeedbackUtils.sendFeedback(context, context.getString(R.string.report),
                context.getString(R.string.feedback_to),
                context.getString(R.string.feedback_subject), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PackageInfo info = AppUtils.getPackageInfo(this);
        TextView text = new TextView(this);
        text.setId(android.R.id.text1);
        text.setGravity(Gravity.CENTER);
        // Converts 16 dp to pixels with the display density, so the margin looks the same
        // everywhere; at xhdpi, density 2, it gives 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setTextSize(20);
        text.setText(getString(R.string.appName) + "\n" + info.versionName);
        setContentView(text);
    }
}
