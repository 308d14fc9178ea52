/*
 * IntentService that loads, expands and saves a playlist on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast whose action starts with
 * getPackagePrefix(). Every status change goes through setStatus, which keeps it in a field and
 * also commits it to shared preferences, so the static isLoading, isExpanding and isSaving checks
 * can read it from other components without a service instance. The static currentPlaylist is set
 * by a successful load or expand and is read by expand and save. A cancel intent is acted on in
 * onStartCommand, on the main thread, by setting flags that the worker checks after loading or
 * expanding.
 */
package com.dalvotec.mabthon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Used both as the shared preferences file name and as the start of every broadcast action.
     */
    private static final String TAG = "com.dalvotec.mabthon.Audioplayer_1602244620_3bb1de79f5.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Matched against the intent action in onHandleIntent; ACTION_CANCEL is also matched in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.dalvotec.mabthon.Audioplayer_1602244620_3bb1de79f5.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvotec.mabthon.Audioplayer_1602244620_3bb1de79f5.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvotec.mabthon.Audioplayer_1602244620_3bb1de79f5.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvotec.mabthon.Audioplayer_1602244620_3bb1de79f5.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.dalvotec.mabthon.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvotec.mabthon.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dalvotec.mabthon.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvotec.mabthon.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dalvotec.mabthon.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvotec.mabthon.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvotec.mabthon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvotec.mabthon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvotec.mabthon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000, used as the default maximum age when a load intent carries no age
     * extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;
    private static final int RESOURCE_ID_NOT_SPECIFIED = 0;

    /**
     * Static, so a playlist loaded by one service instance is still there for an expand or save
     * handled by a later one.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    /**
     * The string names the IntentService worker thread. The status stays UNKNOWN in memory until
     * the first setStatus; the persisted value is not read back here.
     */
    public PlaylistManager() {
        super("PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is not found, or an
     * IOException occurs. Every case but the cancelled one sets a status here.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist playlist = null;

        // Kept in the field so that onStartCommand or onDestroy can mark it cancelled while load
        // runs.
        playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null) {

            try {
                // Taken before loading, so the age is measured from the start of the load.
                final long loadTimeCandidate = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                boolean loaderCancelled = playlistLoader.isCancelled();
                boolean failed = (playlistLoader.state == Playlist.PlaylistLoader.TaskState.FAILED);

                // A cancelled loader that has not failed sets no status and returns null here;
                // onHandleIntent then reports it as CANCELLED_LOADING.
                if (!loaderCancelled && !failed) {
                    // Example: with maxAgeMillisecs 86400000 and a file saved 90000000 ms before
                    // the load, the age exceeds the limit and the result is STALE. A negative age,
                    // meaning a save time later than now, is also STALE.
                    long playlistAge = loadTimeCandidate - playlistLoader.savedTime;
                    if (maxAgeMillisecs > 0 &&
                            (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (failed) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String statusKey, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // sent after it.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. The stored value is an enum name that
     * is turned back into a constant by valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading, and isSaving counts it as saving too, because an
        // expand can end in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Receivers tell failures apart by the status name in EXTRA_STATUS. The file name and playlist
     * id are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPackagePrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast actions are this prefix plus a suffix such as "broadcast.ERROR".
     */
    public static String getPackagePrefix() {
        return TAG + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast manager is set before the
        // first broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving, because savePlaylist reuses the playlistLoader
        // field for the write.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                ((playlistLoader.state == Playlist.PlaylistLoader.TaskState.PENDING) ||
                (playlistLoader.state == Playlist.PlaylistLoader.TaskState.RUNNING))) {
            playlistLoader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {

        // A null playlist or a null or empty name is reported as ERROR_SAVING, with no playlist id
        // in the broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A loader wrapped around the given playlist does the write.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        try {
            this.playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist playlist = null;

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // sets it to 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                playlist = loadPlaylist(fileName, maxAgeMillisecs);

                // Cancellation is checked after the load and wins over any result. loadPlaylist
                // returns null for a cancelled load without setting a status, so the status is set
                // here.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                // The status sent is STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only on a successful load, so a failed or stale load keeps the
                    // previous playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared playlist once, so the whole expansion works from the same
                // original.
                final Playlist originalPlaylist = currentPlaylist;

                if (originalPlaylist != null) {

                    final String originalPlaylistId = originalPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, RESOURCE_ID_NOT_SPECIFIED);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, RESOURCE_ID_NOT_SPECIFIED);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, RESOURCE_ID_NOT_SPECIFIED);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, RESOURCE_ID_NOT_SPECIFIED);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off. A null name with the flag set still gives
                    // true, and savePlaylist then reports ERROR_SAVING.
                    final boolean doSave = (!"".equals(fileName)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, originalPlaylistId);
                    } else {

                        if (originalPlaylist != null) {
                            // now expand the playlist
                            final Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(
                                        originalPlaylist.id, originalPlaylist.title);

                                if (this.playlistExpander != null) {
                                    // Each array is looked up by a resource id taken from the
                                    // intent extras.
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The new playlist keeps the original's id, title, album,
                                    // artist, description and artwork, with the tracks from the
                                    // resource arrays added.
                                    final Playlist.PlaylistExpander expander = this.playlistExpander;
                                    expander.album = originalPlaylist.album;
                                    expander.artist = originalPlaylist.artist;
                                    expander.description = originalPlaylist.description;
                                    expander.artwork = originalPlaylist.artwork;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during expansion is reported instead of any built playlist, and
                    // currentPlaylist stays unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, originalPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist, before currentPlaylist
                            // is replaced.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The status then moves from EXPANDED to SAVING and ends as SAVED or
                            // ERROR_SAVING.
                            if (doSave) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, originalPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist the last successful load or expand left; if there is
                // none, savePlaylist reports ERROR_SAVING.
                playlist = currentPlaylist;
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Cancellation is handled here rather than in onHandleIntent, so the flags are set
                // while earlier queued work may still be running.
                cancelled = true;
                // Marks the work in progress as cancelled so the worker sees it when the current
                // step returns.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, and onDestroy cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
