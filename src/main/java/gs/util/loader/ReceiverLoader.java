package gs.util.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import gs.envios.app.base.BaseLoader;
import gs.envios.app.fragments.SwipeRefreshFragment;

import java.lang.ref.WeakReference;

/**
 * Listens for local broadcasts of the given actions between onStartLoading() and onReset(); each match calls
 * onIntentReceived.
 */
public abstract class ReceiverLoader<T> extends BaseLoader<T> {
	private final LocalBroadcastManager broadcastManager;
	private final BroadcastReceiver receiver;
	private final IntentFilter filter;
	private final boolean hasActions;
	/**
	 * Weak, so the loader does not keep the fragment alive.
	 */
	private WeakReference<SwipeRefreshFragment> host;
	
	/**
	 * Constructs a new ReceiverLoader with the specified receive action filters.
	 *
	 * @param context the context used by this loader.
	 * @param action  the first action for which to listen, or null for no action.
	 */
	public ReceiverLoader(Context context, String action) {
		super(context);
		// With a null action, no manager, receiver or filter is created, and every use is guarded
		// by hasActions.
		this.hasActions = action != null;
		this.broadcastManager = hasActions ? LocalBroadcastManager.getInstance(context) : null;
		this.receiver = hasActions ? new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onIntentReceived(intent);
			}
		} : null;
		this.filter = hasActions ? new IntentFilter(action) : null;
	}
	
	/**
	 * Constructs a new ReceiverLoader with the specified receive action filters.
	 *
	 * @param context the context used by this loader.
	 * @param action  the first action for which to listen.
	 * @param actions the actions for which to listen.
	 */
	public ReceiverLoader(Context context, String action, String... actions) {
		// action must be non-null whenever actions is non-empty, since filter exists only then.
		this(context, action);
		for (String action1 : actions)
			filter.addAction(action1);
	}

	/**
	 * Sets the fragment which is hosting this loader. This is used to set the refresh state.
	 *
	 * @param host the host fragment.
	 */
	public void setHost(SwipeRefreshFragment host) {
		this.host = new WeakReference<>(host);
	}

	/**
	 * Gets the host for the loader.
	 *
	 * @return the host, or null.
	 */
	private SwipeRefreshFragment getHost() {
		return host != null ? host.get() : null;
	}
	
	@Override
	protected T onLoadInBackground() {
		// The local host is used in both steps, so the increment and decrement pair up even if
		// setHost changes it meanwhile or super.onLoadInBackground() throws.
		SwipeRefreshFragment host = isAutoReload() ? getHost() : null;
		if (host != null)
			host.incrementPending();
		try {
			return super.onLoadInBackground();
		} finally {
			if (host != null)
				host.decrementPending();
		}
	}
	
	/**
	 * Subclasses may override this to inspect the intent; by default it only calls onContentChanged().
	 */
	protected void onIntentReceived(Intent intent) {
		onContentChanged();
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Registering here and unregistering in onReset() must stay paired on the same receiver object.
		if (hasActions)
			register();
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		if (hasActions)
			unregister();
	}
	
	private void register() {
		broadcastManager.unregisterReceiver(receiver); broadcastManager.registerReceiver(receiver, filter);
	}
	
	private void unregister() {
		broadcastManager.unregisterReceiver(receiver);
	}

	/**
	 * Determines whether the host should automatically update while loading. The default implementation returns
	 * <code>true</code>.
	 *
	 * @return <code>true</code> if the host should be automatically updated.
	 */
	public boolean isAutoReload() {
		return true;
	}
}
