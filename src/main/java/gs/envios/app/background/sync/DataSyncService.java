/*
 * Keeps the local code table in two-way sync with JSON files in the Google Drive app folder, and
 * tags each file with private flavor, type, code and service properties. The static helpers queue
 * intents as DATA_SYNC jobs, and a local broadcast receiver merges bursts of sync requests into a
 * single job. handleIntent connects the client, stores the app folder in a shared field, then runs
 * a full sync, lists remote files marked deleted, or restores chosen ones. A remote deletion is a
 * "deleted" property, not file removal. The modified date of a lastSync marker file, kept in
 * preferences across service instances, tells a remote-only file that is new apart from one
 * deleted locally.
 */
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
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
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
     * The code and service properties together form the key that matches a remote file to a local
     * code; see getRemoteCodes.
     */
    private static final CustomPropertyKey FLAVOR_KEY = new CustomPropertyKey("flavor", CustomPropertyKey.PRIVATE);
    private static final CustomPropertyKey TYPE_KEY = new CustomPropertyKey("type", CustomPropertyKey.PRIVATE);
    private static final CustomPropertyKey CODE_KEY = new CustomPropertyKey("code", CustomPropertyKey.PRIVATE);
    private static final CustomPropertyKey SERVICE_KEY = new CustomPropertyKey("service", CustomPropertyKey.PRIVATE);
    /**
     * A file counts as deleted when this property is present; its value is just the key name, and
     * only the key's presence is tested.
     */
    private static final CustomPropertyKey DELETED_KEY = new CustomPropertyKey("deleted", CustomPropertyKey.PRIVATE);

    private static final Query lastSyncQuery = new Query.Builder()
            .addFilter(Filters.eq(FLAVOR_KEY, "worldwide"))
            .addFilter(Filters.eq(TYPE_KEY, "lastSync"))
            .build();

    /**
     * The builder is kept so deletedCodesQuery can add a filter to it. Static fields initialize in
     * textual order, so codesQuery is built before the deleted filter is added and matches every
     * code file, deleted or not.
     */
    private static final Query.Builder codesBaseQuery = new Query.Builder()
            .addFilter(Filters.eq(FLAVOR_KEY, "worldwide"))
            .addFilter(Filters.eq(TYPE_KEY, "code"))
            .addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/json"));

    private static final Query codesQuery = codesBaseQuery.build();

    /**
     * addFilter extends the shared builder, so this query matches only code files that carry the
     * deleted property.
     */
    private static final Query deletedCodesQuery = codesBaseQuery
            .addFilter(Filters.eq(DELETED_KEY, DELETED_KEY.getKey()))
            .build();

    /**
     * Used for both file creation and content commits, so on a conflict the content written by
     * this device replaces the remote version.
     */
    private static final ExecutionOptions newFileOptions = new ExecutionOptions.Builder()
            .setConflictStrategy(ExecutionOptions.CONFLICT_STRATEGY_OVERWRITE_REMOTE)
            .build();

    /**
     * Used to create the marker file and again in computeLastSync to touch it, so its modified
     * date moves to the time of the sync.
     */
    private static final MetadataChangeSet lastSyncMetadata = new MetadataChangeSet.Builder()
            .setCustomProperty(FLAVOR_KEY, "worldwide")
            .setCustomProperty(TYPE_KEY, "lastSync")
            .build();

    /**
     * Soft delete: the file stays in the folder, so getDeletedCodes can still list it and
     * restoreDeletedCode can bring it back.
     */
    private static final MetadataChangeSet deletedCodeMetadata = new MetadataChangeSet.Builder()
            .setCustomProperty(DELETED_KEY, DELETED_KEY.getKey())
            .build();

    /**
     * Removes the deleted mark; updateRemoteCode and restoreDeletedCode both use it to revive a
     * file.
     */
    private static final MetadataChangeSet restoreMetadata = new MetadataChangeSet.Builder()
            .deleteCustomProperty(DELETED_KEY)
            .build();

    private GoogleApiClient apiClient;
    private SharedPreferences preferences;

    /**
     * -1 when no sync has been recorded, so every unmatched, undeleted remote file counts as newer
     * and is fetched rather than deleted.
     */
    private long lastSyncTime;

    @Inject
    private Gson gson;
    @Inject
    private Logger errorReporter;
    @Inject
    private CodeDao codeRepository;
    /**
     * Set at the start of each handled intent, before any helper that reads it runs.
     */
    private DriveFolder appFolder;

    public DataSyncService()
    {
        super(JobDispatcher.JobType.DATA_SYNC);
    }

    /**
     * Listens for the sync, metadata-changed and deleted actions, then sends one sync broadcast so
     * a sync follows registration. Each call registers another receiver instance. It must run on a
     * thread with a Looper, because SyncReceiver builds its Handler at construction.
     */
    public static void registerReceiver(Context context)
    {
        IntentFilter filter = new IntentFilter("gs.envios.app.ww.ACTION_SYNC_CODES");
        filter.addAction("gs.envios.app.ww.ACTION_CODE_META_CHANGED");
        filter.addAction("gs.envios.app.ww.ACTION_CODE_DELETED");

        LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(context);

        broadcast.registerReceiver(new SyncReceiver(), filter);
        sendSyncBroadcast(broadcast);
    }

    /**
     * Goes through the ten-second throttle in SyncReceiver instead of starting the job directly.
     */
    public static void requestSync(Context context)
    {
        sendSyncBroadcast(LocalBroadcastManager.getInstance(context));
    }

    private static void sendSyncBroadcast(LocalBroadcastManager broadcast)
    {
        broadcast.sendBroadcast(new Intent("gs.envios.app.ww.ACTION_SYNC_CODES"));
    }

    /**
     * Starts the job at once, with no throttle. The callback may be null, as SyncReceiver passes;
     * sendResult then sends nothing. On completion the callback receives 1 if anything on Drive
     * changed, else 0.
     */
    public static void requestCodesSync(Context context, ResultReceiver callback)
    {
        Intent intent = new Intent(context, DataSyncService.class)
                .setAction("gs.envios.app.ww.ACTION_SYNC_CODES")
                .putExtra("result", callback);

        JobDispatcher.startJob(context, JobDispatcher.JobType.DATA_SYNC, intent);
    }

    /**
     * On success the callback receives -1 and a Bundle whose "result" entry is an ArrayList of
     * CodeEntry. On a failed connection or exception it receives 0.
     */
    public static void requestDeletedCodes(Context context, ResultReceiver callback)
    {
        Intent intent = new Intent(context, DataSyncService.class)
                .setAction("gs.envios.app.ww.ACTION_GET_DELETED_CODES")
                .putExtra("result", callback);

        JobDispatcher.startJob(context, JobDispatcher.JobType.DATA_SYNC, intent);
    }

    /**
     * The intersection bound lets the list go into the intent as a Serializable extra. No result
     * is reported back.
     */
    public static <U extends List<CodeEntry> & Serializable> void restoreCodes(Context context, U codes)
    {
        Intent intent = new Intent(context, DataSyncService.class)
                .setAction("gs.envios.app.ww.ACTION_RESTORE_CODES")
                .putExtra("codes", codes);

        JobDispatcher.startJob(context, JobDispatcher.JobType.DATA_SYNC, intent);
    }

    /**
     * The context itself acts as the Context, the connection callback and the failure listener.
     */
    public static <U extends Context & GoogleApiClient.ConnectionCallbacks & GoogleApiClient.OnConnectionFailedListener> GoogleApiClient createApiClient(U context)
    {
        return buildApiClient(context, context, context);
    }

    /**
     * Listeners passed as null are simply not registered; onCreate does this and relies on
     * blockingConnect instead.
     */
    public static GoogleApiClient buildApiClient(Context context,
            GoogleApiClient.ConnectionCallbacks connectionCallback,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener)
    {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_APPFOLDER);

        if(connectionCallback != null)
            builder.addConnectionCallbacks(connectionCallback);

        if(connectionFailedListener != null)
            builder.addOnConnectionFailedListener(connectionFailedListener);

        return builder.build();
    }

    /**
     * Logs the failing step's label with the status code and returns false, so callers can chain
     * the check in conditions.
     */
    private static boolean checkStatus(String context, Status status)
    {
        if(!status.isSuccess())
        {
            Log.e(TAG, context + " failed: " + status.getStatusCode());
            return false;
        }

        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // connect only starts the connection; handleIntent blocks until it completes.
        apiClient = buildApiClient(this, null, null);
        apiClient.connect();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to -1 when no sync time was ever saved.
        lastSyncTime = preferences.getLong("lastSync", -1);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        apiClient.disconnect();
        // Stores the value computeLastSync last read, so the next service instance starts from it.
        preferences.edit().putLong("lastSync", lastSyncTime).apply();
    }

    @Override
    protected void handleIntent(Intent intent, String action)
    {
        // Waits for the connection begun in onCreate; if it still fails, the check below ends the
        // request.
        apiClient.blockingConnect();

        // On this path a waiting ResultReceiver gets 0 and no result, so it stops waiting.
        if(!apiClient.isConnected())
        {
            Log.e(TAG, "DataSync is not enabled!");
            // A waiting ResultReceiver gets 0 and no result on this path, so it stops waiting.
            sendResult(intent, 0, null);
            return;
        }

        // Fetched once per intent and shared through the field with syncFiles, getDeletedCodes and
        // computeLastSync.
        appFolder = Drive.DriveApi.getAppFolder(apiClient);

        switch(action)
        {
            // The result goes out in finally, so the callback hears back even when syncFiles
            // throws; the exception still propagates after it is sent.
            case "gs.envios.app.ww.ACTION_SYNC_CODES":
                boolean changes = false;

                try
                {
                    changes |= syncFiles();

                }
                finally
                {
                    sendResult(intent, changes ? 1 : 0, null);
                }
                break;

            case "gs.envios.app.ww.ACTION_GET_DELETED_CODES":
                Bundle result = null;

                try
                {
                    // If the query fails, getDeletedCodes returns null, so the Bundle holds null
                    // under "result" and -1 is still sent.
                    ArrayList<CodeEntry> deleted = getDeletedCodes();
                    result = new Bundle(1);
                    result.putSerializable("result", deleted);
                }
                catch(Throwable e)
                {
                    // Reports 0 before rethrowing so the caller is not left waiting; result is
                    // still null at this point.
                    sendResult(intent, 0, result);
                    throw e;
                }

                sendResult(intent, -1, result);
                break;

            case "gs.envios.app.ww.ACTION_RESTORE_CODES":
                // Each entry is handled in turn. A false return from restoreDeletedCode does not
                // stop the loop, an exception does, and no result is sent.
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
        // The callback is an optional extra; only requestCodesSync and requestDeletedCodes put one
        // in the intent.
        ResultReceiver callback = intent.getParcelableExtra("result");

        if(callback != null)
            callback.send(resultCode, result);
    }

    private boolean syncFiles()
    {
        Log.i(TAG, "synching Drive files...");

        // Asks Drive to refresh its local view first, so the query below sees recent remote
        // changes.
        Drive.DriveApi.requestSync(apiClient).await();

        DriveApi.MetadataBufferResult result = appFolder
                .queryChildren(apiClient, codesQuery)
                .await();

        try
        {
            // Null only when the query status failed; nothing is then changed locally or remotely.
            Map<CodeKey, Metadata> remoteCodes = getRemoteCodes(result);

            if(remoteCodes == null)
            {
                Log.e(TAG, "Failed to retrive remote codes");
                return false;
            }

            boolean changes = false;

            for(Code local: codeRepository.getAll())
            {
                CodeKey localId = new CodeKey(local);

                try
                {
                    // Removing each match leaves only remote-only files in the map for the second
                    // loop. If local is newer, it is uploaded. If remote is newer, the local row
                    // is deleted when the file is marked deleted and refetched otherwise. Equal
                    // times do nothing. Example: local.updated 10:05 against remote 10:00 updates
                    // the file. Times match after touchLocalCode or a fetch copies the remote
                    // modified date.
                    Metadata remote = remoteCodes.remove(localId);

                    if(remote == null)
                    {
                        Log.i(TAG, "Uploading new code: " + localId);
                        // No remote file carries this code and service pair yet.
                        changes |= uploadNewCode(appFolder, local);
                    }
                    else if(local.updated.after(remote.getModifiedDate()))
                    {
                        Log.i(TAG, "Updating code: " + localId);
                        // updateRemoteCode also clears the deleted mark, so a local edit newer
                        // than a remote deletion revives the file.
                        changes |= updateRemoteCode(local, remote);
                    }
                    else if(local.updated.before(remote.getModifiedDate()))
                    {
                        if(remote.getCustomProperties().containsKey(DELETED_KEY))
                        {
                            Log.i(TAG, "Deleting local code: " + localId);
                            deleteLocalCode(local);
                        }
                        else
                        {
                            Log.i(TAG, "Fetching updated code: " + localId);
                            // Passing the existing local.id overwrites that row, and the toast
                            // reports an update rather than an addition.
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
                    // Failures are per code: they are logged and reported, and the loop goes on
                    // with the next code.
                    reportSyncError(localId, e);
                }
            }

            for(Map.Entry<CodeKey, Metadata> remote: remoteCodes.entrySet())
            {
                CodeKey remoteId = remote.getKey();

                try
                {
                    Metadata remoteData = remote.getValue();

                    if(!remoteData.getCustomProperties().containsKey(DELETED_KEY))
                    {
                        // A file modified after the last sync was created or changed elsewhere and
                        // is fetched as a new code. An older one existed at the last sync but has
                        // no local row, so it was deleted here and gets marked deleted. Example:
                        // lastSyncTime 1000 and modified 1500 means fetch; modified 800 means mark
                        // deleted.
                        if(lastSyncTime < remoteData.getModifiedDate().getTime())
                        {
                            Log.i(TAG, "Fetching missing remote code: " + remoteId);
                            // Fetches do not set changes; only writes to Drive count, so the flag
                            // means "remote data changed".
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

            // Runs after both loops, so a touch of the marker file comes after every remote write
            // of this sync; its return value is ignored.
            computeLastSync(changes);
            return changes;
        }
        finally
        {
            result.release();
        }
    }

    private void reportSyncError(CodeKey remoteId, Throwable e)
    {
        Log.e(TAG, "Sync code failed: key=" + remoteId, e);
        // Sends the exception to the injected Logger as well as to logcat.
        errorReporter.logException(e);
    }

    /**
     * Maps each code file by its code and service properties. If two files share a key, the later
     * one in the buffer replaces the earlier. The Metadata objects come from the buffer, which
     * syncFiles releases only after both loops.
     */
    private Map<CodeKey, Metadata> getRemoteCodes(DriveApi.MetadataBufferResult result)
    {
        Status status = result.getStatus();

        if(checkStatus("getRemoteCodes", status))
        {
            MetadataBuffer remoteCodes = result.getMetadataBuffer();
            int size = remoteCodes.getCount();
            Map<CodeKey, Metadata> map = new HashMap<>(size);

            for(int index = 0; index < size; ++ index)
            {
                Metadata metadata = remoteCodes.get(index);
                String code = metadata.getCustomProperties().get(CODE_KEY);
                String service = metadata.getCustomProperties().get(SERVICE_KEY);
                map.put(new CodeKey(code, service), metadata);
            }

            return map;
        }

        return null;
    }

    /**
     * Returns true only when the file was created. The title and the service property use
     * ServiceRegistry.extractPrefix, the same short name writeCodeContent stores, so
     * getRemoteCodes rebuilds the same key.
     */
    private boolean uploadNewCode(DriveFolder appFolder, Code local)
    {
        DriveApi.DriveContentsResult fileResult = Drive.DriveApi
                .newDriveContents(apiClient)
                .await();

        if(checkStatus("createRemoteCode", fileResult.getStatus()))
        {
            DriveContents fileContents = fileResult.getDriveContents();
            writeCodeContent(local, fileContents);

            String shortName = ServiceRegistry.extractPrefix(local.service);

            DriveFolder.DriveFileResult createResult = appFolder
                    .createFile(apiClient, new MetadataChangeSet.Builder()
                            .setTitle("code-" + local.code + "-" + shortName)
                            .setMimeType("application/json")
                            .setCustomProperty(FLAVOR_KEY, "worldwide")
                            .setCustomProperty(TYPE_KEY, "code")
                            .setCustomProperty(CODE_KEY, local.code)
                            .setCustomProperty(SERVICE_KEY, shortName)
                            .build(), fileContents, newFileOptions)
                    .await();

            if(checkStatus("createRemoteCode", createResult.getStatus()))
            {
                DriveFile file = createResult.getDriveFile();
                // Copies the new file's modified date into the local row so the next sync sees
                // equal times.
                touchLocalCode(local.id, file);
                return true;
            }
        }

        return false;
    }

    /**
     * Overwrites the file's content and returns true only if the commit succeeded. Null metadata
     * leaves properties untouched; restoreMetadata is passed only when the file carries the
     * deleted mark.
     */
    private boolean updateRemoteCode(Code local, Metadata remote)
    {
        DriveFile file = remote.getDriveId().asDriveFile();

        DriveApi.DriveContentsResult fileResult = file
                .open(apiClient, DriveFile.MODE_WRITE_ONLY, null)
                .await();

        if(checkStatus("updateRemoteCode", fileResult.getStatus()))
        {
            DriveContents fileContents = fileResult.getDriveContents();
            writeCodeContent(local, fileContents);

            MetadataChangeSet metadata = remote.getCustomProperties().containsKey(DELETED_KEY)
                    ? restoreMetadata
                    : null;

            Status saveStatus = fileContents.commit(apiClient, metadata, newFileOptions).await();

            if(checkStatus("updateRemoteCode", saveStatus))
            {
                // Aligns local.updated with the committed file's modified date, as uploadNewCode
                // does.
                touchLocalCode(local.id, file);
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the remote created and modified dates as the local start and updated times. The local
     * row then matches the remote modified date, and the next sync takes no action. Callers ignore
     * the returned id.
     */
    private long fetchRemoteCode(long id, Metadata remote)
    {
        return retrieveRemoteCode(id, remote.getDriveId().asDriveFile(), remote.getCreatedDate(), remote.getModifiedDate());
    }

    /**
     * Returns the saved row id, or the given id unchanged when the file cannot be opened or
     * parsed. An id of -1 asks for a new row.
     */
    private long retrieveRemoteCode(long id, DriveFile file, Date startDate, Date date)
    {
        DriveApi.DriveContentsResult fileResult = file
                .open(apiClient, DriveFile.MODE_READ_ONLY, null)
                .await();

        if(checkStatus("retrieveRemoteCode", fileResult.getStatus()))
        {
            DriveContents fileContents = fileResult.getDriveContents();
            ServerCode serverCode = readCodeContent(fileContents);

            if(serverCode != null)
            {
                long savedId = codeRepository.insert(id,
                        serverCode.name, serverCode.code, serverCode.codeExtras, serverCode.service,
                        serverCode.archived, serverCode.position, serverCode.notes,
                        startDate.getTime(), date.getTime());

                // The toast is chosen from the id as passed in, before it is replaced by savedId.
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

    /**
     * Returns true when the deleted mark was applied; the file and its content stay on Drive.
     */
    private boolean deleteRemoteCode(Metadata remote)
    {
        return checkStatus("deleteRemoteCode", remote.getDriveId()
                .asDriveFile()
                .updateMetadata(apiClient, deletedCodeMetadata)
                .await().getStatus());
    }

    /**
     * Returns the parsed code, or null on any read or parse error. The contents are discarded in
     * every case, since they were opened read-only.
     */
    private ServerCode readCodeContent(DriveContents fileContents)
    {
        ServerCode serverCode = null;

        try
        {
            try (InputStreamReader reader = new InputStreamReader(fileContents.getInputStream()))
            {
                BufferedReader newReader = new BufferedReader(reader);
                // The mark lets the first line be logged and the stream rewound for Gson. If that
                // line exceeds the mark limit, reset throws and the method returns null.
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
            fileContents.discard(apiClient);
        }

        return serverCode;
    }

    /**
     * Copies the fields that sync compares into a ServerCode and writes it as JSON; the service is
     * stored as its short prefix. On failure the contents are discarded and only a log entry shows
     * it.
     */
    private void writeCodeContent(Code code, DriveContents fileContents)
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
            try (OutputStreamWriter writer = new OutputStreamWriter(fileContents.getOutputStream()))
            {
                gson.toJson(serverCode, writer);
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "writeCodeContent failed!", e);
            fileContents.discard(apiClient);
        }
    }

    /**
     * Passes setUpdated the same remote modified date that syncFiles compares local.updated against,
     * so the next sync sees equal times and leaves the code alone.
     */
    private void touchLocalCode(long id, DriveFile file)
    {
        // If this metadata read fails, the local time is left as it was, and the next sync
        // compares it against the new remote date.
        DriveResource.MetadataResult touchResult = file
                .getMetadata(apiClient)
                .await();

        if(checkStatus("touchLocalCode", touchResult.getStatus()))
        {
            Metadata updatedMetadata = touchResult.getMetadata();
            long remoteDate = updatedMetadata.getModifiedDate().getTime();
            codeRepository.setUpdated(id, remoteDate);
        }
    }

    /**
     * Lists files carrying the deleted mark, or returns null when the query fails. Each entry
     * keeps the encoded DriveId so restoreDeletedCode can find the file later. The buffer is
     * released before returning, so entries keep only values copied out of it.
     */
    private ArrayList<CodeEntry> getDeletedCodes()
    {
        DriveApi.MetadataBufferResult result = appFolder
                .queryChildren(apiClient, deletedCodesQuery)
                .await();

        try
        {
            if(checkStatus("getDeletedCodes", result.getStatus()))
            {
                MetadataBuffer remoteCodes = result.getMetadataBuffer();
                int size = remoteCodes.getCount();
                ArrayList<CodeEntry> deletedCodes = new ArrayList<>(size);

                for(int index = 0; index < size; ++ index)
                {
                    Metadata metadata = remoteCodes.get(index);
                    String code = metadata.getCustomProperties().get(CODE_KEY);
                    String service = metadata.getCustomProperties().get(SERVICE_KEY);
                    String fileId = metadata.getDriveId().encodeToString();
                    Date startDate = metadata.getCreatedDate();
                    Date date = metadata.getModifiedDate();
                    CodeEntry deleted = new CodeEntry(code, service, fileId, startDate, date);
                    deletedCodes.add(deleted);
                }

                return deletedCodes;
            }
        }
        finally
        {
            result.release();
        }

        return null;
    }

    /**
     * Returns true when the deleted mark was removed. The content is downloaded only after that,
     * as a new local row dated with the entry's stored created and modified times.
     */
    private boolean restoreDeletedCode(CodeEntry local)
    {
        DriveFile file = DriveId.decodeFromString(local.fileId).asDriveFile();
        Log.i(TAG, "Restoring deleted remote code: " + local);

        Status updateStatus = file
                .updateMetadata(apiClient, restoreMetadata)
                .await().getStatus();

        if(checkStatus("restoreDeletedCode", updateStatus))
        {
            retrieveRemoteCode(-1, file, local.startDate, local.date);
            return true;
        }

        return false;
    }

    /**
     * lastSyncTime comes from the lastSync file's modified date, the same source as the remote times
     * compared in syncFiles. If the file is missing, it is created and this recurses; with
     * changes, it is touched and this recurses. Recursive calls pass false, so the touch happens
     * at most once. On failure lastSyncTime keeps its old value.
     */
    private boolean computeLastSync(boolean hasChanges)
    {
        DriveApi.MetadataBufferResult result = appFolder
                .queryChildren(apiClient, lastSyncQuery)
                .await();

        try
        {
            if(!checkStatus("computeLastSync", result.getStatus()))
                return false;

            MetadataBuffer remoteCodes = result.getMetadataBuffer();
            int size = remoteCodes.getCount();

            if(size == 0)
            {
                Log.i(TAG, "No lastSync file found, creating one");
                return checkStatus("computeLastSync", appFolder.createFile(apiClient, lastSyncMetadata, null).await().getStatus())
                    && computeLastSync(false);
            }

            // If several marker files match, only the first in the buffer is read or touched.
            Metadata lastSync = remoteCodes.get(0);

            if(hasChanges)
            {
                Log.i(TAG, "There is local changes, touching lastSync file");
                lastSync.getDriveId().asDriveFile().updateMetadata(apiClient, lastSyncMetadata).await();
                return computeLastSync(false);
            }

            lastSyncTime = lastSync.getModifiedDate().getTime();
            Log.i(TAG, "lastSync at " + lastSyncTime);
        }
        finally
        {
            result.release();
        }

        return true;
    }

    private void showToast(int message, String code)
    {
        // Toasts only while the app is in the foreground; the code is formatted into the message
        // string.
        if(Application.isInForeground(this))
            AppUtils.showToast(this, getString(message, code));
    }

    /**
     * The Handler binds to the Looper of the thread that creates the receiver, and the delayed
     * message runs there.
     */
    private static class SyncReceiver extends BroadcastReceiver implements Handler.Callback
    {
        private final Handler handler = new Handler(this);

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Throttles sync requests
            handler.removeMessages(0);
            // Each broadcast cancels the pending message and posts a new one. Broadcasts at 0, 3
            // and 6 s give a single sync at 16 s, using the context of the last one.
            handler.sendMessageDelayed(Message.obtain(handler, 0, context), 10000);
        }

        @Override
        public boolean handleMessage(Message message)
        {
            // A sync started this way reports no result, because the callback is null.
            requestCodesSync((Context)message.obj, null);
            return true;
        }
    }
}
