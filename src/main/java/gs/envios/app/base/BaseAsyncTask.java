package gs.envios.app.base;

import android.content.Context;
import android.os.AsyncTask;

import gs.envios.app.Application;

/**
 * A base class for asynchronous tasks in the application.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * Injection runs inside this constructor, before subclass field initializers, which would
	 * overwrite injected values.
	 */
	public BaseAsyncTask(Context context) {
		Application.injectMembers(context, this);
	}

}
