/*
 * Robolectric tests for the download cache, driven through AudioCacheService's start intents. A
 * local HttpServer on a port chosen by the system returns the same five bytes for every request.
 * Commands call onStartCommand with intents named from the package prefix X. When the service
 * starts a worker, runStarted builds FileDownloader, AudioCacheSaver or AudioCacheLoader with that
 * same intent, runs onHandleIntent synchronously, then drains the main looper so the broadcasts
 * arrive. Results are read back from the shadow application's broadcast log, shortened to their
 * suffix, and from the service's item queries. Each command that starts a worker must be followed
 * by runStarted, because that call consumes the oldest started intent.
 */
package com.pridavo.lagunike.ardila.offline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The download cache, driven through AudioCacheService's intents and its binder. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  /**
   * Shared prefix of the service's actions, extras and broadcasts.
   */
  private static final String X = "com.pridavo.lagunike.ardila.offline.";
  private static final String SENT = X + "AudioCache.broadcast.";
  /**
   * Every response body; downloaded files are compared byte for byte against it.
   */
  private static final byte[] AUDIO = {1, 2, 3, 4, 5};

  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;
  private AudioCacheService service;

  @Before
  public void setUp() throws IOException {
    // Paths ending in .mp3 answer audio, others text/html; a path with "missing" answers 404.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      exchange.getResponseHeaders().set("Content-Type",
          path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
      // The length is always AUDIO.length, so a 404 reply still carries the five bytes.
      exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, AUDIO.length);
      exchange.getResponseBody().write(AUDIO);
      exchange.close();
    });
    server.start();
    service = Robolectric.buildService(AudioCacheService.class).create().get();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private String url(String path) {
    // The server was bound to port 0, so the real port is read back here.
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private static void send(AudioCacheService to, String action, String extra, String value) {
    // Flags 0 and start id 1 are passed, and the extra key is X + "extra." + the given name.
    to.onStartCommand(new Intent(X + "AudioCache.action." + action)
        .putExtra(X + "extra." + extra, value), 0, 1);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Runs the service the cache service started, on the intent it was handed, then delivers the
  // broadcasts.
  private void runStarted() {
    // Takes the oldest unread started-service intent, so each call consumes exactly one.
    Intent intent = shadowOf(app).getNextStartedService();
    String name = intent.getComponent().getClassName();

    // Any class other than the downloader and the saver is run as AudioCacheLoader.
    if (name.equals(FileDownloader.class.getName()))
      Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
    else if (name.equals(AudioCacheSaver.class.getName()))
      Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
    else
      Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
    idle();
  }

  // The cache service's broadcasts, as ACTION or STATUS_CHANGE:STATUS.
  private List<String> sent() {
    List<String> actions = new ArrayList<>();

    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      // Only broadcasts under SENT are kept; for example SENT + "STATUS_CHANGE" with status QUEUED
      // becomes "STATUS_CHANGE:QUEUED", and DOWNLOADED with no status stays "DOWNLOADED".
      if (intent.getAction().startsWith(SENT)) {
        String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
        actions.add(intent.getAction().substring(SENT.length()) + (status != null ? ":" + status : ""));
      }
    }
    return actions;
  }

  private String lastSent() {
    List<String> actions = sent();

    // The shadow keeps every broadcast sent so far in the test, so the last element is the most
    // recent one.
    return actions.get(actions.size() - 1);
  }

  private String download(String uri) {
    send(service, "DOWNLOAD", "FROM_URI", uri);
    runStarted();
    // The path is asked for only after the downloader has run.
    return service.getItemPath(uri);
  }

  @Test
  public void downloadLandsInTheCacheAndIsFoundThereWhenAskedAgain() throws IOException {
    String uri = url("/a.mp3");
    String path = download(uri);

    // A download first reports QUEUED, then both DOWNLOADING events, then both DOWNLOADED events,
    // in this order.
    assertEquals(asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
        "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), sent());
    assertEquals(service.getCacheDirectory(), new File(path).getParent());
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
    assertTrue(service.getItem(uri).downloaded);

    // Asking again for a cached uri must start no service, and must answer with ALREADY_IN_CACHE
    // carrying the cached path in TO_PATH.
    send(service, "DOWNLOAD", "FROM_URI", uri);

    assertNull(shadowOf(app).getNextStartedService());
    Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
    assertEquals(SENT + "ALREADY_IN_CACHE", last.getAction());
    assertEquals(path, last.getStringExtra(X + "extra.TO_PATH"));
  }

  @Test
  public void htmlOrFailedReplyIsAnErrorAndOfflineNothingStarts() {
    // "/page" answers 200 but as text/html, and "/missing.mp3" answers 404; both must end in ERROR
    // and leave no file.
    for (String uri : asList(url("/page"), url("/missing.mp3"))) {
      assertFalse(new File(download(uri)).exists());
      assertEquals("ERROR", lastSent());
      assertEquals(CacheItem.Status.ERROR, service.getItemStatus(uri));
    }

    // With the active Wi-Fi network marked disconnected, a download request must start nothing and
    // leave the status at NONE.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    send(service, "DOWNLOAD", "FROM_URI", url("/b.mp3"));

    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(CacheItem.Status.NONE, service.getItemStatus(url("/b.mp3")));
  }

  // Waits up to 5 s for the delete running off the main thread to be told.
  private void awaitDeleted() throws InterruptedException {
    // 500 tries of 10 ms each make the 5 s limit; each pass idles the looper so a posted DELETED
    // broadcast can land, and the assertion after the wait reports a timeout.
    for (int i = 0; i < 500 && !lastSent().equals("DELETED"); i++) {
      Thread.sleep(10);
      idle();
    }
  }

  @Test
  public void deleteRemovesTheCachedFile() throws InterruptedException {
    String uri = url("/a.mp3");
    File file = new File(download(uri));

    send(service, "DELETE", "FROM_URI", uri);
    awaitDeleted();
    assertEquals("DELETED", lastSent());
    assertFalse(file.exists());
    assertFalse(service.getItem(uri).downloaded);

    // A delete that ends after the service is destroyed is still told
    File other = new File(download(url("/b.mp3")));
    send(service, "DELETE", "FROM_URI", url("/b.mp3"));
    // The service is destroyed while the delete may still be running, and DELETED must still
    // arrive.
    service.onDestroy();
    awaitDeleted();
    assertEquals("DELETED", lastSent());
    assertFalse(other.exists());
  }

  @Test
  public void savedCacheLoadsIntoANewService() {
    String uri = url("/a.mp3");
    String path = download(uri);

    send(service, "SAVE_CACHE", "FILENAME", "test_cache.dat");
    runStarted();
    assertEquals("SAVED", lastSent());

    // A file never saved loads as an empty cache, so that it gets saved later.
    AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
    send(loaded, "LOAD_CACHE", "FILENAME", "never_saved.dat");
    runStarted();
    assertEquals("LOADED", lastSent());
    assertFalse(loaded.containsItem(uri));

    // Loading the saved file restores the path, the downloaded flag and the DOWNLOADED status in a
    // service that never downloaded anything.
    send(loaded, "LOAD_CACHE", "FILENAME", "test_cache.dat");
    runStarted();

    assertEquals("LOADED", lastSent());
    assertEquals(path, loaded.getItemPath(uri));
    assertTrue(loaded.getItem(uri).downloaded);
    assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItemStatus(uri));
  }

  @Test
  public void boundServiceTellsItsListenerOfEachStatusChange() {
    // onBind returns a LocalBinder whose reference yields the service itself.
    AudioCacheService bound =
        (AudioCacheService) ((LocalBinder<?>) service.onBind(new Intent())).reference.get();
    List<CacheItem.Status> heard = new ArrayList<>();

    assertSame(service, bound);
    bound.setListener((fileName, status) -> heard.add(status));
    // Setting the same status twice notifies only once, so the listener hears PLAYING and then
    // PAUSED.
    bound.setItemStatus("track", CacheItem.Status.PLAYING);
    bound.setItemStatus("track", CacheItem.Status.PLAYING);
    bound.setItemStatus("track", CacheItem.Status.PAUSED);

    assertEquals(asList(CacheItem.Status.PLAYING, CacheItem.Status.PAUSED), heard);
  }
}
