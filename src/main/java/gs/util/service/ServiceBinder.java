package gs.util.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Class that simplifies binding to services.
 *
 * @param <T> the interface type of the bound service.
 */
public abstract class ServiceBinder<T> implements ServiceConnection {
	/**
	 * listener may be null; every call to it is guarded.
	 */
	private final ServiceListener<? super T> listener;
	/**
	 * Stays null until createService returns a non-null object, and becomes null again on
	 * disconnect; isBound and getService rely on this.
	 */
	private T service;
	
	/**
	 * Constructs a ServiceBinder with the specified listener.
	 *
	 * @param listener the listener called when the service is bound, or null for no listener.
	 */
	public ServiceBinder(ServiceListener<? super T> listener) {
		this.listener = listener;
	}
	
	/**
	 * Binds the service for the specified context.
	 *
	 * @param context the context to bind in.
	 */
	public void bind(Context context) {
		// This instance is the connection, so unbind must be called on the same object. The result
		// arrives later through onServiceConnected, so isBound is still false right after bind
		// returns.
		context.bindService(createIntent(context), this, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Unbinds the service.
	 *
	 * @param context the context to unbind in.
	 */
	public void unbind(Context context) {
		context.unbindService(this);
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// If createService returns null the binder counts as unbound and the listener is not told.
		service = createService(name, binder);
		if (listener != null && service != null)
			listener.onConnected(this, service);
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The listener hears of a disconnect even if it never received onConnected.
		service = null;
		if (listener != null)
			listener.onDisconnected(this);
	}
	
	/**
	 * Determines whether the service is bound. This should be checked before calling
	 * {@linkplain #getService() getService}.
	 *
	 * @return <code>true</code> if the service is bound, or <code>false</code> otherwise.
	 */
	public boolean isBound() {
		return service != null;
	}
	
	/**
	 * Returns the service that was bound.
	 *
	 * @return the bound service.
	 * @throws IllegalStateException if the service is not bound.
	 */
	public T getService() {
		if (service == null)
			throw new IllegalStateException("service not bound!");
		else return service;
	}
	
	/**
	 * Creates the intent used to bind to the service.
	 *
	 * @param context the context that may be used to bind the service.
	 * @return the intent to use to bind to the service.
	 */
	protected abstract Intent createIntent(Context context);
	
	/**
	 * Creates a service object from the specified binder.
	 *
	 * @param name   the fully-qualified component name of the service.
	 * @param binder the binder obtained from the service connection.
	 * @return the service.
	 */
	protected abstract T createService(ComponentName name, IBinder binder);
	
	/**
	 * Listener for the service binding process.
	 *
	 * @param <T> the service interface to bind.
	 */
	public interface ServiceListener<T> {
		/**
		 * Called when the service is successfully bound.
		 *
		 * @param binder  the binder which bound the service.
		 * @param service the service which was bound.
		 */
		void onConnected(ServiceBinder<? extends T> binder, T service);
		
		/**
		 * Called when a bound service is disconnected.
		 *
		 * @param binder the binder which disconnected the service.
		 */
		void onDisconnected(ServiceBinder<? extends T> binder);
	}
}
