package com.pridavo.lagunike.ardila.offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of {@link AudioItem}s with the current track and the play order that the shuffle
 * and repeat modes give. Built from the track arrays ({@link Builder}), saved to and loaded from
 * the app's private storage ({@link PlaylistFile}), or built with its remote playlists resolved
 * ({@link PlaylistExpander}).
 */
public class Playlist {

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum ExpansionMode { AUTOMATIC, MANUAL }

	enum AdvanceReason { MANUAL, TRACK_ENDED }

	// isExpandable() answers, by array ids
	private static final Map<String, Boolean> expandableCache = new HashMap<>();

	final String id;
	String name;
	String description;
	String artwork;
	String author;
	String language;
	String folder;
	String ownerName;
	String defaultArtist;
	String fileExtension;
	String defaultAlbum;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	// The play order in SHUFFLE mode, made on first need
	private List<Integer> shuffled;

	Playlist(String id, String folder, List<AudioItem> items) {
		this.id = id;
		this.folder = folder;
		this.items = items;
	}

	/** The part of a playlist key before its '/': the playlist's folder in the app's assets. */
	static String folderOf(String key) {
		return key.substring(0, Math.max(0, key.indexOf('/')));
	}

	/** True when an entry of the track arrays is a remote playlist to be expanded at run time. */
	static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		String key = typesArrayId + "/" + filesArrayId;
		Boolean expandable = expandableCache.get(key);
		if (expandable == null) {
			Resources resources = context.getResources();
			String[] types = resources.getStringArray(typesArrayId);
			int count = resources.getStringArray(filesArrayId).length;
			expandable = false;
			for (int i = 0; i < count; i++) {
				expandable |= (AudioItem.sourceOf(types[i]) == AudioItem.Source.PLAYLIST);
			}
			expandableCache.put(key, expandable);
		}
		return expandable;
	}

	static void resetCache() {
		expandableCache.clear();
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	boolean canPlayIndex(int index) {
		return isValidIndex(index) && (items.get(index).source != AudioItem.Source.PLAYLIST);
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUrl(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	boolean isSameAs(Playlist other) {
		return (other != null) && id.equals(other.id);
	}

	boolean hasSameTracks(Playlist other) {
		if ((other == null) || (other.size() != size())) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).url.equals(other.items.get(i).url)) {
				return false;
			}
		}
		return true;
	}

	boolean isEquivalent(Playlist other) {
		return isSameAs(other) && hasSameTracks(other);
	}

	/** A new random play order, with the current track first. */
	void shuffle() {
		shuffled = sequence();
		Collections.shuffle(shuffled);
		if (isValidIndex(currentIndex)) {
			shuffled.remove(Integer.valueOf(currentIndex));
			shuffled.add(0, currentIndex);
		}
	}

	/**
	 * Moves to the next track in play order. A track that ended is kept in ONE_TRACK mode; past the
	 * last track ALL_TRACKS wraps to the first, otherwise the index stays and this returns false.
	 */
	boolean advance(AdvanceReason reason) {
		List<Integer> order = playOrder();
		if (order.isEmpty()) {
			return false;
		}
		if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
			return true;
		}
		// With no current track this is the first of the order
		int next = order.indexOf(currentIndex) + 1;
		if (next == order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			next = 0;
		}
		currentIndex = order.get(next);
		return true;
	}

	/** Moves to the previous track in play order; before the first ALL_TRACKS wraps to the last. */
	boolean previous() {
		List<Integer> order = playOrder();
		if (order.isEmpty()) {
			return false;
		}
		int previous = order.indexOf(currentIndex) - 1;
		if (previous < 0) {
			previous = (repeatMode == RepeatMode.ALL_TRACKS) ? order.size() - 1 : 0;
		}
		currentIndex = order.get(previous);
		return true;
	}

	private List<Integer> playOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return sequence();
		}
		if (shuffled == null) {
			shuffle();
		}
		return shuffled;
	}

	private List<Integer> sequence() {
		List<Integer> sequence = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			sequence.add(i);
		}
		return sequence;
	}

	/** Builds a playlist from the app's track arrays; its folder is the key's part before '/'. */
	static class Builder {
		String key;
		ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerName;
		// The app's label names the playlist
		private final String name;
		private final List<AudioItem> items = new ArrayList<>();

		Builder(Context context) {
			name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}

		Builder withTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesId);
			String[] titles = resources.getStringArray(titlesId);
			String[] descriptions = resources.getStringArray(descriptionsId);
			String[] types = resources.getStringArray(typesId);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.sourceOf(types[i])));
			}
			return this;
		}

		Playlist build() {
			Playlist playlist = new Playlist(key, folderOf(key), items);
			playlist.name = name;
			playlist.expansionMode = expansionMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerName = ownerName;
			return playlist;
		}
	}

	/** The state of a {@link PlaylistFile} or {@link PlaylistExpander}, set from other threads too. */
	abstract static class Task {
		volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.STARTED;

		/** Made but not yet at work. */
		boolean isStarted() {
			return state == PlaylistFile.LoaderState.STARTED;
		}

		boolean isRunning() {
			return state == PlaylistFile.LoaderState.RUNNING;
		}

		boolean isCancelling() {
			return state == PlaylistFile.LoaderState.CANCELLING;
		}

		boolean isCancelled() {
			return state == PlaylistFile.LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == PlaylistFile.LoaderState.FAILED;
		}

		void begin() {
			if (state == PlaylistFile.LoaderState.STARTED) {
				state = PlaylistFile.LoaderState.RUNNING;
			}
		}

		/** A cancel asked for while running takes effect here. */
		void end() {
			if (state == PlaylistFile.LoaderState.RUNNING) {
				state = PlaylistFile.LoaderState.FINISHED;
			} else if (state == PlaylistFile.LoaderState.CANCELLING) {
				state = PlaylistFile.LoaderState.CANCELLED;
			}
		}

		IOException fail(Exception e) {
			state = PlaylistFile.LoaderState.FAILED;
			return (e instanceof IOException) ? (IOException) e : new IOException(e);
		}
	}

	/**
	 * A playlist saved as JSON in the app's private storage, with the time it was saved.
	 */
	static class PlaylistFile extends Task {

		enum LoaderState { STARTED, RUNNING, FINISHED, FAILED, CANCELLING, CANCELLED }

		long savedTimeMillis;
		private Playlist playlist;
		private JSONObject json;

		/** For loading. */
		PlaylistFile() {
		}

		/** For saving. */
		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		void save(Context context, String filename) throws IOException {
			begin();
			savedTimeMillis = System.currentTimeMillis();
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject()
							.put("url", item.url)
							.put("title", item.title)
							.put("description", item.description)
							.put("source", item.source.name())
							.put("artist", item.artist)
							.put("album", item.album)
							.put("year", item.year));
				}
				JSONObject json = new JSONObject()
						.put("savedTimeMillis", savedTimeMillis)
						.put("id", playlist.id)
						.put("name", playlist.name)
						.put("description", playlist.description)
						.put("artwork", playlist.artwork)
						.put("author", playlist.author)
						.put("language", playlist.language)
						.put("ownerName", playlist.ownerName)
						.put("expansionMode", playlist.expansionMode.name())
						.put("tracks", tracks);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException | JSONException e) {
				throw fail(e);
			}
			end();
		}

		/** A missing file throws FileNotFoundException. */
		void load(Context context, String filename) throws IOException {
			begin();
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					text.append(line);
				}
				json = new JSONObject(text.toString());
				savedTimeMillis = json.getLong("savedTimeMillis");
			} catch (IOException | JSONException e) {
				throw fail(e);
			}
			end();
		}

		/** The playlist that load() read. */
		Playlist getPlaylist(Context context) {
			Builder builder = new Builder(context);
			builder.key = json.optString("id");
			builder.ownerName = json.optString("ownerName", null);
			builder.expansionMode = ExpansionMode.valueOf(json.optString("expansionMode"));
			JSONArray tracks = json.optJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.optJSONObject(i);
				AudioItem item = new AudioItem(track.optString("url"), track.optString("title", null),
						track.optString("description", null), AudioItem.Source.valueOf(track.optString("source")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				builder.items.add(item);
			}
			Playlist loaded = builder.build();
			loaded.name = json.optString("name", null);
			loaded.description = json.optString("description", null);
			loaded.artwork = json.optString("artwork", null);
			loaded.author = json.optString("author", null);
			loaded.language = json.optString("language", null);
			return loaded;
		}
	}

	/**
	 * Builds a playlist from the track arrays with each remote M3U playlist entry replaced by the
	 * tracks it lists (REMOTE items, titled by their #EXTINF lines when there are any).
	 */
	static class PlaylistExpander extends Task {
		String description;
		String artwork;
		String author;
		String language;
		String folder;
		String defaultArtist;
		String fileExtension;
		String defaultAlbum;
		private final String id;
		private final String name;
		private Playlist playlist;
		// The remote playlist being fetched, so cancel() can stop it
		private volatile HttpURLConnection connection;

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
			this.folder = folderOf(id);
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			begin();
			List<AudioItem> items = new ArrayList<>();
			try {
				for (int i = 0; (i < files.length) && isRunning(); i++) {
					AudioItem.Source source = AudioItem.sourceOf(types[i]);
					if (source == AudioItem.Source.PLAYLIST) {
						fetch(files[i], titles[i], descriptions[i], items);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
					}
				}
			} catch (IOException | RuntimeException e) {
				// A fetch stopped by cancel() is no failure; its disconnect may also break the
				// connection with a RuntimeException
				if (isRunning()) {
					fail(e).printStackTrace();
				}
			}
			if (isRunning()) {
				playlist = new Playlist(id, folder, items);
				playlist.name = name;
				playlist.description = description;
				playlist.artwork = artwork;
				playlist.author = author;
				playlist.language = language;
				playlist.defaultArtist = defaultArtist;
				playlist.fileExtension = fileExtension;
				playlist.defaultAlbum = defaultAlbum;
			}
			end();
			return this;
		}

		/** The expanded playlist; null when the expansion failed or was cancelled. */
		Playlist getPlaylist() {
			return playlist;
		}

		void cancel() {
			state = isRunning() ? PlaylistFile.LoaderState.CANCELLING : PlaylistFile.LoaderState.CANCELLED;
			HttpURLConnection running = connection;
			if (running != null) {
				running.disconnect();
			}
		}

		private void fetch(String address, String title, String description, List<AudioItem> items) throws IOException {
			URL base = new URL(address);
			connection = (HttpURLConnection) base.openConnection();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
				String trackTitle = title;
				String line;
				while (isRunning() && ((line = reader.readLine()) != null)) {
					line = line.trim();
					if (line.startsWith("#EXTINF")) {
						trackTitle = line.substring(line.indexOf(',') + 1).trim();
					} else if ((line.length() > 0) && !line.startsWith("#")) {
						items.add(new AudioItem(new URL(base, line).toString(), trackTitle, description, AudioItem.Source.REMOTE));
						trackTitle = title;
					}
				}
			} finally {
				connection.disconnect();
				connection = null;
			}
		}
	}
}
