/*
 * Supplies a blank view that fills its parent's width and is one pixel tall, built in code with no
 * layout file.
 */
package gs.envios.app.fragments;

import android.os.Bundle;
import android.support.v4.widget.Space;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An empty fragment that shows a full-width space one pixel high
 */
public class SpacerFragment extends android.support.v4.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Space space = new Space(getContext());
        // The height of 1 is in pixels, not dp.
        space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return space;
    }

}
