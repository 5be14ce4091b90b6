package gs.envios.app.base;

import android.content.Context;
import android.support.v4.app.j;

import com.google.inject.Inject;

import gs.envios.app.Application;

/**
 * A base class for dialogs in the application.
 */
public abstract class BaseDialogFragment extends j {

    @Inject
    protected android.support.v4.content.d broadcastManager;

    @Override
    public void a(Context context) {
        super.a(context);
        // broadcastManager stays null until a(Context) has run.
        Application.inject(this);
    }
}
