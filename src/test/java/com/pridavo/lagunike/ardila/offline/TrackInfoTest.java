/*
 * Exercises the track-info dialog of Audio348169 end to end. A local HttpServer serves a status
 * page. ShadowMediaMetadataRetriever supplies tags. A playlist-loaded broadcast replaces the
 * tracks, and a context-menu selection starts the lookup. info() polls the activity's
 * showingTrackInfo flag while idling the main looper. page, gate and fetches are shared between
 * the server's handler thread and the test. gate lets a test hold the reply so it can catch the
 * progress dialog and its task, and tearDown opens it before stopping the server so no handler
 * stays blocked.
 */
package com.pridavo.lagunike.ardila.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** The track context menu's "Track info" dialog, through the real activity. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	private String base;
	/**
	 * Volatile because tests change it while the server thread reads it.
	 */
	private volatile String page = "";
	/**
	 * A zero count lets the handler reply at once. A test swaps in a count of one to hold replies
	 * until it counts down.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);
	/**
	 * Counts requests for /7.html, so a test can tell whether a later lookup skipped the fetch.
	 */
	private final AtomicInteger fetches = new AtomicInteger();
	private ActivityController<Audio348169> controller;
	private Audio348169 activity;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			fetches.incrementAndGet();
			try {
				// An interruption is ignored and the reply is still sent.
				gate.await();
			} catch (InterruptedException ignored) {
			}
			// The length sent in the header is the UTF-8 byte count, which can differ from the
			// string's length.
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		Application app = RuntimeEnvironment.getApplication();
		AppHost.bindServices();
		// The controller is kept so a test can recreate the activity.
		controller = Robolectric.buildActivity(Audio348169.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		gate.countDown();
		server.stop(0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes the given items the activity's playlist, as the playlist manager does. */
	private void load(AudioItem... items) {
		Audio348169_PlaylistManager.setCurrentPlaylist(new Playlist("Audio348169/test", "Audio348169", Arrays.asList(items)));
		activity.sendBroadcast(new Intent("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		idle();
	}

	private void select(int index) {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
	}

	/** Picks "Track info" for the track and waits for the info dialog. */
	private Dialog info(int index) throws InterruptedException {
		select(index);
		// Up to 300 rounds of a 10 ms sleep plus a looper idle, about three seconds, before the
		// flag must be set.
		for (int i = 0; i < 300 && !activity.showingTrackInfo; i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(activity.showingTrackInfo);
		return ShadowDialog.getLatestDialog();
	}

	/** The text of a section, or null when the section is hidden. */
	private String shown(Dialog dialog, String section) {
		// Each section is a heading and a text view found by name. Both must share visibility, and
		// a hidden pair reads as null.
		View heading = dialog.findViewById(id(section + "_heading"));
		TextView text = dialog.findViewById(id(section + "_text"));
		assertEquals(heading.getVisibility(), text.getVisibility());
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	private int id(String name) {
		// Resolved by name at run time because section ids are built from strings.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private static String title(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
	}

	@Test
	public void assetTrackShowsItsTags() throws Exception {
		// Every file descriptor maps to the key "asset", so these tags reach the default
		// playlist's first track, which this test does not replace.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Dialog dialog = info(0);
		assertEquals("Low tone", title(dialog));
		assertEquals("Ann Artist", shown(dialog, "artist"));
		// No album tag was added, so that section must be hidden; a non-live track shows no
		// shoutcast section.
		assertNull(shown(dialog, "album"));
		assertEquals("1999", shown(dialog, "year"));
		assertNull(shown(dialog, "shoutcast"));
		assertEquals("A4, 440 Hz, one and a half seconds", shown(dialog, "description"));
	}

	@Test
	public void remoteFileShowsTagsReadFromItsUrl() throws Exception {
		String url = base + "/song.mp3";
		// Tags are keyed by the URL itself, so the retriever must be given the remote URL as its
		// source.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best Of");
		load(new AudioItem(url, "Song", "A remote song", AudioItem.Source.REMOTE));
		Dialog dialog = info(0);
		assertEquals("Song", title(dialog));
		assertEquals("Best Of", shown(dialog, "album"));
		assertNull(shown(dialog, "artist"));
		assertEquals("A remote song", shown(dialog, "description"));
	}

	@Test
	public void liveStreamShowsServerStatusAndSkipsABadPageNextTime() throws Exception {
		String url = base + "/stream";
		load(new AudioItem(url, "Radio", "Local radio", AudioItem.Source.LIVE));
		// As asserted, the first field is the listener count, the third the peak, the fourth the
		// maximum, the fifth the unique count and the sixth the bitrate. Everything after the
		// sixth comma, commas included, is the song, shown after a blank line under the track
		// title.
		page = "<html><body>5,1,9,100,4,128,Some, Song</body></html>";
		Dialog dialog = info(0);
		assertEquals("Radio\n\nSome, Song", title(dialog));
		assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbit/s",
				shown(dialog, "shoutcast"));
		dialog.cancel();
		idle();

		// Robolectric prepares a managed dialog only when creating it: from here on, read the activity's values.
		page = "<html><body>not a status line</body></html>";
		info(0);
		// An unparsable page records the stream URL as lastBadHtml, leaves the title bare and the
		// shoutcast text empty.
		assertEquals(url, activity.lastBadHtml);
		assertEquals("Radio", activity.trackInfoTitle);
		assertEquals("", activity.trackInfoShoutcast);
		ShadowDialog.getLatestDialog().cancel();
		idle();

		info(0);
		// Two fetches over three lookups: the URL stored in lastBadHtml is not fetched again, and
		// the description still shows.
		assertEquals(2, fetches.get());
		assertEquals("Local radio", activity.trackInfoDescription);
	}

	@Test
	public void assetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
		load(new AudioItem("missing.wav", "Gone", "No such file", AudioItem.Source.ASSET));
		Dialog dialog = info(0);
		assertEquals("Gone", title(dialog));
		assertNull(shown(dialog, "artist"));
		assertEquals("No such file", shown(dialog, "description"));
	}

	@Test
	public void cancelStopsTheTaskAndRotationKeepsTheShownInfo() throws Exception {
		// Holding the reply keeps the live track's lookup pending long enough to grab its task and
		// progress dialog.
		gate = new CountDownLatch(1);
		load(new AudioItem(base + "/stream", "Radio", "Local radio", AudioItem.Source.LIVE),
				new AudioItem("tone_low.wav", "Low", "Asset tone", AudioItem.Source.ASSET));
		select(0);
		LoadingTask task = activity.pendingLoadTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		progress.cancel();
		idle();
		// Cancelling the progress dialog must cancel the pending task. The gate is then opened so
		// the blocked handler can finish.
		assertTrue(task.isCancelled());
		gate.countDown();

		Dialog dialog = info(1);
		assertEquals("Low", title(dialog));
		dialog.cancel();
		idle();
		// Cancelling the info dialog clears the flag that recreation would otherwise bring back.
		assertFalse(activity.showingTrackInfo);

		// Shown again so the recreation below starts with the dialog up.
		info(1);
		// Robolectric neither saves nor restores managed dialogs: check the values the new activity shows it from.
		activity = controller.recreate().get();
		assertTrue(activity.showingTrackInfo);
		assertEquals("Low", activity.trackInfoTitle);
		assertEquals("Asset tone", activity.trackInfoDescription);
	}

	@Test
	public void noPendingItemToastsUnableToGetTrackInfo() {
		activity.showDialog(Audio348169.DIALOG_GET_TRACK_INFO); // with no item pending
		idle();
		// The toast replaces the dialog when nothing is pending.
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
