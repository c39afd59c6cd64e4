/*
 * Playback tests on the Audio348169 screen, with every track reporting LENGTH ms through
 * Robolectric's MediaPlayer shadow. Each action hands the started intents to AudioService and then
 * advances the main looper clock by a given number of milliseconds. That advance moves both the
 * player's position and the screen's timers. end() advances by exactly the time left, so the track
 * completes and the service picks what plays next. playing() asserts the Playing state and returns
 * the current track's playlist index, which the order checks compare.
 */
package com.pridavo.lagunike.ardila.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** The screen drives AudioService, which plays through Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * 5000 ms shows as "0:05" in the time labels.
	 */
	private static final int LENGTH = 5000;

	private AudioService service;
	private Audio348169 activity;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, 0));
		service = AppHost.bindServices();
		activity = Robolectric.buildActivity(Audio348169.class).setup().get();
		idle(0);
	}

	/** Hands the intents started for AudioService to it, then lets the main looper run for ms. */
	private void idle(long ms) {
		AppHost.deliverStarts();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void tap(int track) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(track).itemView.performClick();
		idle(0);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle(0);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shows(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private int playing() {
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		return service.getPlaylist().indexOf(service.getCurrentItem());
	}

	/** Lets the current track play to its end. */
	private void end() {
		// Advances by the time still left; for example, at position 3000 it idles 2000 ms.
		idle(LENGTH - service.getPosition());
	}

	@Test
	public void tapPlaysTrackAndShowsItsProgress() {
		tap(1);
		assertEquals(1, playing());
		assertEquals("Middle tone", text(R.id.track_title));
		assertTrue(shows(R.id.pause) && !shows(R.id.play));
		assertEquals("0:05", text(R.id.time_total));
		idle(2000);
		assertEquals("0:02", text(R.id.time_current));
		// Progress is in milliseconds, so it must be at least the 2000 ms that have passed.
		assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
	}

	@Test
	public void pauseBlinksTimeAndPlayResumesThere() {
		tap(0);
		idle(3000);
		click(R.id.pause);
		assertTrue(service.isPaused() && shows(R.id.play));
		int paused = service.getPosition();
		Set<Integer> seen = new HashSet<>();
		// Four 500 ms steps over 2 s must catch the label in two different visibility states while
		// the position stays fixed.
		for (int i = 0; i < 4; i++) {
			idle(500);
			seen.add(activity.findViewById(R.id.time_current).getVisibility());
		}
		assertEquals(2, seen.size());
		assertEquals(paused, service.getPosition());
		click(R.id.play);
		assertEquals(0, playing());
		assertTrue(service.getPosition() >= paused);
	}

	@Test
	public void nextAndPrevPlayOrMoveTheCurrentTrack() {
		tap(0);
		click(R.id.next);
		assertEquals(1, playing());
		click(R.id.prev);
		assertEquals(0, playing());
		// After stop, next plays nothing but moves the current index to 1 and activates that row.
		shadowOf(activity).clickMenuItem(R.id.stop);
		idle(0);
		click(R.id.next);
		assertTrue(service.isStopped());
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void seekBarDragSeeks() {
		tap(2);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would call it, here
		// seeking to 3000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		idle(0);
		assertEquals(3000, service.getPosition());
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void stopResetsTimes() {
		tap(0);
		idle(2000);
		shadowOf(activity).clickMenuItem(R.id.stop);
		idle(0);
		assertTrue(service.isStopped() && shows(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
	}

	@Test
	public void trackEndFollowsRepeatMode() {
		// Tap 1, end, and track 2 plays; with repeat one it replays 2 from under 1000 ms; with
		// repeat all it wraps to 0; with repeat off, ending the last track stops playback.
		tap(1);
		end();
		assertEquals(2, playing());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		end();
		assertEquals(2, playing());
		assertTrue(service.getPosition() < 1000);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		end();
		assertEquals(0, playing());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
		tap(2);
		end();
		assertTrue(service.isStopped());
	}

	@Test
	public void trackEndFollowsShuffledOrder() {
		tap(2);
		// Shuffle is switched on while track 2 plays; within four ends, each of the three tracks
		// plays once and then playback stops.
		click(R.id.indicator_shuffle);
		Set<Integer> played = new HashSet<>();
		for (int i = 0; i < 4 && !service.isStopped(); i++) {
			played.add(playing());
			end();
		}
		assertTrue(service.isStopped());
		assertEquals(3, played.size());
	}

	@Test
	public void unplayableTrackShowsErrorAsTitle() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			MediaInfo info = new MediaInfo(LENGTH, 0);
			// The player reports an error 1 ms into the track, so after the tap the service has
			// stopped and the title shows the failure message.
			info.scheduleErrorAtOffset(1, 1, -1004);
			return info;
		});
		tap(1);
		assertTrue(service.isStopped());
		assertEquals("Unable to play Middle tone", text(R.id.track_title));
	}
}
