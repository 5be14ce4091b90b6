package gs.envios.app.base;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.inject.Inject;

import gs.envios.app.Application;

/**
 * A base class for dialogs in the application.
 */
public abstract class BaseDialogFragment extends Fragment {

    @Inject
    protected android.support.v4.content.LocalBroadcastManager broadcastManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // broadcastManager stays null until onAttach(Context) has run.
        Application.inject(this);
    }
}
