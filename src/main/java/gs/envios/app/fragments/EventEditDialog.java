/*
 * Lets the user add, edit or delete a manually entered tracking event. The factory methods put the
 * theme, the code id and an optional event into the arguments; onCreate turns these into a
 * Calendar, and onCreateDialog builds the form. The date field cannot be typed into: focusing it
 * or editing it opens a date picker, whose result opens a time picker. Each step writes back into
 * the shared calendar and redraws the field. Saving and deleting go through the injected
 * TrackDataStore, keyed by code id and event id.
 */
package gs.envios.app.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.google.inject.Inject;

import gs.envios.app.base.BaseFragment;
import gs.envios.app.db.TrackDataStore;
import gs.envios.app.model.TrackingEvent;
import gs.envios.app.ww.R;
import gs.util.lang.StringUtils;
import gs.util.text.FilteringTextWatcher;
import gs.util.text.TextInputs;

import java.text.DateFormat;
import java.util.Calendar;

public class EventEditDialog extends BaseFragment
        implements DialogInterface.OnClickListener, View.OnFocusChangeListener,
        com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment.OnDateSetListener,
        com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment.OnTimeSetListener,
        FilteringTextWatcher.TextFilter {

    public static EventEditDialog newInstance(int themeResId, long codeId) {
        return newInstanceWithEvent(themeResId, codeId, null);
    }

    public static EventEditDialog newInstanceForEvent(int themeResId, TrackingEvent event) {
        // The code id is taken from the event itself, so an edit stays on the event's own code.
        return newInstanceWithEvent(themeResId, event.codeId, event);
    }

    /**
     * A null event means a new one is added. The keys here must match those read back in
     * onCreate(Bundle).
     */
    private static EventEditDialog newInstanceWithEvent(int themeResId, long codeId,
                                                        TrackingEvent event) {
        EventEditDialog f = new EventEditDialog();

        Bundle args = new Bundle();
        args.putInt("themeResource", themeResId);
        args.putSerializable("codeId", codeId);
        args.putSerializable("event", event);
        f.setArguments(args);

        return f;
    }

    private int themeResId;
    private long codeId;
    private TrackingEvent event;
    private Calendar calendar;

    private EditText dateInput;
    private FilteringTextWatcher dateWatcher;
    private TextInputLayout descriptionLayout;
    private EditText descriptionInput;

    @Inject
    private TrackDataStore eventRepository;

    public EventEditDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        themeResId = args.getInt("themeResource");
        codeId = args.getLong("codeId");
        event = (TrackingEvent) args.getSerializable("event");

        calendar = Calendar.getInstance();
        // An existing event without a date is treated like a new one here.
        if (event == null || event.date == null) {
            // a new event starts at the current minute
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            calendar.setTime(event.date);
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.view.ContextThemeWrapper context = new android.support.v7.view.ContextThemeWrapper(getContext(), themeResId);
        View v = LayoutInflater.from(context).inflate(R.layout.event_custom, null, false);

        dateInput = (EditText) v.findViewById(R.id.date);
        // The watcher is kept in a field so updateDateField can switch its filter off. This
        // fragment is the filter, and its accept rejects every user edit.
        dateInput.addTextChangedListener(dateWatcher = new FilteringTextWatcher(this));
        dateInput.setOnFocusChangeListener(this);
        // dateWatcher must be set before this call, which is why the watcher is added first.
        updateDateField();

        descriptionLayout = (TextInputLayout) v.findViewById(R.id.descriptionLabel);
        TextInputs.setUp(descriptionLayout);

        descriptionInput = (EditText) v.findViewById(R.id.description);
        descriptionInput.setText(event == null ? null : event.description);

        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(R.string.events_add_custom)
                .setView(v)
                .setPositiveButton(android.R.string.ok, this)
                .setNeutralButton(R.string.delete, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // Rebinding the positive button after the dialog is shown stops it from closing on its
        // own, so a blank description can keep it open with an error.
        dialog.setOnShowListener(new PositiveButtonListener(dialog));
        return dialog;
    }

    private void updateDateField() {
        String text = DateFormat.getDateTimeInstance().format(calendar.getTime());
        // the filter is off while the text is set from code
        dateWatcher.setEnabled(false);
        // Without the switch-off, accept would reject this text and open the date picker again.
        dateInput.setText(text);
        dateWatcher.setEnabled(true);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no event, -1 is passed as the id to the store calls below.
        long id = (event == null) ? -1 : event.id;

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                String description = descriptionInput.getText().toString();
                // A blank description returns before saving and before dismiss, so the dialog
                // stays open with the error shown and focus on the field.
                if (StringUtils.isBlank(description)) {
                    descriptionLayout.setError(getText(R.string.err_code_extra_required));
                    descriptionInput.requestFocus();
                    return;
                }
                eventRepository.addEvent(codeId, id, calendar.getTime(), description);
                // The positive button's own click handler was replaced, so the dialog has to be
                // dismissed here.
                dialog.dismiss();
                return;
            case DialogInterface.BUTTON_NEUTRAL:
                eventRepository.deleteManualEvent(codeId, id);
                dialog.dismiss();
                return;
            default:
                // The negative button has no listener, so only positive and neutral clicks should
                // reach this switch.
                throw new IllegalArgumentException("unknown button: " + which);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus events that arrive before the fragment is resumed do not open the picker.
        if (!isResumed()) {
            return;
        }
        if (hasFocus && v == dateInput) {
            showDatePicker();
        }
    }

    @Override
    public boolean accept(Editable s, String newText) {
        showDatePicker();
        // do not allow change
        return false;
    }

    /**
     * The picker opens on the calendar's current day. The month is passed out, and read back in
     * onDateSet, in Calendar's zero-based form.
     */
    private void showDatePicker() {
        Calendar d = calendar;
        int year = d.get(Calendar.YEAR);
        int month = d.get(Calendar.MONTH);
        int day = d.get(Calendar.DAY_OF_MONTH);

        new com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment()
                .setOnDateSetListener((com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment.OnDateSetListener) this)
                .setPreselectedDate(year, month, day)
                .show(getFragmentManager(), null);
    }

    @Override
    public void onDateSet(com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment c, int y, int m, int d) {
        calendar.set(Calendar.YEAR, y);
        calendar.set(Calendar.MONTH, m);
        // Hours and minutes are kept, so choosing 5 March on a calendar at 14:30 gives 5 March
        // 14:30 until the time picker answers.
        calendar.set(Calendar.DATE, d);
        updateDateField();

        // The time picker follows straight after the date, starting at the calendar's current hour
        // and minute.
        new com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment()
                .setOnTimeSetListener((com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment.OnTimeSetListener) this)
                .setStartTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
                .show(getFragmentManager(), null);
    }

    @Override
    public void onTimeSet(com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment d, int hours, int minutes) {
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        updateDateField();

        // Moving focus on to the description ends the date-then-time sequence.
        descriptionInput.requestFocus();
    }

    /**
     * Installed by onShow, since the dialog's buttons only exist once it is shown. It routes the
     * click to the outer onClick, which decides whether to dismiss.
     */
    private class PositiveButtonListener implements DialogInterface.OnShowListener, View.OnClickListener {
        private final android.support.v7.app.AlertDialog dialog;

        private PositiveButtonListener(android.support.v7.app.AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onShow(DialogInterface d) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            EventEditDialog.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        }

    }
}
