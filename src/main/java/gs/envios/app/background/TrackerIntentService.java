/*
 * Background job that refreshes tracking codes and keeps their notifications in step. Every
 * request is an intent that goes through JobDispatcher with the TRACKER job type: refresh one or
 * all codes, forwarded code-changed or code-deleted broadcasts, mark-as-read, or re-show unread
 * notifications. handleIntent switches on the action. A refresh queries TrackersService and stores
 * the results in TrackDataStore. It then updates the code's finalized and failed flags and posts a
 * per-code notification plus, on Android N and later, a group summary. The static
 * refreshingCodeIds set and the STARTED and DONE local broadcasts let other components see which
 * codes are refreshing. A TryLaterException schedules a retry alarm.
 */
package gs.envios.app.background;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.google.inject.Inject;

import gs.envios.app.BaseConfigActivity;
import gs.envios.app.Application;
import gs.envios.app.ConfigActivity;
import gs.envios.app.MainActivity;
import gs.envios.app.ServiceRegistry;
import gs.envios.app.base.BaseService;
import gs.envios.app.db.CodeDao;
import gs.envios.app.db.TrackDataStore;
import gs.envios.app.logging.Logger;
import gs.envios.app.model.Code;
import gs.envios.app.model.TrackingEvent;
import gs.envios.app.ww.R;
import gs.envios.core.model.TrackResult;
import gs.envios.core.trackers.InvalidCodeException;
import gs.envios.core.trackers.NeedUpdateException;
import gs.envios.core.trackers.TrackersService;
import gs.envios.core.trackers.TryLaterException;
import gs.util.AppUtils;
import gs.util.CompareUtils;
import gs.util.lang.StringUtils;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

public class TrackerIntentService extends BaseService {
    
    private static final String TAG = TrackerIntentService.class.getSimpleName();
    /**
     * Concurrent because isRefreshing can be called from other threads while a job runs.
     * refreshSingleCode adds an id on entry and removes it in its finally block.
     */
    private static final ConcurrentSkipListSet<Long> refreshingCodeIds = new ConcurrentSkipListSet<>();
    /**
     * Two minutes, which is 120000 ms between a TryLaterException and the retry.
     */
    private static final long RETRY_DELAY_MS = TimeUnit.MINUTES.toMillis(2);
    /**
     * Grouped notifications and the summary notification are used only on API 24 (N) or later.
     */
    private static final boolean GROUPED_NOTIFICATIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    
    @Inject
    private Logger errorReporter;
    
    @Inject
    private TrackersService trackersService;
    
    @Inject
    private CodeDao codeStore;
    
    @Inject
    private TrackDataStore eventStore;
    
    @Inject
    private NotificationManagerCompat notificationManager;
    
    @Inject
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Supplies each service's colour and display name for notifications. findService(null) gives
     * the entry used by the group summary.
     */
    @Inject
    private ServiceRegistry notificationPrefs;
    
    public TrackerIntentService() { super(JobDispatcher.JobType.TRACKER); }
    
    public static void registerReceiver(Context context) {
        // Each call adds another ForwardReceiver for these two local actions.
        IntentFilter filter = new IntentFilter("gs.envios.app.ww.ACTION_CODE_META_CHANGED");
        filter.addAction("gs.envios.app.ww.ACTION_CODE_DELETED");
        LocalBroadcastManager.getInstance(context).registerReceiver(new ForwardReceiver(), filter);
    }
    
    private static class ForwardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Copying the broadcast keeps its action and extras, such as codeId, and setClass
            // sends it to this service, where META_CHANGED takes the refresh path and DELETED
            // cancels the code's notification.
            JobDispatcher.startJob(context, JobDispatcher.JobType.TRACKER, new Intent(intent).setClass(context, TrackerIntentService.class));
        }
    }
    
    public static void showUnreadNotifications(Context context) {
        JobDispatcher.startJob(context, JobDispatcher.JobType.TRACKER,
                new Intent(context, TrackerIntentService.class).setAction("gs.envios.app.ww.ACTION_SHOW_UNREAD_NOTIFICATIONS"));
    }
    
    /**
     * A null receiver and, through refreshCodes, codeId -1, which handleRefresh treats as every
     * unarchived code.
     */
    public static void refreshAllCodes(Context context) { refreshCodes(context, null); }
    
    public static void refreshCodes(Context context, ResultReceiver result) {
        enqueueRefresh(context, -1, false, result);
    }
    
    public static void enqueueRefresh(Context context, long codeId, boolean flush, ResultReceiver receiver) {
        // flush reaches trackCode as its refresh argument, and a fresh request starts with
        // retryCount 0.
        JobDispatcher.startJob(context, JobDispatcher.JobType.TRACKER, buildRefreshIntent(context, codeId, flush, receiver, 0));
    }
    
    private static Intent buildRefreshIntent(Context context, long codeId, boolean flush, ResultReceiver receiver, int retryCount) {
        return new Intent(context, TrackerIntentService.class)
                .setAction("gs.envios.app.ww.ACTION_REFRESH_EVENTS")
                .putExtra("codeId", codeId)
                .putExtra("refresh", flush)
                .putExtra("result", receiver)
                .putExtra("retryCount", retryCount);
    }
    
    private static PendingIntent createRefreshPendingIntent(Context context, long codeId, int retryCount, boolean exists) {
        Intent intent = buildRefreshIntent(context, codeId, false, null, retryCount);
        // The request code is the code id cast to int, and PendingIntent matching ignores extras,
        // so each code has one retry slot. With exists, FLAG_NO_CREATE returns null when no retry
        // is pending. Otherwise FLAG_UPDATE_CURRENT puts the new retryCount into the existing
        // slot.
        return PendingIntent.getService(context, (int) codeId, intent, exists ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE : PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * One-shot wake-up alarm that starts this service directly through PendingIntent.getService
     * rather than through JobDispatcher.
     */
    private static void scheduleRetry(Context context, long codeId, int retryCount) {
        PendingIntent pi = createRefreshPendingIntent(context, codeId, retryCount, false);
        AppUtils.getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS, pi);
    }
    
    private static void cancelRetry(Context context, long codeId) {
        // Looks up without creating, so when no retry is pending nothing is cancelled.
        PendingIntent pi = createRefreshPendingIntent(context, codeId, 0, true);
        if(pi != null) AppUtils.getAlarmManager(context).cancel(pi);
    }
    
    public static boolean isRefreshing(long codeId) { return refreshingCodeIds.contains(codeId); }
    
    public static void markAsRead(Context context, Code forCode) {
        JobDispatcher.startJob(context, JobDispatcher.JobType.TRACKER, buildMarkAsReadIntent(context, forCode));
    }
    
    private static Intent buildMarkAsReadIntent(Context context, Code forCode) {
        return new Intent(context, TrackerIntentService.class)
                .setAction("gs.envios.app.ww.ACTION_MARK_AS_READ")
                .putExtra("codeId", forCode.id);
    }
    
    @Override
    protected void handleIntent(Intent intent, String action) {
        // Both notification settings are read once per intent and passed down to every branch.
        boolean showNotifications = ConfigActivity.isEventNotificationsEnabled(this);
        boolean onlyFinalized = BaseConfigActivity.isFinalizedOnlyNotifications(this);
        switch(action) {
            case "gs.envios.app.ww.ACTION_REFRESH_EVENTS":
            case "gs.envios.app.ww.ACTION_CODE_META_CHANGED":
                // buildRefreshIntent never sets "silent", so it is false unless a forwarded
                // broadcast carries it.
                handleRefresh(intent.getLongExtra("codeId", -1), intent.getBooleanExtra("refresh", false), intent.getParcelableExtra("result"), intent.getIntExtra("retryCount", 0), showNotifications, onlyFinalized, intent.getBooleanExtra("silent", false));
                break;
            case "gs.envios.app.ww.ACTION_CODE_DELETED": {
                long codeId = intent.getLongExtra("codeId", -1);
                // Tag "events" with the code id cast to int is the same pair that
                // showCodeNotification posts under.
                notificationManager.cancel("events", (int) codeId);
                // The summary is rebuilt by a separate queued job rather than inline.
                showUnreadNotifications(this);
                break;
            }
            case "gs.envios.app.ww.ACTION_MARK_AS_READ": {
                long codeId = intent.getLongExtra("codeId", -1);
                eventStore.markEventsRead(codeId);
                notificationManager.cancel("events", (int) codeId);
                showUnreadNotifications(this);
                break;
            }
            case "gs.envios.app.ww.ACTION_SHOW_UNREAD_NOTIFICATIONS": {
                List<Code> codes = codeStore.getAll();
                // The summary is posted first, and the per-code notifications are re-posted
                // silently so they do not alert again.
                updateEventsNotification(showNotifications, onlyFinalized);
                for(Code code : codes) showCodeNotification(code, showNotifications, true, onlyFinalized);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown action " + intent.getAction() + "!");
        }
    }
    
    /**
     * Maps code id to the date of the event that getEvent returns. Codes with no event, or an
     * event without a date, are left out, so get returns null for them.
     */
    private LongSparseArray<Date> getLastEventDates(Collection<Code> forCodes) {
        LongSparseArray<Date> lastEventDates = new LongSparseArray<>(forCodes.size());
        for(Code c : forCodes) {
            TrackingEvent latestEvent = eventStore.getEvent(c.id);
            if(latestEvent != null && latestEvent.date != null) lastEventDates.put(c.id, latestEvent.date);
        }
        return lastEventDates;
    }
    
    private void handleRefresh(final long codeId, boolean refresh, ResultReceiver result, int retryCount, boolean showNotifications, boolean onlyFinalized, boolean silent) {
        // Result codes for the receiver: OK when saveResults returned true for at least one code,
        // otherwise ERROR. A missing single code also gives ERROR.
        final int OK = 2, ERROR = 0;
        boolean anyChecked = false;
        
        if (codeId == -1) { // handle all
            final List<Code> codes = codeStore.getByArchived(false);
            final LongSparseArray<Date> lastEventDates = getLastEventDates(codes);
            
            // Windows relative to now: dateFuture is 7 days ahead, dateThreeMonths is 4 months
            // back and datePast is 3 months back.
            final Calendar now = Calendar.getInstance();
            long nowMS = now.getTimeInMillis();
            now.add(Calendar.DATE, 7);
            final Date dateFuture = now.getTime();
            now.setTimeInMillis(nowMS);
            now.add(Calendar.MONTH, -4); // ignore codes x months old w/o events
            final Date dateThreeMonths = now.getTime();
            now.setTimeInMillis(nowMS);
            now.add(Calendar.MONTH, -3); // ignore codes without events in the last x months
            final Date datePast = now.getTime();
            
            for (Code code : codes) {
                final Date latestEvtDate = lastEventDates.get(code.id);
                // Skips a finalized code that has no event, or whose latest event lies more than 7
                // days ahead.
                if (code.finalized && (latestEvtDate == null || dateFuture.before(latestEvtDate))) {
                    Log.d(TAG, "Code " + code.code + " ignored, it's finalized");
                    continue;
                }
                // Skips a code that has no events and was created over four months ago, or whose
                // latest event is over three months old. For example, a code created five months
                // ago with no events is skipped, but one created two months ago is refreshed.
                if ((latestEvtDate == null && dateThreeMonths.after(code.created)) || (latestEvtDate != null && datePast.after(latestEvtDate))) {
                    Log.d(TAG, "Code " + code.code + " ignored, no events since: " + (latestEvtDate != null ? latestEvtDate : code.created));
                    continue;
                }
                // Codes are refreshed one after another, and |= keeps a true from an earlier code
                // when a later one returns false.
                anyChecked |= refreshSingleCode(code, refresh, retryCount, showNotifications, onlyFinalized, silent);
            }
            
            if (ConfigActivity.isAutoSort(this)) {
                // Re-sorting happens only after every selected code has been refreshed, so it sees
                // the newly saved event dates.
                saveCodeOrder();
            }
        } else { // handle single code
            Code code = codeStore.findById(codeId);
            if (code == null) Log.e(TAG, "onHandleRefreshEvents: code with id " + codeId + " not found!");
            else anyChecked |= refreshSingleCode(code, refresh, retryCount, showNotifications, onlyFinalized, silent);
        }
        
        // The receiver is null for alarm-driven and forwarded refreshes, and then nothing is
        // reported.
        if(result != null) result.send(anyChecked ? OK : ERROR, null);
    }

    /**
     * Returns true only when saveResults reports true. Every exception path falls through to the
     * final return false. The finally block always clears the refreshing mark, sends DONE and
     * either schedules or cancels a retry.
     */
    private boolean refreshSingleCode(Code code, boolean refresh, int retryCount, boolean showNotifications, boolean onlyFinalized, boolean silent) {
        boolean anyChecked = false;
        boolean retry = false;
        // The id is added before STARTED is broadcast, so a listener that calls isRefreshing on
        // STARTED sees true.
        refreshingCodeIds.add(code.id);
        Intent broadcast = new Intent("gs.envios.app.ww.ACTION_CODE_REFRESH_STARTED").putExtra("codeId", code.id);
        localBroadcastManager.sendBroadcast(broadcast);
        try {
            final Locale locale = Application.getLocale(this); // trackCode needs Locale object
            // Example: a blank codeHint, code "AB1" and parts {"x", "y"} give the query "AB1 x y".
            String queryValue = code.codeHint; // if no hint, then code
            if (StringUtils.isBlank(queryValue)) {
                queryValue = code.code;
                
                // add any extra info
                if (code.codeExtras != null) {
                    StringBuilder queryBuilder = new StringBuilder(queryValue);
                    for (int part = 0; part < code.codeExtras.length; part++) {
                        queryBuilder.append(' ').append(code.codeExtras[part]);
                    }
                    queryValue = queryBuilder.toString();
                }
            }
            
            TrackResult[] results = trackersService.trackCode(
                    code.service, queryValue, locale, refresh);
            
            // Only the first result is consulted for finalized and shouldUpdate. A null finalized
            // leaves finalized unchanged.
            if (results.length > 0) {
                Boolean finalized = results[0].finalized;
                if (finalized != null && finalized.booleanValue() != code.finalized) {
                    // Only the store changes here; the in-memory code keeps its old flags, which
                    // is why the notification below re-reads it.
                    codeStore.setFinalized(code.id, finalized); // different means it changed
                }
            }
            
            // A successful track clears the failed flag set by InvalidCodeException below.
            if (code.failed) {
                codeStore.setFailed(code.id, false);
            }
            
            // The notifications below are updated only when this returns true.
            anyChecked = eventStore.saveResults(code.id, results);
            
            if (anyChecked) {
                updateEventsNotification(showNotifications, onlyFinalized);
                // Re-read from the store so the notification sees the finalized and failed changes
                // made above.
                showCodeNotification(codeStore.findById(code.id), showNotifications, silent, onlyFinalized);
            }
            
            // shouldUpdate is a Boolean, so it is null-checked before unboxing. A true value shows
            // the "should update" notice while the refresh still counts as done.
            if (results.length > 0 && results[0].shouldUpdate != null && results[0].shouldUpdate) {
                showUpdateNotification(false);
            }
            errorReporter.logCodeResult(code.service, code.code);
            return anyChecked;
        } catch(InvalidCodeException e) {
            // The failure is only logged when the code first fails, not on every later
            // refresh.
            if(!code.failed) {
                codeStore.setFailed(code.id, true);
                errorReporter.logCodeFailure(code.service, code.code, e);
            }
        } catch(NeedUpdateException e) {
            // Needs an app update: posts the required-update notice and schedules no retry.
            showUpdateNotification(true);
        } catch(Exception e) {
            // Only a TryLaterException retries, and only while retryCount is below 3. Counts 0, 1
            // and 2 schedule counts 1, 2 and 3, so at most three retries follow the first attempt.
            retry = e instanceof TryLaterException && retryCount < 3;
            Log.e(TAG, "trackCode failed: code=" + code.code + ", service=" + code.service, e);
            errorReporter.logCodeFailure(code.service, code.code, e);
            errorReporter.logException(e);
        } finally {
            refreshingCodeIds.remove(code.id);
            // The copy keeps the codeId extra, so listeners can match DONE to STARTED.
            localBroadcastManager.sendBroadcast(new Intent(broadcast).setAction("gs.envios.app.ww.ACTION_CODE_REFRESH_DONE"));
            
            if(retry) {
                Log.i(TAG, "trackCode will retry: count=" + retryCount + ", id=" + code.id
                        + ", code=" + code.code + ", service=" + code.service);
                scheduleRetry(this, code.id, retryCount + 1);
            } else {
                // Success or a failure that will not retry clears any retry alarm still pending
                // for this code.
                cancelRetry(this, code.id);
            }
        }
        
        return false;
    }
    
    /**
     * Does nothing below Android N or when notifications are off; the summary is not cancelled
     * then. countNewEvents returns the code count at index 0 and the unread event count at index
     * 1, which feed the two plural strings. The summary uses the fixed id -100 under tag "events"
     * and is cancelled once nothing is unread.
     */
    private void updateEventsNotification(boolean showNotification, boolean onlyFinalized) {
        if(GROUPED_NOTIFICATIONS && showNotification) {
            int[] idsUnread = eventStore.countNewEvents(onlyFinalized);
            if(idsUnread[1] > 0) {
                String title = getResources().getQuantityString(R.plurals.events_notif_codes_count, idsUnread[0], idsUnread[0]) + ", " +  getResources().getQuantityString(R.plurals.events_notif_unread_count, idsUnread[1], idsUnread[1]);
                ServiceRegistry.ServiceInfo sinfo = notificationPrefs.findService(null);
                Notification groupSummary = NotificationHelper.buildNotification(this, true)
                        .setSubText((CharSequence) title)
                        .setCategory("event")
                        .setGroup("newEvents")
                        .setGroupSummary(true)
                        .setNumber(idsUnread[1])
                        .setOnlyAlertOnce(true)
                        .setColor(sinfo.color)
                        .build();
                notificationManager.notify("events", -100, groupSummary);
            } else {
                notificationManager.cancel("events", -100);
            }
        }
    }
    
    /**
     * Posted only when notifications are enabled, the code is not archived and, with onlyFinalized,
     * the code is finalized. In every other case, including no active events, the code's
     * notification is cancelled.
     */
    private void showCodeNotification(Code code, boolean showNotification, boolean silent, boolean onlyFinalized) {
        int notifId = (int) code.id;
        if(showNotification && !code.archived && (!onlyFinalized || code.finalized)) {
            List<TrackingEvent> events = eventStore.getActiveEvents(code.id);
            if(!events.isEmpty()) {
                // After reversing, element 0 supplies the content text and ticker, and the inbox
                // lines are built in the reversed order.
                Collections.reverse(events);
                final TrackingEvent first = events.get(0);
                final String codeName = code.getName();
                final String lastLocation = first.location != null ? first.location : "";
                final String lastDescription = first.description != null ? first.description : "";
                final Spanned lastTitle = Html.fromHtml(getString(R.string.events_notif_text, lastLocation, lastDescription));
                final Spanned lastTicker = Html.fromHtml(getString(R.string.events_notif_ticker, codeName, lastLocation, lastDescription));
                // Using the code's id as the request code keeps each code's open and mark-as-read
                // intents apart, and FLAG_UPDATE_CURRENT refreshes their extras.
                PendingIntent launch = PendingIntent.getActivity(this, notifId,
                        MainActivity.newOpenCodeIntent(this, code.id),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // Dismissing the notification starts this service with MARK_AS_READ directly.
                PendingIntent markAsRead = PendingIntent.getService(this, notifId, buildMarkAsReadIntent(this, code), PendingIntent.FLAG_UPDATE_CURRENT);
                
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle()
                        .setBigContentTitle(Html.fromHtml(getString(R.string.events_notif_content_title, codeName)));
                
                final int MAX_EVENT_LINES = 5;
                int lines = 0;
                String lastEventLocation = null;
                TrackingEvent evt = first;
                // A location line appears only when it is non-empty and differs from the previous
                // event's location, so events at the same place share one header. For example,
                // (A,"x"), (A,"y"), (B,"z") gives A, x, y, B, z. The limit is checked before each
                // event, which can add two lines, so six lines are possible.
                for (Iterator<TrackingEvent> iter = events.iterator(); lines < MAX_EVENT_LINES && iter.hasNext(); ) {
                    evt = iter.next();
                    if (!TextUtils.isEmpty(evt.location) && !TextUtils.equals(evt.location, lastEventLocation)) {
                        style.addLine(Html.fromHtml(getString(R.string.events_notif_content_location, evt.location)));
                        ++lines;
                    }
                    lastEventLocation = evt.location;
                    
                    if (!TextUtils.isEmpty(evt.description)) {
                        style.addLine(getString(R.string.events_notif_content_description, evt.description));
                        ++lines;
                    }
                }
                
                // The unread count is simply the number of active events.
                int allEventsCount = events.size(),
                        unreadCount = allEventsCount;
                // time of the last event shown in the list
                final long eventTime = evt.date != null ? evt.date.getTime() : System.currentTimeMillis();
                ServiceRegistry.ServiceInfo servInfo = notificationPrefs.findService(code.service);
                Spanned status = Html.fromHtml(getString(R.string.events_notif_summary,
                        servInfo.sortName, getResources().getQuantityString(R.plurals.events_notif_unread_count, unreadCount, unreadCount)));
                style.setSummaryText(status);
                
                NotificationCompat.Builder builder = NotificationHelper.buildNotification(this, silent)
                        .setContentTitle((CharSequence) codeName)
                        .setContentText(lastTitle)
                        .setTicker(lastTicker)
                        .setSubText(status)
                        .setContentIntent(launch)
                        .setDeleteIntent(markAsRead)
                        .setStyle(style)
                        .setCategory("event")
                        .setShowWhen(true)
                        .setWhen(eventTime)
                        .setSortKey(String.valueOf(eventTime))
                        .setOnlyAlertOnce(true)
                        .setColor(servInfo.color);
                
                // On N and later each code's notification joins the "newEvents" group that
                // updateEventsNotification summarises.
                if (GROUPED_NOTIFICATIONS) {
                    builder.setGroup("newEvents")
                            .setGroupSummary(false);
                }
                
                notificationManager.notify("events", notifId, builder.build());
                return;
            }
        }
        
        notificationManager.cancel("events", notifId);
    }
    
    /**
     * needed selects the required-update text over the recommended-update text. The fixed id -101
     * means a later call replaces an earlier notice, and the tap intent opens the market entry
     * once.
     */
    private void showUpdateNotification(boolean needed) {
        Intent intent = AppUtils.getMarketIntent(this);
        PendingIntent launch = PendingIntent.getActivity(this, -101,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notif = NotificationHelper.buildNotification(this, false)
                .setContentTitle(getText(needed ? R.string.err_need_update_title : R.string.msg_should_update_title))
                .setContentText(getText(needed ? R.string.err_need_update_text : R.string.msg_should_update_text))
                .setContentIntent(launch)
                .setCategory("recommendation")
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build();
        notificationManager.notify("events", -101, notif);
    }
    
    @SuppressWarnings("UnnecessaryBoxing")
    private void saveCodeOrder() {
        // Re-reads the unarchived codes so positions are saved for every one of them, not only the
        // refreshed ones. CompareUtils does each comparison, and negating the result puts later
        // dates first. Ties fall back to position and then creation time, both also descending.
        final List<Code> codes = codeStore.getByArchived(false);
        final LongSparseArray<Date> lastEventDates = getLastEventDates(codes);
        
        // sort descending by:
        //   last event date
        //   sort order
        //   creation date
        Collections.sort(codes, new Comparator<Code>() {
            @Override
            public int compare(Code lhs, Code rhs) {
                int comp = CompareUtils.compare(lastEventDates.get(lhs.id), lastEventDates.get(rhs.id));
                if(comp == 0) comp = CompareUtils.compare(lhs.position, rhs.position);
                if(comp == 0) comp = CompareUtils.compare(lhs.created, rhs.created);
                return -comp; // reverse
            }
        });
        final long[] ids = new long[codes.size()];
        // Array index is the new position, so savePositions receives ids in display order.
        for(int i = 0; i < ids.length; i++) ids[i] = codes.get(i).id;
        codeStore.savePositions(ids);
    }
    
}
