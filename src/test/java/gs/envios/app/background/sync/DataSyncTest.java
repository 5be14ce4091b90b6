/*
 * Exercises data sync against a file-based remote app folder. Each remote code is a pair of files
 * sharing an id: a .properties file with metadata and a .content file with the code's JSON. signIn
 * goes through the settings switch and the account screen, and syncNow advances the main looper
 * past the sync throttle and runs the DataSyncService job. remoteCodes, content, writeRemote and
 * addRemote read and edit the folder the way another device would, and setUp clears enqueued work
 * and injects CodeDao through a holder.
 */
package gs.envios.app.background.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.SignInStandInActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import gs.envios.app.AppTest;
import gs.envios.app.Application;
import gs.envios.app.ConfigActivity;
import gs.envios.app.SettingsTest;
import gs.envios.app.db.CodeDao;
import gs.envios.app.model.Code;
import gs.envios.app.ww.R;

/** The settings' sync switch, the two-way merge with the Drive stand-in and the restore screen. */
@Config(shadows = EnqueuedWork.class)
public class DataSyncTest extends AppTest {
    /**
     * Holder object for Application.inject; setUp copies its injected CodeDao into the codes
     * field.
     */
    static class Injected {
        @Inject CodeDao codes;
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private CodeDao codes;
    /** The Drive stand-in's app folder (its default place). */
    private File drive;

    @Before
    public void setUp() {
        EnqueuedWork.clear();
        Injected injected = new Injected();
        Application.inject(injected);
        codes = injected.codes;
        drive = new File(app.getFilesDir(), "drive-appfolder");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings, turns sync on and signs in on the account screen like a user. */
    private static ConfigActivity signIn() {
        ConfigActivity settings = SettingsTest.openSettings().get();
        SettingsTest.click(settings, R.string.config_datasync_enabled_key);
        // Turning sync on starts an activity for result. The test plays it by building
        // SignInStandInActivity with the same intent, pressing button1, and delivering that
        // activity's result code and data back to the settings.
        ShadowActivity.IntentForResult resolution = shadowOf(settings).getNextStartedActivityForResult();
        Activity account = Robolectric.buildActivity(SignInStandInActivity.class, resolution.intent).setup().get();
        account.findViewById(android.R.id.button1).performClick();
        assertTrue(account.isFinishing());
        shadowOf(settings).receiveResult(resolution.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        idle();
        return settings;
    }

    /** Lets the throttled sync request fire and runs the job it enqueued. */
    private static void syncNow() throws Exception {
        // The sync request is throttled, so the clock is advanced 11 s for it to post. The assert
        // then requires that at least one sync job ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(EnqueuedWork.run(DataSyncService.class) > 0);
        idle();
    }

    private Code stored(String code) {
        return codes.findByCodeAndService(code, "dhl");
    }

    /** The app folder's code files (metadata), by code. */
    private Map<String, Properties> remoteCodes() throws IOException {
        Map<String, Properties> files = new HashMap<>();
        // Only metadata files are listed; content reads the matching .content file.
        for (File file : drive.listFiles((dir, name) -> name.endsWith(".properties"))) {
            Properties meta = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                meta.load(in);
            }
            // id is the file name without its extension. It is kept in the metadata so content and
            // writeRemote can find the file pair, and writeRemote removes it again before storing.
            meta.setProperty("id", file.getName().replace(".properties", ""));
            // Only files typed as code are kept, keyed by their code; a second file with the same
            // code replaces the first in the map.
            if ("code".equals(meta.getProperty("custom.1.type")))
                files.put(meta.getProperty("custom.1.code"), meta);
        }
        return files;
    }

    private JsonObject content(Properties meta) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(drive, meta.getProperty("id") + ".content").toPath());
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** What another device does to a file: new metadata and contents (null keeps them), modified later. */
    private void writeRemote(String id, Properties meta, String json, long modified) throws IOException {
        drive.mkdirs();
        meta.remove("id");
        // modified is in milliseconds; passing a value later than the last sync makes the remote
        // side the newer one.
        meta.setProperty("modifiedDate", Long.toString(modified));
        try (OutputStream out = new FileOutputStream(new File(drive, id + ".properties"))) {
            meta.store(out, null);
        }
        // A null json leaves the existing .content file in place.
        if (json != null)
            Files.write(new File(drive, id + ".content").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** A code file another device uploaded. */
    private void addRemote(String id, String code, String name, boolean deleted, long modified) throws IOException {
        Properties meta = new Properties();
        meta.setProperty("title", "code-" + code + "-dhl");
        meta.setProperty("mimeType", "application/json");
        // The created time is one second before the modified time.
        meta.setProperty("createdDate", Long.toString(modified - 1000));
        meta.setProperty("custom.1.flavor", "worldwide");
        meta.setProperty("custom.1.type", "code");
        meta.setProperty("custom.1.code", code);
        meta.setProperty("custom.1.service", "dhl");
        if (deleted)
            meta.setProperty("custom.1.deleted", "deleted");
        writeRemote(id, meta, "{\"code\":\"" + code + "\",\"name\":\"" + name + "\",\"service\":\"dhl\",\"notes\":\"n\"}", modified);
    }

    @Test
    public void syncSwitchSignsInUploadsCodesAndSignsOut() throws Exception {
        long id = codes.insert(-1, "Gift", "JD014600006281112345", null, "dhl", "for mum");
        ConfigActivity settings = signIn();
        CheckBoxPreference sync = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.config_datasync_enabled_key));
        assertTrue(sync.isChecked());

        syncNow();
        Properties remote = remoteCodes().get("JD014600006281112345");
        JsonObject json = content(remote);
        assertEquals("Gift", json.get("name").getAsString());
        assertEquals("for mum", json.get("notes").getAsString());
        assertEquals("dhl", json.get("service").getAsString());
        // After the upload, the local updated time equals the remote modifiedDate.
        assertEquals(Long.parseLong(remote.getProperty("modifiedDate")), codes.findById(id).updated.getTime());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("lastSync", -1) > 0);

        // Switching sync off asks for confirmation. The positive button turns sync off and signs
        // the account out.
        SettingsTest.click(settings, R.string.config_datasync_enabled_key);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(sync.isChecked());
        assertNull(SignInStandInActivity.getAccount(app));
    }

    @Test
    public void syncMergesTheChangesOfBothSides() throws Exception {
        long kept = codes.insert(-1, "Kept", "JD01", null, "dhl", null);
        long gone = codes.insert(-1, "Gone here", "JD02", null, "dhl", null);
        long edited = codes.insert(-1, "Edited there", "JD03", null, "dhl", null);
        codes.insert(-1, "Deleted there", "JD04", null, "dhl", null);
        signIn();
        syncNow();
        assertEquals(4, remoteCodes().size());

        // The short sleep puts the local edits after the first sync's time.
        Thread.sleep(5);
        codes.insert(kept, "Kept renamed", "JD01", null, "dhl", null);
        codes.delete(gone);
        // One minute ahead, so the remote edits are newer than anything local.
        long later = System.currentTimeMillis() + 60000;
        Map<String, Properties> remote = remoteCodes();
        writeRemote(remote.get("JD03").getProperty("id"), remote.get("JD03"),
                "{\"code\":\"JD03\",\"name\":\"Renamed there\",\"service\":\"dhl\",\"position\":3}", later);
        Properties deleted = remote.get("JD04");
        deleted.setProperty("custom.1.deleted", "deleted");
        writeRemote(deleted.getProperty("id"), deleted, null, later);
        addRemote("fromtablet", "JD05", "From the tablet", false, later);
        ShadowToast.reset();
        syncNow();

        // Each side's change wins where the other side did not change: the local rename of JD01,
        // the local delete of JD02 (now flagged deleted remotely), the remote rename and position
        // of JD03, the remote delete of JD04 and the remote add of JD05. That leaves 3 local
        // codes: JD01, JD03 and JD05.
        remote = remoteCodes();
        assertEquals("Kept renamed", content(remote.get("JD01")).get("name").getAsString());
        assertNotNull(remote.get("JD02").getProperty("custom.1.deleted"));
        assertEquals("Renamed there", codes.findById(edited).name);
        assertEquals(3, codes.findById(edited).position);
        assertNull(stored("JD04"));
        assertEquals("From the tablet", stored("JD05").name);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.datasync_code_updated, "JD03")));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.datasync_code_deleted, "JD04")));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.datasync_code_added, "JD05")));
        assertEquals(3, codes.getAll().size());
    }

    @Test
    public void restoreListsDeletedCodesNewestFirstAndRestoresTheChosen() throws Exception {
        long now = System.currentTimeMillis();
        // Both codes are flagged deleted remotely, JD11 two hours ago (7,200,000 ms) and JD12 one
        // hour ago (3,600,000 ms).
        addRemote("older", "JD11", "Older parcel", true, now - 7200000);
        addRemote("newer", "JD12", "Newer parcel", true, now - 3600000);
        ConfigActivity settings = signIn();
        SettingsTest.click(settings, R.string.config_datasync_restore_key);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        RestoreCodesActivity restore = Robolectric.buildActivity(RestoreCodesActivity.class, intent).setup().get();
        ActionBar bar = restore.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        RecyclerView list = restore.findViewById(R.id.recycler);
        // Polls for up to 10 s, running sync jobs, until the deleted codes fill the list.
        for (long end = System.currentTimeMillis() + 10000; list.getAdapter().getItemCount() == 0; Thread.sleep(20)) {
            assertTrue("the deleted codes never showed", System.currentTimeMillis() < end);
            EnqueuedWork.run(DataSyncService.class);
            idle();
        }
        // Measuring and laying out the list creates view holders, which
        // findViewHolderForAdapterPosition needs.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        // Newest first: JD12, deleted an hour ago, comes before JD11.
        assertEquals("JD12", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.code)).getText().toString());
        // a tap while select all rebinds the list is let go
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        shadowOf(restore).clickMenuItem(R.id.selectAll);
        newest.performClick();
        // After select none, nothing is chosen and restore is disabled; tapping the second row,
        // JD11, enables it.
        shadowOf(restore).clickMenuItem(R.id.selectNone);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertFalse(restore.findViewById(R.id.restore).isEnabled());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(restore.findViewById(R.id.restore).isEnabled());
        restore.findViewById(R.id.restore).performClick();
        assertTrue(restore.isFinishing());

        // Running the sync job restores JD11 locally and clears its remote deleted flag, while
        // JD12, which was not chosen, stays absent.
        EnqueuedWork.run(DataSyncService.class);
        assertEquals("Older parcel", stored("JD11").name);
        assertNull(stored("JD12"));
        assertNull(remoteCodes().get("JD11").getProperty("custom.1.deleted"));
    }

    @Test
    public void restoreWithoutSyncShowsNothingToRestoreInsteadOfWaiting() throws Exception {
        ConfigActivity settings = SettingsTest.openSettings().get();
        SettingsTest.click(settings, R.string.config_datasync_restore_key);
        RestoreCodesActivity restore = Robolectric.buildActivity(RestoreCodesActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        View empty = restore.findViewById(R.id.empty);
        // Without sign-in the screen must show its empty view within 10 s, running any sync work
        // meanwhile.
        for (long end = System.currentTimeMillis() + 10000; !empty.isShown(); Thread.sleep(20)) {
            assertTrue("the restore screen kept waiting", System.currentTimeMillis() < end);
            EnqueuedWork.run(DataSyncService.class);
            idle();
        }
    }
}
