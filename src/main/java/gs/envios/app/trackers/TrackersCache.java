/*
 * Decides, for every tracking call, whether to use remotely delivered trackers or the locally
 * bound ones. Remote trackers come from an encrypted file fetched from the API with ETag
 * revalidation and stored in the cache directory. The file is decrypted to a temporary file,
 * loaded through a DexClassLoader and instantiated by a child injector. The loaded service is kept
 * in remoteTrackers and reloaded once expiresAt passes, which is eight hours after the last
 * successful load. Services in blockedCodes are never handled by the local trackers, even when the
 * remote set cannot handle them.
 */
package gs.envios.app.trackers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.google.api.client.util.Base64;
import com.google.api.client.util.IOUtils;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.inject.BindingAnnotation;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import dalvik.system.DexClassLoader;

import gs.envios.app.logging.Logger;
import gs.envios.core.APIEndpoint;
import gs.envios.core.Decrypter;
import gs.envios.core.Encrypter;
import gs.envios.core.Remote;
import gs.envios.core.inject.spi.EntryPoint;
import gs.envios.core.model.TrackResult;
import gs.envios.core.trackers.InvalidCodeException;
import gs.envios.core.trackers.TrackersService;
import gs.envios.core.trackers.TryLaterException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("NewApi") public class TrackersCache implements TrackersService {
	private static final String TAG = TrackersCache.class.getName();
	/**
	 * Key under which the downloaded module must bind its TrackersService. It is passed to the
	 * entry point and then used to fetch the instance from the child injector.
	 */
	private static final Key<TrackersService> REMOTE_KEY = Key.get(TrackersService.class, RemoteBinding.class);
	private static final long CACHE_DURATION = TimeUnit.HOURS.toMillis(8);
	
	private final TrackersService localTrackers;
	private final HttpRequestFactory requestFactory;
	private final Context context;
	private final Injector injector;
	private final Set<String> blockedCodes;
	private final String endpoint;
	private final Logger errorHandler;
	private final Provider<Cipher> encrypter, decrypter;
	
	/**
	 * expiresAt starts at 0, so the first refresh always loads. It only advances after a load
	 * returns a service.
	 */
	private TrackersService remoteTrackers;
	private long expiresAt;

	@Inject
	public TrackersCache(final Injector injector, final Context context, final HttpRequestFactory requestFactory,
			@Encrypter Provider<Cipher> encrypter, @Decrypter Provider<Cipher> decrypter,
			@Remote TrackersService local, @Named("notAllowedOnServer") Set<String> blockedCodes,
			final Logger errorHandler, @APIEndpoint String endpoint) {
		this.injector = injector;
		this.context = context;
		this.requestFactory = requestFactory;
		this.encrypter = encrypter;
		this.decrypter = decrypter;
		this.localTrackers = local;
		this.blockedCodes = blockedCodes;
		this.errorHandler = errorHandler;
		this.endpoint = endpoint;
	}

	@Override
	public boolean canTrackService(final String service) {
		try {
			refreshRemoteTrackers();
			// && binds tighter than ||. The result is true if the remote set handles the service,
			// or else if the service is not blocked and the local set handles it. Example: a
			// blocked code that the remote set rejects yields false even when the local set
			// supports it.
			return remoteTrackers != null && remoteTrackers.canTrackService(service) || !blockedCodes.contains(service) && localTrackers.canTrackService(service);
		} catch (Throwable e) {
			errorHandler.logException(e);
			return localTrackers.canTrackService(service);
		}
	}
	
	@Override
	public TrackResult[] trackCode(final String service, final String code, final Locale locale, final boolean reloadData)
			throws InvalidCodeException, IOException {
		try {
			refreshRemoteTrackers();
			if (remoteTrackers != null && remoteTrackers.canTrackService(service)) {
				return remoteTrackers.trackCode(service, code, locale, reloadData);
			}
		} catch (InvalidCodeException | TryLaterException e) {
			throw e; // trackers may throw error codes that should be handled
		} catch (Throwable e) {
			errorHandler.logException(e);
		}
		// Reached when remote trackers are absent, failed, or don't handle the service. Blocked
		// services are then rejected as invalid codes instead of being tracked locally.
		if (blockedCodes.contains(service)) {
			throw new InvalidCodeException(code);
		} else {
			return localTrackers.trackCode(service, code, locale, reloadData);
		}
	}
	
	private void refreshRemoteTrackers() throws IOException, GeneralSecurityException,
			IllegalAccessException, InstantiationException, ClassNotFoundException {
		// This is also true while expiresAt is still 0, so a cache that was never loaded always
		// reloads.
		final boolean reloadData = expiresAt < System.currentTimeMillis();
		if (remoteTrackers == null || reloadData) {
			remoteTrackers = loadRemoteTrackers();
			// A null result, from a 204 or a missing file, leaves expiresAt unchanged and
			// remoteTrackers null, so the next call downloads again.
			if (remoteTrackers != null) {
				Log.i(TAG, "Successfully load remote trackers data!");
				expiresAt = System.currentTimeMillis() + CACHE_DURATION;
			}
		} else {
			Log.i(TAG, "Remote trackers data will be updated at " + new Date(expiresAt));
		}
	}
	
	/**
	 * Keeps at most one cached file. Every match after the first is deleted and the first is
	 * returned, or null when none exist. listFiles gives no order guarantee, so which file
	 * survives is not fixed.
	 */
	private File findCachedFile() {
		final File[] files = context.getCacheDir().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.matches("trackers-(\\w+)\\.dat$");
			}
		});
		if (files != null && files.length > 0) {
			for (int i = 1; i < files.length; ++i) {
				files[i].delete();
			}
			return files[0];
		} else {
			return null;
		}
	}
	
	private File downloadTrackers() throws IOException, GeneralSecurityException {
		final File cachedFile = findCachedFile();
		// The ETag is recovered from the file name, e.g. trackers-abc1.dat gives abc1, and is
		// later sent quoted as If-None-Match.
		final String etag = cachedFile != null ? cachedFile.getName().replaceFirst("trackers-(\\w+)\\.dat$", "$1") : null;
		// A fresh random key is made for each request. Data-Key carries it as "key/base64 of the
		// encrypted key".
		final String dataKey = UUID.randomUUID().toString();
		final HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(endpoint + "/trackers/data"));
		// Non-2xx statuses are returned rather than thrown, so the 304 and 204 cases below can be
		// handled. Any other code is thrown in the default branch.
		request.setThrowExceptionOnExecuteError(false);
		request.getHeaders().setCacheControl("no-cache")
			.set("App-Flavor", "worldwide")
			.set("Data-Key", dataKey + "/" + encryptKey(dataKey));
		if (cachedFile != null) {
			request.getHeaders().setIfNoneMatch("\"" + etag + "\"");
		}
		final HttpResponse response = request.execute();
		final int code = response.getStatusCode();
		switch (code) {
		case HttpStatusCodes.STATUS_CODE_OK: {
			Log.i(TAG, "Updating remote trackers data...");
			if (cachedFile != null) {
				cachedFile.delete();
			}
			final String newTag = response.getHeaders().getETag();
			// Non-word characters are stripped from the new ETag so the name matches the file
			// pattern, e.g. "abc-1" in quotes becomes abc1. Without an ETag the old tag is reused,
			// which is null when nothing was cached.
			final File file = new File(context.getCacheDir(), "trackers-" + (newTag != null ? newTag.replaceAll("\\W", "") : etag) + ".dat");
			try (FileOutputStream out = new FileOutputStream(file)) {
				IOUtils.copy(response.getContent(), out);
			} finally {
				// Releases the response whether or not the copy succeeded.
				response.ignore();
			}
			return file;
		}
		case HttpStatusCodes.STATUS_CODE_NOT_MODIFIED:
			Log.i(TAG, "Trackers data found up to date");
			return cachedFile;
		// A 204 means no remote trackers exist. The stale file is removed, and null disables
		// remote tracking until the next refresh.
		case HttpStatusCodes.STATUS_CODE_NO_CONTENT:
			Log.i(TAG, "No trackers data found!");
			if (cachedFile != null) {
				cachedFile.delete();
			}
			return null;
		default:
			throw new HttpResponseException(response);
		}
	}
	
	private String encryptKey(final String dataKey) throws GeneralSecurityException {
		// The key bytes use the platform default charset. The Cipher is taken from the injected
		// provider on every call.
		return Base64.encodeBase64String(encrypter.get().doFinal(dataKey.getBytes()));
	}
	
	/**
	 * Serializes whole load cycles (download, decrypt and dex load) across threads.
	 */
	private synchronized TrackersService loadRemoteTrackers()
			throws IOException, GeneralSecurityException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		return loadTrackers(true);
	}
	
	private TrackersService loadTrackers(boolean tryAgain)
			throws IOException, GeneralSecurityException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		// A null or missing file means no remote trackers, and the method returns null.
		final File encTrackersFile = downloadTrackers();
		if (encTrackersFile != null && encTrackersFile.exists()) {
			try {
				final File trackersFile = decryptFile(encTrackersFile);
				try {
					return loadTrackersFromDex(trackersFile);
				} finally {
					// The decrypted copy is deleted as soon as loading succeeds or fails, so only
					// the encrypted file stays cached.
					trackersFile.delete();
				}
			} catch (Throwable e) {
				// Allows one retry. Deleting the cached file makes the next download send no
				// If-None-Match, forcing a full 200 download instead of a 304 that returns the
				// same broken file. A failed delete or a second failure rethrows.
				if (!tryAgain || !encTrackersFile.delete()) {
					throw e;
				} else {
					return loadTrackers(false);
				}
			}
		}
		return null;
	}

	private TrackersService loadTrackersFromDex(final File file)
			throws IOException, GeneralSecurityException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		// Private app directory where DexClassLoader writes its optimized output.
		final File dexOutputDir = context.getDir("dex", 0);
		dexOutputDir.mkdirs();

        final Thread currentThread = Thread.currentThread();
        final ClassLoader currentClassLoader = currentThread.getContextClassLoader();
        // The parent is this class's loader, so the downloaded code resolves shared types such as
        // EntryPoint from the app.
        final DexClassLoader dexClassLoader = new DexClassLoader(file.getAbsolutePath(), dexOutputDir.getAbsolutePath(), null, getClass().getClassLoader());
        try {
        	// The thread's context loader points at the downloaded classes while the entry point
        	// and module are created, and is restored in finally.
        	currentThread.setContextClassLoader(dexClassLoader);
        	// The downloaded file must contain a class with this exact name that implements
        	// EntryPoint and has a no-argument constructor.
        	final Class<EntryPoint> epClass = (Class<EntryPoint>)dexClassLoader.loadClass("gs.envios.core.inject.spi.EntryPointProvider");
            final EntryPoint ep = epClass.newInstance();
            final Module module = ep.getTrackersModule(REMOTE_KEY);
            // The child injector lets the module's bindings use everything the app injector
            // provides.
            final Injector childInjector = injector.createChildInjector(module);
            return childInjector.getInstance(REMOTE_KEY);
        } finally {
        	currentThread.setContextClassLoader(currentClassLoader);
        }
	}
	
	private File decryptFile(File encFile) throws IOException, GeneralSecurityException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(encFile))) {
			// File layout: an int length and the bytes of the encrypted AES key, then an int
			// length and the IV bytes, then AES/CBC ciphertext to the end of the stream.
			final int keySize = in.readInt();
			// Lengths above 1024 are rejected before allocating, so a corrupt header cannot
			// request a huge buffer.
			if (keySize > 1024) {
				throw new IllegalStateException("Illegal key size: " + keySize);
			}
			final byte[] encKey = new byte[keySize];
			in.readFully(encKey);
			// The AES key is unwrapped with the injected decrypter cipher.
			final byte[] keyBytes = decrypter.get().doFinal(encKey);
			
			final int ivSize = in.readInt();
			if (ivSize > 1024) {
				throw new IllegalStateException("Illegal IV size: " + ivSize);
			}
			final byte[] ivBytes = new byte[ivSize];
			in.readFully(ivBytes);
			
			final SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");

			final Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aesCipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivBytes));
			// The plain output sits beside the encrypted file, e.g. trackers-abc1.dat becomes
			// trackers-abc1-tmp.apk. deleteOnExit backs up the explicit delete in loadTrackers.
			final File plainFile = new File(encFile.getParent(), encFile.getName().replaceFirst("\\.\\w+", "-tmp.apk"));
			plainFile.deleteOnExit();
			try (FileOutputStream out = new FileOutputStream(plainFile);
					CipherInputStream encStream = new CipherInputStream(in, aesCipher)) {
				IOUtils.copy(encStream, out);
			}
			return plainFile;
		}
	}
	
	/**
	 * Qualifier used in REMOTE_KEY to keep the downloaded TrackersService binding apart from the
	 * app's other TrackersService bindings.
	 */
	@BindingAnnotation
	@Retention(RetentionPolicy.RUNTIME)
	@interface RemoteBinding {
	}
}
