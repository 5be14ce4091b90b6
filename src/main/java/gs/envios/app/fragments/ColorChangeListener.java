package gs.envios.app.fragments;

import android.content.res.ColorStateList;

/**
 * Implemented by NavigationDrawerFragment to recolor its header and menu items.
 */
public interface ColorChangeListener {

    /**
     * The color, which is used in UI
     */
    void onTintChanged(int previousColor, ColorStateList tint);

}
