/*
 * Displays a bitmap handed over through a static field, in a black full-screen ImageView that
 * shares a transition name with the opening screen. createIntent must be called before the intent
 * is started. onCreate finishes at once if no image is waiting. onDestroy releases the static
 * reference only when this screen finishes and the field still holds the same bitmap.
 */
package gs.envios.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import gs.envios.app.base.BaseAppCompatActivity;
import gs.envios.app.ww.R;

/**
 * Shows one image over the whole screen; a tap closes it.
 */
public class FullImageViewActivity extends BaseAppCompatActivity {

    /**
     * The image is handed over here rather than in the intent, which a large bitmap would
     * overflow. It is kept until the activity finishes, so a recreated screen still has it.
     */
    private static Bitmap image;

    /**
     * The bitmap this instance shows, compared in onDestroy with the static field.
     */
    private Bitmap shown;

    public static Intent createIntent(Activity activity, Bitmap bitmap) {
        image = bitmap;
        return new Intent(activity, FullImageViewActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A screen restored in a new process finds the static field empty, so it closes instead of
        // showing nothing.
        if (image == null) {
            finish();
            return;
        }

        shown = image;
        ImageView view = new ImageView(this);
        view.setId(android.R.id.icon);
        view.setBackgroundColor(Color.BLACK);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(shown);
        // Must equal the name on the source view for the shared-element transition to match.
        view.setTransitionName(getString(R.string.transition_main_fullview));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes with the reverse transition rather than a plain finish.
                supportFinishAfterTransition();
            }
        });
        setContentView(view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer image handed over meanwhile stays for its own screen.
        if (isFinishing() && image == shown)
            image = null;
    }
}
