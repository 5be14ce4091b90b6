// Stand-in plumbing for the Google Drive app folder (no library class): keeps the app folder's files in
// a local folder, named by the Java system property "envios.drive.dir" (default: the app's files dir +
// "/drive-appfolder"). Each file is <id>.properties (title, mimeType, createdDate, modifiedDate in epoch
// ms, custom.<visibility>.<key> = value) plus <id>.content (its bytes); the DriveId is "DriveId:<id>".
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

final class LocalDriveStore {

    static final String DIR_PROPERTY = "envios.drive.dir";
    static final String DEFAULT_DIR = "drive-appfolder";

    private static final String META = ".properties";
    private static final String CONTENT = ".content";
    private static final String TITLE = "title";
    /** Also the name SearchableField.MIME_TYPE filters on. */
    private static final String MIME_TYPE = "mimeType";
    private static final String CREATED = "createdDate";
    private static final String MODIFIED = "modifiedDate";
    private static final String CUSTOM = "custom.";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    // status codes as the real API numbers them
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int INTERNAL_ERROR = 8;
    private static final int DEVELOPER_ERROR = 10;
    private static final int RESOURCE_NOT_AVAILABLE = 1502;

    /** One lock for all folders: the sync service and the screens may use the store at once. */
    private static final Object LOCK = new Object();
    private static long lastStamp;

    private final File folder;

    private LocalDriveStore(File folder) {
        this.folder = folder;
    }

    /** The store for a connected client, or null when the client is not connected. */
    static LocalDriveStore of(GoogleApiClient client) {
        if (client == null || !client.isConnected())
            return null;
        String dir = System.getProperty(DIR_PROPERTY);
        File folder = dir != null && !dir.trim().isEmpty()
                ? new File(dir.trim())
                : new File(client.getContext().getFilesDir(), DEFAULT_DIR);
        return new LocalDriveStore(folder);
    }

    static Status ok() {
        return new Status(0);
    }

    static Status notConnected() {
        return new Status(SIGN_IN_REQUIRED, "GoogleApiClient is not connected");
    }

    static Status notFound(DriveId id) {
        return new Status(RESOURCE_NOT_AVAILABLE, "No such file: " + id);
    }

    static Status misuse(String message) {
        return new Status(DEVELOPER_ERROR, message);
    }

    static Status failure(IOException ex) {
        return new Status(INTERNAL_ERROR, String.valueOf(ex));
    }

    /** A strictly increasing time, so every change gets a modified date later than the one before. */
    private static long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    /** The metadata of the files matching the query, oldest first. */
    List<Metadata> query(Query query) throws IOException {
        synchronized (LOCK) {
            List<Metadata> matches = new ArrayList<>();
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    if (!name.endsWith(META))
                        continue;
                    DriveId id;
                    try {
                        id = new DriveId(name.substring(0, name.length() - META.length()));
                    } catch (IllegalArgumentException ex) {
                        continue; // not one of ours
                    }
                    Metadata metadata = toMetadata(id, readMeta(id));
                    if (metadata != null && query.matches(metadata.getCustomProperties(), metadata.fields))
                        matches.add(metadata);
                }
            }
            Collections.sort(matches, new Comparator<Metadata>() {
                @Override
                public int compare(Metadata x, Metadata y) {
                    int order = x.getCreatedDate().compareTo(y.getCreatedDate());
                    return order != 0 ? order : x.getDriveId().resourceId.compareTo(y.getDriveId().resourceId);
                }
            });
            return matches;
        }
    }

    /** The file's metadata, or null if there is no such file. */
    Metadata metadata(DriveId id) throws IOException {
        synchronized (LOCK) {
            return toMetadata(id, readMeta(id));
        }
    }

    /** The file's contents, or null if there is no such file. */
    byte[] contents(DriveId id) throws IOException {
        synchronized (LOCK) {
            if (readMeta(id) == null)
                return null;
            File content = file(id, CONTENT);
            if (!content.exists())
                return new byte[0];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(content)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        }
    }

    /** Creates a file with the given metadata and contents. */
    DriveId create(MetadataChangeSet changes, byte[] contents) throws IOException {
        synchronized (LOCK) {
            if (!folder.isDirectory() && !folder.mkdirs())
                throw new IOException("Cannot create " + folder);
            DriveId id = new DriveId(UUID.randomUUID().toString().replace("-", ""));
            Properties meta = new Properties();
            long now = stamp();
            meta.setProperty(CREATED, Long.toString(now));
            meta.setProperty(MODIFIED, Long.toString(now));
            meta.setProperty(MIME_TYPE, DEFAULT_MIME_TYPE);
            apply(meta, changes);
            writeAtomically(file(id, CONTENT), contents);
            writeMeta(id, meta);
            return id;
        }
    }

    /**
     * Applies changes (may be null) and replaces the contents (null keeps them); either way the file's
     * modified date moves on. Returns the new metadata, or null if there is no such file.
     */
    Metadata update(DriveId id, MetadataChangeSet changes, byte[] contents) throws IOException {
        synchronized (LOCK) {
            Properties meta = readMeta(id);
            if (meta == null)
                return null;
            apply(meta, changes);
            meta.setProperty(MODIFIED, Long.toString(stamp()));
            if (contents != null)
                writeAtomically(file(id, CONTENT), contents);
            writeMeta(id, meta);
            return toMetadata(id, meta);
        }
    }

    private static void apply(Properties meta, MetadataChangeSet changes) {
        if (changes == null)
            return;
        if (changes.title != null)
            meta.setProperty(TITLE, changes.title);
        if (changes.mimeType != null)
            meta.setProperty(MIME_TYPE, changes.mimeType);
        for (CustomPropertyKey key : changes.deletedProperties)
            meta.remove(customName(key));
        for (Map.Entry<CustomPropertyKey, String> entry : changes.setProperties.entrySet())
            meta.setProperty(customName(entry.getKey()), entry.getValue());
    }

    private static String customName(CustomPropertyKey key) {
        return CUSTOM + key.getVisibility() + "." + key.getKey();
    }

    private static Metadata toMetadata(DriveId id, Properties meta) {
        if (meta == null)
            return null;
        Map<CustomPropertyKey, String> custom = new HashMap<>();
        Map<String, String> fields = new HashMap<>();
        for (String name : meta.stringPropertyNames()) {
            String value = meta.getProperty(name);
            if (name.startsWith(CUSTOM)) {
                String rest = name.substring(CUSTOM.length());
                int dot = rest.indexOf('.');
                if (dot > 0)
                    custom.put(new CustomPropertyKey(rest.substring(dot + 1), Integer.parseInt(rest.substring(0, dot))), value);
            } else if (name.equals(TITLE) || name.equals(MIME_TYPE)) {
                fields.put(name, value);
            }
        }
        Date created = new Date(Long.parseLong(meta.getProperty(CREATED, "0")));
        Date modified = new Date(Long.parseLong(meta.getProperty(MODIFIED, "0")));
        return new Metadata(id, created, modified, custom, fields);
    }

    private File file(DriveId id, String suffix) {
        return new File(folder, id.resourceId + suffix);
    }

    private Properties readMeta(DriveId id) throws IOException {
        File file = file(id, META);
        if (!file.exists())
            return null;
        Properties meta = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            meta.load(in);
        }
        return meta;
    }

    private void writeMeta(DriveId id, Properties meta) throws IOException {
        File file = file(id, META);
        File temp = new File(folder, file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            meta.store(out, "Drive stand-in file " + id.encodeToString());
        }
        replace(temp, file);
    }

    private void writeAtomically(File file, byte[] bytes) throws IOException {
        File temp = new File(folder, file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
        }
        replace(temp, file);
    }

    private static void replace(File temp, File file) throws IOException {
        if (!temp.renameTo(file))
            throw new IOException("Cannot write " + file);
    }
}
