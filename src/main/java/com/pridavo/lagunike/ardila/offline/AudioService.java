package com.pridavo.lagunike.ardila.offline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} through a {@link MediaPlayer}: asset tracks from the app's
 * assets under the playlist's folder, remote files and live streams by URL. Started with the actions
 * its getters name, bound through {@link LocalBinder}; it broadcasts its state, the track and its title.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** What the player is doing, as the STATE_CHANGED broadcast names it. */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.pridavo.lagunike.ardila.offline.";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

	/** The track PLAY starts with when the playlist has no current track. */
	public int startIndex;
	private boolean autoPlay;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (playlist == null) {
			return START_NOT_STICKY;
		}
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
			play(index == -1 ? startIndex : index);
		}
		else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (getStopAction().equals(action)) {
			stop();
		}
		else if (getPrevAction().equals(action)) {
			if (playlist.previous()) {
				changeTrack();
			}
		}
		else if (getNextAction().equals(action)) {
			if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				changeTrack();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	/** Plays the track at index, or resumes it when it is the paused track; the playing track goes on. */
	private void play(int index) {
		if (state != PlaybackState.Stopped && AudioItem.areSameTrack(playlist.getItem(index), currentItem)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
		}
		else if (playlist.canPlayIndex(index)) {
			playlist.setCurrentIndex(index);
			startTrack();
		}
	}

	/** After next/previous: plays the new current track; when nothing plays, the state report shows it in the list. */
	private void changeTrack() {
		if (state == PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
		else {
			startTrack();
		}
	}

	private void startTrack() {
		release();
		currentItem = playlist.getCurrentItem();
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlaybackState.Preparing);
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", currentItem.title));
		try {
			if (currentItem.isAsset()) {
				AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.url);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			}
			else {
				player.setDataSource(currentItem.url);
			}
			player.prepareAsync();
		}
		catch (IOException e) {
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	private void stop() {
		release();
		currentItem = null;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			startTrack();
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		String message = getString(R.string.unable_to_play_track, currentItem.title);
		stop();
		broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getPrevAction() {
		return PREFIX + "audio.action.PREV";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the list to play from; with auto play on, starts it at startIndex. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoPlay) {
			play(startIndex);
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getTitle() {
		return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	/** Length of the track in ms, -1 until it is prepared. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/** Position in the track in ms, -1 until it is prepared. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True when the current track is a live stream. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.source.isLive();
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
	}

	private boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}
}
