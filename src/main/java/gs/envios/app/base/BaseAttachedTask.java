package gs.envios.app.base;

import android.content.Context;

import gs.envios.app.Application;
import gs.util.service.ServiceBinder;

/**
 * A base class for tasks attached to a service.
 */
public abstract class BaseAttachedTask<T> extends ServiceBinder<T> {

	public BaseAttachedTask(ServiceListener<? super T> listener) {
		super(listener);
	}

	@Override
	public void bind(Context context) {
		// Injection follows super.bind, so injected fields are still unset during that call.
		super.bind(context);
		Application.injectMembers(context, this);
	}

}
