package gs.envios.app.base;

import android.content.Context;
import android.support.v4.app.DialogFragment;

import gs.envios.app.Application;

/**
 * A base class for fragments in the application.
 */
public abstract class BaseFragment extends DialogFragment {
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Injection follows the superclass call and repeats on every onAttach(Context) call.
		Application.inject(this);
	}
}
