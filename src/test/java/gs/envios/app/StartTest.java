/*
 * Checks the first screen of a fresh app. After MainActivity is set up and the main looper idled,
 * the empty view shows the all-ready message, the toolbar is shown and the add button is visible.
 */
package gs.envios.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import gs.envios.app.ww.R;

public class StartTest extends AppTest {
    @Test
    public void mainScreenShowsEmptyListToolbarAndAddButton() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idled so that work posted during setup, such as loading the empty list, has run before
        // the views are checked.
        shadowOf(Looper.getMainLooper()).idle();

        TextView empty = activity.findViewById(R.id.empty);
        assertTrue(empty.isShown());
        assertEquals(activity.getString(R.string.msg_all_ready), empty.getText().toString());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        FloatingActionButton add = activity.findViewById(R.id.add);
        assertEquals(View.VISIBLE, add.getVisibility());
    }
}
