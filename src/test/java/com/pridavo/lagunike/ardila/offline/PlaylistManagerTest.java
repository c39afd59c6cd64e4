/*
 * Tests for both playlist managers, which handle LOAD, SAVE, EXPAND and CANCEL intents and report
 * each result two ways: as a status read with readStatus and as a broadcast under their own
 * prefix. manager() swaps a created service's base context by reflection, so that resource ids 1
 * to 4 resolve to a fixed table. In that table the second track is an m3u served by a local
 * HttpServer. The server handler counts down `requested` and then waits on `release`, which lets a
 * test hold a download open while CANCEL arrives. The current playlist is static on each manager
 * class and is cleared before each test. The last test checks Playlist.advance directly.
 */
package com.pridavo.lagunike.ardila.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Load, save, expand and cancel through both playlist managers, started with their own intents; play order rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String A9 = "com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.";
	private static final String A8 = "com.pridavo.lagunike.ardila.offline.Audio348168.PlaylistManager.";
	private static final String EXTRA = "com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Counted down once the server has received the playlist request.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Starts at zero so the handler replies at once, unless a test replaces it.
	 */
	private CountDownLatch release = new CountDownLatch(0);
	private HttpServer server;
	private String m3u;

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			requested.countDown();
			try {
				// An interrupt ends the wait, and the reply is sent anyway.
				release.await();
			} catch (InterruptedException e) {
			}
			// One entry has a 12 s duration and the title One, while two.mp3 has no info line;
			// both names are relative to the m3u's URL.
			byte[] body = "#EXTM3U\n#EXTINF:12,One\none.mp3\ntwo.mp3\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		m3u = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
		// Clears the static playlist so that no test sees one left by another.
		Audio348169_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** The service as the app starts it, its resources holding track arrays 1-4 with an asset and a remote playlist. */
	private <T extends Service> T manager(Class<T> type) {
		T service = Robolectric.buildService(type).create().get();
		Resources real = app.getResources();
		// Id i answers row i - 1, so id 2 gives {"First", "Remote"}; any other id indexes out of
		// range.
		String[][] arrays = {{"first.mp3", m3u}, {"First", "Remote"}, {"d1", "d2"}, {"asset", "playlist"}};
		Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				return arrays[id - 1];
			}
		};
		// Only getResources is replaced; every other context call goes on to the application.
		ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources;
			}
		});
		return service;
	}

	/** Keyed as Audio348169 keys its playlist; built without tracks it is what expandPlaylist() hands the manager. */
	private Playlist.Builder builder() {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.key = "Audio348169/playlist_821901_653135_348169";
		return builder;
	}

	private Intent intent(String prefix, String action, String filename) {
		return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
	}

	private Intent expand(String prefix, String filename) {
		// Ids 1 to 4 match the table rows; with SAVE_AFTER_EXPANDING the expansion ends in a save,
		// so PLAYLIST_EXPANDED is followed by PLAYLIST_SAVED.
		return intent(prefix, "EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private void check(PlaylistStatus status, String broadcast) {
		assertEquals(status, Audio348169_PlaylistManager.readStatus(app));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(A9 + "broadcast." + broadcast, sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void saveWritesTheCurrentPlaylist() {
		Audio348169_PlaylistManager m = manager(Audio348169_PlaylistManager.class);
		// With no current playlist, saving fails with ERROR_SAVING.
		m.onHandleIntent(intent(A9, "SAVE", "p.json"));
		check(PlaylistStatus.ERROR_SAVING, "ERROR");
		Audio348169_PlaylistManager.setCurrentPlaylist(builder().build());
		m.onHandleIntent(intent(A9, "SAVE", "p.json"));
		check(PlaylistStatus.SAVED, "PLAYLIST_SAVED");
		assertTrue(app.getFileStreamPath("p.json").length() > 0);
	}

	@Test
	public void loadTellsFreshStaleMissingAndError() throws Exception {
		Audio348169_PlaylistManager m = manager(Audio348169_PlaylistManager.class);
		Playlist saved = builder().withTracks(m, 1, 2, 3, 4).build();
		Audio348169_PlaylistManager.setCurrentPlaylist(saved);
		m.onHandleIntent(intent(A9, "SAVE", "p.json"));
		Audio348169_PlaylistManager.setCurrentPlaylist(null);
		m.onHandleIntent(intent(A9, "LOAD", "p.json"));
		check(PlaylistStatus.FRESH, "PLAYLIST_LOADED");
		assertTrue(Audio348169_PlaylistManager.getCurrentPlaylist().hasSameTracks(saved));
		// After 5 ms the saved file is older than the 1 ms limit below, so it loads as STALE.
		Thread.sleep(5);
		m.onHandleIntent(intent(A9, "LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		check(PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");
		m.onHandleIntent(intent(A9, "LOAD", "none.json"));
		check(PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");
		// An empty filename gives ERROR_LOADING, not NOT_FOUND.
		m.onHandleIntent(intent(A9, "LOAD", ""));
		check(PlaylistStatus.ERROR_LOADING, "ERROR");
	}

	@Test
	public void expandPutsTheRemoteTracksInPlaceAndSaves() {
		Audio348169_PlaylistManager m = manager(Audio348169_PlaylistManager.class);
		m.onHandleIntent(expand(A9, "e.json"));
		check(PlaylistStatus.ERROR_EXPANDING, "ERROR");
		Audio348169_PlaylistManager.setCurrentPlaylist(builder().build());
		m.onHandleIntent(expand(A9, "e.json"));
		check(PlaylistStatus.SAVED, "PLAYLIST_SAVED");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(A9 + "broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
		Playlist p = Audio348169_PlaylistManager.getCurrentPlaylist();
		// The remote entry is replaced by its two tracks, resolved against the m3u's URL; one.mp3
		// takes its title from the info line, and two.mp3 keeps the array title "Remote".
		assertEquals(Arrays.asList("first.mp3", m3u.replace("list.m3u", "one.mp3"), m3u.replace("list.m3u", "two.mp3")),
				Arrays.asList(p.getUrl(0), p.getUrl(1), p.getUrl(2)));
		assertEquals(3, p.size());
		assertEquals("One", p.getItem(1).title);
		assertEquals("Remote", p.getItem(2).title);
		assertTrue(p.getItem(1).isCacheable());
	}

	@Test
	public void cancelStopsARunningExpansionAndLaterIntents() throws Exception {
		// A count of one holds the server's reply until the cancel has been sent.
		release = new CountDownLatch(1);
		Audio348169_PlaylistManager m = manager(Audio348169_PlaylistManager.class);
		Audio348169_PlaylistManager.setCurrentPlaylist(builder().build());
		// onHandleIntent blocks on the held reply, so the expansion runs on its own thread.
		Thread worker = new Thread(() -> m.onHandleIntent(expand(A9, "")));
		worker.start();
		// Waiting for the request makes the cancel arrive in the middle of the expansion.
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		m.onStartCommand(new Intent(A9 + "action.CANCEL"), 0, 1);
		release.countDown();
		worker.join(5000);
		check(PlaylistStatus.CANCELLED_EXPANDING, "ERROR");
		// The cancel still holds afterwards: a later LOAD reports CANCELLED_LOADING.
		m.onHandleIntent(intent(A9, "LOAD", "p.json"));
		check(PlaylistStatus.CANCELLED_LOADING, "ERROR");
	}

	@Test
	public void cancelBeforeTheExpanderIsMadeIsReportedOnce() {
		Audio348168_PlaylistManager other = manager(Audio348168_PlaylistManager.class);
		Audio348168_PlaylistManager.setCurrentPlaylist(builder().build());
		// The cancel comes before any expand; the next expand must report CANCELLED_EXPANDING with
		// exactly one broadcast.
		other.onStartCommand(new Intent(A8 + "action.CANCEL"), 0, 1);
		int sent = shadowOf(app).getBroadcastIntents().size();
		other.onHandleIntent(expand(A8, ""));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio348168_PlaylistManager.readStatus(app));
		assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
		Audio348169_PlaylistManager m = manager(Audio348169_PlaylistManager.class);
		Audio348169_PlaylistManager.setCurrentPlaylist(builder().build());
		m.onStartCommand(new Intent(A9 + "action.CANCEL"), 0, 1);
		sent = shadowOf(app).getBroadcastIntents().size();
		m.onHandleIntent(expand(A9, ""));
		check(PlaylistStatus.CANCELLED_EXPANDING, "ERROR");
		assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void otherManagerExpandsSavesAndLoadsUnderItsNames() {
		Audio348168_PlaylistManager m = manager(Audio348168_PlaylistManager.class);
		Audio348168_PlaylistManager.setCurrentPlaylist(builder().build());
		// The expand saves o.json; clearing the playlist and loading that file gives FRESH and
		// three tracks, with folder Audio348169 even under this manager.
		m.onHandleIntent(expand(A8, "o.json"));
		Audio348168_PlaylistManager.setCurrentPlaylist(null);
		m.onHandleIntent(intent(A8, "LOAD", "o.json"));
		assertEquals(PlaylistStatus.FRESH, Audio348168_PlaylistManager.readStatus(app));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(A8 + "broadcast.PLAYLIST_LOADED", sent.get(sent.size() - 1).getAction());
		Playlist p = Audio348168_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, p.size());
		assertEquals("Audio348169", p.folder);
	}

	@Test
	public void advanceFollowsRepeatAndShuffle() {
		// Three manual advances succeed and leave index 2; with repeat off, an ended track cannot
		// advance, ALL_TRACKS wraps to 0, and ONE_TRACK stays at 0.
		Playlist p = new Playlist("f/k", "f", Arrays.asList(new AudioItem("a", "A", "", AudioItem.Source.ASSET),
				new AudioItem("b", "B", "", AudioItem.Source.ASSET), new AudioItem("c", "C", "", AudioItem.Source.ASSET)));
		for (int i = 0; i < 3; i++) {
			assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		}
		assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Set<Integer> visited = new HashSet<>(Arrays.asList(p.getCurrentIndex()));
		// With shuffle on and repeat off, advancing stops only after all three tracks have been
		// visited.
		while (p.advance(Playlist.AdvanceReason.MANUAL)) {
			visited.add(p.getCurrentIndex());
		}
		assertEquals(3, visited.size());
	}
}
