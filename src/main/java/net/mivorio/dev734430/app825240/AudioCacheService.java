/*
 * Runs an Android service that owns the map of cached audio items in use, keyed by URL, and
 * coordinates the helper services that load, save, download and update such maps, passing their
 * results to the app as local broadcasts. Maps are kept per cache file name in a static table
 * shared by service instances, while cacheMap and currentFileName hold the one in use. Requests
 * arrive through onStartCommand or the binder. The service starts AudioCacheLoader,
 * AudioCacheSaver, FileDownloader or AudioCacheUpdater with intents, and their replies come back
 * to four inner receivers that onCreate registers and onDestroy removes. The save and load in
 * flight are tracked by name, and downloads by pendingDownloads and the activeDownloads counter,
 * which keeps the service in the foreground with a progress notification until the count drops to
 * zero; the current map is then saved if it changed.
 */
package net.mivorio.dev734430.app825240;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.mivorio.dev734430.app825240.CacheItem.CacheState;

public class AudioCacheService extends Service implements PlaylistLoader {
	/**
	 * Name of the cache file that cacheMap belongs to; empty until a file is first made current.
	 * Downloads carry it as AUDIO_CACHE_FILENAME, so later replies can be matched to the current
	 * map even after a switch.
	 */
	private String currentFileName = "";
	/**
	 * A name left here is loaded by loadFile once the saver's SAVED, CANCELLED or ERROR reply for
	 * the save in flight arrives; loadFile clears it when it starts that same name.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the file whose save is in flight; saveCache skips a second request for the same name
	 * until a saver reply clears it back to empty.
	 */
	private String savingFileName;
	/**
	 * Name of the file whose load is in flight; loadFile skips a repeat request for it, and the
	 * loader receiver clears it when the matching reply arrives.
	 */
	private String loadingFileName;
	LocalBroadcastManager broadcastManager;
	/**
	 * URLs whose downloads were started here or reported as downloading. It is set back to null
	 * whenever the last URL is removed, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Count of downloads started by download(). While it is above zero the service stays in the
	 * foreground; each decrement is clamped at zero.
	 */
	private int activeDownloads;
	/**
	 * Milliseconds of the latest status change or load; compared with lastSaveTime to decide
	 * whether a save is needed.
	 */
	private long lastChangeTime;
	/**
	 * Request time of the last save the saver confirmed, read from the TIMESTAMP of its SAVED
	 * reply.
	 */
	private long lastSaveTime;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * When non-null, gets every status change after the STATUS_CHANGE broadcast has gone out.
	 */
	private PlaylistLoader.StatusListener statusListener;

	/**
	 * Static, so stored maps outlive a destroyed service instance within the process. A
	 * ConcurrentHashMap rejects null keys and values, which is why putCacheMap turns a null map
	 * into a removal.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;

	/**
	 * Stores or, for a null map, removes the map for a name, creating the table on first use. A
	 * null or empty name is ignored.
	 */
	public static void putCacheMap(String fileName,
			AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(fileName, map);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, when nothing has been stored yet, or when no map
	 * exists for the name.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(fileName);
			}
		}
		return null;
	}

	/**
	 * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set. The loader
	 * receiver then merges that file's map into the current one and deletes the file. fileName
	 * must not be null, since length() is called on it.
	 */
	public final void mergeCacheFile(String fileName) {
		boolean cachedFileNotFound = false;
		if (fileName.length() > 0) {
			if (fileName.length() > 0) {
				// The "AudioCacheService" preferences hold the notfound_<name> flags that
				// markNotFound writes, so a file reported missing or already merged is not
				// requested again.
				SharedPreferences localSharedPreferences = getSharedPreferences(
						"AudioCacheService", Context.MODE_PRIVATE);
				if (localSharedPreferences != null) {
					cachedFileNotFound = localSharedPreferences.getBoolean(
							"notfound_" + fileName, false);
				}
			}
			// Skipped for a flagged file and for the current file, which cannot be merged into
			// itself.
			if (!cachedFileNotFound
					&& !fileName.equals(currentFileName)) {
				Intent localIntent = new Intent(this, AudioCacheLoader.class);
				localIntent
						.putExtra(
								"net.mivorio.dev734430.app825240.extra.FILENAME",
								fileName);
				localIntent.putExtra(
						"net.mivorio.dev734430.app825240.extra.MERGE_AND_DELETE",
						true);
				startService(localIntent);
			}
		}
	}

	/**
	 * Makes fileName the current file. With no current map it switches without merging. With a map
	 * but no current name, the unnamed map is merged into the new file's map. Otherwise the
	 * outgoing map is stored and saved under its own name before the switch. An empty or unchanged
	 * name does nothing.
	 */
	public final void switchCacheFile(String fileName) {
		if (fileName.length() > 0)
			if (cacheMap == null) {
				setCurrentFile(fileName, false);
			} else if (!fileName.equals(currentFileName)) {
				if (currentFileName == null || currentFileName.length() <= 0) {
					setCurrentFile(fileName, true);
				} else {
					// Stored here as well as in saveCache, because saveCache stores nothing when a
					// save for the same name is already in flight.
					putCacheMap(currentFileName, cacheMap);
					saveWithCurrentMap(currentFileName);
					setCurrentFile(fileName, false);
				}
			}
	}

	/**
	 * Saves only when a status change came after the last confirmed save request.
	 */
	private void saveCurrentCache() {
		if (hasNewerChanges()) {
			saveCache(currentFileName, cacheMap);
		}
	}

	/**
	 * Flags a file name in preferences so that mergeCacheFile later skips it. apply() writes the
	 * change in the background. A null or empty name is ignored.
	 */
	private static void markNotFound(Context paramContext,
			String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences localSharedPreferences = paramContext
					.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (localSharedPreferences != null) {
				SharedPreferences.Editor localEditor = localSharedPreferences
						.edit();
				if (localEditor != null) {
					localEditor.putBoolean(
							"notfound_" + fileName, true);
					localEditor.apply();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent paramIntent) {
		// Clients get a binder around this instance, so they call its public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent paramIntent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	/**
	 * Change time comes from status callbacks and save time from the SAVED reply, which carries
	 * the time its save was requested. A save that is still in flight therefore still counts as
	 * unsaved, and so do changes made while it was.
	 */
	private boolean hasNewerChanges() {
		return lastChangeTime > lastSaveTime;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every reply from the helper services and every broadcast sent here goes through this
		// in-process manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from Android O on. This one is low importance, hidden on the
		// lock screen, and has no badge, lights or vibration. Creating it again with the same id
		// on a later onCreate does not change the existing channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel localNotificationChannel = new NotificationChannel(
					"audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			localNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			localNotificationChannel.setShowBadge(false);
			localNotificationChannel.enableLights(false);
			localNotificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(localNotificationChannel);
		}
		// Replaces a missing map, or the shared EMPTY_MAP placeholder, with a fresh map that
		// reports file deletions to mapCallback.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
			cacheMap = new AudioCacheMap(mapCallback);
		// Attached here because the field initializer creates the map without a status listener;
		// from now on each state change updates lastChangeTime and is broadcast.
		cacheMap.statusListener = statusChangeListener;
		IntentFilter localIntentFilter;
		// Each receiver is created and registered only while its field is null, so one instance is
		// never registered twice.
		if (downloaderReceiver == null) {
			localIntentFilter = new IntentFilter(
					"net.mivorio.dev734430.app825240.FileDownloader.broadcast.DOWNLOADED");
			localIntentFilter
					.addAction("net.mivorio.dev734430.app825240.FileDownloader.broadcast.DOWNLOADING");
			localIntentFilter
					.addAction("net.mivorio.dev734430.app825240.FileDownloader.broadcast.PROGRESS");
			localIntentFilter
					.addAction("net.mivorio.dev734430.app825240.FileDownloader.broadcast.CANCELLED");
			localIntentFilter
					.addAction("net.mivorio.dev734430.app825240.FileDownloader.broadcast.ERROR");
			localIntentFilter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver,
						localIntentFilter);
			}
		}
		// Listens for AudioCacheSaver replies about the save in flight.
		if (saverReceiver == null) {
			localIntentFilter = new IntentFilter(
					"net.mivorio.dev734430.app825240.AudioCacheSaver.broadcast.SAVED");
			localIntentFilter
					.addAction("net.mivorio.dev734430.app825240.AudioCacheSaver.broadcast.CANCELLED");
			localIntentFilter
					.addAction("net.mivorio.dev734430.app825240.AudioCacheSaver.broadcast.ERROR");
			localIntentFilter.addCategory("android.intent.category.DEFAULT");
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver,
						localIntentFilter);
				// An empty name means no save is in flight, so the first saveCache call can start.
				savingFileName = "";
			}
		}
		// Listens for AudioCacheLoader replies, both for normal loads and for merges.
		if (loaderReceiver == null) {
			localIntentFilter = new IntentFilter(
					"net.mivorio.dev734430.app825240.AudioCacheLoader.broadcast.LOADED");
			localIntentFilter
					.addAction("net.mivorio.dev734430.app825240.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			localIntentFilter
					.addAction("net.mivorio.dev734430.app825240.AudioCacheLoader.broadcast.CANCELLED");
			localIntentFilter
					.addAction("net.mivorio.dev734430.app825240.AudioCacheLoader.broadcast.ERROR");
			localIntentFilter.addCategory("android.intent.category.DEFAULT");
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver,
						localIntentFilter);
				loadingFileName = "";
			}
		}
		// Listens for AudioCacheUpdater replies about downloads that were recorded into a cache
		// file other than the current one.
		if (updaterReceiver == null) {
			localIntentFilter = new IntentFilter(
					"net.mivorio.dev734430.app825240.AudioCacheUpdater.broadcast.SAVED");
			localIntentFilter
					.addAction("net.mivorio.dev734430.app825240.AudioCacheUpdater.broadcast.CANCELLED");
			localIntentFilter
					.addAction("net.mivorio.dev734430.app825240.AudioCacheUpdater.broadcast.ERROR");
			localIntentFilter.addCategory("android.intent.category.DEFAULT");
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver,
						localIntentFilter);
			}
		}
	}

	/**
	 * Unregisters the receivers before the map is dropped, because the receivers dereference
	 * cacheMap.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cacheMap is set to null, since saveCurrentCache saves cacheMap under
		// currentFileName.
		saveCurrentCache();
		// The map can stay reachable through the static table, so its callbacks are detached to
		// stop it from calling into this destroyed instance.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent paramIntent) {
		super.onTaskRemoved(paramIntent);
	}

	/**
	 * START only needs the service running and does nothing here. SAVE_CACHE and LOAD_CACHE read
	 * FILENAME and fall back to the current name when it is missing or empty. DOWNLOAD and DELETE
	 * read the URL from FROM_URI. START_NOT_STICKY keeps the system from restarting the service
	 * after it has been killed.
	 */
	@Override
	public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
		String action = paramIntent.getAction();
		if (!action.equals("net.mivorio.dev734430.app825240.AudioCache.action.START")) {
			if (action
					.equals("net.mivorio.dev734430.app825240.AudioCache.action.SAVE_CACHE")) {
				String fileName = paramIntent.getStringExtra("net.mivorio.dev734430.app825240.extra.FILENAME");
				if ((fileName == null 
						|| fileName.length() == 0)
						&& (currentFileName != null)
						&& (currentFileName.length() > 0)) {
					fileName = currentFileName;
				}
				// With ONLY_IF_CHANGED, the save is skipped unless a status change came after the
				// last completed save was requested.
				if (!paramIntent.getBooleanExtra(
						"net.mivorio.dev734430.app825240.extra.ONLY_IF_CHANGED",
						false) || hasNewerChanges()) {
					// The current map is saved under whatever name resulted, even if that name is
					// not the current file.
					saveWithCurrentMap(fileName);
				}
			} else if (action
					.equals("net.mivorio.dev734430.app825240.AudioCache.action.LOAD_CACHE")) {
				String fileName = paramIntent.getStringExtra("net.mivorio.dev734430.app825240.extra.FILENAME");
				if ((fileName == null 
						|| fileName.length() == 0)
						&& (currentFileName != null)
						&& (currentFileName.length() > 0)) {
					fileName = currentFileName;
				}
				// loadFile ignores a null or empty name and a name that is already loading.
				loadFile(fileName);
			} else if (!action
					.equals("net.mivorio.dev734430.app825240.AudioCache.action.SET_ITEM")) {
				if (action
						.equals("net.mivorio.dev734430.app825240.AudioCache.action.DOWNLOAD")) {
					String url = paramIntent
							.getStringExtra("net.mivorio.dev734430.app825240.extra.FROM_URI");
					boolean overwrite = paramIntent
							.getBooleanExtra(
									"net.mivorio.dev734430.app825240.extra.OVERWRITE",
									false);
					boolean play = paramIntent
							.getBooleanExtra(
									"net.mivorio.dev734430.app825240.extra.AUTOPLAY",
									false);
					PendingIntent localPendingIntent = paramIntent
							.getParcelableExtra("net.mivorio.dev734430.app825240.extra.AUTOPLAY_INTENT");
					// download returns false when there is no map, the URL is empty, or storage is
					// unavailable; that result is dropped here.
					download(url, overwrite, play, localPendingIntent);
				} else if (action
						.equals("net.mivorio.dev734430.app825240.AudioCache.action.DELETE")) {
					// Deletion of the file happens in the background; see deleteCachedFile.
					deleteCachedFile(paramIntent.getStringExtra("net.mivorio.dev734430.app825240.extra.FROM_URI"));
				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * True merges the entries of the outgoing map into the cached map for the name or, when none
	 * is cached, keeps the outgoing map current until LOADED merges it into the loaded one.
	 */
	private void setCurrentFile(String fileName, boolean merge) {
		AudioCacheMap localAudioCacheMap = getCacheMap(fileName);
		if (localAudioCacheMap == null) {
			// With no cached map, the outgoing map (when merging) or a fresh empty map becomes
			// current at once and is filled when LOADED arrives. Loading happens asynchronously.
			if (!merge || cacheMap == null)
				cacheMap = new AudioCacheMap(mapCallback);
			cacheMap.statusListener = statusChangeListener;
			// The map is stored under the name before loading starts. When LOADED for this name
			// arrives, setCurrentFile runs again with merging on and picks up whatever map is
			// stored under the name at that point.
			putCacheMap(fileName, cacheMap);
			loadFile(fileName);
		} else {
			// A stored map may have had its callbacks cleared by onDestroy, so they are attached
			// again before the map becomes current.
			localAudioCacheMap.deleteCallback = mapCallback;
			localAudioCacheMap.statusListener = statusChangeListener;
			if ((merge) && (cacheMap != null)
					&& (localAudioCacheMap != cacheMap)) {
				// Skipped when the stored map is already the current one, so a map is never merged
				// into itself.
				localAudioCacheMap.mergeFrom(cacheMap);
			}
			cacheMap = localAudioCacheMap;
		}
		// The name is set last, after cacheMap points to the map that belongs to it.
		currentFileName = fileName;
	}

	/**
	 * Built once and reused, so progress updates replace the same foreground notification. It is
	 * ongoing and only alerts once.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory("service")
							.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
							.setOnlyAlertOnce(true).setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveWithCurrentMap(String fileName) {
		saveCache(fileName, cacheMap);
	}

	/**
	 * Does nothing for an empty name or a null map, or while a save for the same name is in
	 * flight. The intent carries only the name and a timestamp, so the map is put in the shared
	 * table under that name first.
	 */
	private void saveCache(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0
				&& map != null) {
			if (!fileName.equals(savingFileName)) {
				Intent localIntent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(fileName, map);
				localIntent
						.putExtra(
								"net.mivorio.dev734430.app825240.extra.FILENAME",
								fileName);
				// This timestamp comes back in the SAVED reply and becomes lastSaveTime.
				localIntent.putExtra("net.mivorio.dev734430.app825240.extra.TIMESTAMP",
						System.currentTimeMillis());
				savingFileName = fileName;
				// A service started this way must call startForeground soon after it starts on
				// Android O and later.
				ContextCompat.startForegroundService(
						this, localIntent);
			}
		}
	}

	/**
	 * Package-visible so that other code can request a load. The name is recorded as loading
	 * before the loader starts, which blocks duplicate requests until a reply arrives.
	 */
	final void loadFile(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(loadingFileName)) {
				Intent localIntent = new Intent(this, AudioCacheLoader.class);
				localIntent
						.putExtra(
								"net.mivorio.dev734430.app825240.extra.FILENAME",
								fileName);
				loadingFileName = fileName;
				startService(localIntent);
				// Starting the pending file here means the saver receiver will not load it a
				// second time.
				if (fileName.equals(pendingFileName))
					pendingFileName = "";
			}
		}
	}

	/**
	 * Downloads without overwriting and without autoplay.
	 */
	public final boolean download(String url) {
		return download(url, false, false, null);
	}

	/**
	 * Returns true when the URL is already pending, is already cached with its file present, or a
	 * download was just started. Returns false with no map, an empty URL, or no storage. With
	 * overwrite set, the in-cache check is skipped and a new download starts.
	 */
	public final boolean download(String url,
			boolean overwrite,
			boolean play,
			PendingIntent autoPlayAction) {
		// A URL already pending is not downloaded twice; the caller just gets true.
		if (isPending(url)) {
			return true;
		}
		if (cacheMap != null) {
			if (url != null) {
				if (url.length() > 0) {
					if (!overwrite) {
						if (cacheMap.isDownloaded(url)) {
							String path = cacheMap.getPath(url);
							File outputFile = new File(path);
							// An entry marked downloaded whose file is gone falls through to a
							// fresh download.
							if ((outputFile.exists())) {
								cacheMap.setState(url, CacheState.READY);
								Intent localIntent3 = new Intent();
								localIntent3
										.setAction("net.mivorio.dev734430.app825240.AudioCache.broadcast.ALREADY_IN_CACHE");
								localIntent3.addCategory("android.intent.category.DEFAULT");
								localIntent3
										.putExtra(
												"net.mivorio.dev734430.app825240.extra.FROM_URI",
												url);
								localIntent3
										.putExtra(
												"net.mivorio.dev734430.app825240.extra.TO_PATH",
												path);
								// The broadcast carries the cached path. The autoplay intent is
								// sent only when play is true.
								broadcastManager
										.sendBroadcast(localIntent3);
								if (play && autoPlayAction != null)
									try {
										// A cancelled autoplay PendingIntent is ignored.
										autoPlayAction.send();
									} catch (PendingIntent.CanceledException localCanceledException) {
									}
								return true;
							}
						}
					}
					// Whether storage can be used is decided by CachePolicy; without it nothing is
					// queued and the call returns false.
					if (CachePolicy.isStorageAvailable()) {
						// Set before the intent is sent, so the QUEUED status broadcast goes out
						// first.
						cacheMap.setState(url, CacheState.QUEUED);
						// The result of mkdirs is ignored; it also returns false when the
						// directory already exists.
						new File(cacheMap.getDirectory()).mkdirs();
						// The file name is recorded in the map before TO_PATH is read from
						// getPath.
						String fileName = cacheMap.makeFileName(url);
						cacheMap.setFileName(url, fileName);
						Intent localIntent1 = new Intent(this, FileDownloader.class);
						localIntent1
								.putExtra(
										"net.mivorio.dev734430.app825240.extra.FROM_URI",
										url);
						localIntent1
								.putExtra(
										"net.mivorio.dev734430.app825240.extra.TO_PATH",
										cacheMap.getPath(url));
						localIntent1
								.putExtra(
										"net.mivorio.dev734430.app825240.extra.ACCEPT_HEADER",
										"audio/*");
						localIntent1
								.putExtra(
										"net.mivorio.dev734430.app825240.extra.AUTOPLAY",
										play);
						// Tags the download with the current file, so FileDownloaderReceiver can
						// tell whether a reply still belongs to the current map after a switch.
						localIntent1.putExtra(
										"net.mivorio.dev734430.app825240.extra.AUDIO_CACHE_FILENAME",
										currentFileName);
						// Milliseconds when the request was made.
						localIntent1
								.putExtra(
										"net.mivorio.dev734430.app825240.extra.TIMESTAMP",
										System.currentTimeMillis());
						if (autoPlayAction != null) {
							localIntent1
									.putExtra(
											"net.mivorio.dev734430.app825240.extra.AUTOPLAY_INTENT",
											autoPlayAction);
						}
						localIntent1
								.putExtra(
										"net.mivorio.dev734430.app825240.extra.OVERWRITE",
										false);
						ArrayList<String> localArrayList = new ArrayList<String>();
						localArrayList.add("text/html");
						localIntent1
								.putStringArrayListExtra(
										"net.mivorio.dev734430.app825240.extra.UNACCEPTABLE_MIME_TYPES",
										localArrayList);
						// An empty content text is shown until the first PROGRESS reply fills in
						// the file name.
						Notification localNotification = getNotificationBuilder()
								.setContentText("").build();
						// The counter goes up only for a download that really starts, so each is
						// lowered again by the downloader's final broadcast.
						activeDownloads += 1;
						// Enters the foreground before starting the downloader. Progress updates
						// reuse the same notification id.
						startForeground(R.id.audio_download_notification, localNotification);
						startService(localIntent1);
						// Marking the URL pending makes a repeat call return early and lets the
						// final reply lower the counter.
						markPending(url);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Creates the set on first use; adding a URL already present changes nothing.
	 */
	private void markPending(String url) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(url);
	}

	/**
	 * Sends CANCEL to FileDownloader only for a QUEUED or DOWNLOADING entry. The state change and
	 * the counter update follow from the downloader's CANCELLED reply, not from this call.
	 */
	public final void cancelDownload(String url) {
		if (cacheMap != null) {
			if ((url != null && url.length() > 0)) {
				CacheState localCacheState = cacheMap.getState(url);
				if (localCacheState == CacheState.QUEUED
						|| localCacheState == CacheState.DOWNLOADING) {
					// Tagged with the URL, the time and the current file name, like the download
					// request.
					Intent localIntent = new Intent(
							"net.mivorio.dev734430.app825240.FileDownloader.action.CANCEL",
							null, getApplicationContext(),
							FileDownloader.class);
					localIntent
							.putExtra(
									"net.mivorio.dev734430.app825240.extra.FROM_URI",
									url);
					localIntent
							.putExtra(
									"net.mivorio.dev734430.app825240.extra.TIMESTAMP",
									System.currentTimeMillis());
					localIntent
							.putExtra(
									"net.mivorio.dev734430.app825240.extra.AUDIO_CACHE_FILENAME",
									currentFileName);
					startService(localIntent);
				}
			}
		}
	}

	/**
	 * Returns true when the entry was marked downloaded, false otherwise. An existing file is
	 * deleted in the background; when the file is already missing, the entry is reset at once with
	 * no broadcast. A downloaded entry with an empty path returns true without any change.
	 */
	public final boolean deleteCachedFile(final String url) {
		if (cacheMap != null) {
			if (url != null && url.length() > 0) {
				if (CachePolicy.isStorageAvailable()) {
					if (cacheMap.isDownloaded(url)) {
						final String path = cacheMap.getPath(url);
						if (path != null && path.length() > 0) {
							File localFile = new File(path);
							if (localFile.exists()) {
								// The callback reads the cacheMap field when the delete finishes,
								// which may be a different map by then if the current file was
								// switched in between.
								new DeleteFileTask(
										new DeleteFileTask.DeleteTaskCallback() {

											@Override
											public void onComplete(boolean deleted) {
												if (deleted) {
													cacheMap
															.setDownloaded(url,
																	false);
													cacheMap
															.setState(url,
																	CacheState.READY);
													broadcastDeleted(
															url, path);
												} else {
													broadcastFileError(
															url,
															getString(R.string.unable_to_delete_file,
																	new Object[] { path }));
												}
											}
										}).execute(new String[] { path });
								// True only means the delete was started; the outcome comes from
								// the callback.
								return true;
							}
							// The file is already gone, so only the map entry is reset.
							cacheMap.setDownloaded(url, false);
							cacheMap.setState(url,
									CacheState.READY);
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The accessors below forward to the current map and give a neutral result, such as the empty
	 * item, false or "", when there is none.
	 */
	public final CacheItem getItem(String url) {
		if (cacheMap != null) {
			return cacheMap.getItem(url);
		}
		return CacheItem.empty();
	}

	public final boolean contains(String url) {
		if (cacheMap != null) {
			return cacheMap.contains(url);
		}
		return false;
	}

	public final boolean isDownloaded(String url) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(url);
		}
		return false;
	}

	public final String getPath(String url) {
		if (cacheMap != null) {
			return cacheMap.getPath(url);
		}
		return "";
	}

	public final void setPosition(String url, int paramInt) {
		if (cacheMap != null) {
			cacheMap.setPosition(url, paramInt);
		}
	}

	public final void setDownloaded(String url, boolean paramBoolean) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(url, paramBoolean);
		}
	}

	public final void setState(String url, CacheState paramCacheState) {
		if (cacheMap != null) {
			cacheMap.setState(url, paramCacheState);
		}
	}

	/**
	 * False when nothing is pending or the URL is null.
	 */
	final boolean isPending(String url) {
		return (pendingDownloads != null) && (url != null)
				&& (pendingDownloads.contains(url));
	}

	/**
	 * The helpers below each send one local broadcast with the DEFAULT category to listeners in
	 * the app.
	 */
	final void broadcastDownloaded(String url, String path) {
		Intent localIntent = new Intent();
		localIntent
				.setAction("net.mivorio.dev734430.app825240.AudioCache.broadcast.DOWNLOADED");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra(
				"net.mivorio.dev734430.app825240.extra.FROM_URI", url);
		localIntent.putExtra(
				"net.mivorio.dev734430.app825240.extra.TO_PATH", path);
		broadcastManager
				.sendBroadcast(localIntent);
	}

	final void broadcastCancelled(String fileName) {
		Intent localIntent = new Intent();
		localIntent
				.setAction("net.mivorio.dev734430.app825240.AudioCache.broadcast.CANCELLED");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent
				.putExtra("net.mivorio.dev734430.app825240.extra.FILENAME",
						fileName);
		broadcastManager
				.sendBroadcast(localIntent);
	}

	/**
	 * Generic error whose FILE extra is empty, so it names no particular file.
	 */
	final void broadcastError() {
		Intent localIntent = new Intent();
		localIntent
				.setAction("net.mivorio.dev734430.app825240.AudioCache.broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra(
				"net.mivorio.dev734430.app825240.extra.FILE", "");
		broadcastManager
				.sendBroadcast(localIntent);
	}

	/**
	 * Error with a message, naming the URL in FILE.
	 */
	final void broadcastFileError(String url, String message) {
		Intent localIntent = new Intent();
		localIntent
				.setAction("net.mivorio.dev734430.app825240.AudioCache.broadcast.ERROR");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra(
				"net.mivorio.dev734430.app825240.extra.ERROR_MESSAGE",
				message);
		localIntent.putExtra(
				"net.mivorio.dev734430.app825240.extra.FILE", url);
		broadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastLoaded(String fileName) {
		Intent localIntent = new Intent();
		localIntent
				.setAction("net.mivorio.dev734430.app825240.AudioCache.broadcast.LOADED");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra(
				"net.mivorio.dev734430.app825240.extra.FILENAME",
				fileName);
		broadcastManager.sendBroadcast(localIntent);
	}

	final void broadcastDeleted(String url, String path) {
		Intent localIntent = new Intent();
		localIntent
				.setAction("net.mivorio.dev734430.app825240.AudioCache.broadcast.DELETED");
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra(
				"net.mivorio.dev734430.app825240.extra.FROM_URI", url);
		localIntent.putExtra(
				"net.mivorio.dev734430.app825240.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * The map reports deletions it performs itself through this callback, which turns them into
	 * DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.FileDeleteCallback mapCallback = new AudioCacheMap.FileDeleteCallback() {
		@Override
		public void onFileDeleted(
				final String url,
				final String path,
				boolean isDeleted) {
			if (isDeleted) {
				broadcastDeleted(url, path);
			} else {
				broadcastFileError(
						url,
						getString(R.string.unable_to_delete_file,
								new Object[] { path }));
			}
		}
	};

	/**
	 * Field initializers run in the order they appear in the code, so mapCallback is already set
	 * here. Declared above mapCallback, it would get null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

	/**
	 * Not passed to the map above, because that initializer runs before this field is set;
	 * onCreate and setCurrentFile attach it.
	 */
	private PlaylistLoader.StatusListener statusChangeListener = new PlaylistLoader.StatusListener() {
		@Override
		public void onStatusChanged(String url, CacheState cacheState) {
			// Every status change marks the current map as changed for hasNewerChanges.
			lastChangeTime = System.currentTimeMillis();
			Intent localIntent = new Intent();
			localIntent
					.setAction("net.mivorio.dev734430.app825240.AudioCache.broadcast.STATUS_CHANGE");
			localIntent.addCategory("android.intent.category.DEFAULT");
			localIntent.putExtra(
					"net.mivorio.dev734430.app825240.extra.STATUS",
					cacheState.name());
			localIntent.putExtra(
					"net.mivorio.dev734430.app825240.extra.FILE",
					url);
			broadcastManager.sendBroadcast(localIntent);
			// The outside listener is called after the broadcast has been sent.
			if (statusListener != null) {
				statusListener.onStatusChanged(url, cacheState);
			}
		}
	};

	/**
	 * Handles loader replies. With MERGE_AND_DELETE set, the reply concerns a merge requested by
	 * mergeCacheFile rather than the load in flight.
	 */
	public class AudioCacheLoaderReceiver

	extends BroadcastReceiver

	{
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			String action = paramIntent.getAction();
			if ("net.mivorio.dev734430.app825240.AudioCacheLoader.broadcast.LOADED"
					.equals(action)) {
				String fileName = paramIntent.getStringExtra("net.mivorio.dev734430.app825240.extra.FILENAME");
				if ((fileName != null
						&& fileName.length() > 0)) {
					// Set to 1 only when a merge was carried out, and only then is LOADED
					// broadcast.
					int i = 0;
					if (paramIntent
							.getBooleanExtra(
									"net.mivorio.dev734430.app825240.extra.MERGE_AND_DELETE",
									false)) {
						// Merge the loaded map into the current one, then delete its file
						if ((fileName.length() > 0)
								&& (!fileName
										.equals(currentFileName))) {
							// The merged file's map is found in the shared table under its own
							// name; if none is stored there, nothing happens.
							AudioCacheMap localAudioCacheMap = AudioCacheService
									.getCacheMap(fileName);
							if ((localAudioCacheMap != null)) {
								// The loaded map becomes current, so it gets this service's
								// callbacks before any state change can fire.
								localAudioCacheMap.deleteCallback = mapCallback;
								localAudioCacheMap.statusListener = statusChangeListener;
								// The loaded map absorbs the current map's entries and replaces
								// it.
								if (localAudioCacheMap != cacheMap) {
									if (cacheMap != null) {
										localAudioCacheMap.mergeFrom(cacheMap);
									}
									cacheMap = localAudioCacheMap;
								}
								// The merged map stays registered under the current name, not the
								// merged file's name.
								putCacheMap(currentFileName,
										cacheMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete result is ignored.
								File localFile = getFileStreamPath(fileName);
								final String path = localFile
										.getAbsolutePath();
								if (localFile.exists()) {
									new DeleteFileTask(
											new DeleteFileTask.DeleteTaskCallback() {
												@Override
												public void onComplete(
														boolean deleted) {

												}
											}).execute(new String[] { path });
								}
								// Flagged so that mergeCacheFile never asks for this file again.
								markNotFound(
										AudioCacheService.this,
										fileName);
								if ((fileName.length() > 0)
										&& (cacheMaps != null)) {
									// Drops the merged file's map from the table under its old
									// name.
									cacheMaps.remove(fileName);
								}
								i = 1;
							}
						}
						if (i != 0) {
							// A merge counts as a change, so the next ONLY_IF_CHANGED save runs.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else if (fileName.equals(currentFileName)) {
						setCurrentFile(fileName, true);
						if (fileName.equals(pendingFileName)) {
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					} else if (fileName.equals(loadingFileName)) {
						loadingFileName = "";
					}
				}

			} else {

				// Reported only when the cancelled load is the one in flight.
				if ("net.mivorio.dev734430.app825240.AudioCacheLoader.broadcast.CANCELLED"
						.equals(action)) {
					String fileName = paramIntent.getStringExtra("net.mivorio.dev734430.app825240.extra.FILENAME");
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastCancelled(fileName);
						loadingFileName = "";
					}
				} else {

					if ("net.mivorio.dev734430.app825240.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
							.equals(action)) {
						String fileName = paramIntent.getStringExtra("net.mivorio.dev734430.app825240.extra.FILENAME");
						// A missing file during a merge is flagged silently; during a normal load,
						// the generic error is broadcast.
						if (paramIntent
								.getBooleanExtra(
										"net.mivorio.dev734430.app825240.extra.MERGE_AND_DELETE",
										false)) {
							// The flag keeps later mergeCacheFile calls from requesting the
							// missing file again.
							markNotFound(AudioCacheService.this, fileName);
						} else if ((fileName != null
								&& fileName.equals(loadingFileName))) {
							broadcastError();
							loadingFileName = "";
						}
					} else {

						if ("net.mivorio.dev734430.app825240.AudioCacheLoader.broadcast.ERROR"
								.equals(action)) {
							String fileName = paramIntent.getStringExtra("net.mivorio.dev734430.app825240.extra.FILENAME");
							// Errors during a merge are ignored; only the load in flight is
							// reported.
							if (!paramIntent
									.getBooleanExtra(
											"net.mivorio.dev734430.app825240.extra.MERGE_AND_DELETE",
											false))
								if ((fileName != null
										&& fileName.equals(loadingFileName))) {
									broadcastError();
									loadingFileName = "";
								}
						}
					}
				}
			}
		}
	}

	/**
	 * Each of the saver's three replies for the save in flight clears savingFileName and then
	 * starts any pending load.
	 */
	public class AudioCacheSaverReceiver

	extends BroadcastReceiver

	{
		@Override
		public void onReceive(Context context, Intent paramIntent) {
			String action = paramIntent.getAction();
			// SAVED for a different name is ignored, because saveCache replaces savingFileName
			// whenever a new name is saved.
			if ("net.mivorio.dev734430.app825240.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = paramIntent.getStringExtra("net.mivorio.dev734430.app825240.extra.FILENAME");
				if ((fileName != null)
						&& (fileName.equals(savingFileName))) {
					// Example: a save requested at 1000 and a status change at 1500 leave
					// lastSaveTime at 1000, so hasNewerChanges stays true after this reply.
					lastSaveTime = paramIntent.getLongExtra("net.mivorio.dev734430.app825240.extra.TIMESTAMP", 0L);
					Intent localIntent = new Intent();
					localIntent
							.setAction("net.mivorio.dev734430.app825240.AudioCache.broadcast.SAVED");
					localIntent.addCategory("android.intent.category.DEFAULT");
					localIntent
							.putExtra(
									"net.mivorio.dev734430.app825240.extra.FILENAME",
									fileName);
					broadcastManager.sendBroadcast(localIntent);
					// Cleared before loadFile runs, so a new save can start.
					savingFileName = "";
					if (pendingFileName != null
							&& pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}

			} else {

				// A cancelled or failed save leaves lastSaveTime unchanged, so the changes still
				// count as unsaved.
				if ("net.mivorio.dev734430.app825240.AudioCacheSaver.broadcast.CANCELLED"
						.equals(action)) {
					String fileName = paramIntent.getStringExtra("net.mivorio.dev734430.app825240.extra.FILENAME");
					if (fileName != null) {
						if (fileName.equals(savingFileName)) {
							broadcastCancelled(fileName);
							savingFileName = "";
							if (pendingFileName != null
									&& pendingFileName.length() > 0) {
								loadFile(pendingFileName);
								pendingFileName = "";
							}
						}
					}
				} else {
					if ("net.mivorio.dev734430.app825240.AudioCacheSaver.broadcast.ERROR"
							.equals(action)) {
						String fileName = paramIntent.getStringExtra("net.mivorio.dev734430.app825240.extra.FILENAME");
						if (fileName != null) {
							if (fileName.equals(savingFileName)) {
								broadcastError();
								savingFileName = "";
								if (pendingFileName != null
										&& (pendingFileName.length() > 0)) {
									loadFile(pendingFileName);
									pendingFileName = "";
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, where KEY is the downloaded URL and PATH its file.
	 */
	public class AudioCacheUpdaterReceiver

	extends BroadcastReceiver

	{
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {

			String action = paramIntent.getAction();
			if ("net.mivorio.dev734430.app825240.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// Requests sent to the updater copy the downloader's extras, so an AUTOPLAY flag
				// and intent present there come back in this reply.
				final String str2 = paramIntent.getStringExtra("net.mivorio.dev734430.app825240.extra.KEY");
				if ((str2 != null) && (str2.length() > 0)) {
					String str3 = paramIntent.getStringExtra("net.mivorio.dev734430.app825240.extra.PATH");
					// The autoplay intent runs only when the flag is set and the intent is
					// present; a cancelled one is ignored.
					if (paramIntent
							.getBooleanExtra(
									"net.mivorio.dev734430.app825240.extra.AUTOPLAY",
									false)) {
						PendingIntent localPendingIntent = paramIntent
								.getParcelableExtra("net.mivorio.dev734430.app825240.extra.AUTOPLAY_INTENT");
						if (localPendingIntent != null)
							try {
								localPendingIntent.send();
							} catch (PendingIntent.CanceledException localCanceledException) {
							}
					}
					// Only a pending URL lowers the counter; for any other URL, DOWNLOADED is
					// still broadcast.
					if (isPending(str2)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(str2);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(str2, str3);
						activeDownloads -= 1;
						// When the last download ends, the current map is saved if it changed and
						// the foreground notification is removed.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(str2, str3);
					}
				}

			} else {
				// CANCELLED and ERROR from the updater only release a pending URL; neither sends a
				// broadcast.
				if ("net.mivorio.dev734430.app825240.AudioCacheUpdater.broadcast.CANCELLED"
						.equals(action)) {
					final String str2 = paramIntent.getStringExtra("net.mivorio.dev734430.app825240.extra.KEY");
					if (str2 != null && str2.length() > 0 && (isPending(str2))) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(str2);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads -= 1;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}

				} else {
					if ("net.mivorio.dev734430.app825240.AudioCacheUpdater.broadcast.ERROR"
							.equals(action)) {
						final String str2 = paramIntent.getStringExtra("net.mivorio.dev734430.app825240.extra.KEY");
						if (str2 != null && str2.length() > 0 && isPending(str2)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(str2);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader replies for each URL. A reply is applied to the current map when its
	 * AUDIO_CACHE_FILENAME equals currentFileName or when the current map already holds the URL.
	 */
	public class FileDownloaderReceiver

	extends BroadcastReceiver

	{
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			String action = paramIntent.getAction();
			String cacheFileName = paramIntent
					.getStringExtra("net.mivorio.dev734430.app825240.extra.AUDIO_CACHE_FILENAME");
			// A missing file name counts as not current.
			boolean isCurrentFile = ((cacheFileName != null)
					&& (cacheFileName.equals(currentFileName)));
			if ("net.mivorio.dev734430.app825240.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String str3 = paramIntent
						.getStringExtra("net.mivorio.dev734430.app825240.extra.FROM_URI");
				if ((str3 != null)
						&& (str3.length() > 0)) {
					// cacheMap is dereferenced without a null check; onDestroy unregisters this
					// receiver before setting it to null.
					if ((isCurrentFile) || (cacheMap.contains(str3))) {
						String str2 = paramIntent
								.getStringExtra("net.mivorio.dev734430.app825240.extra.TO_PATH");
						cacheMap.setState(str3,
								CacheState.DOWNLOADING);
						// Marks the URL pending even when it was started elsewhere, so a later
						// download() call for it returns early.
						markPending(str3);
						Intent localIntent = new Intent();
						localIntent
								.setAction("net.mivorio.dev734430.app825240.AudioCache.broadcast.DOWNLOADING");
						localIntent.addCategory("android.intent.category.DEFAULT");
						localIntent.putExtra(
								"net.mivorio.dev734430.app825240.extra.FROM_URI", str3);
						localIntent.putExtra(
								"net.mivorio.dev734430.app825240.extra.TO_PATH", str2);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			}
			// A separate if, not else-if; the actions differ, so at most one of the two branches
			// runs.
			if ("net.mivorio.dev734430.app825240.FileDownloader.broadcast.DOWNLOADED"
					.equals(action)) {
				String str3 = paramIntent
						.getStringExtra("net.mivorio.dev734430.app825240.extra.FROM_URI");
				if ((str3 != null)
						&& (str3.length() > 0)) {
					// Decides whether this reply lowers the counter. It is cleared when the reply
					// belongs to another file and the URL is not pending.
					int i = 1;
					if ((isCurrentFile) || (cacheMap.contains(str3))) {
						String str2 = paramIntent
								.getStringExtra("net.mivorio.dev734430.app825240.extra.TO_PATH");
						cacheMap.setDownloaded(str3, true);
						cacheMap.setState(str3, CacheState.DOWNLOADED);
						if (paramIntent.getBooleanExtra(
										"net.mivorio.dev734430.app825240.extra.AUTOPLAY",
										false)) {
							PendingIntent localPendingIntent = paramIntent
									.getParcelableExtra("net.mivorio.dev734430.app825240.extra.AUTOPLAY_INTENT");
							if (localPendingIntent != null) {
								try {
									localPendingIntent.send();
								} catch (PendingIntent.CanceledException localCanceledException) {
								}
							}
						}
						if ((!isCurrentFile) && (!isPending(str3))) {
							i = 0;
						}
						// The URL leaves the pending set whether or not the counter is lowered.
						if (pendingDownloads != null) {
							pendingDownloads.remove(str3);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Broadcast for every matching reply, whether or not it lowers the
						// counter.
						broadcastDownloaded(str3, str2);
						if (i != 0) {
							activeDownloads -= 1;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					// Downloads for another cache file are recorded by the updater service
					if (!isCurrentFile) {
						String str2 = paramIntent
								.getStringExtra("net.mivorio.dev734430.app825240.extra.TO_PATH");
						// When the URL is also in the current map, both this block and the one
						// above run for the same reply.
						if ((cacheFileName != null)
								&& (cacheFileName.length() > 0)
								&& (str3 != null)
								&& (str3.length() > 0) && (str2 != null)
								&& (str2.length() > 0)) {
							Intent localIntent1 = new Intent(
									"net.mivorio.dev734430.app825240.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(),
									AudioCacheUpdater.class);
							if (paramIntent != null) {
								// All the downloader's extras are copied first, so the three puts
								// below override any values with the same keys.
								localIntent1.putExtras(paramIntent
										.getExtras());
							}
							localIntent1
									.putExtra(
											"net.mivorio.dev734430.app825240.extra.AUDIO_CACHE_FILENAME",
											cacheFileName);
							localIntent1
									.putExtra(
											"net.mivorio.dev734430.app825240.extra.KEY",
											str3);
							localIntent1
									.putExtra(
											"net.mivorio.dev734430.app825240.extra.PATH",
											str2);
							// Started as a foreground service, like the saver.
							ContextCompat
									.startForegroundService(
											AudioCacheService.this,
											localIntent1);
						}
					}
				}

			} else {
				// Progress only updates the shared notification and changes no counters.
				if ("net.mivorio.dev734430.app825240.FileDownloader.broadcast.PROGRESS"
						.equals(action)) {
					String str3 = paramIntent
							.getStringExtra("net.mivorio.dev734430.app825240.extra.FROM_URI");
					if ((str3 != null)
							&& (str3.length() > 0)
							&& ((isCurrentFile) || (cacheMap.contains(str3)))) {
						long progressBytes = paramIntent
								.getLongExtra(
										"net.mivorio.dev734430.app825240.extra.PROGRESS_BYTES",
										0L);
						long totalBytes = paramIntent
								.getLongExtra(
										"net.mivorio.dev734430.app825240.extra.TOTAL_BYTES",
										0L);
						String str2 = paramIntent
								.getStringExtra("net.mivorio.dev734430.app825240.extra.TO_PATH");
						// Keeps only the last path component, after the last '/' or else the last
						// '\\'. For example, "/data/x/a.mp3" becomes "a.mp3"; a path with neither
						// separator stays as it is.
						if (str2 == null) {
							str2 = "";
						} else {
							int i = str2.lastIndexOf('/');
							if (i < 0)
								i = str2.lastIndexOf('\\');
							if (i >= 0)
								str2 = str2.substring(i + 1);
						}
						// setProgress takes the maximum first and the current value second; both
						// byte counts are cast to int.
						Notification localNotification = getNotificationBuilder()
								.setContentText(str2)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();

						// Uses the same id as startForeground, so the foreground notification is
						// replaced rather than a second one added.
						notificationManager
								.notify(R.id.audio_download_notification, localNotification);
					}
				} else {
					// The state becomes CANCELLED for any matching reply, but the counter is
					// lowered only for the current file or a pending URL.
					if ("net.mivorio.dev734430.app825240.FileDownloader.broadcast.CANCELLED"
							.equals(action)) {
						String str3 = paramIntent
								.getStringExtra("net.mivorio.dev734430.app825240.extra.FROM_URI");
						if (str3 != null
								&& str3.length() > 0) {
							if ((isCurrentFile) || (cacheMap.contains(str3))) {
								cacheMap.setState(str3,
										CacheState.CANCELLED);
								// The same rule as for ERROR below: current-file replies and
								// pending URLs release the URL and lower the counter.
								if ((isCurrentFile) || (isPending(str3))) {
									if (pendingDownloads != null) {
										pendingDownloads
												.remove(str3);
										if (pendingDownloads
												.isEmpty()) {
											pendingDownloads = null;
										}
									}
									activeDownloads -= 1;
									if (activeDownloads <= 0) {
										activeDownloads = 0;
										saveCurrentCache();
										stopForeground(true);
									}
								}
							}
						}
					} else if ("net.mivorio.dev734430.app825240.FileDownloader.broadcast.ERROR"
							.equals(action)) {
						String str3 = paramIntent
								.getStringExtra("net.mivorio.dev734430.app825240.extra.FROM_URI");
						if ((str3 != null) && (str3.length() > 0)
								&& ((isCurrentFile) || (cacheMap.contains(str3)))) {
							cacheMap.setState(str3,
									CacheState.ERROR);
							String str2 = paramIntent
									.getStringExtra("net.mivorio.dev734430.app825240.extra.ERROR_MESSAGE");
							// An error with a message sends the message in ERROR_MESSAGE and the
							// URI in FILE. Without a message, the generic error with an empty FILE
							// is sent.
							if (str2 != null
									&& str2.length() > 0) {
								Intent localIntent2 = new Intent();
								localIntent2
										.setAction("net.mivorio.dev734430.app825240.AudioCache.broadcast.ERROR");
								localIntent2
										.addCategory("android.intent.category.DEFAULT");
								localIntent2
										.putExtra(
												"net.mivorio.dev734430.app825240.extra.ERROR_MESSAGE",
												str2);
								localIntent2
										.putExtra(
												"net.mivorio.dev734430.app825240.extra.FILE",
												str3);
								broadcastManager
										.sendBroadcast(localIntent2);
							} else {
								broadcastError();
							}
							// Releases the URL and lowers the counter under the same condition as
							// CANCELLED; the last download to end saves the map if it changed and
							// leaves the foreground.
							if ((isCurrentFile) || (isPending(str3))) {
								if (pendingDownloads != null) {
									pendingDownloads
											.remove(str3);
									if (pendingDownloads
											.isEmpty()) {
										pendingDownloads = null;
									}
								}
								activeDownloads -= 1;
								if (activeDownloads <= 0) {
									activeDownloads = 0;
									saveCurrentCache();
									stopForeground(true);
								}
							}
						}
					}
				}
			}
		}
	}
}
