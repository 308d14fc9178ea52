package com.dalvotec.mabthon;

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

// Service for managing audio caches. This service provides a facade between the player/activities and the cache objects, files, downloaders and saver.
// The AudioCacheMap classes manage in-memory data structures for the cache metadata (file info downloaded for the audio file, status of the service tasks, etc).
// The saving and loading of that has to be done by AudioCacheSaver (write to disk) and AudioCacheLoader (read from disk).
// FileDownloader downloads remote files.
// AudioCacheService communicates with the other parts using broadcasts.
public class AudioCacheService extends Service implements AudioCacheControl {
    String currentFile = "";        // The currently active audio cache.
    private long lastSaveTime;      // The time the cache was last saved.
    private long lastChangeTime;    // The time the cache was last modified.
    private String savingFile;      // The cache currently being saved, if any.
    private String queuedSaveFile = "";     // A cache file to load once the current save finishes.
    private String loadingFile;     // The cache file currently being loaded, if any.

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloads;

    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;  // Receiver for broadcasts coming back from the file downloader.
    private AudioCacheSaverReceiver saverReceiver;      // Receiver for broadcasts coming back from the AudioCacheSaver.
    private AudioCacheLoaderReceiver loaderReceiver;    // Receiver for broadcasts coming back from the AudioCacheLoader.
    private AudioCacheUpdaterReceiver updaterReceiver;  // Receiver for broadcasts coming back from the AudioCacheUpdater.

    private AudioCacheControl.StatusListener listener;  // Allows clients to listen for status changes.
    private Set<String> pendingDownloads;               // Downloads that are tracked by this service.

    // Static map of AudioCacheMap objects, so the cache can be retrieved even when the AudioCacheService isn't running.
    private static Map<String, AudioCacheMap> cacheMaps;

    // Called when a client binds to the service.
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    // Return true so that onRebind is called when clients bind again.
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // Get the maximum size of the cache.
    static int getMaxCacheSize() {
        // Passed as the size limit to every AudioCacheMap created in this class, so all maps share
        // the same limit.
        return 1024;
    }

    // Called when the service intially starts up.
    @Override
    public void onCreate() {
        super.onCreate();

        final IntentFilter downloaderFilter;
        final IntentFilter saverFilter;
        final IntentFilter loaderFilter;
        final IntentFilter updaterFilter;

        // Create the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create a notification channel for this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the channel id passed to the builder in getNotificationBuilder.
            final String notificationChannelId = "audio_cache";
            // Low importance posts without sound. With the settings below, nothing shows on the
            // lock screen and there is no badge, light or vibration.
            final NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Make sure there is a usable cache.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        // The field initializer builds cacheMap with only deleteListener, and statusListener is
        // declared after cacheMap, so the status listener has to be attached here.
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered only once, so repeated creation does not
        // register a second copy.
        if (downloaderReceiver == null) {
            // Create a broadcast intent filter for the FileDownloaderReceiver.
            downloaderFilter = new IntentFilter("com.dalvotec.mabthon.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dalvotec.mabthon.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dalvotec.mabthon.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dalvotec.mabthon.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dalvotec.mabthon.FileDownloader.broadcast.ERROR");
            // An intent carrying CATEGORY_DEFAULT matches only if the filter lists that category;
            // intents with no categories still match.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a FileDownloaderReceiver for listening for broadcasts from the file downloader.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Register the FileDownloaderReceiver to listen for broadcasts coming from the
                // download service.
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            // Create a broadcast intent filter for the AudioCacheSaverReceiver.
            saverFilter = new IntentFilter("com.dalvotec.mabthon.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dalvotec.mabthon.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dalvotec.mabthon.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a receiver for the broadcasts coming back from the AudioCacheSaver.
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // Register the AudioCacheSaverReceiver to listen for broadcasts coming from the
                // backgrund saver service.
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // An empty string means no save is in progress. The receivers and startSave
                // compare against it with equals.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Create a broadcast intent filter for the AudioCacheLoaderReceiver.
            loaderFilter = new IntentFilter("com.dalvotec.mabthon.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dalvotec.mabthon.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dalvotec.mabthon.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dalvotec.mabthon.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a receiver for the broadcasts coming back from the AudioCacheLoader.
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // Register the AudioCacheLoaderReceiver to listen for broadcasts coming from the
                // backgrund loader service.
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // An empty string means no load is in progress; loadFile and the receivers compare
                // against it.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // Create a broadcast intent filter for the AudioCacheUpdaterReceiver.
            updaterFilter = new IntentFilter("com.dalvotec.mabthon.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dalvotec.mabthon.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dalvotec.mabthon.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a receiver for the broadcasts coming back from the AudioCacheUpdater.
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // Register the AudioCacheUpdaterReceiver to listen for broadcasts coming from the
                // backgrund updater service.
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    // Called when the service is shutting down.
    @Override
    public void onDestroy() {

        // Unregister the receivers.
        if (downloaderReceiver != null) {
            // Unregister the FileDownloaderReceiver from listening for broadcasts coming from
            // the download service.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            // Unregister the AudioCacheSaverReceiver from listening for broadcasts coming from
            // the backgrund saver service.
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Reset before saveIfChanged below, so a save still recorded as in progress for
            // currentFile can't make startSave skip this final save.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            // Unregister the AudioCacheLoaderReceiver from listening for broadcasts coming from
            // the background loader service.
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            // Unregister the AudioCacheUpdaterReceiver from listening for broadcasts coming from
            // the background updater service.
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Try to save the cache if it's changed.
        saveIfChanged();

        // The map can stay reachable through the static cacheMaps after this service is gone, so
        // its listeners are detached to stop it calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on, the public accessors return their empty defaults because they check
        // cacheMap for null.
        cacheMap = null;

        super.onDestroy();
    }

    // Called when the service starts up. This can happen multiple times if other activities start the service as well.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.dalvotec.mabthon.AudioCache.action.START")) {
            // Nothing to do here.
        }
        else if (action.equals("com.dalvotec.mabthon.AudioCache.action.SAVE_CACHE")) {
            // Save the file.
            String filename = intent.getStringExtra("com.dalvotec.mabthon.extra.FILENAME");
            // If no name is given, the current cache's name is used. If both are empty, startSave
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;

            // Defaults to false, so a plain SAVE_CACHE always saves.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dalvotec.mabthon.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.dalvotec.mabthon.AudioCache.action.LOAD_CACHE")) {
            // Load the file.
            String filename = intent.getStringExtra("com.dalvotec.mabthon.extra.FILENAME");
            // Falls back to currentFile like SAVE_CACHE; loadFile ignores an empty name or one
            // already loading.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;

            loadFile(filename);
        }
        else if (action.equals("com.dalvotec.mabthon.AudioCache.action.SET_ITEM")) {
            // Nothing to do here.
        }
        else if (action.equals("com.dalvotec.mabthon.AudioCache.action.DOWNLOAD")) {
            // Try to download the file.
            String fromUri = intent.getStringExtra("com.dalvotec.mabthon.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalvotec.mabthon.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.dalvotec.mabthon.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.dalvotec.mabthon.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.dalvotec.mabthon.AudioCache.action.DELETE")) {
            // Try to delete the file.
            String fromUri = intent.getStringExtra("com.dalvotec.mabthon.extra.FROM_URI");
            deleteFile(fromUri);
        }

        // Not sticky: if the process is killed, the service is only recreated by a new start
        // request, never redelivered with a null intent.
        return START_NOT_STICKY;
    }

    // Switch active caches
    final void switchToFile(String filename, boolean merge) {
        // With no map in memory for filename, an empty map becomes active and is registered at
        // once, and a load is started to fill it. The merge flag only applies when a map already
        // exists.
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusListener;
            // Only merges when a different map was active; the previously active map is merged
            // into newCacheMap.
            if (merge && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.merge(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        // Set only after the switch, so loadFile above runs while currentFile still names the
        // previous cache.
        currentFile = filename;
    }

    // Start manually downloading a file.
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Already pending: it returns true without a second foreground start or counter increment.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        // Every call that gets past the pending check goes through startForegroundNotification,
        // which increments activeDownloads. The receivers decrement it when a tracked download
        // ends, and stopForegroundNotification when no download is started. The builder is
        // shared, so the progress from an earlier download stays in this notification until the
        // next PROGRESS broadcast.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (cacheMap != null) {
            // Try to download the file.
            if (fromUri != null && fromUri.length() > 0) {
                // Check if the file was already downloaded.
                if (!overwrite && cacheMap.hasFile(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    final File file = new File(path);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        stopForegroundNotification();
                        return true;
                    }
                }

                // Check to see if there is an internet connection.
                boolean isOnline = NetworkUtil.isOnline();
                // When offline, false is returned and nothing is queued.
                if (isOnline) {
                    // Set the state of the item to QUEUED.
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                    // Make sure that the directory exists.
                    File dir = new File(cacheMap.getDirectory());
                    // The result is ignored; mkdirs also returns false when the directory already
                    // exists.
                    dir.mkdirs();

                    // Create the intent that tells the download service what to do.
                    String path = cacheMap.newPath(fromUri);
                    cacheMap.setPath(fromUri, path);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.dalvotec.mabthon.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.dalvotec.mabthon.extra.TO_PATH", cacheMap.getPath(fromUri));
                    downloadIntent.putExtra("com.dalvotec.mabthon.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.dalvotec.mabthon.extra.AUTOPLAY", autoplay);
                    // Records which cache was active when the download was queued. The receivers
                    // compare it with currentFile to tell whether the result belongs to the active
                    // playlist.
                    downloadIntent.putExtra("com.dalvotec.mabthon.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloadIntent.putExtra("com.dalvotec.mabthon.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        downloadIntent.putExtra("com.dalvotec.mabthon.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The overwrite argument only decides whether the cache check above is
                    // skipped; the downloader is always given false.
                    downloadIntent.putExtra("com.dalvotec.mabthon.extra.OVERWRITE", false);

                    ArrayList<String> uaMimeTypes = new ArrayList<>();
                    uaMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.dalvotec.mabthon.extra.UNACCEPTABLE_MIME_TYPES", uaMimeTypes);

                    // Start the download service using the intent that was created.
                    startService(downloadIntent);

                    // Added only after the downloader was started; an offline or empty-URI call
                    // never marks the URI as pending.
                    addPendingDownload(fromUri);

                    return true;
                }
            }
        }

        stopForegroundNotification();
        return false;
    }

    // Load the specified file.
    final void loadFile(String filename) {
        // A name equal to loadingFile is skipped, so repeated requests don't start a second loader
        // for the same file.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalvotec.mabthon.extra.FILENAME", filename);
            loadingFile = filename;

            startService(intent);

            // A queued entry for this file is dropped because the load has just started.
            if (filename.equals(queuedSaveFile))
                queuedSaveFile = "";
        }
    }

    // Broadcast the fact that a file was already downloaded.
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvotec.mabthon.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvotec.mabthon.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dalvotec.mabthon.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Broadcast the fact that a file was downloaded.
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvotec.mabthon.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvotec.mabthon.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dalvotec.mabthon.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Broadcast the fact that a file was deleted.
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvotec.mabthon.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvotec.mabthon.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dalvotec.mabthon.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
     }

    // Broadcast an error.
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvotec.mabthon.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra means the error is not tied to a file.
        broadcastIntent.putExtra("com.dalvotec.mabthon.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Broadcast an error with a message.
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvotec.mabthon.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvotec.mabthon.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.dalvotec.mabthon.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Broadcast that loading or saving a cache file was cancelled.
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvotec.mabthon.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvotec.mabthon.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Broadcast that a cache file is loaded.
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvotec.mabthon.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvotec.mabthon.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Listens for broadcasts from the FileDownloader.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Handle all FileDownloader broadcasts.
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrentPlaylist;

            String action = intent.getAction();

            String cacheFileName = intent.getStringExtra("com.dalvotec.mabthon.extra.AUDIO_CACHE_FILENAME");
            // A missing extra counts as a different playlist, so such a result is only applied if
            // the active map already contains the URI.
            isCurrentPlaylist = cacheFileName != null && cacheFileName.equals(currentFile);

            // Handle the DOWNLOADING action.
            // -----------------------------------------------------------------------------------------------------
            if ("com.dalvotec.mabthon.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // A file is currently being downloaded.

                // Make sure the downloaded file this is getting the intent for is in this cache.
                String fromUri = intent.getStringExtra("com.dalvotec.mabthon.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                // cacheMap is used here without a null check; onDestroy unregisters this receiver
                // before it sets cacheMap to null.
                if (isCurrentPlaylist || cacheMap.containsItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.dalvotec.mabthon.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // The set ignores duplicates, so a URI already added by startDownload is not
                    // counted twice.
                    addPendingDownload(fromUri);

                    // Broadcast that this is downloading.
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // Handle the DOWNLOADED action.
            // -----------------------------------------------------------------------------------------------------
            else if ("com.dalvotec.mabthon.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // A file has finished downloading.
                String fromUri = intent.getStringExtra("com.dalvotec.mabthon.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;

                if (isCurrentPlaylist || cacheMap.containsItem(fromUri)) {
                    final String path = intent.getStringExtra("com.dalvotec.mabthon.extra.TO_PATH");

                    // Mark the item as downloaded.
                    cacheMap.setFlag(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.dalvotec.mabthon.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalvotec.mabthon.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cancelEx) {
                                // Ignore.
                            }
                        }
                    }

                    // Worked out before the URI is removed from pendingDownloads below; after
                    // removal isPendingDownload would return false and the counter would not be
                    // decremented.
                    boolean autoSave = isCurrentPlaylist || isPendingDownload(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            // Dropped when empty; isPendingDownload and addPendingDownload both
                            // handle null.
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, path);

                    if (autoSave) {
                        activeDownloads--;
                        // Clamped because a download can end without a matching increment, for
                        // example one added to pendingDownloads by a DOWNLOADING broadcast rather
                        // than by startDownload. The counter never goes below zero.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // This is the last/only download. Save the cache and leave the foreground.
                            saveIfChanged();
                            // Passing true also removes the download notification.
                            stopForeground(true);
                        }
                    }
                }

                // Runs whether or not the block above ran. The finished file belongs to another
                // cache file, so AudioCacheUpdater is asked to record it there.
                if (!isCurrentPlaylist) {
                    // Update the file cache for this playlist if the file was downloaded while a different playlist was active.
                    final String path = intent.getStringExtra("com.dalvotec.mabthon.extra.TO_PATH");

                    if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                        Intent updateIntent = new Intent("com.dalvotec.mabthon.AudioCacheUpdater.action.SET_DOWNLOADED");
                        updateIntent.setClass(getApplicationContext(), AudioCacheUpdater.class);
                        updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.dalvotec.mabthon.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        updateIntent.putExtra("com.dalvotec.mabthon.extra.KEY", fromUri);
                        updateIntent.putExtra("com.dalvotec.mabthon.extra.PATH", path);

                        // ContextCompat uses startForegroundService from Android O on and
                        // startService before that.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            // Handle the PROGRESS action.
            // -----------------------------------------------------------------------------------------------------
            else if ("com.dalvotec.mabthon.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvotec.mabthon.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;

                if (isCurrentPlaylist || cacheMap.containsItem(fromUri)) {
                    long progress = intent.getLongExtra("com.dalvotec.mabthon.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.dalvotec.mabthon.extra.TOTAL_BYTES", 0L);
                    String fileName = "";
                    String toPath = intent.getStringExtra("com.dalvotec.mabthon.extra.TO_PATH");
                    if (toPath != null) {
                        // Show only the last path segment.
                        fileName = toPath;
                        // For example, "/x/y/song.mp3" gives "song.mp3". The backslash is only
                        // looked for when there is no '/', and a path with neither is shown whole.
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0)
                            slash = toPath.lastIndexOf('\\');
                        if (slash >= 0)
                            fileName = toPath.substring(slash+1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Handle the CANCELLED action.
            // -----------------------------------------------------------------------------------------------------
            else if ("com.dalvotec.mabthon.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvotec.mabthon.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;

                if (isCurrentPlaylist || cacheMap.containsItem(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    boolean autoSave = isCurrentPlaylist || isPendingDownload(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (autoSave) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // This is the last/only download.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Handle the ERROR action.
            // -----------------------------------------------------------------------------------------------------
            else if ("com.dalvotec.mabthon.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalvotec.mabthon.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0)
                    return;

                if (isCurrentPlaylist || cacheMap.containsItem(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.dalvotec.mabthon.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    }
                    else
                        broadcastError();

                    boolean autoSave = isCurrentPlaylist || isPendingDownload(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (autoSave) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // This is the last/only download.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Private class that listens for broadcasts from the AudioCacheSaver.
    // It rebroadcasts them to notify all listeners that the save is completed.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        // Handle all AudioCacheSaver broadcasts.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvotec.mabthon.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // An audio cache file was saved.
                String savedFile = intent.getStringExtra("com.dalvotec.mabthon.extra.FILENAME");
                // A completion for any name other than the one being saved is ignored, and
                // lastSaveTime is only set for a matching save.
                if (savedFile != null && savedFile.equals(savingFile)) {
                    // The current file has been saved.
                    lastSaveTime = System.currentTimeMillis();
                    // Rebroadcast that the saving is completed.
                    broadcastSaved(savedFile);

                    savingFile = "";

                    // If a file is waiting to be loaded, load it.
                    if (queuedSaveFile != null && queuedSaveFile.length() > 0) {
                        loadFile(queuedSaveFile);
                        queuedSaveFile = "";
                    }
                }
            }
            else if ("com.dalvotec.mabthon.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // The audio cache file save was cancelled.
                String savedFile = intent.getStringExtra("com.dalvotec.mabthon.extra.FILENAME");
                if (savedFile != null && savedFile.equals(savingFile)) {
                    broadcastCancelled(savedFile);

                    savingFile = "";

                    // If a file is waiting to be loaded, load it.
                    if (queuedSaveFile != null && queuedSaveFile.length() > 0) {
                        loadFile(queuedSaveFile);
                        queuedSaveFile = "";
                    }
                }
            }
            else if ("com.dalvotec.mabthon.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // There was an error saving an audio cache.
                String savedFile = intent.getStringExtra("com.dalvotec.mabthon.extra.FILENAME");
                if (savedFile != null && savedFile.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    // If a file is waiting to be loaded, load it.
                    if (queuedSaveFile != null && queuedSaveFile.length() > 0) {
                        loadFile(queuedSaveFile);
                        queuedSaveFile = "";
                    }
                }
            }
        }
    }

    // Private class that listens for broadcasts from the AudioCacheLoader.
    // It rebroadcasts them to notify all listeners that the load is completed.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        // Handle all AudioCacheLoader broadcasts.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvotec.mabthon.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // An audio cache file was loaded.
                String loadedFile = intent.getStringExtra("com.dalvotec.mabthon.extra.FILENAME");
                if (loadedFile != null && loadedFile.length() > 0) {
                    // Check to see if we need to merge and delete this file.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dalvotec.mabthon.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the current cache into the loaded one, then delete the loaded file.
                        boolean merged = false;
                        if (loadedFile != null && loadedFile.length() > 0) {
                            if (!loadedFile.equals(currentFile)) {
                                AudioCacheMap newCacheMap = getCacheMap(loadedFile);
                                if (newCacheMap != null) {
                                    newCacheMap.deleteListener = deleteListener;
                                    newCacheMap.statusListener = statusListener;
                                    if (newCacheMap != cacheMap && cacheMap != null)
                                        newCacheMap.merge(cacheMap);
                                    cacheMap = newCacheMap;

                                    // Stored under currentFile, not loadedFile: the merged map
                                    // replaces the active cache's entry, and currentFile itself
                                    // does not change.
                                    putCacheMap(currentFile, cacheMap);

                                    // The name is resolved inside the app's private files
                                    // directory.
                                    File oldFile = getFileStreamPath(loadedFile);
                                    final String path = oldFile.getAbsolutePath();
                                    if (oldFile.exists()) {
                                        FileDeleteTask fileDeleteTask = new FileDeleteTask(
                                                new FileDeleteTask.FileDeleteCallback() {
                                                    @Override
                                                    public void onFileDeleted(boolean isSuccess) {
                                                    }
                                                }
                                        );
                                        fileDeleteTask.execute(path);
                                    }

                                    markNotFound(AudioCacheService.this, loadedFile);

                                    // loadedFile differs from currentFile (checked above), so this
                                    // never removes the entry that was just stored.
                                    if (loadedFile != null && loadedFile.length() > 0 && cacheMaps != null)
                                        cacheMaps.remove(loadedFile);

                                    merged = true;
                                }
                            }
                        }

                        // Nothing is broadcast when loadedFile is the current file or has no map
                        // in memory.
                        if (merged) {
                            // Do a full broadcast.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFile);
                        }
                    }
                    else if (loadedFile.equals(currentFile)) {
                        // Switch to the file that was loaded.
                        switchToFile(loadedFile, true);

                        if (loadedFile.equals(queuedSaveFile))
                            queuedSaveFile = "";

                        // Rebroadcast that the loading is completed.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFile);

                        // Cleared last so loadFile accepts a new request for this name again.
                        loadingFile = "";
                    }
                    else if (loadedFile.equals(loadingFile)) {
                        // Another cache is now in memory, ready for switchToFile.
                        broadcastLoaded(loadedFile);
                        loadingFile = "";
                    }
                }
            }
            else if ("com.dalvotec.mabthon.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // The audio cache file load was cancelled.
                String loadedFile = intent.getStringExtra("com.dalvotec.mabthon.extra.FILENAME");
                if (loadedFile != null && loadedFile.equals(loadingFile)) {
                    broadcastCancelled(loadedFile);

                    loadingFile = "";
                }
            }
            else if ("com.dalvotec.mabthon.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // The audio cache file was not found.
                String loadedFile = intent.getStringExtra("com.dalvotec.mabthon.extra.FILENAME");

                // Check to see if we need to merge and delete this file.
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalvotec.mabthon.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded but not reported as an error.
                if (mergeAndDelete) {
                    // Since the file that was being merged and deleted doesn't exist, there's nothing more to do.
                    markNotFound(AudioCacheService.this, loadedFile);
                }
                else {
                    if (loadedFile != null && loadedFile.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
            else if ("com.dalvotec.mabthon.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // There was an error loading an audio cache.
                String loadedFile = intent.getStringExtra("com.dalvotec.mabthon.extra.FILENAME");

                // Check to see if we need to merge and delete this file.
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalvotec.mabthon.extra.MERGE_AND_DELETE", false);
                // Errors on merge-and-delete loads are not broadcast, and loadingFile is left as
                // it is.
                if (!mergeAndDelete) {
                    if (loadedFile != null && loadedFile.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    // Private class that listens for broadcasts from the AudioCacheUpdater.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // Handle all AudioCacheUpdater broadcasts.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvotec.mabthon.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // An audio cache file was saved.
                String key = intent.getStringExtra("com.dalvotec.mabthon.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dalvotec.mabthon.extra.PATH");

                    // See if we need to start autoplay.
                    boolean autoplay = intent.getBooleanExtra("com.dalvotec.mabthon.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalvotec.mabthon.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cancelEx) {
                                // Ignore.
                            }
                        }
                    }

                    // Only downloads tracked in pendingDownloads change the counter or the
                    // foreground state. Others are only rebroadcast.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast that this finished downloading and saved.
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // This is the last/only download.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.dalvotec.mabthon.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // An audio cache file save was cancelled.
                String key = intent.getStringExtra("com.dalvotec.mabthon.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // This is the last/only download.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dalvotec.mabthon.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // There was an error saving an audio cache.
                String key = intent.getStringExtra("com.dalvotec.mabthon.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // This is the last/only download.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Listen for delete events.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String fileName, String path, boolean isSuccess) {
            // Broadcast that this file was deleted.
            if (isSuccess) {
                broadcastDeleted(fileName, path);
            }
            else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // The main cache for the currently selected Playlist.
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);

    // Listen for status changes.
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Every status change marks the cache as changed, so the next saveIfChanged writes it.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast the status change.
            Intent intent = new Intent();
            intent.setAction("com.dalvotec.mabthon.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sent as the enum constant's name string, not the enum itself.
            intent.putExtra("com.dalvotec.mabthon.extra.STATUS", status.name());
            intent.putExtra("com.dalvotec.mabthon.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // Inform the local listener.
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    // Broadcast that this file is downloading.
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvotec.mabthon.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvotec.mabthon.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dalvotec.mabthon.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Broadcast that this file has been saved.
    final void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dalvotec.mabthon.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvotec.mabthon.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Check if the cache has been changed since the last time it was saved.
    private boolean isChangedSinceSave() {
        // Strictly greater. Both times start at 0, so a fresh service reports no change until a
        // status change or a load sets lastChangeTime. For example, change 1000 and save 1000
        // gives false.
        return lastChangeTime > lastSaveTime;
    }

    // Save the current file if anything has changed.
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            // Always saves under currentFile; an empty currentFile is rejected by startSave.
            startSave(currentFile, cacheMap);
        }
    }

    // Save the specified file.
    final void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    // Start saving a map to a file by calling the AudioCacheSaver service.
    private void startSave(String filename, AudioCacheMap map) {
        // Skipped only while the same filename is saving. A different filename replaces
        // savingFile, so the completion broadcast of the earlier save no longer matches and is
        // ignored by AudioCacheSaverReceiver.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            // Create an intent for saving the cache to a file.
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the filename, so the map is published in the static
            // collection first, under that name.
            putCacheMap(filename, map);
            saverIntent.putExtra("com.dalvotec.mabthon.extra.FILENAME", filename);
            savingFile = filename;

            // Start the AudioCacheSaver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O on, a service started from the background must be started with
                // startForegroundService.
                startForegroundService(saverIntent);
            } else {
                startService(saverIntent);
            }
        }
    }

    // Set the client's listener for status changes.
    @Override
    public final void setStatusListener(AudioCacheControl.StatusListener listener) {
        this.listener = listener;
    }

    // Queue a download of the item. The item may not yet be in the cache at the time this is called.
    public final boolean queueDownload(String key) {
        return startDownload(key, false, false, null);
    }

    // Set an item's download flag.
    public final void setItemFlag(String key, boolean isDownloaded) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, isDownloaded);
        }
    }

    // Set an item's status. The item may not yet be in the cache at the time this is called.
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    // Set an item's status and progress. The item may not yet be in the cache at the time this is called.
    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(key, progress, status);
        }
    }

    // Update the progress of a single file item.
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    // Get the path to the directory containing all downloaded files.
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    // Delete a downloaded file from the cache.
    public final boolean deleteFile(String key) {
        // Only acts when online and when the map lists a file for the key. It returns true even
        // when the stored path is empty and nothing is deleted.
        if (cacheMap != null && key != null && key.length() > 0 && NetworkUtil.isOnline() && cacheMap.hasFile(key)) {
            final String path = cacheMap.getPath(key);

            if (path != null && path.length() > 0) {
                final File file = new File(path);

                // Delete the local file.
                if (file.exists()) {
                    // The map the item is in, which stays usable if the service is destroyed
                    // before the delete finishes.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(
                        new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onFileDeleted(boolean isSuccess) {
                                if (isSuccess) {
                                    map.setFlag(key, false);
                                    map.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }
                    );
                    fileDeleteTask.execute(path);
                }
                else {
                    // If the file isn't on the phone, just reset the item.
                    cacheMap.setFlag(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    // Fetch an item from the cache.
    public final CacheItem getCacheItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    // Check if an item is in the cache.
    public final boolean hasItem(final String key) {
        return cacheMap != null && cacheMap.containsItem(key);
    }

    // Check if a file is cached.
    public final boolean isCached(final String key) {
        return cacheMap != null && cacheMap.hasFile(key);
    }

    // Fetch an item's path.
    public final String getItemPath(final String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    // Fetch an item's file name.
    public final String getItemFileName(final String key) {
        return cacheMap != null ? cacheMap.getFileName(key) : "";
    }

    // Check if a file is already being downloaded.
    final boolean isPendingDownload(final String key) {
        // A null key or an empty set gives false.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    // Add a pending download.
    final private void addPendingDownload(final String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    // Put a cache map into the in-memory static cache-map collection.
    public static void putCacheMap(final String filename, final AudioCacheMap cache) {
        // Empty names are never stored, so getCacheMap with an empty name always returns null.
        if (filename == null || filename.length() == 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        // ConcurrentHashMap cannot hold null values, so passing null removes the entry instead.
        if (cache != null)
            cacheMaps.put(filename, cache);
        else
            cacheMaps.remove(filename);
    }

    // Get a cache map from the in-memory static cache-map collection. If it hasn't already been loaded, return null.
    public static AudioCacheMap getCacheMap(final String filename) {
        // Returns null for an empty name, for an unknown name, or before anything has been stored.
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    // Mark a cache map as having previously been attempted to be loaded, but not found.
    private static void markNotFound(Context context, final String filename) {
        if (filename == null || filename.length() == 0)
            return;

        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The flag is kept under "notfound_" plus the file name; apply writes it to disk
                // in the background.
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    // Get the shared download notification builder, creating it on first use.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must equal the one created in onCreate; from Android O on, a
            // notification posted to a channel that doesn't exist is not shown. The builder is
            // reused, so text and progress set on it carry into every later build until they are
            // overwritten.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Start foreground notification.
    private void startForegroundNotification(Notification notification) {
        // Paired with the decrements in the receivers. Calling startForeground again with the same
        // id only replaces the notification, so overlapping downloads share one notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Undo startForegroundNotification for a call that started no download.
    private void stopForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }
}
