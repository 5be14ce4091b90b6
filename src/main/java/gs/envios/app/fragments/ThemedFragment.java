package gs.envios.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import gs.envios.app.MainActivity;
import gs.envios.app.base.BaseDialogFragment;

/**
 * Fragment that receives a specific theme
 *
 * Uses Bundle parameters to store the theme
 *
 * This class overrides the create, save-state and layout-inflater callbacks, so if the child
 * class overrides them as well, it must call the parent method
 */
public abstract class ThemedFragment extends BaseDialogFragment {

    /**
     * Uses the same themeResource key that onCreate(Bundle) and resolveThemeResId read back.
     */
    protected static Bundle withTheme(Bundle args, int themeResId) {
        args.putInt("themeResource", themeResId);
        return args;
    }

    private int themeResId;

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state comes first, so a theme changed by setTheme survives recreation. The
        // creation arguments are the fallback.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        // state might not be saved yet
        themeResId = (savedInstanceState == null)
                ? 0 : savedInstanceState.getInt("themeResource", 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("themeResource", themeResId);
    }

    @Override
    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater base = super.getLayoutInflater(savedInstanceState);

        // 0 means no theme, so the inflater is used unchanged.
        if (themeResId == 0) {
            return base;
        }
        Context context = base.getContext();
        ContextThemeWrapper newContext = new ContextThemeWrapper(context, themeResId);
        return base.cloneInContext(newContext);
    }

    @Override
    public void onStart() {
        super.onStart();

        // notify the activity of the current theme
        MainActivity activity = getMainActivity();
        activity.scheduleToolbarUpdate();
    }

    public void setTheme(int themeResId) {
        // scheduleToolbarUpdate runs only on a real change. Views already inflated keep the old theme.
        if (this.themeResId != themeResId) {
            this.themeResId = themeResId;

            MainActivity a = getMainActivity();
            a.scheduleToolbarUpdate();
        }
    }

    public int resolveThemeResId() {
        // Falls back to the arguments while the field is still 0, e.g. before onCreate(Bundle) has run.
        if (themeResId == 0) {
            Bundle args = getArguments();
            if (args != null) {
                themeResId = args.getInt("themeResource", 0);
            }
        }
        return themeResId;
    }

}
