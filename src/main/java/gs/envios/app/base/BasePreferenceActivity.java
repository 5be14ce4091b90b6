/*
 * Base for preference activities that injects fields such as the broadcast manager. Context setup
 * and injection run before the superclass onCreate, and injection repeats before the superclass
 * call in each onResume.
 */
package gs.envios.app.base;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.google.inject.Inject;

import gs.envios.app.Application;

/**
 * A base class for preference activities in the application.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {

	@Inject
	protected android.support.v4.content.LocalBroadcastManager broadcastManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Application.initContext(this);
		Application.inject(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		Application.inject(this);
		super.onResume();
	}
}
