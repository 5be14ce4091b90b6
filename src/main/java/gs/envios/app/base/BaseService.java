/*
 * Base for JobIntentService workers. onCreate sets up the application context and injects fields,
 * and each work item reaches the subclass's handleIntent with its action. onStartCommand hands the
 * intent to JobDispatcher when the superclass answers START_NOT_STICKY.
 */
package gs.envios.app.base;

import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.google.inject.Inject;

import gs.envios.app.Application;
import gs.envios.app.background.JobDispatcher;

/**
 * A base class for services in the application.
 */
public abstract class BaseService extends JobIntentService {

	@Inject
	protected android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Job type passed to JobDispatcher when a start command is rerouted; the subclass constructor
	 * fixes it.
	 */
	private final JobDispatcher.JobType intentHandler;

	protected BaseService(JobDispatcher.JobType intentHandler) {
		this.intentHandler = intentHandler;
	}

	@Override
	public void onCreate() {
		Application.initContext(this);
		Application.inject(this);
		super.onCreate();
	}

	@Override
	protected final void onHandleWork(Intent intent) {
		// getAction() is null for intents without an action, so handleIntent must accept a null
		// action.
		handleIntent(intent, intent.getAction());
	}

	protected abstract void handleIntent(Intent intent, String action);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int realFlags = super.onStartCommand(intent, flags, startId);
		// Only a START_NOT_STICKY answer sends the intent to JobDispatcher.startJob; the
		// superclass's flags are returned in every case.
		if (realFlags == START_NOT_STICKY)
			JobDispatcher.startJob(this, intentHandler, intent);
		return realFlags;
	}
}
