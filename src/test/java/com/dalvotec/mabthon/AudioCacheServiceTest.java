/*
 * Robolectric tests that run AudioCacheService against a small HTTP server on the loopback
 * address, which serves audio, an HTML page or a 404 depending on the path. Each test binds the
 * service through its ServiceBinder, then drives it with action intents sent to onStartCommand and
 * with direct calls on the bound instance. Background work happens in services the app starts, so
 * runNextService builds each of those services with its intent, runs it and idles its looper and
 * then the main looper. A local receiver records every cache broadcast, and the tests check those
 * broadcasts, the cache maps in memory and the cache files written to disk. The server and its
 * request counter are shared by all tests, while setUp clears the service's static map of caches
 * so maps from one test do not reach the next.
 */
package com.dalvotec.mabthon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Robolectric simulates the Android framework, so services, notifications, local broadcasts and
 * loopers all run inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every extra is read or written as this prefix plus a name, for example EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.dalvotec.mabthon.extra.";
    /**
     * startServer fills all 3000 bytes with 7; downloaded files are compared to it byte for byte,
     * and the progress notification's maximum must equal its length.
     */
    private static final byte[] AUDIO = new byte[3000];
    private static HttpServer server;
    /**
     * Counts every HTTP request across all tests, so tests compare a count taken before and after
     * rather than an absolute number.
     */
    private static final AtomicInteger requests = new AtomicInteger();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list holds only the current test's
     * broadcasts, in the order they arrived.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * The controller drives the service's lifecycle, and service is the same instance obtained
     * through the binder for direct calls.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    // Serves audio files, an HTML page and 404s on this machine.
    @BeforeClass
    public static void startServer() throws IOException {
        // The buffer is filled before the server starts, so no request can be served zeros.
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port, which url() reads back, and a backlog of 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            // The first path segment picks the reply, not the extension: "/page.mp3" gets an HTML
            // body typed text/html, and any other path gets the audio bytes typed audio/mpeg.
            final byte[] body = path.startsWith("/page") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths starting with /missing get status 404 but still the audio body, and the length
            // header tells the client the size, 3000 for an audio file.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            // Closing the response stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Before
    public void setUp() {
        // The cache maps live in a static field, so they would outlast a test; clearing it keeps
        // maps loaded or put by one test out of the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        final IntentFilter filter = new IntentFilter();
        // Registers all eight broadcast actions the service can send, each as the broadcast prefix
        // plus the name.
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction("com.dalvotec.mabthon.AudioCache.broadcast." + name);
        // An intent matches only if the filter lists every category the intent carries, so
        // broadcasts that carry the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // create runs onCreate only; the service is bound through onBind and never started, so
        // background work must come through services it starts.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        final ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        service = binder.getService();
    }

    @After
    public void tearDown() {
        // Some tests destroy the service early; cacheMapsStayInMemoryWithoutTheService rebuilds
        // the controller so this call always has a created service to destroy.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private static String url(String path) {
        // Uses the port the server actually bound, which differs on each run.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name) {
        return new Intent("com.dalvotec.mabthon.AudioCache.action." + name);
    }

    // The broadcasts received with this name, in order.
    private List<Intent> received(String name) {
        final List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            // Matches the whole action, so "DELETED" does not also match another name.
            if (intent.getAction().equals("com.dalvotec.mabthon.AudioCache.broadcast." + name))
                found.add(intent);
        }
        return found;
    }

    // Idles the main looper until a broadcast of this name arrives from a background task.
    private void waitFor(String name) throws InterruptedException {
        // Tries up to 500 times with 10 ms sleeps, about 5 seconds, and returns quietly on timeout
        // so the assertion that follows fails instead. Each pass idles the main looper so work the
        // background task posted there runs and its broadcast reaches the recorder.
        for (int i = 0; i < 500 && received(name).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    // Runs the next service the app started, as the host would, until its work is done.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Intent runNextService() throws ClassNotFoundException {
        // Takes the next intent passed to startService off the queue, or null when none is left.
        final Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            // The service class is known only from the intent's component at run time, hence the
            // raw types and the unchecked cast.
            final ServiceController started = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
            // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the host would
            // on a first start.
            started.create().startCommand(0, 1);
            // Reads the started service's private looper field by name and idles it, so the work
            // queued there finishes before the service is destroyed.
            shadowOf((Looper) ReflectionHelpers.getField(started.get(), "mServiceLooper")).idle();
            started.destroy();
            // Delivers the broadcasts and callbacks the finished work posted to the main looper.
            shadowOf(getMainLooper()).idle();
        }
        // Returns the intent that was run, or null when no service was waiting.
        return intent;
    }

    private void runStartedServices() throws ClassNotFoundException {
        // Services started while another one runs are queued too, so the loop runs a whole chain,
        // such as downloads followed by a save, until nothing is left.
        while (runNextService() != null) {
        }
    }

    private static AudioCacheMap readCacheFile(String filename) throws IOException {
        // Reads a cache file into a new map of the same maximum size, to check what was actually
        // written to disk.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        map.load(RuntimeEnvironment.getApplication(), filename);
        return map;
    }

    @Test
    public void createsTheNotificationChannelNamedByItsResource() {
        final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // The channel id is "audio_cache", and its visible name must come from the string
        // resource.
        assertEquals(app.getString(R.string.audio_manager_notification_channel), notificationManager.getNotificationChannel("audio_cache").getName());
    }

    @Test
    public void downloadsQueuedFilesIntoTheCacheAndSavesIt() throws Exception {
        // Makes "playlist" the active cache file, so the save after the downloads writes to it.
        service.switchToFile("playlist", true);
        runStartedServices();
        // The test checks later that the service sent this intent as a broadcast once the autoplay
        // download was running.
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/a.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        // queueDownload returns true once it has queued the URI, and the item shows QUEUED before
        // any download runs.
        assertTrue(service.queueDownload(url("/b.mp3")));
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(url("/b.mp3")).status);

        // Runs only the download of a.mp3, so the notification still shows progress out of 3000
        // bytes and the service stays in the foreground while b.mp3 waits.
        runNextService();
        final Notification progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Runs the download of b.mp3 and whatever follows it; once the queue is empty the service
        // leaves the foreground.
        runStartedServices();
        assertTrue(shadowOf(service).isForegroundStopped());
        for (String uri : new String[] {url("/a.mp3"), url("/b.mp3")}) {
            assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
            assertTrue(service.isCached(uri));
            assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(new File(service.getItemPath(uri)).toPath())));
        }
        // There is one DOWNLOADING broadcast for each of the two files, and DOWNLOADED broadcasts
        // arrive in queue order, so index 1 is b.mp3.
        assertEquals(2, received("DOWNLOADING").size());
        assertEquals(url("/b.mp3"), received("DOWNLOADED").get(1).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("playlist", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // The downloads are also in the cache file saved to disk, not only in memory.
        assertTrue(readCacheFile("playlist").hasFile(url("/a.mp3")));
    }

    @Test
    public void aFileAlreadyInTheCacheIsNotFetchedAgain() throws Exception {
        final String uri = url("/c.mp3");
        // Puts the file in the cache by hand: the bytes are written, its path is set in the active
        // map and the item is flagged.
        final File file = new File(service.getCacheDirectory(), "c.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        service.cacheMap.setPath(uri, file.getPath());
        service.setItemFlag(uri, true);
        // Taken before the DOWNLOAD request, so the last assertion proves that no HTTP request was
        // made.
        final int requestsBefore = requests.get();
        assertFalse(service.queueDownload(""));
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        // The ALREADY_IN_CACHE broadcast is posted to the main looper, so it has to run before the
        // assertions.
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(service).isForegroundStopped());

        assertEquals(file.getPath(), received("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        // An item already cached starts no download service, and its status goes to READY.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(requestsBefore, requests.get());
    }

    @Test
    public void aFailedDownloadIsAnErrorWithItsMessage() throws Exception {
        // These two fail in different ways: /missing gives status 404, and /page gives an HTML
        // content type, which is not accepted as audio. Errors arrive in queue order.
        service.queueDownload(url("/missing.mp3"));
        service.queueDownload(url("/page.mp3"));
        runStartedServices();

        final List<Intent> errors = received("ERROR");
        assertEquals(2, errors.size());
        assertEquals(url("/missing.mp3"), errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("/page.mp3")).status);
        assertFalse(service.isCached(url("/page.mp3")));
    }

    @Test
    public void aDownloadForAnotherPlaylistIsRecordedInItsCacheFile() throws Exception {
        // The download is queued while "first" is active, but runs only after the switch to
        // "second".
        service.switchToFile("first", true);
        service.queueDownload(url("/d.mp3"));
        service.switchToFile("second", true);
        runStartedServices();

        assertEquals(url("/d.mp3"), received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        final AudioCacheMap first = readCacheFile("first");
        // The finished download is written to the first playlist's cache file with its file on
        // disk, while the now active second map does not contain it.
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url("/d.mp3")).status);
        assertTrue(new File(first.getPath(url("/d.mp3"))).exists());
        assertFalse(service.hasItem(url("/d.mp3")));
    }

    @Test
    public void itemCallsAnswerFromTheCacheAndReportStatusChanges() {
        final List<String> heard = new ArrayList<>();
        // The listener receives each key and status; the calls that change only progress or the
        // flag do not reach it, so three entries are heard.
        service.setStatusListener((key, status) -> heard.add(key + " " + status));
        service.setItemStatus("a", CacheItem.Status.QUEUED);
        service.setItemProgressStatus("b", 40, CacheItem.Status.DOWNLOADING);
        service.setItemProgress("b", 50);
        service.setItemFlag("b", true);
        service.queueDownload(url("/song.mp3"));
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList("a QUEUED", "b DOWNLOADING", url("/song.mp3") + " QUEUED"), heard);
        // Index 0 is the change for "a", so index 1 is the change for "b".
        assertEquals("b", received("STATUS_CHANGE").get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", received("STATUS_CHANGE").get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(50, service.getCacheItem("b").progress);
        assertTrue(service.hasItem("a"));
        assertFalse(service.isCached("a"));
        assertTrue(service.isCached("b"));
        assertFalse(service.hasItem("c"));
        // The item's path is the cache directory joined with the last segment of the URL, here
        // song.mp3.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), service.getItemPath(url("/song.mp3")));
        assertEquals("song.mp3", service.getItemFileName(url("/song.mp3")));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        final String uri = url("/e.mp3");
        service.switchToFile("playlist", true);
        service.queueDownload(uri);
        service.queueDownload(url("/f.mp3"));
        runStartedServices();
        final File file = new File(service.getItemPath(uri));
        assertTrue(file.exists());

        // Deletion runs in the background and broadcasts DELETED when it ends, so the test waits
        // for it.
        service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 2);
        waitFor("DELETED");

        assertFalse(file.exists());
        assertEquals(uri, received("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        // A deleted item is kept with status READY but no longer counts as cached.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertFalse(service.isCached(uri));

        // A delete that ends after the service is gone still resets the item.
        received.clear();
        service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", url("/f.mp3")), 0, 3);
        // Destroying the service before the delete ends shows that the result reaches the static
        // map kept under "playlist", which outlives the service.
        controller.destroy();
        waitFor("DELETED");
        assertFalse(AudioCacheService.getCacheMap("playlist").hasFile(url("/f.mp3")));
    }

    @Test
    public void aFullCacheDropsItsOldestItemsWithTheirFiles() throws Exception {
        // "oldest" has a real file on disk, and "lost" has a path where no file exists.
        final File file = new File(service.getCacheDirectory(), "oldest.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        service.cacheMap.setPath("oldest", file.getPath());
        service.setItemFlag("oldest", true);
        final String lostPath = new File(service.getCacheDirectory(), "lost.mp3").getPath();
        service.cacheMap.setPath("lost", lostPath);
        service.setItemFlag("lost", true);

        // This loop adds as many items as the maximum cache size, so with the two items above the
        // cache holds two more than it allows. Both earlier items are dropped: the file of
        // "oldest" is deleted, while "lost" fails and sends ERROR with the unable_to_delete_file
        // message, and item0 stays.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++)
            service.setItemStatus("item" + i, CacheItem.Status.READY);
        waitFor("DELETED");
        waitFor("ERROR");

        assertFalse(file.exists());
        assertEquals("oldest", received("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("lost", received("ERROR").get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, lostPath), received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(service.hasItem("oldest"));
        assertFalse(service.hasItem("lost"));
        assertTrue(service.hasItem("item0"));
    }

    @Test
    public void saveCacheWritesTheCacheFileWhenAskedOrChanged() throws Exception {
        service.setItemStatus("a", CacheItem.Status.QUEUED);
        // With ONLY_IF_CHANGED the save runs only when the map has changed since it was last
        // saved.
        final Intent saveIfChanged = action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(saveIfChanged, 0, 1);
        runStartedServices();
        assertEquals("saved", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, readCacheFile("saved").getItem("a").status);

        // Nothing changed after the first save, so this request starts no service.
        service.onStartCommand(saveIfChanged, 0, 2);
        assertNull(shadowOf(app).getNextStartedService());

        // The next change is made at least 2 ms after the save that was just written.
        Thread.sleep(2);
        service.setItemStatus("a", CacheItem.Status.ERROR);
        service.onStartCommand(saveIfChanged, 0, 3);
        runStartedServices();
        assertEquals(2, received("SAVED").size());
        assertEquals(CacheItem.Status.ERROR, readCacheFile("saved").getItem("a").status);
    }

    @Test
    public void loadedCachesBecomeActiveWithTheChangesMadeMeanwhile() throws Exception {
        // A cache file named "stored" with items a and b both DOWNLOADED.
        final AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        saved.setStatus("a", CacheItem.Status.DOWNLOADED);
        saved.setStatus("b", CacheItem.Status.DOWNLOADED);
        saved.save(app, "stored");

        service.switchToFile("stored", true);
        // Made after the switch but before the load runs; the loaded map keeps this QUEUED for b,
        // while a comes from the file.
        service.setItemStatus("b", CacheItem.Status.QUEUED);
        runStartedServices();
        assertEquals("stored", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("a").status);
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("b").status);

        service.setItemStatus("c", CacheItem.Status.ERROR);
        // Without a filename, LOAD_CACHE reloads the active file "stored"; the change to c made
        // before it is kept, and the active map is the one kept in memory under "stored".
        service.onStartCommand(action("LOAD_CACHE"), 0, 1);
        runStartedServices();
        assertEquals(2, received("LOADED").size());
        assertSame(AudioCacheService.getCacheMap("stored"), service.cacheMap);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem("c").status);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("a").status);

        // Another cache is loaded into memory, and can be loaded again.
        saved.save(app, "other");
        // Each load of "other" starts a service, so a cache already in memory can be loaded again.
        // LOADED broadcasts are stored, stored, other, other, so index 3 is the second load of
        // "other", and the active map stays "stored".
        for (int i = 0; i < 2; i++) {
            service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"), 0, 2);
            assertNotNull(runNextService());
        }
        assertEquals("other", received("LOADED").get(3).getStringExtra(EXTRA + "FILENAME"));
        assertSame(AudioCacheService.getCacheMap("stored"), service.cacheMap);
    }

    @Test
    public void loadingAMissingCacheFileIsAnError() throws Exception {
        service.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "absent"), 0, 1);
        runStartedServices();
        assertEquals("", received("ERROR").get(0).getStringExtra(EXTRA + "FILE"));
        // A missing cache file sends ERROR and puts no map in memory under its name.
        assertNull(AudioCacheService.getCacheMap("absent"));
    }

    @Test
    public void cacheMapsStayInMemoryWithoutTheService() {
        // The service is destroyed first to show that the static maps work without a live service;
        // putting null under a name removes its map.
        controller.destroy();
        final AudioCacheMap map = new AudioCacheMap(1, null);
        AudioCacheService.putCacheMap("kept", map);
        AudioCacheService.putCacheMap("", map);
        assertSame(map, AudioCacheService.getCacheMap("kept"));
        assertNull(AudioCacheService.getCacheMap(""));
        AudioCacheService.putCacheMap("kept", null);
        assertNull(AudioCacheService.getCacheMap("kept"));
        // Rebuilt so that tearDown can destroy a created service.
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }
}
