package gs.envios.app.fragments;

import android.content.res.ColorStateList;

/**
 * Implemented by NavigationDrawerFragment to recolor its header and menu items.
 */
public interface ColorChangeListener {

    /**
     * Gets the shown theme and the tint taken from its color.
     */
    void onTintChanged(int themeResId, ColorStateList tint);

}
