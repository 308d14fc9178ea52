/*
 * Tests PlaylistManager, a service that loads, expands, saves and cancels playlists on its own
 * looper and reports each outcome as a local broadcast. Each test starts the service with an
 * action intent, drains that looper and then the main looper, and checks what a receiver
 * registered in setUp recorded. It also checks the static current playlist and the status from
 * PlaylistManager.readStatus. Playlist files are written as JSON into the app's private file
 * storage with a chosen savedTime, so a test controls whether a playlist is fresh or stale.
 */
package com.dalvotec.mabthon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The recorder only hears broadcast names built from this prefix, and the action intents are
     * built from it too.
     */
    private static final String PREFIX = "com.dalvotec.mabthon.Audioplayer_1602244620_3bb1de79f5.PlaylistManager.";
    /**
     * Key prefix for extras, which is separate from the action and broadcast prefix above.
     */
    private static final String EXTRA = "com.dalvotec.mabthon.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000. The stale case uses it as the maximum age.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in delivery order. Several tests index into it, so they depend on how many
     * broadcasts came before.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() {
        // The current playlist is static, so it would otherwise carry over from an earlier test.
        PlaylistManager.setCurrentPlaylist(null);
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        // A filter with no categories rejects any intent that carries one, so this lets broadcasts
        // tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    /**
     * Names the four array resources that the expand reads tracks, titles, descriptions and types
     * from.
     */
    private Intent expandIntent() {
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Builds a one-track playlist whose only varying field is savedTime, the value the max-age
     * check compares.
     */
    private static String playlistJson(long savedTime) {
        return "{\"id\":\"pl-7\",\"title\":\"Morning\",\"album\":\"Early\",\"savedTime\":" + savedTime
                + ",\n\"tracks\":[{\"file\":\"one.mp3\",\"title\":\"One\",\"description\":\"\",\"trackType\":\"audio\"}]}";
    }

    private void writePlaylist(String filename, long savedTime) throws IOException {
        // Writes into the app's private files, where a load by bare filename finds it.
        try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(playlistJson(savedTime).getBytes());
        }
    }

    // Waits until the service's worker has handled everything queued, then delivers its broadcasts.
    private void finish(ServiceController<PlaylistManager> controller) {
        // The service's looper is private, so it is read by reflection. Idling it runs every
        // queued command, and idling the main looper afterwards delivers the local broadcasts that
        // were posted there.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(getMainLooper()).idle();
    }

    private void handle(Intent intent) {
        // Each call builds a new service instance, so anything that must last from one call to the
        // next is held outside the instance.
        finish(Robolectric.buildService(PlaylistManager.class, intent).create().startCommand(0, 1));
    }

    /**
     * Takes the latest matching broadcast, so earlier ones from the same test don't hide a newer
     * status.
     */
    private String lastStatusBroadcast(String name) {
        Intent last = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(PREFIX + "broadcast." + name))
                last = intent;
        }
        // Throws NullPointerException if no broadcast of that name arrived.
        return last.getStringExtra(EXTRA + "STATUS");
    }

    private void loadFreshPlaylist() throws IOException {
        // Stamped with the current time, so the playlist counts as fresh.
        writePlaylist("morning.json", System.currentTimeMillis());
        handle(PlaylistManager.createLoadIntent(app, "morning.json"));
    }

    @Test
    public void loadMakesTheFreshPlaylistCurrent() throws IOException {
        loadFreshPlaylist();

        // The load's broadcast is the first one recorded in the test.
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", received.get(0).getAction());
        assertEquals("pl-7", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        final Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning", playlist.title);
        assertEquals("one.mp3", playlist.tracks.get(0).file);
    }

    @Test
    public void playlistsThatCannotBeLoadedAreReported() throws IOException {
        // Two days old against a one-day maximum, so the load is refused as stale.
        writePlaylist("old.json", System.currentTimeMillis() - 2 * DAY);
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        assertEquals("STALE", lastStatusBroadcast("PLAYLIST_NOT_LOADED"));

        handle(PlaylistManager.createLoadIntent(app, "absent.json"));
        assertEquals("NOT_FOUND", lastStatusBroadcast("PLAYLIST_NOT_LOADED"));

        // An empty filename is reported through the ERROR broadcast instead of
        // PLAYLIST_NOT_LOADED.
        handle(PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", lastStatusBroadcast("ERROR"));
        // None of the three failed loads set a current playlist.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandGivesTheCurrentPlaylistTheArraysTracksAndSavesIt() throws IOException {
        // Fails because setUp left no current playlist to expand.
        handle(expandIntent());
        assertEquals("ERROR_EXPANDING", lastStatusBroadcast("ERROR"));

        loadFreshPlaylist();
        handle(expandIntent().putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // Received so far: 0 is the failed expand, 1 is the load, 2 is the expand and 3 is the
        // save.
        assertEquals("pl-7", received.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded.json", received.get(3).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        // Reading the file back shows that the title and album were kept and the tracks from the
        // arrays were added.
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "expanded.json");
        final Playlist saved = new Playlist(loader, app);
        assertEquals("Morning", saved.title);
        assertEquals("Early", saved.album);
        assertEquals("track2.mp3", saved.tracks.get(1).file);
        assertEquals("Track 2", PlaylistManager.getCurrentPlaylist().tracks.get(1).title);
        // The expanded playlist is the very object held in AudioService's static field, not a
        // copy.
        assertSame(PlaylistManager.getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws IOException {
        // With no current playlist, the save is reported as an error.
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
        assertEquals("ERROR_SAVING", lastStatusBroadcast("ERROR"));

        loadFreshPlaylist();
        // Taken before the save, so it is a lower bound for the savedTime that gets written.
        final long before = System.currentTimeMillis();
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));

        // The save's broadcast is the last one received and names the file it wrote.
        assertEquals("copy.json", received.get(received.size() - 1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "copy.json");
        assertTrue(loader.savedTime >= before);
        assertEquals("pl-7", new Playlist(loader, app).id);
    }

    @Test
    public void cancelReachesWorkAlreadyRunning() throws Exception {
        loadFreshPlaylist();
        final Playlist current = PlaylistManager.getCurrentPlaylist();
        // A load from a pipe runs until the test writes to it.
        final File pipe = app.getFileStreamPath("slow.json");
        // mkfifo must succeed, so this test needs a host that provides the command.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Only started, not drained: the load runs on the service's thread and blocks reading the
        // pipe.
        final ServiceController<PlaylistManager> controller = Robolectric.buildService(
                PlaylistManager.class, PlaylistManager.createLoadIntent(app, "slow.json"))
                .create().startCommand(0, 1);
        // Waits until the service holds a loader, which shows the load has begun and is blocked on
        // the pipe.
        while (ReflectionHelpers.getField(controller.get(), "playlistLoader") == null)
            Thread.sleep(5);
        assertTrue(PlaylistManager.isLoading(app));
        assertFalse(PlaylistManager.isExpanding(app));
        assertFalse(PlaylistManager.isSaving(app));

        // Queued behind the blocked load.
        controller.get().onStartCommand(expandIntent(), 0, 2);
        // Sent while the load is still blocked. Both the running load and the queued expand are
        // expected to end as cancelled.
        controller.get().onStartCommand(action("CANCEL"), 0, 3);
        // Writing to the pipe unblocks the read, so the load can return and see the cancel.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(playlistJson(System.currentTimeMillis()).getBytes());
        }
        finish(controller);

        // Index 0 is the earlier fresh load, so 1 and 2 are the cancellations, in the order the
        // work was queued.
        assertEquals(PREFIX + "broadcast.ERROR", received.get(1).getAction());
        assertEquals("CANCELLED_LOADING", received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", received.get(2).getStringExtra(EXTRA + "STATUS"));
        // The cancelled load leaves the previous current playlist in place.
        assertSame(current, PlaylistManager.getCurrentPlaylist());
    }
}
