/*
 * Shows the tracking events of one code as a themed list, with a separate header fragment for the
 * code's title, route, update time and age. The code is first read synchronously in
 * onActivityCreated, then EventsLoader reads the code and its events off the main thread and
 * reloads whenever a code or events broadcast carries this code id. Each delivery goes through
 * onLoadFinished, which stores the code and events, calls refreshUi for the theme, header, options
 * menu and invalid-code snackbar, feeds the adapter and then restarts loader -10 for a status
 * snackbar. A swipe refresh queues a TrackerIntentService refresh, whose start and done broadcasts
 * drive the pending indicator and whose result can restart the events loader. The adapter folds up
 * to three neighbouring events that share their new flag, code and date into one card.
 */
package gs.envios.app.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import gs.envios.app.Application;
import gs.envios.app.CodeArchiver;
import gs.envios.app.ServiceRegistry;
import gs.envios.app.background.TrackerIntentService;
import gs.envios.app.db.CodeDao;
import gs.envios.app.db.TrackDataStore;
import gs.envios.app.logging.Logger;
import gs.envios.app.model.Code;
import gs.envios.app.model.TrackingEvent;
import gs.envios.app.ww.R;
import gs.envios.core.model.ApiError;
import gs.util.AppUtils;
import gs.util.CompareUtils;
import gs.util.FeedbackUtils;
import gs.util.ScreenshotUtils;
import gs.util.loader.ReceiverLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * getCodeId and getFragment serve the implemented provider interfaces; the code and events fields
 * hold the last loader result and are read by the menu, share and header code.
 */
public class EventsFragment extends SwipeRefreshFragment implements LoaderManager.LoaderCallbacks<Object>, IntervalProvider, FragmentProvider {
    private static final String TAG = EventsFragment.class.getName();

    /**
     * Creates new instance of the fragment for provided code ID and theme
     */
    public static EventsFragment newInstance(long codeId, int themeResId) {
        // The code id is stored under "codeId" next to the theme; getCodeId reads it back with -1
        // as the fallback.
        Bundle args = withTheme(new Bundle(2), themeResId);
        args.putSerializable("codeId", codeId);

        EventsFragment f = new EventsFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * What handleMessage does for each code, posted from onLoadFinished; onStop drops any still
     * queued.
     */
    private final static int MSG_MARK_READ = 1;
    private final static int MSG_ASK_RATE = 2;

    @Inject
    private CodeDao codeStore;

    @Inject
    private CodeArchiver archiveController;

    @Inject
    private ServiceRegistry codeUtil;

    @Inject
    private Logger errorReporter;

    /**
     * Passed to the archive call so that, once the code is archived, the top entry of the fragment
     * back stack is popped; unarchiving passes null and the screen stays.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            getFragmentManager().popBackStack();
        }
    };

    /**
     * Receives only while started (registered in onStart, removed in onStop); broadcasts for other
     * code ids are ignored, and -1 is the value used when the extra is absent.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long actionCodeId = intent.getLongExtra("codeId", -1);
            if (codeId == actionCodeId) {
                switch (intent.getAction()) {
                    case "gs.envios.app.ww.ACTION_CODE_REFRESH_STARTED":
                        incrementPending();
                        break;
                    case "gs.envios.app.ww.ACTION_CODE_REFRESH_DONE":
                        decrementPending();
                        break;
                }
            }
        }
    };

    /**
     * Value the loader hands to onLoadFinished: the code as read, which can be null, and its
     * events in display order.
     */
    static class LoaderResult {
        private final Code code;
        private final List<TrackingEvent> events;

        public LoaderResult(Code code, List<TrackingEvent> events) {
            this.code = code;
            this.events = events;
        }
    }


    /**
     * messageSnackbar shows the status from loader -10; invalidCodeSnackbar warns about a failed
     * code. onStop dismisses both and nulls them, so each can be shown again later.
     */
    private Snackbar messageSnackbar;
    private Snackbar invalidCodeSnackbar;

    /**
     * Cached from the arguments in onCreate so receivers, loaders and menu handlers can compare
     * against it.
     */
    private long codeId;
    /**
     * Null until the store finds the code; refreshUi, the menu and sharing all check for that.
     */
    Code code;
    private List<TrackingEvent> events;

    private HeaderFragment headerFragment;

    private EventsAdapter adapter;

    private RecyclerView recyclerView;
    private TextView emptyView;
    private TextView emptySubView;

    @Override
    public long getCodeId() {
        // Reads the argument each time rather than the cached field, so it works even before
        // onCreate has run.
        return getArguments().getLong("codeId", -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Must run before onActivityCreated reads the code and before any broadcast is compared
        // against codeId.
        codeId = getCodeId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.events, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyView = view.findViewById(R.id.empty);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, android.support.v7.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.beach), null, null);
        emptyView.setVisibility(View.GONE);
        emptySubView = view.findViewById(R.id.emptySub);
        emptySubView.setVisibility(View.GONE);

        recyclerView = view.findViewById(R.id.recycler);
        // The adapter starts with no events, so its count is 0 and no rows bind until the loader
        // delivers.
        recyclerView.setAdapter(adapter = new EventsAdapter(null));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is not registered while stopped, so a refresh begun in that time is not
        // seen; this raises the pending count once if the service is still refreshing this code.
        if (!isRefreshPending() && TrackerIntentService.isRefreshing(codeId))
            incrementPending();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The code is read synchronously so the theme and header can be applied before the loader
        // delivers.
        code = codeStore.findById(codeId);
        refreshUi();

        // Later reloads come from the loader's own broadcasts or from restartLoader in
        // RefreshResultReceiver.
        getLoaderManager().initLoader(EventsLoader.LOADER_ID, null, this);
    }

    private void refreshUi() {
        Context context = getContext();

        // Nothing is known about the code yet, so theme, header, menu and snackbar keep their
        // current state.
        if (code == null)
            return;

        // The theme follows the code's service, so it can change after each load.
        setTheme(codeUtil.getThemeResId(code.service));

        getHeaderFragment().setCode(context, code);

        // The first row hides its code text when that code equals this title; setFilter rebinds
        // only row 0.
        adapter.setFilter(code.getTitle());

        // Rebuilds the options menu so archive, unarchive and share match the new code and events.
        getActivity().supportInvalidateOptionsMenu();

        // Shown at most once per start cycle (the null check) and only while the code has been
        // reported fewer than three times.
        if (code.failed && code.reportedTimes < 3 && invalidCodeSnackbar == null) {
            Resources resources = context.getResources();
            invalidCodeSnackbar = Snackbar.make(getView(), R.string.err_invalid_code, Snackbar.LENGTH_INDEFINITE);
            invalidCodeSnackbar.getView()
                    .setBackgroundColor(resources.getColor(R.color.err_background));

            // Codes older than two days can be reported, newer ones only get an explanation
            boolean report = code.created.getTime() < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
            // For example, a code created three days ago passes the two-day test and gets Report;
            // one created yesterday gets Details.
            invalidCodeSnackbar
                    .setAction(report ? R.string.report : R.string.details, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (report) {
                                // Raising the count before sending feedback means that after three
                                // reports the snackbar is no longer offered.
                                codeStore.incrementReportedTimes(codeId);
                                FeedbackUtils.sendFeedback(getActivity(), getString(R.string.report), getString(R.string.feedback_to), getString(R.string.feedback_subject), getString(R.string.events_invalid_code_feedback, code.code, code.service));
                            }
                            else {
                                // The 2 passed into the message is the same number of days as the
                                // age test above.
                                new AlertDialog.Builder(EventsFragment.this.getContext())
                                        .setTitle(R.string.events_invalid_code_feedback_confirm_title)
                                        .setMessage(Html.fromHtml(getString(R.string.events_invalid_code_feedback_confirm_message, 2)))
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                        }
                    });
            invalidCodeSnackbar.setActionTextColor(resources.getColor(R.color.err_foreground));

            // snackbar_action is the Snackbar's own action button; the bug icon is drawn at its
            // start.
            Button actionButton = invalidCodeSnackbar.getView()
                    .findViewById(R.id.snackbar_action);
            actionButton.setCompoundDrawablesWithIntrinsicBounds(android.support.v7.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_bug), null, null, null);

            invalidCodeSnackbar.show();
        }
        else if (!code.failed && invalidCodeSnackbar != null) {
            // Clears the field so a later failure can show a new snackbar.
            invalidCodeSnackbar.dismiss();
            invalidCodeSnackbar = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Both menus are inflated, then items that do not apply to the current code are removed.
        inflater.inflate(R.menu.events, menu);
        inflater.inflate(R.menu.codes_group_ops, menu);

        // Exactly one of archive and unarchive stays for a known code; with no code both are
        // removed.
        if (code == null || code.archived)
            menu.removeItem(R.id.archive);
        if (code == null || !code.archived)
            menu.removeItem(R.id.unarchive);

        // Share needs a first event because buildShareText returns null without one.
        if (getFirstEvent() == null) {
            menu.removeItem(R.id.share);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Context context = getContext();

        switch (item.getItemId()) {
            case R.id.customEvent:
                // Added to the child fragment manager so the dialog belongs to this fragment.
                getChildFragmentManager().beginTransaction()
                        .add(EventEditDialog.newInstance(resolveThemeResId(), codeId), null)
                        .commit();
                return true;

            case R.id.edit:
                // With a null code the theme is looked up with a null service.
                getMainActivity().showFragment(EditCodeFragment.newForCode(codeId, codeUtil.getThemeResId(code != null ? code.service : null)));
                return true;

            case R.id.delete:
                archiveController.deleteCodes(this, codeId);
                return true;

            case R.id.archive:
                // Archiving passes refreshRunnable, so this screen is left afterwards; unarchive
                // passes null and stays.
                archiveController.archive(this, code, refreshRunnable);
                return true;

            case R.id.unarchive:
                archiveController.archive(this, code, null);
                return true;

            case R.id.share:
                // Built once before the dialog so both answers share the same text.
                final String shareText = buildShareText();

                new AlertDialog.Builder(context)
                        .setTitle(R.string.share)
                        .setMessage(R.string.events_share_type)
                        .setPositiveButton(R.string.events_share_type_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri image = null;
                                try {
                                    // A failure here leaves image null; the toast reports it and
                                    // the text is still shared.
                                    File imageFile = createShareImage();
                                    // Turns the cache file into a content URI through the
                                    // FileProvider registered under this authority.
                                    image = FileProvider.getUriForFile(context, "gs.envios.app.ww.share", imageFile);
                                } catch (Exception e) {
                                    Log.e(TAG, "getShareImage failed!", e);
                                    errorReporter.logException(e);

                                    // Ignore it and leave image null so share goes without it
                                    AppUtils.showToast(context, getString(R.string.events_share_screenshot_failed, e.getMessage()));
                                }
                                // Dismissed before the chooser starts, in both branches.
                                dialog.dismiss();

                                share(shareText, image);
                            }
                        })
                        .setNegativeButton(R.string.events_share_type_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                share(shareText, null);
                            }
                        })
                        .setCancelable(true)
                        .show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void share(String shareText, Uri imageUri) {
        Intent shareIntent;
        // Without an image a plain text share is sent.
        if (imageUri == null) {
            shareIntent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, shareText);
        } else {
            // The read-permission flag lets the chosen app open the content URI of the screenshot.
            shareIntent = new Intent(Intent.ACTION_SEND)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_TEXT,shareText)
                    .putExtra(Intent.EXTRA_STREAM, imageUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Wrapping in a chooser asks the user each time instead of using a default app.
        shareIntent = Intent.createChooser(shareIntent, getString(R.string.share));

        startActivity(shareIntent);
    }

    @Override
    public void onRefresh() {
        // Ignored unless resumed; the result receiver can then restart the events loader when the
        // refresh ends.
        if (isResumed())
            TrackerIntentService.enqueueRefresh(getContext(), codeId, true, new RefreshResultReceiver());
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_MARK_READ:
                // Re-checked on delivery because the message arrives after the load; a paused
                // fragment or empty list does nothing.
                if (isResumed() && adapter.hasEvents())
                    TrackerIntentService.markAsRead(getActivity(), code);
                break;

            case MSG_ASK_RATE:
                // Same checks as above, after the two-second delay set in onLoadFinished.
                if (isResumed() && adapter.hasEvents())
                    AskRateDialogFragment.showIfDue(getActivity());
                break;

            default:
                // Any other message code goes to the base class.
                return super.handleMessage(msg);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registers for refresh start and done broadcasts; onStop() unregisters the same receiver.
        IntentFilter intentFilter = new IntentFilter("gs.envios.app.ww.ACTION_CODE_REFRESH_STARTED");
        intentFilter.addAction("gs.envios.app.ww.ACTION_CODE_REFRESH_DONE");
        // broadcastManager comes from the base class; the same receiver object must be passed to
        // unregister in onStop.
        broadcastManager.registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops pending-count changes while not visible; onResume makes up for a refresh still
        // running.
        broadcastManager.unregisterReceiver(refreshReceiver);

        // Drops queued mark-read and ask-rate messages so none run after stop.
        handler.removeCallbacksAndMessages(null);

        if (messageSnackbar != null) {
            messageSnackbar.dismiss();
            messageSnackbar = null;
        }

        // Dismissed here so refreshUi can show it again on the next start if the code is still
        // failed.
        if (invalidCodeSnackbar != null) {
            invalidCodeSnackbar.dismiss();
            invalidCodeSnackbar = null;
        }
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        Context context = getContext();

        switch (id) {
            // Loader -10 produces an ApiError, or null, for the code's service; it is restarted
            // after every events load.
            case -10:
                // The double cast through the raw type fits the typed loader into Loader<Object>.
                return (Loader<Object>) (Loader) new StatusFragment(context,
                        code != null ? code.service : null,
                        Application.getLocale(getContext()),
                        false);

            case EventsLoader.LOADER_ID:
                EventsLoader loader = new EventsLoader(getContext(), codeId);
                // The loader returns getHost() from loadInBackground, so the host it reads comes
                // from its own state.
                loader.setHost(this);
                return (Loader<Object>) (Loader) loader;

            default:
                // Only ids -10 and LOADER_ID are created here.
                throw new IllegalArgumentException("unknown loader: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case -10:
                // A null result keeps whatever snackbar is already showing.
                if (data != null) {
                    if (messageSnackbar != null) {
                        messageSnackbar.dismiss();
                        messageSnackbar = null;
                    }

                    // Any earlier status snackbar is dismissed first, so at most one is held; a
                    // null return shows nothing.
                    messageSnackbar = StatusFragment.showStatusSnackbar((ApiError)data, getView());
                    if (messageSnackbar != null)
                        messageSnackbar.show();
                }
                break;
            case EventsLoader.LOADER_ID:
                // The events loader always returns a LoaderResult, though its code may be null.
                LoaderResult result = (LoaderResult)data;
                this.code = result.code;
                this.events = result.events;

                // code and events are assigned before refreshUi so the menu it invalidates sees
                // the new first event.
                refreshUi();
                adapter.setEvents(events);

                // The empty view and its subtitle are shown together only when there are no
                // events.
                boolean hasEvents = adapter.getItemCount() > 0;
                emptyView.setVisibility(hasEvents ? View.GONE : View.VISIBLE);
                emptySubView.setVisibility(emptyView.getVisibility());

                if (hasEvents) {
                    // Marking read is queued, not done inline, so it runs after this callback and
                    // is re-checked for resumed state.
                    handler.sendEmptyMessage(MSG_MARK_READ);
                    handler.sendEmptyMessageDelayed(MSG_ASK_RATE, TimeUnit.SECONDS.toMillis(2));
                }

                // Reloads the status for the service of the code just loaded.
                getLoaderManager().restartLoader(-10, null, this);
                break;
            default:
                throw new IllegalArgumentException("unknown loader: " + loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * Returns events[0], the first after the loader's reversal, and needs a non-null code too.
     */
    private TrackingEvent getFirstEvent() {
        if (code != null && events != null && !events.isEmpty())
            return events.get(0);
        else
            return null;
    }

    private String buildShareText() {
        TrackingEvent event = getFirstEvent();
        // Null when there is no code or no event.
        if (event == null) return null;

        StringBuilder text = new StringBuilder();
        // For name "Gift", code "AB1", event code "CD2", description "Sent" and location "Hub",
        // the text is "Gift\nAB1 / CD2\n\nSent\nHub\n" followed by the formatted date.
        if (!TextUtils.isEmpty(code.name)) {
            text.append(code.name).append("\n");
        }
        text.append(code.code);
        // The event's code is added only when it differs from the tracked code ignoring case.
        if (event.code != null && !code.code.equalsIgnoreCase(event.code)) {
            text.append(" / ").append(event.code);
        }
        text.append("\n\n");
        if (!TextUtils.isEmpty(event.description)) {
            text.append(event.description).append("\n");
        }
        if (!TextUtils.isEmpty(event.location)) {
            text.append(event.location).append("\n");
        }
        if (event.date != null) {
            // Flags 0 formats the date with the platform's default date style.
            text.append(DateUtils.formatDateTime(getContext(), event.date.getTime(), 0));
        }

        return text.toString();
    }

    private File createShareImage() throws IOException {
        // Screenshots go to a "shares" folder in the app cache; mkdirs does nothing if it already
        // exists.
        File shareDir = new File(getContext().getCacheDir(), "shares");
        shareDir.mkdirs();

        // createTempFile gives a unique name, so repeated shares do not overwrite each other.
        File imageFile = File.createTempFile("screenshot", ".png", shareDir);
        imageFile.deleteOnExit();

        try (FileOutputStream fou = new FileOutputStream(imageFile)) {
            // PNG is lossless, so the quality value 85 has no effect.
            ScreenshotUtils.captureScreen(getActivity())
                    .compress(Bitmap.CompressFormat.PNG, 85, fou);
        }
        catch (Exception e) {
            // A partly written file is removed before the error goes back to the share dialog.
            imageFile.delete();
            throw e;
        }

        return imageFile;
    }

    /**
     * One card shows up to three merged events in slots 1 to 3; fragment and theme are set on
     * every bind so the long-click dialogs use the current ones.
     */
    private static class EventViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        private Fragment fragment;
        private int themeResId;
        private final TextView codeText;

        private final CardView dateCard;
        private final TextView dayText;
        private final TextView monthText;
        private final TextView yearText;
        private final ImageView noDateMarker;
        private final ImageView newMarker;

        private final ViewGroup event1Layout;
        private final TextView time1Text;
        private final TextView location1Text;
        private final TextView description1Text;
        /**
         * Each slot's event is reset to null on every bind and filled only for slots in use, so a
         * long click on an empty slot finds null.
         */
        private TrackingEvent codeEvent;

        private final ViewGroup event2Layout;
        private final TextView time2Text;
        private final TextView location2Text;
        private final TextView description2Text;
        private TrackingEvent secondEvent;

        private final ViewGroup event3Layout;
        private final TextView time3Text;
        private final TextView location3Text;
        private final TextView description3Text;
        private TrackingEvent thirdEvent;

        public EventViewHolder(View itemView) {
            super(itemView);

            codeText = itemView.findViewById(R.id.code);
            codeText.setOnLongClickListener(this);

            dateCard = itemView.findViewById(R.id.dateCard);
            dayText = itemView.findViewById(R.id.day);
            monthText = itemView.findViewById(R.id.month);
            yearText = itemView.findViewById(R.id.year);
            noDateMarker = itemView.findViewById(R.id.noDateMarker);
            newMarker = itemView.findViewById(R.id.newMarker);

            event1Layout = itemView.findViewById(R.id.event1);
            event1Layout.setOnLongClickListener(this);
            time1Text = event1Layout.findViewById(R.id.time);
            location1Text = event1Layout.findViewById(R.id.location);
            description1Text = event1Layout.findViewById(R.id.description);

            event2Layout = itemView.findViewById(R.id.event2);
            event2Layout.setOnLongClickListener(this);
            time2Text = event2Layout.findViewById(R.id.time);
            location2Text = event2Layout.findViewById(R.id.location);
            description2Text = event2Layout.findViewById(R.id.description);

            event3Layout = itemView.findViewById(R.id.event3);
            event3Layout.setOnLongClickListener(this);
            time3Text = event3Layout.findViewById(R.id.time);
            location3Text = event3Layout.findViewById(R.id.location);
            description3Text = event3Layout.findViewById(R.id.description);
        }

        /**
         * The code text and the first slot both map to the card's first event; an unknown view id
         * throws.
         */
        private TrackingEvent eventForView(View view) {
            TrackingEvent trackingEvent = null;
            switch (view.getId()) {
                case R.id.code:
                    trackingEvent = codeEvent;
                    break;
                case R.id.event1:
                    trackingEvent = codeEvent;
                    break;
                case R.id.event2:
                    trackingEvent = secondEvent;
                    break;
                case R.id.event3:
                    trackingEvent = thirdEvent;
                    break;
                default:
                    throw new IllegalArgumentException("getEvent: unexpected view:" + view);

            }
            return trackingEvent;
        }

        @Override
        public boolean onLongClick(View v) {
            final TrackingEvent event = eventForView(v);
            // Returning false when no event is bound leaves the long click unconsumed.
            if (event == null) return false;

            // Manual events open the editor, the others their details
            fragment.getChildFragmentManager().beginTransaction()
                    .add(event.manual ? EventEditDialog.newInstanceForEvent(themeResId, event) : EventDetailsDialog.newInstance(themeResId, event), null)
                    .commit();

            return true;
        }
    }

    /**
     * Rows match events one to one; a row swallowed into the card above stays in the list but with
     * all its views hidden.
     */
    private class EventsAdapter extends RecyclerView.Adapter<EventViewHolder> {
        /**
         * Formats take the default locale once, when the adapter is created.
         */
        private final DateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
        private final DateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        private final DateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        private final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        private final StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
        /**
         * The alpha of the gray color is replaced with 0x8C, about 55% opacity, keeping its RGB
         * value.
         */
        private final ForegroundColorSpan grayColorSpan = new ForegroundColorSpan(EventsFragment.this.getResources().getColor(R.color.gray) & 0x00FFFFFF | 0x8C000000);
        private final ForegroundColorSpan primaryColorSpan = new ForegroundColorSpan(EventsFragment.this.getResources().getColor(R.color.primaryDark));

        /**
         * filterText is the code title for row 0, hiddenRows marks merged rows, showTime and
         * showNewMarker switch those views for the whole list.
         */
        private String filterText;
        private List<TrackingEvent> events;
        private boolean[] hiddenRows;
        private boolean showTime;
        private boolean showNewMarker;

        @Override
        public void onBindViewHolder(EventViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public EventsAdapter(List<TrackingEvent> events) {
            // Stable ids come from the event id, so getItemId needs every event to have one.
            setHasStableIds(true);
            setEvents(events);
        }

        @Override
        public long getItemId(int position) {
            // Only called for positions under getItemCount, so events is non-null here.
            return events.get(position).id;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the theme id, so holders are pooled per theme; createHolder itself
            // ignores it.
            return resolveThemeResId();
        }

        public void setFilter(String filterText) {
            this.filterText = filterText;

            // Change the top item will apply filter
            if (getItemCount() > 0)
                notifyItemChanged(0);
        }

        /**
         * Works out which rows merge and the list-wide showTime and showNewMarker flags, then
         * rebinds everything.
         */
        public void setEvents(List<TrackingEvent> events) {
            this.events = events;
            if (events == null || events.isEmpty()) {
                // hiddenRows is null exactly when there are no rows, so bindHolder never sees it
                // null.
                hiddenRows = null;
            }
            else {
                // Every row starts visible; the loop marks the ones folded into the card above.
                hiddenRows = new boolean[events.size()];
                showTime = false;
                // Seeded from every event, since the loop below passes over those a merge skips.
                showNewMarker = false;
                for (TrackingEvent event : events)
                    showNewMarker |= !event.isNew;
                if (events.size() == 1) {
                    // A single event shows its time unless it is exactly 03:00 UTC
                    Date date = events.get(0).date;
                    showTime = date != null && (date.getTime() % (60 * 60 * 24 * 1000)) != 10800000L;
                }

                // After one merge i skips ahead so the next group starts after the merged rows;
                // with four alike events rows 1 and 2 are hidden and row 3 starts a new card, at
                // most three per card.
                for (int i = 1; i < hiddenRows.length; i++) {
                    TrackingEvent previousEvent = events.get(i - 1);
                    TrackingEvent event = events.get(i);

                    // Merging needs equal new flag, equal code (nulls match) and equal date (via
                    // CompareUtils).
                    if (previousEvent.isNew == event.isNew &&
                            TextUtils.equals(previousEvent.code, event.code) &&
                            CompareUtils.areEqual(previousEvent.date, event.date)) {
                        hiddenRows[i] = true;
                        // After this, previousEvent is still the group's first event, so the third
                        // is compared with it.
                        i++;

                        // Allow also merging with 3rd if necessary
                        if (i < hiddenRows.length) {
                            TrackingEvent thirdEvent = events.get(i);
                            if (previousEvent.isNew == thirdEvent.isNew &&
                                    TextUtils.equals(previousEvent.code, thirdEvent.code) &&
                                    CompareUtils.areEqual(previousEvent.date, thirdEvent.date)) {
                                hiddenRows[i] = true;
                                i++;
                            }
                        }
                    }

                    // Times are shown once any compared pair has different HH:mm values; pairs
                    // skipped by merging are not compared.
                    if (!showTime && previousEvent.date != null && event.date != null) {
                        showTime = !timeFormat.format(previousEvent.date).equals(timeFormat.format(event.date));
                    }
                    if (!event.isNew) {
                        showNewMarker = true;
                    }
                }
            }

            // Also runs from the constructor, before any observer is attached.
            notifyDataSetChanged();
        }

        public boolean hasEvents() {
            return events != null && !events.isEmpty();
        }

        /**
         * Every row uses the events_item layout whatever the view type.
         */
        public EventViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = EventsFragment.this.getLayoutInflater(null)
                    .inflate(R.layout.events_item, parent, false);
            return new EventViewHolder(view);
        }

        public void bindHolder(EventViewHolder holder, int position) {
            // Holder state is rebuilt on every bind because holders are reused across positions.
            holder.themeResId = resolveThemeResId();
            holder.fragment = EventsFragment.this;
            holder.codeEvent = null;
            holder.secondEvent = null;
            holder.thirdEvent = null;

            // If is hidden, just hide all fields
            if (position < hiddenRows.length && hiddenRows[position]) {
                // Hiding every child leaves the row's other layout in place but with nothing
                // visible.
                holder.codeText.setVisibility(View.GONE);

                holder.dateCard.setVisibility(View.GONE);
                holder.noDateMarker.setVisibility(View.GONE);
                holder.newMarker.setVisibility(View.GONE);

                holder.time1Text.setVisibility(View.GONE);
                holder.location1Text.setVisibility(View.GONE);
                holder.description1Text.setVisibility(View.GONE);

                holder.time2Text.setVisibility(View.GONE);
                holder.location2Text.setVisibility(View.GONE);
                holder.description2Text.setVisibility(View.GONE);

                holder.time3Text.setVisibility(View.GONE);
                holder.location3Text.setVisibility(View.GONE);
                holder.description3Text.setVisibility(View.GONE);
            }
            else {
                // The previous row may be a hidden one, so comparisons use the previous event, not
                // the previous card.
                TrackingEvent previousEvent = position > 0 ? events.get(position - 1) : null;
                holder.codeEvent = events.get(position);

                // True where the new flag changes between this event and the one before; such rows
                // always show their date.
                boolean snowApproach = previousEvent != null && previousEvent.isNew != holder.codeEvent.isNew;
                // An empty code always counts as the same; row 0 compares against the filter,
                // other rows against the previous event.
                boolean sameCode = TextUtils.isEmpty(holder.codeEvent.code) || (previousEvent != null
                        ? TextUtils.equals(holder.codeEvent.code, previousEvent.code)
                        : TextUtils.equals(holder.codeEvent.code, filterText));
                // The date is hidden only when nothing else changed: same new flag, same code and
                // the same date as the row before.
                boolean sameDate = !snowApproach && sameCode && previousEvent != null && CompareUtils.areEqual(holder.codeEvent.date, previousEvent.date);
                // An empty location counts as the same; row 0 has no location to compare and so
                // counts as different unless empty.
                boolean sameLocation = TextUtils.isEmpty(holder.codeEvent.location) || (previousEvent != null && TextUtils.equals(holder.codeEvent.location, previousEvent.location));

                holder.codeText.setText(holder.codeEvent.code);
                holder.codeText.setVisibility(sameCode ? View.GONE : View.VISIBLE);

                // A repeated date hides both the date card and the no-date marker; a missing date
                // shows the marker.
                if (sameDate) {
                    holder.dateCard.setVisibility(View.GONE);
                    holder.noDateMarker.setVisibility(View.GONE);
                }
                else if (holder.codeEvent.date == null) {
                    holder.dateCard.setVisibility(View.GONE);
                    holder.noDateMarker.setVisibility(View.VISIBLE);
                }
                else {
                    holder.dateCard.setVisibility(View.VISIBLE);
                    holder.noDateMarker.setVisibility(View.GONE);

                    holder.dayText.setText(dayFormat.format(holder.codeEvent.date));
                    holder.monthText.setText(monthFormat.format(holder.codeEvent.date));
                    holder.yearText.setText(yearFormat.format(holder.codeEvent.date));
                }

                // The new marker only appears when the list has any non-new event, on cards that
                // show their date.
                holder.newMarker.setVisibility(showNewMarker && !sameDate && holder.codeEvent.isNew ? View.VISIBLE : View.GONE);

                holder.time1Text.setText(holder.codeEvent.date != null ? timeFormat.format(holder.codeEvent.date) : null);
                // The time is set even when hidden, and the visibility is read back from the text.
                holder.time1Text.setVisibility(showTime && !TextUtils.isEmpty(holder.time1Text.getText()) ? View.VISIBLE : View.GONE);

                holder.location1Text.setText(appendSuffix(holder.codeEvent.location, holder.codeEvent.oldLocation));
                // A location shows when it is non-empty and either the date or the location
                // differs from the row before.
                holder.location1Text.setVisibility(!TextUtils.isEmpty(holder.location1Text.getText()) && (!sameDate || !sameLocation) ? View.VISIBLE : View.GONE);

                holder.description1Text.setText(appendEditIcon(appendSuffix(holder.codeEvent.description, holder.codeEvent.oldDescription), holder.codeEvent.manual));
                holder.description1Text.setVisibility(TextUtils.isEmpty(holder.description1Text.getText()) ? View.GONE : View.VISIBLE);

                // The second slot is used only when the next row was folded into this card.
                if (position + 1 < hiddenRows.length && hiddenRows[position + 1]) {
                    holder.secondEvent = events.get(position + 1);

                    // Later slots compare their location with the card's first event, not with the
                    // slot just before.
                    boolean sameLocation2 = TextUtils.isEmpty(holder.secondEvent.location) || TextUtils.equals(holder.codeEvent.location, holder.secondEvent.location);
                    holder.time2Text.setText(holder.secondEvent.date != null ? timeFormat.format(holder.secondEvent.date) : null);
                    holder.time2Text.setVisibility(showTime && !TextUtils.isEmpty(holder.time2Text.getText()) ? View.VISIBLE : View.GONE);

                    holder.location2Text.setText(appendSuffix(holder.secondEvent.location, holder.secondEvent.oldLocation));
                    holder.location2Text.setVisibility(!TextUtils.isEmpty(holder.location2Text.getText()) && !sameLocation2 ? View.VISIBLE : View.GONE);

                    holder.description2Text.setText(appendEditIcon(appendSuffix(holder.secondEvent.description, holder.secondEvent.oldDescription), holder.secondEvent.manual));
                    holder.description2Text.setVisibility(TextUtils.isEmpty(holder.description2Text.getText()) ? View.GONE : View.VISIBLE);


                    // The third slot needs both following rows hidden; hiddenRows never marks more
                    // than two in a row.
                    if (position + 2 < hiddenRows.length && hiddenRows[position + 2]) {
                        holder.thirdEvent = events.get(position + 2);

                        boolean sameLocation3 = TextUtils.isEmpty(holder.thirdEvent.location) || TextUtils.equals(holder.codeEvent.location, holder.thirdEvent.location);
                        holder.time3Text.setText(holder.thirdEvent.date != null ? timeFormat.format(holder.thirdEvent.date) : null);
                        holder.time3Text.setVisibility(showTime && !TextUtils.isEmpty(holder.time3Text.getText()) ? View.VISIBLE : View.GONE);

                        holder.location3Text.setText(appendSuffix(holder.thirdEvent.location, holder.thirdEvent.oldLocation));
                        holder.location3Text.setVisibility(!TextUtils.isEmpty(holder.location3Text.getText()) && !sameLocation3 ? View.VISIBLE : View.GONE);

                        holder.description3Text.setText(appendEditIcon(appendSuffix(holder.thirdEvent.description, holder.thirdEvent.oldDescription), holder.thirdEvent.manual));
                        holder.description3Text.setVisibility(TextUtils.isEmpty(holder.description3Text.getText()) ? View.GONE : View.VISIBLE);
                    }
                    else {
                        // Clears a third slot a reused holder may still show.
                        holder.time3Text.setVisibility(View.GONE);
                        holder.location3Text.setVisibility(View.GONE);
                        holder.description3Text.setVisibility(View.GONE);
                    }
                }
                else {
                    // Clears slots two and three left over from an earlier bind.
                    holder.time2Text.setVisibility(View.GONE);
                    holder.location2Text.setVisibility(View.GONE);
                    holder.description2Text.setVisibility(View.GONE);

                    holder.time3Text.setVisibility(View.GONE);
                    holder.location3Text.setVisibility(View.GONE);
                    holder.description3Text.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Returns text unchanged, possibly null, when the suffix is empty; otherwise appends the
         * suffix gray and struck through.
         */
        private CharSequence appendSuffix(CharSequence text, CharSequence suffix) {
            if (TextUtils.isEmpty(suffix))
                return text;

            // For text "A" and suffix "B" the result is "A B" with both spans over index 2 to 3;
            // with empty text it is just "B".
            SpannableStringBuilder sb = new SpannableStringBuilder();
            if (!TextUtils.isEmpty(text)) {
                sb.append(text).append(' ');
            }
            int suffixStart = sb.length();
            sb.append(suffix);
            int suffixEnd = sb.length();
            // Inclusive-exclusive spans grow with text typed at their start but not with text
            // appended after.
            sb.setSpan(grayColorSpan, suffixStart, suffixEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(strikethroughSpan, suffixStart, suffixEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            return sb;
        }

        private CharSequence appendEditIcon(CharSequence text, boolean isEdit) {
            // Only manual events with some text get the icon.
            if (!isEdit || TextUtils.isEmpty(text))
                return text;

            Drawable d = android.support.v7.content.res.AppCompatResources.getDrawable(EventsFragment.this.getContext(), R.drawable.ic_edit);
            // The icon is drawn at half its intrinsic size, tinted with the primaryDark color.
            d.setBounds(0, 0, d.getIntrinsicWidth() / 2, d.getIntrinsicHeight() / 2);
            android.support.v4.graphics.drawable.DrawableCompat.setTint(d, primaryColorSpan.getForegroundColor());

            // A builder from appendSuffix is changed in place; anything else is copied first.
            SpannableStringBuilder sb = text instanceof SpannableStringBuilder
                    ? (SpannableStringBuilder)text
                    : new SpannableStringBuilder(text);
            int charStart = sb.length();
            sb.append(" ");
            int imgStart = sb.length();
            // A one-character placeholder that the ImageSpan covers so the icon is drawn instead.
            sb.append("\0");
            int imgEnd = sb.length();
            // All text before the added space is colored primaryDark, including any gray suffix
            // span.
            sb.setSpan(primaryColorSpan, 0, charStart, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), imgStart, imgEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            return sb;
        }

        @Override
        public int getItemCount() {
            // Zero when events is null, so a new adapter binds nothing.
            return events != null ? events.size() : 0;
        }
    }


    /**
     * Reloads on the three code and events broadcasts, but only for intents whose codeId matches.
     */
    private static class EventsLoader extends ReceiverLoader {
        public static final int LOADER_ID = 1;

        @Inject
        private CodeDao codeStore;

        @Inject
        private TrackDataStore eventStore;

        private final long codeId;

        @Override
        public Object loadInBackground() {
            // Runs off the main thread and returns a LoaderResult from getHost.
            return getHost();
        }

        public EventsLoader(Context context, long codeId) {
            // These actions are the broadcasts that trigger a reload.
            super(context,
                    "gs.envios.app.ww.ACTION_CODE_META_CHANGED",
                    "gs.envios.app.ww.ACTION_CODE_CONTENT_CHANGED",
                    "gs.envios.app.ww.ACTION_EVENTS_CHANGED");
            this.codeId = codeId;
        }

        public LoaderResult getHost() {
            Code code = codeStore.findById(codeId);
            List<TrackingEvent> events = eventStore.getEvents(codeId);
            // The store's order is reversed in place, which changes the list it returned.
            Collections.reverse(events);
            return new LoaderResult(code, events);
        }

        @Override
        protected void onIntentReceived(Intent intent) {
            // Other codes, or intents without the extra (-1), do not trigger a reload.
            if (intent.getLongExtra("codeId", -1) == codeId) {
                super.onIntentReceived(intent);
            }
        }
    }

    /**
     * Keeps header values in fields so they can be set before its view exists and restored after
     * recreation.
     */
    public static class HeaderFragment extends ThemedFragment {
        /**
         * Creates new instance of the fragment for the provided theme
         */
        public static HeaderFragment newInstance(int themeResId) {
            // The bundle holds only the theme.
            Bundle args = withTheme(new Bundle(1), themeResId);

            HeaderFragment f = new HeaderFragment();
            f.setArguments(args);
            return f;
        }

        /**
         * Supplies the age in days and its badge color.
         */
        @Inject
        private CodeArchiver archiveBadge;

        private TextView titleView;
        private TextView subtitleView;
        private TextView originView;
        private TextView originTitleView;
        private TextView destinationView;
        private TextView destinationTitleView;
        private TextView updatedView;
        private TextView ageView;
        private ImageView finalizedIcon;
        /**
         * Taken from the age view's default text color in onCreateView and passed to
         * resolveAgeColor.
         */
        private int defaultTextColor;

        private CharSequence title;
        private CharSequence subtitle;
        private CharSequence origin;
        private CharSequence destination;
        private CharSequence updated;
        private Integer age;
        private boolean finalized;

        public void setCode(Context context, Code code) {
            // The updated line is null when the code was never updated, and then its view is
            // hidden.
            String updated = code.updated != null ? context.getString(R.string.events_updated, DateUtils.getRelativeTimeSpanString(context, code.updated.getTime(), true)) : null;

            // Injects members on demand when archiveBadge is still null, so setCode works even if
            // nothing has filled it yet.
            if (archiveBadge == null)
                Application.injectMembers(context, this);
            setHeaderContent(code.getTitle(),
                    code.name,
                    code.origin,
                    code.destination,
                    updated,
                    archiveBadge.getAgeDays(code),
                    code.finalized);
        }

        /**
         * Always stores the values; the views are updated only once they exist, otherwise
         * onViewCreated applies them.
         */
        private void setHeaderContent(CharSequence title, CharSequence subtitle, CharSequence origin, CharSequence destination, CharSequence updated, Integer age, boolean finalized) {
            this.title = title;
            this.subtitle = subtitle;
            this.origin = origin;
            this.destination = destination;
            this.updated = updated;
            this.age = age;
            this.finalized = finalized;

            // Before onCreateView or after the view is gone, only the stored values change.
            if (getView() == null)
                return;

            titleView.setText(title);
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
            originView.setText(origin);
            originView.setVisibility(TextUtils.isEmpty(origin) ? View.GONE : View.VISIBLE);
            originTitleView.setVisibility(originView.getVisibility());
            destinationView.setText(destination);
            destinationView.setVisibility(TextUtils.isEmpty(destination) ? View.GONE : View.VISIBLE);
            destinationTitleView.setVisibility(destinationView.getVisibility());
            updatedView.setText(updated);
            updatedView.setVisibility(TextUtils.isEmpty(updated) ? View.GONE : View.VISIBLE);

            // Ages above 99 show ":)", so the badge never holds more than two digits.
            ageView.setText(age != null ? (age > 99 ? ":)" : String.valueOf(age)) : null);
            ageView.setTextColor(archiveBadge.resolveAgeColor(age, defaultTextColor));
            // The age badge is hidden for finalized codes, which show the finalized icon instead.
            ageView.setVisibility(age != null && !finalized ? View.VISIBLE : View.GONE);

            finalizedIcon.setVisibility(finalized ? View.VISIBLE : View.GONE);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.events_header, container, false);

            titleView = rootView.findViewById(R.id.title);
            subtitleView = rootView.findViewById(R.id.subtitle);
            originView = rootView.findViewById(R.id.origin);
            originTitleView = rootView.findViewById(R.id.originTitle);
            destinationView = rootView.findViewById(R.id.destination);
            destinationTitleView = rootView.findViewById(R.id.destinationTitle);
            ageView = rootView.findViewById(R.id.age);
            // Read before any color change so resolveAgeColor gets the layout's own color.
            defaultTextColor = ageView.getTextColors().getDefaultColor();
            ((GradientDrawable)ageView.getBackground().mutate()).setColor(titleView.getTextColors().getDefaultColor());
            updatedView = rootView.findViewById(R.id.updated);
            // The updated line is drawn at alpha 0x80, about half opacity.
            updatedView.setTextColor(updatedView.getTextColors().withAlpha(0x80));
            finalizedIcon = rootView.findViewById(R.id.finalized);

            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // After recreation the saved values win; otherwise values stored by setCode before the
            // view existed are used.
            if (savedInstanceState != null) {
                title = savedInstanceState.getCharSequence("title");
                subtitle = savedInstanceState.getCharSequence("subtitle");
                origin = savedInstanceState.getCharSequence("origin");
                destination = savedInstanceState.getCharSequence("destination");
                updated = savedInstanceState.getCharSequence("updated");
                age = (Integer)savedInstanceState.getSerializable("age");
                finalized = savedInstanceState.getBoolean("finalized");
            }

            // Puts the restored or stored values into the freshly created views.
            setHeaderContent(title, subtitle, origin, destination, updated, age, finalized);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // Saved so onViewCreated can restore them; age is stored as a Serializable so null
            // survives.
            outState.putCharSequence("title", title);
            outState.putCharSequence("subtitle", subtitle);
            outState.putCharSequence("origin", origin);
            outState.putCharSequence("destination", destination);
            outState.putCharSequence("updated", updated);
            outState.putSerializable("age", age);
            outState.putBoolean("finalized", finalized);

        }
    }


    /**
     * Gets the final result of the refresh queued in onRefresh.
     */
    @SuppressLint("ParcelCreator")
    private class RefreshResultReceiver extends ResultReceiver {
        public RefreshResultReceiver() {
            // Results are delivered through the fragment's handler.
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only result code 2 reloads events, and only while the fragment is still added.
            if (isAdded() && resultCode == 2) {
                getLoaderManager().restartLoader(EventsLoader.LOADER_ID, null, EventsFragment.this);
            }
        }
    }

    @Override
    public Fragment getFragment() {
        return getHeaderFragment();
    }

    private HeaderFragment getHeaderFragment() {
        // A new header is made when there is none or the old one was detached.
        if (headerFragment == null || headerFragment.isDetached()) {
            HeaderFragment previous = headerFragment;
            headerFragment = HeaderFragment.newInstance(resolveThemeResId());

            if (previous != null) {
                // Copies the cached values of the old header, so the new one shows them once its
                // view is created.
                headerFragment.setHeaderContent(
                        previous.title,
                        previous.subtitle,
                        previous.origin,
                        previous.destination,
                        previous.updated,
                        previous.age,
                        previous.finalized
                );
            }
        }

        return headerFragment;
    }
}
