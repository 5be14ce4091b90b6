package gs.envios.app.background.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.i;
import com.google.android.gms.drive.j;
import com.google.android.gms.drive.k;
import com.google.android.gms.drive.l;
import com.google.gson.Gson;
import com.google.inject.Inject;

import gs.envios.app.Application;
import gs.envios.app.ServiceRegistry;
import gs.envios.app.background.JobDispatcher;
import gs.envios.app.base.BaseService;
import gs.envios.app.db.CodeDao;
import gs.envios.app.model.Code;
import gs.envios.app.logging.Logger;
import gs.envios.app.ww.R;
import gs.util.AppUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSyncService extends BaseService
{
    private static final String TAG = DataSyncService.class.getSimpleName();

    /**
     * Every file this service queries or creates is tagged with FLAVOR_KEY "worldwide". The
     * queries and uploadNewCode must use the same value, or synced files cannot find each other.
     */
    private static final com.google.android.gms.drive.metadata.a_2 FLAVOR_KEY = new com.google.android.gms.drive.metadata.a_2("flavor", 1);
    private static final com.google.android.gms.drive.metadata.a_2 TYPE_KEY = new com.google.android.gms.drive.metadata.a_2("type", 1);
    private static final com.google.android.gms.drive.metadata.a_2 CODE_KEY = new com.google.android.gms.drive.metadata.a_2("code", 1);
    private static final com.google.android.gms.drive.metadata.a_2 SERVICE_KEY = new com.google.android.gms.drive.metadata.a_2("service", 1);
    private static final com.google.android.gms.drive.metadata.a_2 DELETED_KEY = new com.google.android.gms.drive.metadata.a_2("deleted", 1);

    private static final com.google.android.gms.drive.query.c lastSyncQuery = new com.google.android.gms.drive.query.c.a_2()
            .a(com.google.android.gms.drive.query.b_2.a(FLAVOR_KEY, "worldwide"))
            .a(com.google.android.gms.drive.query.b_2.a(TYPE_KEY, "lastSync"))
            .a();

    private static final com.google.android.gms.drive.query.c.a_2 codesBaseQuery = new com.google.android.gms.drive.query.c.a_2()
            .a(com.google.android.gms.drive.query.b_2.a(FLAVOR_KEY, "worldwide"))
            .a(com.google.android.gms.drive.query.b_2.a(TYPE_KEY, "code"))
            .a(com.google.android.gms.drive.query.b_2.a(com.google.android.gms.drive.query.d.b, "application/json"));

    private static final com.google.android.gms.drive.query.c codesQuery = codesBaseQuery.a();

    /**
     * codesQuery is built before this line chains the DELETED_KEY filter onto the same
     * codesBaseQuery builder. Static fields initialize in declaration order, so keep codesQuery
     * declared first.
     */
    private static final com.google.android.gms.drive.query.c deletedCodesQuery = codesBaseQuery
            .a(com.google.android.gms.drive.query.b_2.a(DELETED_KEY, DELETED_KEY.a()))
            .a();

    private static final i newFileOptions = new i.a_2()
            .a(0)
            .b();

    private static final l lastSyncMetadata = new l.a_2()
            .a(FLAVOR_KEY, "worldwide")
            .a(TYPE_KEY, "lastSync")
            .a();

    private static final l deletedCodeMetadata = new l.a_2()
            .a(DELETED_KEY, DELETED_KEY.a())
            .a();

    /**
     * Applied wherever a file carrying DELETED_KEY is brought back: in updateRemoteCode and
     * restoreDeletedCode.
     */
    private static final l restoreMetadata = new l.a_2()
            .a(DELETED_KEY)
            .a();

    private com.google.android.gms.common.api.GoogleApiClient apiClient;
    private SharedPreferences preferences;

    /**
     * This is -1 until a sync completes, so on the first sync every live remote-only code counts
     * as newer and is fetched rather than deleted.
     */
    private long lastSyncTime;

    @Inject
    private Gson gson;
    @Inject
    private Logger errorReporter;
    @Inject
    private CodeDao codeRepository;
    private com.google.android.gms.drive.f appFolder;

    public DataSyncService()
    {
        super(JobDispatcher.JobType.DATA_SYNC);
    }

    /**
     * Registers the throttling receiver for all three actions and fires one sync request at once,
     * so a sync starts about 10 s after registration.
     */
    public static void registerReceiver(Context context)
    {
        IntentFilter filter = new IntentFilter("gs.envios.app.ww.ACTION_SYNC_CODES");
        filter.addAction("gs.envios.app.ww.ACTION_CODE_META_CHANGED");
        filter.addAction("gs.envios.app.ww.ACTION_CODE_DELETED");

        android.support.v4.content.LocalBroadcastManager broadcast = android.support.v4.content.LocalBroadcastManager.getInstance(context);

        broadcast.registerReceiver(new SyncReceiver(), filter);
        sendSyncBroadcast(broadcast);
    }

    public static void requestSync(Context context)
    {
        sendSyncBroadcast(android.support.v4.content.LocalBroadcastManager.getInstance(context));
    }

    private static void sendSyncBroadcast(android.support.v4.content.LocalBroadcastManager broadcast)
    {
        broadcast.sendBroadcast(new Intent("gs.envios.app.ww.ACTION_SYNC_CODES"));
    }

    /**
     * All three requests share JobType.DATA_SYNC and therefore the same job id. The callback may
     * be null.
     */
    public static void requestCodesSync(Context context, ResultReceiver callback)
    {
        Intent intent = new Intent(context, DataSyncService.class)
                .setAction("gs.envios.app.ww.ACTION_SYNC_CODES")
                .putExtra("result", callback);

        JobDispatcher.startJob(context, JobDispatcher.JobType.DATA_SYNC, intent);
    }

    public static void requestDeletedCodes(Context context, ResultReceiver callback)
    {
        Intent intent = new Intent(context, DataSyncService.class)
                .setAction("gs.envios.app.ww.ACTION_GET_DELETED_CODES")
                .putExtra("result", callback);

        JobDispatcher.startJob(context, JobDispatcher.JobType.DATA_SYNC, intent);
    }

    /**
     * The bound makes the list Serializable so it can travel as an Intent extra.
     */
    public static <U extends List<CodeEntry> & Serializable> void restoreCodes(Context context, U codes)
    {
        Intent intent = new Intent(context, DataSyncService.class)
                .setAction("gs.envios.app.ww.ACTION_RESTORE_CODES")
                .putExtra("codes", codes);

        JobDispatcher.startJob(context, JobDispatcher.JobType.DATA_SYNC, intent);
    }

    public static <U extends Context & com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks & com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener> com.google.android.gms.common.api.GoogleApiClient createApiClient(U context)
    {
        return buildApiClient(context, context, context);
    }

    /**
     * Either callback may be null; onCreate passes both as null.
     */
    public static com.google.android.gms.common.api.GoogleApiClient buildApiClient(Context context,
            com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks connectionCallback,
            com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener connectionFailedListener)
    {
        com.google.android.gms.common.api.GoogleApiClient.Builder builder = new com.google.android.gms.common.api.GoogleApiClient.Builder(context)
                .addApi(com.google.android.gms.drive.b_2.d)
                .addScope(com.google.android.gms.drive.b_2.c);

        if(connectionCallback != null)
            builder.addConnectionCallbacks(connectionCallback);

        if(connectionFailedListener != null)
            builder.addOnConnectionFailedListener(connectionFailedListener);

        return builder.build();
    }

    /**
     * Logs and returns false on failure. Callers treat false as "nothing changed".
     */
    private static boolean checkStatus(String context, Status status)
    {
        if(!status.c())
        {
            Log.e(TAG, context + " failed: " + status.a());
            return false;
        }

        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        apiClient = buildApiClient(this, null, null);
        apiClient.connect();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once per service instance. Updates made by computeLastSync are written back only in
        // onDestroy.
        lastSyncTime = preferences.getLong("lastSync", -1);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        apiClient.disconnect();
        preferences.edit().putLong("lastSync", lastSyncTime).apply();
    }

    @Override
    protected void handleIntent(Intent intent, String action)
    {
        apiClient.blockingConnect();

        // On this path a waiting ResultReceiver gets 0 and no result, so it stops waiting.
        if(!apiClient.isConnected())
        {
            Log.e(TAG, "DataSync is not enabled!");
            sendResult(intent, 0, null);
            return;
        }

        // Refreshed for each intent; the helpers below read this field.
        appFolder = com.google.android.gms.drive.b_2.f.b(apiClient);

        switch(action)
        {
            case "gs.envios.app.ww.ACTION_SYNC_CODES":
                boolean changes = false;

                try
                {
                    changes |= syncFiles();

                }
                finally
                {
                    // Sent in finally, so the callback gets 1 (changes) or 0 even when syncFiles
                    // throws. The exception still propagates, and in that case changes stays
                    // false.
                    sendResult(intent, changes ? 1 : 0, null);
                }
                break;

            case "gs.envios.app.ww.ACTION_GET_DELETED_CODES":
                Bundle result = null;

                try
                {
                    ArrayList<CodeEntry> deleted = getDeletedCodes();
                    result = new Bundle(1);
                    result.putSerializable("result", deleted);
                }
                catch(Throwable e)
                {
                    // Failure reports 0 and rethrows. Success reports -1, unlike the 1/0 used for
                    // syncs.
                    sendResult(intent, 0, result);
                    throw e;
                }

                sendResult(intent, -1, result);
                break;

            case "gs.envios.app.ww.ACTION_RESTORE_CODES":
                // Needs a non-null "codes" extra. No result is sent. The loop has no catch, so one
                // throwing entry stops the rest, and a false return is ignored.
                List<CodeEntry> localCodes = (List<CodeEntry>)intent.getSerializableExtra("codes");

                for(CodeEntry local: localCodes)
                {
                    restoreDeletedCode(local);
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown action: " + intent.getAction());
        }
    }

    private void sendResult(Intent intent, int resultCode, Bundle result)
    {
        // The extra is optional; requests from SyncReceiver carry none.
        ResultReceiver callback = intent.getParcelableExtra("result");

        if(callback != null)
            callback.send(resultCode, result);
    }

    /**
     * Two-way merge keyed by CodeKey. Each local code removes its remote match from the map, then
     * the newer timestamp wins, and equal timestamps mean no action. Whatever is left in the map
     * exists only remotely.
     */
    private boolean syncFiles()
    {
        Log.i(TAG, "synching Drive files...");

        com.google.android.gms.drive.b_2.f.c(apiClient).a();

        com.google.android.gms.drive.c.b_2 result = appFolder
                .a(apiClient, codesQuery)
                .a();

        try
        {
            Map<CodeKey, j> remoteCodes = getRemoteCodes(result);

            if(remoteCodes == null)
            {
                Log.e(TAG, "Failed to retrive remote codes");
                return false;
            }

            // Counts only writes to Drive; fetching codes or deleting local codes does not set it.
            boolean changes = false;

            for(Code local: codeRepository.getAll())
            {
                CodeKey localId = new CodeKey(local);

                // Failures are reported per code, so one bad code does not stop the rest of the
                // sync.
                try
                {
                    j remote = remoteCodes.remove(localId);

                    if(remote == null)
                    {
                        Log.i(TAG, "Uploading new code: " + localId);
                        changes |= uploadNewCode(appFolder, local);
                    }
                    else if(local.updated.after(remote.d()))
                    {
                        Log.i(TAG, "Updating code: " + localId);
                        changes |= updateRemoteCode(local, remote);
                    }
                    else if(local.updated.before(remote.d()))
                    {
                        if(remote.b().containsKey(DELETED_KEY))
                        {
                            Log.i(TAG, "Deleting local code: " + localId);
                            deleteLocalCode(local);
                        }
                        else
                        {
                            Log.i(TAG, "Fetching updated code: " + localId);
                            fetchRemoteCode(local.id, remote);
                        }
                    }
                    else
                    {
                        Log.i(TAG, "Code is updated, no actions: " + localId);
                    }
                }
                catch(Exception e)
                {
                    reportSyncError(localId, e);
                }
            }

            for(Map.Entry<CodeKey, j> remote: remoteCodes.entrySet())
            {
                CodeKey remoteId = remote.getKey();

                try
                {
                    j remoteData = remote.getValue();

                    if(!remoteData.b().containsKey(DELETED_KEY))
                    {
                        // A live remote-only code modified after the last sync was added
                        // elsewhere; otherwise it was deleted here since then. With lastSyncTime
                        // 1000, a file at 1500 is fetched and one at 800 is marked deleted.
                        if(lastSyncTime < remoteData.d().getTime())
                        {
                            Log.i(TAG, "Fetching missing remote code: " + remoteId);
                            fetchRemoteCode(-1, remoteData);
                        }
                        else
                        {
                            Log.i(TAG, "Deleting remote code: " + remoteId);
                            changes |= deleteRemoteCode(remoteData);
                        }
                    }
                    else
                    {
                        Log.i(TAG, "Ignoring remote deleted code: " + remoteId);
                    }
                }
                catch(Exception e)
                {
                    reportSyncError(remoteId, e);
                }
            }

            // Runs after both loops, so the lastSync file is touched at most once per sync.
            computeLastSync(changes);
            return changes;
        }
        finally
        {
            result.a();
        }
    }

    private void reportSyncError(CodeKey remoteId, Throwable e)
    {
        Log.e(TAG, "Sync code failed: key=" + remoteId, e);
        errorReporter.logException(e);
    }

    /**
     * Returns null on query failure and an empty map when no files match. Two files with the same
     * code and service collapse to the last one read.
     */
    private Map<CodeKey, j> getRemoteCodes(com.google.android.gms.drive.c.b_2 result)
    {
        Status status = result.b();

        if(checkStatus("getRemoteCodes", status))
        {
            k remoteCodes = result.c();
            int size = remoteCodes.b();
            Map<CodeKey, j> map = new HashMap<>(size);

            for(int index = 0; index < size; ++ index)
            {
                j metadata = remoteCodes.b(index);
                String code = metadata.b().get(CODE_KEY);
                String service = metadata.b().get(SERVICE_KEY);
                map.put(new CodeKey(code, service), metadata);
            }

            return map;
        }

        return null;
    }

    private boolean uploadNewCode(com.google.android.gms.drive.f appFolder, Code local)
    {
        com.google.android.gms.drive.c.a_2 fileResult = com.google.android.gms.drive.b_2.f
                .a(apiClient)
                .a();

        if(checkStatus("createRemoteCode", fileResult.b()))
        {
            com.google.android.gms.drive.d fileContents = fileResult.c();
            writeCodeContent(local, fileContents);

            // SERVICE_KEY stores the prefix, not the full service, matching what writeCodeContent
            // writes. For example, code RR123 with prefix xx gets the title code-RR123-xx.
            String shortName = ServiceRegistry.extractPrefix(local.service);

            com.google.android.gms.drive.f.a_2 createResult = appFolder
                    .a(apiClient, new l.a_2()
                            .b("code-" + local.code + "-" + shortName)
                            .a("application/json")
                            .a(FLAVOR_KEY, "worldwide")
                            .a(TYPE_KEY, "code")
                            .a(CODE_KEY, local.code)
                            .a(SERVICE_KEY, shortName)
                            .a(), fileContents, newFileOptions)
                    .a();

            if(checkStatus("createRemoteCode", createResult.b()))
            {
                com.google.android.gms.drive.e file = createResult.a();
                // Aligns the local record with the new file. A failure here still returns true.
                touchLocalCode(local.id, file);
                return true;
            }
        }

        return false;
    }

    private boolean updateRemoteCode(Code local, j remote)
    {
        com.google.android.gms.drive.e file = remote.c().a();

        // 536870912: open for writing only
        com.google.android.gms.drive.c.a_2 fileResult = file
                .a(apiClient, 536870912, null)
                .a();

        if(checkStatus("updateRemoteCode", fileResult.b()))
        {
            com.google.android.gms.drive.d fileContents = fileResult.c();
            writeCodeContent(local, fileContents);

            // When local is newer than a remote marked deleted, the save carries restoreMetadata.
            // Otherwise only the contents are saved, with null metadata.
            l metadata = remote.b().containsKey(DELETED_KEY)
                    ? restoreMetadata
                    : null;

            Status saveStatus = fileContents.a(apiClient, metadata, newFileOptions).a();

            if(checkStatus("updateRemoteCode", saveStatus))
            {
                touchLocalCode(local.id, file);
                return true;
            }
        }

        return false;
    }

    /**
     * -1 is the id retrieveRemoteCode treats as a newly added code. The returned id is not used by
     * syncFiles.
     */
    private long fetchRemoteCode(long id, j remote)
    {
        return retrieveRemoteCode(id, remote.c().a(), remote.a(), remote.d());
    }

    private long retrieveRemoteCode(long id, com.google.android.gms.drive.e file, Date startDate, Date date)
    {
        // 268435456: open for reading only
        com.google.android.gms.drive.c.a_2 fileResult = file
                .a(apiClient, 268435456, null)
                .a();

        if(checkStatus("retrieveRemoteCode", fileResult.b()))
        {
            com.google.android.gms.drive.d fileContents = fileResult.c();
            ServerCode serverCode = readCodeContent(fileContents);

            if(serverCode != null)
            {
                // Stores the remote dates as epoch milliseconds. This is skipped when the contents
                // cannot be parsed.
                long savedId = codeRepository.insert(id,
                        serverCode.name, serverCode.code, serverCode.codeExtras, serverCode.service,
                        serverCode.archived, serverCode.position, serverCode.notes,
                        startDate.getTime(), date.getTime());

                showToast(id == -1 ? R.string.datasync_code_added : R.string.datasync_code_updated, serverCode.code);
                id = savedId;
            }
        }

        return id;
    }

    private void deleteLocalCode(Code local)
    {
        codeRepository.delete(local.id);
        showToast(R.string.datasync_code_deleted, local.code);
    }

    private boolean deleteRemoteCode(j remote)
    {
        // Applies deletedCodeMetadata instead of removing the file, so it still matches
        // deletedCodesQuery and can be restored later.
        return checkStatus("deleteRemoteCode", remote.c()
                .a()
                .a(apiClient, deletedCodeMetadata)
                .a().b());
    }

    private ServerCode readCodeContent(com.google.android.gms.drive.d fileContents)
    {
        ServerCode serverCode = null;

        try
        {
            try (InputStreamReader reader = new InputStreamReader(fileContents.b()))
            {
                BufferedReader newReader = new BufferedReader(reader);
                // The mark lets the first line be logged and the reader rewound, so Gson parses
                // from the start. A first line beyond 1,000,000 chars makes reset fail, and the
                // method returns null.
                newReader.mark(1000000);
                Log.d(getClass().getSimpleName(), newReader.readLine());
                newReader.reset();
                serverCode = gson.fromJson(newReader, ServerCode.class);
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "writeCodeContent failed!", e);
            return null;
        }
        finally
        {
            // The contents are released whether parsing succeeds or not.
            fileContents.a(apiClient);
        }

        return serverCode;
    }

    private void writeCodeContent(Code code, com.google.android.gms.drive.d fileContents)
    {
        ServerCode serverCode = new ServerCode();
        serverCode.name = code.name;
        serverCode.code = code.code;
        serverCode.codeExtras = code.codeExtras;
        serverCode.service = ServiceRegistry.extractPrefix(code.service);
        serverCode.position = code.position;
        serverCode.notes = code.notes;
        serverCode.archived = code.archived;

        try
        {
            try (OutputStreamWriter writer = new OutputStreamWriter(fileContents.c()))
            {
                gson.toJson(serverCode, writer);
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "writeCodeContent failed!", e);
            fileContents.a(apiClient);
        }
    }

    /**
     * Passes moveTo the same remote d() time that syncFiles compares local.lastModified against,
     * so the next sync sees equal times and leaves the code alone.
     */
    private void touchLocalCode(long id, com.google.android.gms.drive.e file)
    {
        com.google.android.gms.drive.h.a_2 touchResult = file
                .a(apiClient)
                .a();

        if(checkStatus("touchLocalCode", touchResult.b()))
        {
            j updatedMetadata = touchResult.a();
            long remoteDate = updatedMetadata.d().getTime();
            codeRepository.moveTo(id, remoteDate);
        }
    }

    /**
     * Returns null when the query fails. Each entry holds the code, service, file id and both
     * dates.
     */
    private ArrayList<CodeEntry> getDeletedCodes()
    {
        com.google.android.gms.drive.c.b_2 result = appFolder
                .a(apiClient, deletedCodesQuery)
                .a();

        try
        {
            if(checkStatus("getDeletedCodes", result.b()))
            {
                k remoteCodes = result.c();
                int size = remoteCodes.b();
                ArrayList<CodeEntry> deletedCodes = new ArrayList<>(size);

                for(int index = 0; index < size; ++ index)
                {
                    j metadata = remoteCodes.b(index);
                    String code = metadata.b().get(CODE_KEY);
                    String service = metadata.b().get(SERVICE_KEY);
                    String fileId = metadata.c().b();
                    Date startDate = metadata.a();
                    Date date = metadata.d();
                    CodeEntry deleted = new CodeEntry(code, service, fileId, startDate, date);
                    deletedCodes.add(deleted);
                }

                return deletedCodes;
            }
        }
        finally
        {
            result.a();
        }

        return null;
    }

    /**
     * The metadata is updated first. The contents are fetched as a new local code only if that
     * succeeds.
     */
    private boolean restoreDeletedCode(CodeEntry local)
    {
        com.google.android.gms.drive.e file = DriveId.a(local.name).a();
        Log.i(TAG, "Restoring deleted remote code: " + local);

        Status updateStatus = file
                .a(apiClient, restoreMetadata)
                .a().b();

        if(checkStatus("restoreDeletedCode", updateStatus))
        {
            retrieveRemoteCode(-1, file, local.startDate, local.date);
            return true;
        }

        return false;
    }

    /**
     * lastSyncTime comes from the lastSync file's d(), the same source as the remote times
     * compared in syncFiles. If the file is missing, it is created and this recurses; with
     * changes, it is touched and this recurses. Recursive calls pass false, so the touch happens
     * at most once. On failure lastSyncTime keeps its old value.
     */
    private boolean computeLastSync(boolean hasChanges)
    {
        com.google.android.gms.drive.c.b_2 result = appFolder
                .a(apiClient, lastSyncQuery)
                .a();

        try
        {
            if(!checkStatus("computeLastSync", result.b()))
                return false;

            k remoteCodes = result.c();
            int size = remoteCodes.b();

            if(size == 0)
            {
                Log.i(TAG, "No lastSync file found, creating one");
                return checkStatus("computeLastSync", appFolder.a(apiClient, lastSyncMetadata, null).a().b())
                    && computeLastSync(false);
            }

            // Only the first match is used if several lastSync files exist.
            j lastSync = remoteCodes.b(0);

            if(hasChanges)
            {
                Log.i(TAG, "There is local changes, touching lastSync file");
                lastSync.c().a().a(apiClient, lastSyncMetadata).a();
                return computeLastSync(false);
            }

            lastSyncTime = lastSync.d().getTime();
            Log.i(TAG, "lastSync at " + lastSyncTime);
        }
        finally
        {
            result.a();
        }

        return true;
    }

    private void showToast(int message, String code)
    {
        // Toasts appear only while the app is in the foreground.
        if(Application.isInForeground(this))
            AppUtils.showToast(this, getString(message, code));
    }

    private static class SyncReceiver extends BroadcastReceiver implements Handler.Callback
    {
        /**
         * Bound to the looper of the thread that constructs the receiver. Constructing it on a
         * thread without a Looper throws.
         */
        private final Handler handler = new Handler(this);

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Throttles sync requests
            handler.removeMessages(0);
            // Each broadcast replaces the pending message, so a burst ends in one requestCodesSync
            // 10 s after the last broadcast.
            handler.sendMessageDelayed(Message.obtain(handler, 0, context), 10000);
        }

        @Override
        public boolean handleMessage(Message message)
        {
            requestCodesSync((Context)message.obj, null);
            return true;
        }
    }
}
