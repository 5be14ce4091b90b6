package gs.envios.app.base;

import android.os.Bundle;

import com.google.inject.Inject;

import gs.envios.app.Application;

/**
 * A base class for activities in the application.
 */
public abstract class BaseAppCompatActivity extends android.support.v7.app.AppCompatActivity {

    @Inject
    protected android.support.v4.content.LocalBroadcastManager broadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Context and injection come before super.onCreate, so injected fields are set for
        // anything it triggers.
        Application.initContext(this);
        Application.inject(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Injection runs again on every resume.
        Application.inject(this);
        super.onResume();
    }

    /** Installs the toolbar as the action bar, with the up arrow (android.R.id.home). */
    protected void setToolbar(android.support.v7.widget.Toolbar toolbar) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
