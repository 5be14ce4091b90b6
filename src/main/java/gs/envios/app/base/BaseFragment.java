package gs.envios.app.base;

import android.content.Context;
import android.support.v4.app.i;

import gs.envios.app.Application;

/**
 * A base class for fragments in the application.
 */
public abstract class BaseFragment extends i {
	@Override
	public void a(Context context) {
		super.a(context);
		// Injection follows the superclass call and repeats on every a(Context) call.
		Application.inject(this);
	}
}
