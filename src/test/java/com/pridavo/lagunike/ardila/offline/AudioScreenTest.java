/*
 * Robolectric tests for the Audio348169 screen, run against a bound AudioService and a MediaPlayer
 * shadow that reports 1500 ms for every source. Each helper that clicks a view or menu item then
 * calls idle(), so the service has received the activity's started intents and the main looper has
 * run before anything is asserted. Mode changes are checked in three places: the indicator's look,
 * the service's state, and the enum name written to SharedPreferences. Building a new activity
 * with start() then checks that each mode survives a restart.
 */
package com.pridavo.lagunike.ardila.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The audio screen opens with its list and controls, and its menus and indicators work. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
	private Application app;
	private AudioService service;
	private Audio348169 activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// MediaInfo takes a duration and a preparation delay, so each source lasts 1500 ms and
		// prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		// The service is bound before the activity is built, and tests read playback and mode
		// state back from this same instance.
		service = AppHost.bindServices();
		activity = start();
	}

	private Audio348169 start() {
		Audio348169 started = Robolectric.buildActivity(Audio348169.class).setup().get();
		idle();
		return started;
	}

	private void idle() {
		// Started intents go to the service before the looper drains, so the posted work that
		// follows includes the service's replies.
		AppHost.deliverStarts();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int index) {
		// findViewHolderForAdapterPosition gives null for rows that are not laid out; all three
		// rows are bound after setup and idle.
		return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void click(View view) {
		view.performClick();
		idle();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	private void assertToast(int id) {
		assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
	}

	private String saved(String key) {
		// The file is named after AudioActivity's full class name, not Audio348169's, and mode 0
		// is MODE_PRIVATE; a missing key reads as null.
		return app.getSharedPreferences("com.pridavo.lagunike.ardila.offline.AudioActivity", 0).getString(key, null);
	}

	private String sharedText() {
		// getNextStartedActivity removes the intent it returns, so each call sees the next share
		// in order.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithTitleTrackRowsAndControls() {
		assertEquals(activity.getString(R.string.Audio348169_activity_title),
				((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		String[] titles = activity.getResources().getStringArray(R.array.Audio348169_track_titles);
		String[] descriptions = activity.getResources().getStringArray(R.array.Audio348169_track_descriptions);
		assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(i), R.id.title));
			assertEquals(descriptions[i], text(row(i), R.id.description));
		}
		for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
				R.id.seekbar, R.id.time_current, R.id.time_total, R.id.track_title}) {
			assertEquals(true, activity.findViewById(id).isShown());
		}
		// No track has been chosen yet, so the total time shows zero.
		assertEquals("0:00", text(activity.findViewById(R.id.music_controls), R.id.time_total));
	}

	@Test
	public void shuffleIndicatorAndMenuSwitchTheModeAndItIsKept() {
		ImageButton indicator = activity.findViewById(R.id.indicator_shuffle);
		// Colour filters are compared with equals: the on filter must differ from the off one, and
		// switching off must restore the original.
		Object offColour = indicator.getColorFilter();
		click(indicator);
		assertToast(R.string.audio_shuffle_is_on);
		Object onColour = indicator.getColorFilter();
		assertNotEquals(offColour, onColour);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", saved("PLAYLIST_MODE"));
		assertEquals(offColour, indicator.getColorFilter());
		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));
		// A freshly built activity must show the on colour again, so the SHUFFLE mode is kept
		// across a restart.
		activity = start();
		assertEquals(onColour, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
	}

	@Test
	public void repeatIndicatorCyclesAndMenuSetsEachModeAndItIsKept() {
		ImageButton indicator = activity.findViewById(R.id.indicator_repeat);
		// Each click moves OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF; the arrays hold
		// the expected toast, icon and mode for each step.
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		// OFF and ALL_TRACKS share the same icon, so the last step differs from the one before
		// only in its toast and mode.
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < modes.length; i++) {
			click(indicator);
			assertToast(toasts[i]);
			assertEquals(icons[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
			assertEquals(modes[i], service.getRepeatMode());
			assertEquals(modes[i].name(), saved("REPEAT_MODE"));
		}
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", saved("REPEAT_MODE"));
		menu(R.id.repeat_mode_off);
		assertEquals("OFF", saved("REPEAT_MODE"));
		// The last menu choice is ONE_TRACK, so the restarted activity must show the repeat-one
		// icon.
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		activity = start();
		ImageButton restarted = activity.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(restarted.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shareSendsTheCurrentTrackOrTheDefaultText() {
		menu(R.id.share);
		// With no current track, the shared text uses the app name.
		assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), sharedText());
		// Tapping row 1 makes "Middle tone" current, and the share text follows it.
		click(row(1));
		menu(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, "Middle tone"), sharedText());
	}

	@Test
	public void gotoCurrentTrackToastsAndStopStopsPlayback() {
		// With nothing played yet, going to the current track only shows a toast.
		menu(R.id.goto_current_track);
		assertToast(R.string.no_current_track);
		click(row(0));
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void longPressOpensTheTrackMenuWhoseShareSendsThatTrack() {
		// The long press is followed by idle() so the dialog exists before getLatestDialog reads
		// it.
		row(2).performLongClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(items.getItem(i).toString());
		}
		int[] expected = {R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
				R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound,
				R.string.audio_context_menu_share};
		List<String> expectedTitles = new ArrayList<>();
		for (int id : expected) {
			expectedTitles.add(activity.getString(id));
		}
		assertEquals(expectedTitles, titles);
		// The last of the five items is share, and row 2 is "High tone".
		shadowOf(menu).clickOnItem(titles.size() - 1);
		assertEquals(activity.getString(R.string.listening_to, "High tone"), sharedText());
	}
}
