/*
 * Shows a form for creating or editing a shipment tracking code, with a picker for the carrier
 * service the code belongs to and extra input rows that some services need. Factory methods put
 * the theme and any starting data in the arguments, and onCreate starts a loader that fills the
 * form once, either from the stored code or from those details. The selected service key lives in
 * tracker. Choosing a service restarts the help-image and API-status loaders, and a service that
 * needs another theme recreates the view by detaching and reattaching the fragment, after which
 * onViewCreated rebuilds the extra rows and styling from tracker. Saving checks the service, then
 * the code, then each extra row, remembers some extra values per service, asks before replacing
 * another stored entry with the same code and service, and then pops the back stack.
 */
package gs.envios.app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.inject.Inject;

import gs.envios.app.AppResources;
import gs.envios.app.Application;
import gs.envios.app.CodeArchiver;
import gs.envios.app.FullImageViewActivity;
import gs.envios.app.MainActivity;
import gs.envios.app.ServiceRegistry;
import gs.envios.app.base.BaseLoader;
import gs.envios.app.db.CodeDao;
import gs.envios.app.model.Code;
import gs.envios.app.ww.R;
import gs.envios.core.EndpointServer;
import gs.envios.core.http.HttpService;
import gs.envios.core.model.ApiError;
import gs.util.AppUtils;
import gs.util.lang.StringUtils;
import gs.util.loader.ReceiverLoader;
import gs.util.text.TextInputs;
import gs.util.widget.ClearButtons;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * A Fragment that allows the user to add or edit a code. Since the user can change the service,
 * this Fragment also switches its own theme and the appearance of the form.
 */
public class EditCodeFragment extends ThemedFragment
    implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener, View.OnFocusChangeListener, IntervalProvider {
    
    /**
     * Id of the code being edited, taken from the arguments; -1 marks a new code, which hides the
     * delete item and is passed as is to CodeDao.insert.
     */
    private long codeId;
    private boolean isNewCode;
    /**
     * Selected service key as reduced by ServiceRegistry.extractPrefix, or null until one is
     * chosen; it feeds getSelectedService and the help and status loaders, and is saved by hand
     * across recreation.
     */
    private String tracker;
    private TextInputLayout codeLabel;
    private EditText codeField;
    private EditText nameField;
    private EditText notesField;
    private ViewGroup extrasContainer;
    /**
     * extraFields and extraLabels are parallel arrays with one entry per extra value of the
     * selected service; both are null when the service has no suggestions, and each new view
     * rebuilds them.
     */
    private EditText[] extraFields;
    private TextInputLayout[] extraLabels;
    private ViewSwitcher helpSwitcher;
    private NestedScrollView scrollView;
    private Button serviceButton;
    private ImageView logoView;
    private FloatingActionButton scanButton;
    private ServicesAdapter servicesAdapter;
    /**
     * Set when a save stopped for lack of a service; the next onResume retries validateAndSave
     * once, and cancelling the picker clears it.
     */
    private boolean serviceRequested;
    /**
     * Copied from the triggerScan argument so that the first onResume, when the scan button
     * exists, launches the scanner once.
     */
    private boolean scanOnResume;
    /**
     * Current API status snackbar, replaced on each status load and dismissed in onDestroy.
     */
    private Snackbar snackbar;
    /**
     * The open service picker, kept so a second click on the service button, a pick in the list or
     * onDestroy can dismiss it.
     */
    private android.support.v7.app.AlertDialog servicesDialog;

    @Inject private CodeDao codeRepository;
    @Inject private CodeArchiver codeDeleter;
    @Inject private ServiceRegistry serviceRepository;

    /**
     * Creates a new Fragment ready to store a new code.
     */
    public static EditCodeFragment newAddCode() {
        // Only the theme is stored; with no code argument CodeLoader yields null, so
        // onLoadFinished clears the form and selects no service.
        Bundle a = withTheme(new Bundle(1), R.style.AppTheme_AddCode);
        return newInstanceWithArgs(a);
    }

    /**
     * Creates a new Fragment ready to store a code with the provided details.
     *
     * @param   name the code name
     * @param   code the shipping code
     * @param   tracker the service key
     * @param   notes some optional notes
     * @param   themeResId the theme resource id
     */
    public static EditCodeFragment newWithDetails(String name, String code, String tracker, String notes, int themeResId) {
        // CodeLoader.loadInBackground reads these keys back; when code is null the loader returns
        // null and the other details are not used.
        Bundle a = withTheme(new Bundle(4), themeResId);
        a.putString("name", name);
        a.putString("code", code);
        a.putString("tracker", tracker);
        a.putString("notes", notes);
        return newInstanceWithArgs(a);
    }

    /**
     * Creates a new Fragment ready to edit a given code.
     *
     * @param   codeId the id of the code to edit
     * @param   themeResId the theme resource id
     */
    public static EditCodeFragment newForCode(long codeId, int themeResId) {
        Bundle a = withTheme(new Bundle(2), themeResId);
        // A codeId other than -1 makes getCodeId report an existing code, so CodeLoader reads it
        // from CodeDao.
        a.putLong("codeId", codeId);
        return newInstanceWithArgs(a);
    }

    /**
     * Creates a new Fragment to launch a scanner and store a new code.
     *
     * @param   themeResId the theme resource id
     */
    public static EditCodeFragment newScanning(int themeResId) {
        Bundle a = withTheme(new Bundle(2), themeResId);
        // onCreate copies this flag into scanOnResume, which onResume consumes by clicking the
        // scan button.
        a.putBoolean("triggerScan", true);
        return newInstanceWithArgs(a);
    }

    private static EditCodeFragment newInstanceWithArgs(Bundle a) {
        EditCodeFragment b = new EditCodeFragment();
        b.setArguments(a);
        return b;
    }

    @Override
    public long getCodeId() {
        // Returns -1 when the arguments hold no codeId, which the rest of the class treats as a
        // new code.
        return getArguments().getLong("codeId", -1);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setHasOptionsMenu(true);
        Bundle a = getArguments();
        this.codeId = getCodeId();
        this.isNewCode = codeId == -1;
        this.scanOnResume = a.getBoolean("triggerScan", false);

        // On a fresh start the service comes from the theme in the arguments and loader 0 fills
        // the form; after recreation the saved tracker is used and only the help image loader
        // starts, since loader 0 destroys itself after its first result and the text fields
        // restore their own state.
        if (b == null) {
            // The theme resource id is the lookup key here; when no service matches, tracker stays
            // null.
            ServiceRegistry.ServiceInfo s = serviceRepository.getServiceById(resolveThemeResId());
            tracker = (s != null ? s.key : null);
            getLoaderManager().initLoader(0, getArguments(), this);
        } else {
            tracker = b.getString("tracker");
            getLoaderManager().initLoader(1, null, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both the snackbar and the picker are dismissed so neither stays on screen after the
        // fragment is gone.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        if (servicesDialog != null) {
            servicesDialog.dismiss();
            servicesDialog = null;
        }

        AppUtils.hideKeyboard(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.edit_code, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);

        logoView = (ImageView) view.findViewById(R.id.logo);
        // mutate gives this view its own drawable copy, so the color set in applyServiceStyle does
        // not change other views sharing that background.
        logoView.getBackground().mutate();

        serviceButton = (Button) view.findViewById(R.id.service);
        serviceButton.setOnClickListener(this);

        codeField = (EditText) view.findViewById(R.id.code);
        codeField.setOnFocusChangeListener(this);
        ClearButtons.addClearButton(codeField);

        codeLabel = (TextInputLayout) view.findViewById(R.id.codeLabel);
        TextInputs.setUp(codeLabel);

        extrasContainer = (ViewGroup) view.findViewById(R.id.codeExtrasContainer);
        // rebuildExtraFields reads tracker, already set in onCreate, so the rows match the service
        // before selectService and applyServiceStyle run below.
        rebuildExtraFields();

        nameField = (EditText) view.findViewById(R.id.name);
        nameField.setOnFocusChangeListener(this);
        ClearButtons.addClearButton(nameField);

        notesField = (EditText) view.findViewById(R.id.notes);
        notesField.setOnFocusChangeListener(this);
        ClearButtons.addClearButton(notesField);

        helpSwitcher = (ViewSwitcher) view.findViewById(R.id.helpImage);
        helpSwitcher.setOnFocusChangeListener(this);
        // The card in the switcher's current child starts hidden; onLoadFinished shows a help
        // image by filling the next child and switching to it.
        View card = helpSwitcher.findViewById(R.id.card);
        card.setVisibility(View.GONE);

        scanButton = (FloatingActionButton) view.findViewById(R.id.scan);
        scanButton.setOnClickListener(this);
        // One adapter serves every picker dialog, so its ranking by stored code counts is computed
        // once, when the view is built.
        servicesAdapter = new ServicesAdapter(serviceRepository.getServices());
        // do not expose the scan button if no camera is available
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            scanButton.setVisibility(View.GONE);
        }

        // Before the fragment is resumed, selectService only normalizes tracker and leaves the
        // loaders and theme alone.
        selectService(tracker);
        applyServiceStyle();
    }
    
    private SharedPreferences getExtrasPreferences(String tracker) {
        // One private preferences file per service key; rebuildExtraFields reads remembered extra
        // values from it and validateAndSave writes them, keyed by the matching entry of examples.
        return getContext().getSharedPreferences("code_extras_" + tracker, Context.MODE_PRIVATE);
    }
    
    private void rebuildExtraFields() {
        // Clearing the arrays and the container first means a service without suggestions leaves
        // no stale rows or references behind.
        extraFields = null;
        extraLabels = null;
        extrasContainer.removeAllViews();

        ServiceRegistry.ServiceInfo s = getSelectedService();
        if (s == null || !s.hasSuggestions()) {
            // do not add any field
            extrasContainer.setVisibility(View.GONE);
        } else {
            LayoutInflater inflater = getLayoutInflater();
            SharedPreferences prefs = getExtrasPreferences(s.key);

            // The row count follows s.examples, which also gives each row's preference key, while
            // s.suggestions gives its hint; index i has to be valid in suggestions and
            // optionalFlags as well.
            extraLabels = new TextInputLayout[s.examples.length];
            extraFields = new EditText[extraLabels.length];
            for (int i = 0; i < extraFields.length; i++) {
                View row = inflater.inflate(R.layout.edit_code_extra, extrasContainer, false);
                TextInputLayout inputLayout = (TextInputLayout) row.findViewById(R.id.label);
                inputLayout.setHint(s.suggestions[i]);
                TextInputs.setUp(inputLayout);
                EditText input = (EditText) row.findViewById(R.id.value);
                input.setOnFocusChangeListener(this);
                // A true optionalFlags entry gives a numeric input; otherwise the row takes text
                // with capital letters.
                input.setInputType(s.optionalFlags[i] ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                // Prefills the value remembered under this row's example key; a missing value
                // leaves the row empty.
                input.setText(prefs.getString(s.examples[i], null));
                ClearButtons.addClearButton(input);

                extraLabels[i] = inputLayout;
                extraFields[i] = input;
                extrasContainer.addView(row);
            }

            extrasContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Only tracker needs saving by hand; the text fields keep their own view state.
        out.putString("tracker", tracker);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each flag is cleared before acting on it, so a later resume does not repeat the save or
        // the scan.
        if (serviceRequested) {
            serviceRequested = false;
            validateAndSave();
        }
        if (scanOnResume) {
            scanOnResume = false;
            scanButton.performClick();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.edit_code, menu);
        if (isNewCode) {
            // a code that has not been stored yet cannot be deleted
            menu.removeItem(R.id.delete);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save: {
                validateAndSave();
                return true;
            }
            case R.id.delete: {
                // Deletion is handed to CodeArchiver with this fragment and the id; the menu item
                // only exists for stored codes.
                codeDeleter.deleteCodes(this, codeId);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that are not from the scanner, and those go
        // to the superclass; a scan's contents replace the code field text.
        com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            codeField.setText(scanResult.getContents());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private ServiceRegistry.ServiceInfo getSelectedService() {
        // Returns the ServiceInfo for tracker; every caller checks for null, which happens at
        // least while no service is selected.
        return serviceRepository.findService(tracker);
    }

    private void validateAndSave() {
        // Texts are trimmed, so a code of only spaces counts as blank; extra values below are
        // taken untrimmed.
        final String name = nameField.getText().toString().trim();
        final String code = codeField.getText().toString().trim();
        final String notes = notesField.getText().toString().trim();
        final Context context = getContext();

        // first make sure a Service has been selected. Otherwise, force the
        // user to do so before trying again
        if (tracker == null) {
            // Setting serviceRequested before opening the picker lets onResume retry this save
            // later; the toast says why the save stopped.
            serviceRequested = true;
            serviceButton.performClick();
            AppUtils.showToastRes(context, R.string.err_service_required);
            return;
        }
        // make sure inputs are not empty. Otherwise, set the error on the field
        // and move focus to it
        if (StringUtils.isBlank(code)) {
            codeField.requestFocus();
            codeLabel.setError(getText(R.string.err_code_required));
            return;
        }
        ServiceRegistry.ServiceInfo s = getSelectedService();
        final String[] extras;
        if (s != null && s.hasSuggestions()) {
            extras = new String[s.examples.length];
            SharedPreferences.Editor p = getExtrasPreferences(s.key).edit();
            // Rows are checked in order and the first blank one stops the save with focus and an
            // error on it; since apply runs only after every row passes, a blocked save stores
            // nothing in the preferences.
            for (int i = 0; i < extraFields.length; i++) {
                extras[i] = extraFields[i].getText().toString();
                if (StringUtils.isBlank(extras[i])) {
                    extraFields[i].requestFocus();
                    extraLabels[i].setError(getText(R.string.err_code_extra_required));
                    return;
                } else if (s.secureFlags != null && s.secureFlags[i]) {
                    p.putString(s.examples[i], extras[i]);
                }
            }
            p.apply();
        } else {
            // A null extras array tells CodeDao the service has no extra values.
            extras = null;
        }
        // ask for replacement if the code exists and this is a different instance. If so, the
        // existing entry is considered obsolete and removed
        final Code existing = codeRepository.findByCodeAndService(code, tracker);
        // An entry found with the same id is this code itself and is simply saved; a new code has
        // id -1, so any match asks. Example: editing id 7 while id 12 holds the same code and
        // service shows the dialog.
        if (existing != null && codeId != existing.id) {
            new android.support.v7.app.AlertDialog.Builder(context).setMessage(R.string.edit_code_replace_confirm).setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog_, int which_) {
                    // Replace stores this entry and then deletes the older one by its id; View
                    // previous opens the existing code and leaves this form unsaved, and Cancel
                    // does nothing.
                    persistCode(name, code, extras, notes);
                    codeRepository.delete(existing.id);
                }
            }).setNeutralButton(R.string.view_previous, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog_, int which_) {
                    context.startActivity(MainActivity.newOpenCodeIntent(context, existing.id));
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
        } else {
            persistCode(name, code, extras, notes);
        }
    }

    private void persistCode(String name, String code, String[] extras, String notes) {
        // The back stack is popped only while the fragment is resumed; otherwise the entry is
        // stored and the screen stays.
        codeRepository.insert(codeId, name, code, extras, tracker, notes);
        if (isResumed()) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // make sure the whole focused field is visible by scrolling to the direct child of
        // the scroll view that contains it
        if (hasFocus) {
            // The walk stops at the child whose parent is scrollView; the focused view has to lie
            // inside scrollView, since the loop has no other end.
            ViewParent p = view.getParent();
            while (p != scrollView) {
                view = (View) p;
                p = view.getParent();
            }
            // The rectangle is in the child's own coordinates and covers all of it; false asks for
            // a smooth rather than an instant scroll.
            Rect rect = new Rect();
            rect.right = view.getWidth();
            rect.bottom = view.getHeight();
            scrollView.requestChildRectangleOnScreen(view, rect, false);
        } else if (view == codeField) {
            ServiceRegistry.ServiceInfo service = getSelectedService();
            if (service != null && service.codePattern != null && extraFields != null) {
                // matches() needs the whole text to fit the pattern; group 1 becomes the code and
                // later groups fill extraFields in order, so with three groups, group 2 goes to
                // extraFields[0] and group 3 to extraFields[1].
                Matcher matcher = service.codePattern.matcher(codeField.getText().toString());
                if (matcher.matches()) {
                    // extra values start after the first group
                    for (int i = 2; i <= matcher.groupCount(); i++) {
                        extraFields[i - 2].setText(matcher.group(i));
                    }
                    // The code field is rewritten last; the matcher reads from the string taken
                    // before any change, so earlier writes do not affect it.
                    codeField.setText(matcher.group(1));
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.card: {
                // The tag holds the bitmap put there by onLoadFinished; when no help image loaded
                // it is null and nothing opens.
                Bitmap image = (Bitmap) view.getTag();
                if (image != null) {
                    android.support.v4.app.FragmentActivity activity = getActivity();
                    // The card is the shared element of the transition, matched by the transition
                    // name from the string resource.
                    android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                        view, getString(R.string.transition_main_fullview));
                    Intent intent = FullImageViewActivity.createIntent(activity, image);
                    android.support.v4.app.ActivityCompat.startActivity(activity, intent, options.toBundle());
                }
                break;
            }
            case R.id.scan: {
                // The scanner runs for this fragment, so its result comes back to
                // onActivityResult; the orientation is left unlocked.
                com.google.zxing.integration.android.IntentIntegrator.forSupportFragment(this).setOrientationLocked(false).initiateScan();
                break;
            }
            case R.id.service: {
                // Dismissing an earlier picker keeps at most one open.
                if (servicesDialog != null) {
                    servicesDialog.dismiss();
                    servicesDialog = null;
                }

                final ViewGroup parent = (ViewGroup) getView();
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View root = inflater.inflate(R.layout.services_selector, parent, false);
                ((EditText) root.findViewById(R.id.search)).addTextChangedListener(servicesAdapter);
                ((RecyclerView) root.findViewById(R.id.recycler)).setAdapter(servicesAdapter);
                // Cancelling clears serviceRequested so an abandoned picker does not cause a save
                // on the next resume; a pick in the list dismisses the dialog through the adapter
                // instead.
                servicesDialog = new android.support.v7.app.AlertDialog.Builder(getContext()).setView(root)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            serviceRequested = false;
                            servicesDialog = null;
                        }
                    }).show();
                break;
            }
            default: {
                // Only the card, scan button and service button in this class take this fragment
                // as their click listener.
                throw new IllegalArgumentException("view=" + view);
            }
        }
    }

    private void applyServiceStyle() {
        Context context = getContext();
        GradientDrawable b = (GradientDrawable) logoView.getBackground();
        // The current theme's TrackerService attributes give the logo resource, the button text,
        // the logo background color and the code field hint; recycle in finally releases the array
        // even when a lookup throws.
        TypedArray a = context.obtainStyledAttributes(resolveThemeResId(), AppResources.Styleable.TrackerService);

        try {
            int logoResId = a.getResourceId(8, 0);
            serviceButton.setText(a.getString(9));
            logoView.setImageDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(context, logoResId));
            b.setColor(a.getColor(6, 0));

            codeLabel.setHint(a.getString(4));
        } finally {
            a.recycle();
        }
    }

    private void selectService(String tracker_) {
        // tracker keeps only the extractPrefix part, while the theme lookup below uses the full
        // key passed in.
        tracker = ServiceRegistry.extractPrefix(tracker_);

        if (isResumed()) {
            // Both loaders depend on tracker, so they are restarted for the new service.
            getLoaderManager().restartLoader(1, null, this);       // help image
            getLoaderManager().restartLoader(-10, null, this);     // api errors

            final int currentThemeResId = resolveThemeResId();
            final int newThemeResId;
            if (tracker_ != null) {
                newThemeResId = serviceRepository.getThemeResId(tracker_);
            } else {
                newThemeResId = R.style.AppTheme_AddCode;
            }
            // With an unchanged theme the open view keeps its extra rows and styling; a new theme
            // needs the detach and attach, after which onViewCreated rebuilds both from tracker.
            if (currentThemeResId != newThemeResId) {
                setTheme(newThemeResId);
                // The refresh is posted rather than run inline, so it happens after the current
                // callback returns. It checks isResumed() again because the state may have changed by
                // then.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) {
                            getFragmentManager().beginTransaction()
                                .detach(EditCodeFragment.this)
                                .attach(EditCodeFragment.this)
                                .commit();
                        }
                    }
                });
            }
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id_, Bundle args) {
        Context context = getContext();

        switch (id_) {
            case 0: {
                // Loader 0 receives the arguments that onCreate passed to initLoader.
                return (Loader) new CodeLoader(context, codeId, args);
            }
            case 1: {
                return (Loader) new HelpImageLoader(context, tracker);
            }
            case -10: {
                Locale locale = Application.getLocale(context);
                // Loader -10 fetches API status for the tracker in the app's locale; its result is
                // the ApiError that onLoadFinished shows.
                return (Loader) new StatusFragment(context, tracker, locale, false);
            }
            default: {
                throw new IllegalArgumentException("unknown loader: " + id_);
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case 0: {
                Code code = (Code) data;
                // selectService may change the theme and schedule a rebuild of the view; the extra
                // values are written into the current extraFields, indexed like code.codeExtras.
                if (code != null) {
                    codeField.setText(code.code);
                    nameField.setText(code.name);
                    selectService(code.service);
                    notesField.setText(code.notes);
                    if (code.codeExtras != null) {
                        for (int i = 0; i < code.codeExtras.length; i++) {
                            extraFields[i].setText(code.codeExtras[i]);
                        }
                    }
                } else {
                    // Reached when there is no stored code and no code argument; the form is
                    // cleared and, when resumed, a null service also resets the theme to the
                    // add-code theme.
                    codeField.setText(null);
                    nameField.setText(null);
                    selectService((String) null);
                    notesField.setText(null);
                }
                // the code is loaded only once
                getLoaderManager().destroyLoader(loader.getId());
                break;
            }
            case 1: {
                Bitmap image = (Bitmap) data;
                // The bitmap goes into the switcher's next child and showNext swaps it in; a null
                // bitmap leaves that card hidden.
                View nextView = helpSwitcher.getNextView();
                View card = nextView.findViewById(R.id.card);
                card.setTag(image);
                card.setOnClickListener(this);
                card.setVisibility(image == null ? View.GONE : View.VISIBLE);
                ImageView imageView = (ImageView) card.findViewById(R.id.image);
                imageView.setImageBitmap(image);
                helpSwitcher.showNext();
                break;
            }
            case -10: {
                // Any previous snackbar is dismissed first, so only the latest API error is shown.
                // showStatusSnackbar may return null, in which case nothing is shown.
                if (snackbar != null) {
                    snackbar.dismiss();
                    snackbar = null;
                }
                snackbar = StatusFragment.showStatusSnackbar((ApiError) data, getView());
                if (snackbar != null) {
                    snackbar.show();
                }
                break;
            }
            default: {
                throw new IllegalArgumentException("unknown loader: " + loader.getId());
            }
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Object> loader) { }

    /**
     * Loads the stored code to edit, or the information provided before
     * editing the code. 
     */
    private static class CodeLoader extends ReceiverLoader {
        @Inject private CodeDao codeStore;

        private final long codeId;
        private final Bundle args;

        public CodeLoader(Context context, long codeId_, Bundle args_) {
            // The loader listens for this broadcast action, and onIntentReceived passes on only
            // broadcasts about this code.
            super(context, "gs.envios.app.ww.ACTION_CODE_META_CHANGED");
            codeId = codeId_;
            args = args_;
        }
    
        @Override
        public Object loadInBackground() {
            if (codeId != -1) {
                // Existing codes come from CodeDao; new codes are rebuilt from the arguments
                // instead.
                return codeStore.findById(codeId);
            } else {
                String name = args.getString("name");
                String code = args.getString("code");
                String tracker = args.getString("tracker");
                String notes = args.getString("notes");
                // The code is built with id -1 and only name, code, tracker and notes filled;
                // without a code argument the result is null.
                return code != null
                    ? new Code(-1L, name, code, null, null, tracker, false, false, false, 0, null,
                        null, notes, 0, null, null, null)
                    : null;
            }
        }

        @Override
        protected void onIntentReceived(Intent intent) {
            // A loader for a new code ignores every broadcast, and others ignore broadcasts whose
            // codeId extra is missing or names another code.
            if (codeId != -1 && intent.getLongExtra("codeId", -1) == codeId) {
                super.onIntentReceived(intent);
            }
        }
    }

    private static class HelpImageLoader extends BaseLoader {
        private static final String TAG = HelpImageLoader.class.getName();

        @EndpointServer @Inject private String endpointUrl;
        @Inject private HttpService httpService;

        private final String tracker;

        public HelpImageLoader(Context context, String tracker_) {
            super(context);
            tracker = tracker_;
        }

        @Override
        public Object loadInBackground() {
            Bitmap ret = null;
            if (tracker != null) {
                // For a key such as abc the address is the endpoint followed by
                // /static/help-abc.png.
                final String url = endpointUrl + "/static/help-" + tracker + ".png";
                try (InputStream f = httpService.get(url, null)) {
                    // decodeStream returns null when the bytes are not a decodable image.
                    ret = BitmapFactory.decodeStream(f);
                } catch (HttpResponseException ex) {
                    if (ex.getStatusCode() != HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
                        Log.e(TAG, "load failed: url=" + url, ex);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "load failed: url=" + url, ex);
                }
            }
            return ret;
        }
    }

    /**
     * Pairs a service with its count of stored codes, used to rank the picker list.
     */
    static class ServiceRank implements Comparable {
        public final ServiceRegistry.ServiceInfo service;
        public final int rank;

        public ServiceRank(ServiceRegistry.ServiceInfo service_, int rank_) {
            service = service_;
            rank = rank_;
        }

        @Override
        public int compareTo(Object rhs) {
            return compareWith((ServiceRank) rhs);
        }

        public int compareWith(ServiceRank rhs) {
            // Higher counts sort first: for ranks 5 and 2, 2 - 5 = -3 puts the 5 ahead; equal
            // ranks fall back to compareServices.
            int ret = rhs.rank - rank;
            return ret == 0 ? service.compareServices(rhs.service) : ret;
        }
    }

    private class ServicesAdapter extends RecyclerView.Adapter<ServiceViewHolder>
        implements TextWatcher, View.OnClickListener {

        /**
         * allServices is sorted once; filteredServices is either that same list or a filtered copy
         * of it.
         */
        private final List<ServiceRank> allServices;
        private List<ServiceRank> filteredServices;

        public ServicesAdapter(List<ServiceRegistry.ServiceInfo> source) {
            setHasStableIds(true);
            
            allServices = new ArrayList<>(source.size());
            // Counts are keyed by service key; a service with no stored codes gets rank 0, and
            // hidden services are left out entirely.
            Map<String, Integer> codeCounts = codeRepository.countByService();
            for (ServiceRegistry.ServiceInfo s: source) {
                Integer k = codeCounts.get(s.key);
                if (!s.hidden) {
                    allServices.add(new ServiceRank(s, k != null ? k : 0));
                }
            }
            Collections.sort(allServices);
            // start from the full list
            filter((String) null);
        }

        @Override
        public int getItemCount() {
            return filteredServices.size();
        }

        private ServiceRank itemAt(int position) {
            return filteredServices.get(position);
        }

        @Override
        public long getItemId(int position) {
            ServiceRegistry.ServiceInfo s = itemAt(position).service;
            // styleResId serves as both stable id and view type, so each service has its own row
            // type and a holder is only reused for the same service.
            return s.styleResId;
        }

        @Override
        public int getItemViewType(int position) {
            ServiceRegistry.ServiceInfo s = itemAt(position).service;
            return s.styleResId;
        }

        @Override
        public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Wrapping the context in the service's style makes the row inflate with that
            // service's look.
            Context ctx = new ContextThemeWrapper(parent.getContext(), viewType);
            LayoutInflater inflater = LayoutInflater.from(ctx);
            View itemView = inflater.inflate(R.layout.services_item, parent, false);
            return new ServiceViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ServiceViewHolder holder, int position) {
            ServiceRank item = itemAt(position);
            // Example with ranks 3, 1, 0, 0 and categories A, A, A, B: row 0 shows the most-used
            // header, row 2 a category header because the row before it has a count, row 3 one
            // because its category changes; row 0 never gets a category header.
            ServiceRank prevItem = position > 0 ? itemAt(position - 1) : null;
            holder.logoBackground.setColor(item.service.color);
            holder.selectedIconView.setVisibility(item.service.key.equals(tracker) ? View.VISIBLE : View.GONE);

            boolean showMostUsedHeader = position == 0 && item.rank > 0; 
            boolean showCategoryHeader = prevItem != null && item.rank == 0 && 
                (prevItem.rank > 0 || prevItem.service.categoryResId != item.service.categoryResId); 
            holder.mostUsedView.setVisibility(showMostUsedHeader ? View.VISIBLE : View.GONE);
            holder.categoryView.setVisibility(!showMostUsedHeader && showCategoryHeader ? View.VISIBLE : View.GONE);

            holder.itemView.setOnClickListener(this);
            // The tag carries the ServiceRank to onClick below.
            holder.itemView.setTag(item);
        }

        @Override
        public void onClick(View view) {
            if (view != null && view.getTag() != null) {
                ServiceRank item = (ServiceRank) view.getTag();
                // selectService runs before the dialog closes and may schedule a rebuild of the
                // fragment's view.
                selectService(item.service.key);
                if (servicesDialog != null) {
                    servicesDialog.dismiss();
                    servicesDialog = null;
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable s) { filter(s.toString()); }

        /**
         * A blank query shows allServices itself. Otherwise a row stays when its normalized,
         * lower-cased sortName or searchText contains the normalized query.
         */
        private void filter(String s) {
            if (StringUtils.isBlank(s)) {
                filteredServices = allServices;
            } else {
                // Both sides are compared normalized and lower-cased, so a query of Ups is checked
                // as ups against each service's sortName and searchText.
                s = StringUtils.normalize(s).toLowerCase();
                // filter a copy so that the full list stays intact
                filteredServices = new ArrayList<>(allServices);
                for (Iterator<ServiceRank> it = filteredServices.iterator(); it.hasNext(); ) {
                    ServiceRank item = it.next();
                    if (!StringUtils.normalize(item.service.sortName).toLowerCase().contains(s) &&
                        (item.service.searchText == null || !StringUtils.normalize(item.service.searchText).toLowerCase().contains(s))) {
                        it.remove();
                    }
                }
            }
            // Every row is rebound after each change of the search text.
            notifyDataSetChanged();
        }
    }

    static class ServiceViewHolder extends RecyclerView.ViewHolder {
        final TextView text1View;
        final TextView text2View;
        final ImageView logoView;
        final GradientDrawable logoBackground;
        final ImageView selectedIconView;
        final TextView mostUsedView;
        final TextView categoryView;

        public ServiceViewHolder(View itemView) {
            super(itemView);

            text1View = (TextView) itemView.findViewById(R.id.text1);
            // Visibility is decided once from the text the layout had at inflation; holders are
            // made per view type, which is one service.
            text1View.setVisibility(!TextUtils.isEmpty(text1View.getText()) ? View.VISIBLE : View.GONE);
            text2View = (TextView) itemView.findViewById(R.id.text2);
            text2View.setVisibility(!TextUtils.isEmpty(text2View.getText()) ? View.VISIBLE : View.GONE);

            logoView = (ImageView) itemView.findViewById(R.id.logo);
            // mutate gives each row its own background, so setColor in onBindViewHolder colors
            // only that row.
            logoBackground = (GradientDrawable) logoView.getBackground().mutate();
            selectedIconView = (ImageView) itemView.findViewById(R.id.selectedIcon);

            mostUsedView = (TextView) itemView.findViewById(R.id.mostUsed);
            categoryView = (TextView) itemView.findViewById(R.id.category);
        }
    }
}
