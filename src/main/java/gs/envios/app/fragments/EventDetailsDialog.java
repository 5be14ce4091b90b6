/*
 * Shows one tracking event read-only in an alert dialog. The theme id and the event travel in the
 * fragment arguments from newInstance and are read back in onCreate. onCreateDialog then builds a
 * themed view and fills its fields one by one, hiding any field that would be empty.
 */
package gs.envios.app.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.google.inject.Inject;

import gs.envios.app.base.BaseFragment;
import gs.envios.app.db.TrackDataStore;
import gs.envios.app.model.TrackingEvent;
import gs.envios.app.ww.R;
import gs.util.text.FilteringTextWatcher;

import java.text.DateFormat;

public class EventDetailsDialog extends BaseFragment {

    /**
     * The argument keys must match those read in onCreate; the event is passed as a Serializable.
     */
    public static EventDetailsDialog newInstance(int themeResId, TrackingEvent event) {
        EventDetailsDialog f = new EventDetailsDialog();

        Bundle args = new Bundle();
        args.putInt("themeResource", themeResId);
        args.putSerializable("event", event);
        f.setArguments(args);

        return f;
    }

    private int themeResId;
    private TrackingEvent event;

    @Inject
    private TrackDataStore eventRepository;

    public EventDetailsDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        themeResId = args.getInt("themeResource");
        event = (TrackingEvent) args.getSerializable("event");
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflating through this wrapper makes both the layout and the dialog use the passed theme
        // rather than the host's theme.
        android.support.v7.view.ContextThemeWrapper context = new android.support.v7.view.ContextThemeWrapper(getContext(), themeResId);

        // A missing date gives null, so fillField hides the date field instead of formatting it.
        String dateText = (event.date == null)
                ? null : DateFormat.getDateTimeInstance().format(event.date);

        View view = LayoutInflater.from(context).inflate(R.layout.event_details, null, false);
        fillField(view, R.id.code, event.code);
        fillField(view, R.id.date, dateText);
        fillField(view, R.id.location, event.location);
        fillField(view, R.id.description, event.description);

        return new android.support.v7.app.AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    // Method to fill each field individually
    private void fillField(View view, int resId, CharSequence text) {
        // The id must point to a TextInputLayout that holds an EditText. Empty or null text hides
        // the whole layout, so an event without a location, for example, shows no location row.
        TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(resId);
        textInputLayout.getEditText().setText(text);
        textInputLayout.getEditText().addTextChangedListener(new FilteringTextWatcher());
        textInputLayout.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
