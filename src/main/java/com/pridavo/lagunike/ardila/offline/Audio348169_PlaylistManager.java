/*
 * Loads, expands and saves a playlist on an IntentService worker thread and reports each outcome
 * by broadcast. The playlist being worked on sits in a static field shared by every instance. LOAD
 * sets it from a file, EXPAND replaces it with a version built from string-array resources, and
 * SAVE writes it out, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist. Each step
 * records a PlaylistStatus both in a volatile field and in shared preferences, where the static
 * isLoading, isExpanding and isSaving helpers can read it from any context. CANCEL is handled in
 * onStartCommand on the main thread, where it flags the running loader or expander.
 */
package com.pridavo.lagunike.ardila.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling time consuming tasks (loading,expanding,saving)
 * associated with {@link Playlist}s in the service's own background
 * thread. For example, initiating a {@link Playlist.PlaylistFile} loader, or an {@link Playlist.PlaylistExpander}.
 */
public class Audio348169_PlaylistManager extends IntentService {

	// The playlist last loaded or expanded by this service
	private static Playlist currentPlaylist;
	/**
	 * Holds the loader of the current load or save. It is written on the worker thread and read
	 * from onStartCommand and onDestroy on the main thread, which is why it is volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared by this class, so any later LOAD or EXPAND handled
	 * by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the name last stored by setStatus from the same preferences file and returns UNKNOWN
	 * when none is stored yet. Enum valueOf throws IllegalArgumentException for a name that
	 * matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus loaderStatus = PlaylistStatus.UNKNOWN;
		String prefName = "com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager";
		SharedPreferences prefs = context.getSharedPreferences(prefName, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			String defaultStatus = PlaylistStatus.UNKNOWN.name();
			String statusName = prefs.getString("STATUS", defaultStatus);
			loaderStatus = PlaylistStatus.valueOf(statusName);
		}
		return loaderStatus;
	}

	/**
	 * EXPANDING counts here and in isSaving, so during an expansion isLoading and isSaving both
	 * return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean isLoading = false;
		PlaylistStatus loaderStatus = readStatus(context);
		if ((loaderStatus == PlaylistStatus.LOADING) ||
			(loaderStatus == PlaylistStatus.EXPANDING)) {
			isLoading = true;
		}
		return isLoading;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		PlaylistStatus loaderStatus = readStatus(context);
		if (loaderStatus == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}

	/**
	 * SAVED does not count; only the in-progress states SAVING and EXPANDING do.
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean isSaving = false;
		PlaylistStatus loaderStatus = readStatus(context);
		if ((loaderStatus == PlaylistStatus.SAVING) ||
			(loaderStatus == PlaylistStatus.EXPANDING)) {
			isSaving = true;
		}
		return isSaving;
	}

	public Audio348169_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio348169_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isStarted() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, a running expander is cancelled even while the status is SAVING.
		if ((this.expander != null) && (this.expander.isStarted() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist aLoadedPlaylist = null;
			String filename = "";
			// LOAD outcomes, in order of precedence: cancellation gives CANCELLED_LOADING plus an
			// ERROR broadcast; a returned playlist becomes current with PLAYLIST_LOADED; otherwise
			// PLAYLIST_NOT_LOADED carries whatever status loadPlaylist left, such as STALE or
			// NOT_FOUND.
			if ("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty filename skips loading and reports ERROR_LOADING. A null
				// filename leaves the FILENAME extra out of the error broadcast, while an empty
				// one sends it as an empty string.
				if ((filename != null) && (!filename.equals(""))) {
					// A cancelled load returns null and leaves the status at LOADING; a failed one
					// sets ERROR_LOADING.
					Playlist alreadyLoadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// The expander field is checked too, so a cancelled earlier expansion in this
					// instance also makes this load report cancellation.
					if (cancelled || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (alreadyLoadedPlaylist != null) {
						Intent aResultIntent = new Intent();
						aResultIntent.setAction("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.broadcast.PLAYLIST_LOADED");
						aResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on success, and the status stays at the
						// FRESH value set by loadPlaylist.
						currentPlaylist = alreadyLoadedPlaylist;
						aResultIntent.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(aResultIntent);
					} else {
						Intent aResultIntent = new Intent();
						aResultIntent.setAction("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						aResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						aResultIntent.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.STATUS", status.name());
						aResultIntent.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(aResultIntent);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if ("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist expanded = null;
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND reads the static current playlist; with none, only ERROR_EXPANDING is
				// broadcast, with no filename or id extras.
				Playlist expandThisPlaylist = currentPlaylist;
				if (expandThisPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String aLoadedPlaylistId = expandThisPlaylist.id;
				// Each resource id defaults to 0, and Resources.getStringArray throws
				// NotFoundException for an id that does not exist, so callers must supply all four
				// ids.
				int filesResourceId = intent.getIntExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILENAME");
				boolean saveExpanded = false;
				// Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename that
				// is not empty. A null filename passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				if ((!"".equals(filename)) &&
					(intent.getBooleanExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
					saveExpanded = true;
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandThisPlaylist.id);
					return;
				} else if (expandThisPlaylist != null) {
					Resources expanderResources = getResources();
					if (expanderResources != null) {
						// The expander takes id and name from the current playlist and gets
						// description, artwork, author and language copied over before expand
						// builds the tracks from the four string arrays.
						this.expander = new Playlist.PlaylistExpander(expandThisPlaylist.id, expandThisPlaylist.name);
						if (this.expander != null) {
							String[] filesResource = expanderResources.getStringArray(filesResourceId);
							String[] titlesResource = expanderResources.getStringArray(titlesResourceId);
							String[] descriptionsResource = expanderResources.getStringArray(descriptionsResourceId);
							String[] trackTypesResource = expanderResources.getStringArray(trackTypesResourceId);
							this.expander.description = expandThisPlaylist.description;
							this.expander.artwork = expandThisPlaylist.artwork;
							this.expander.author = expandThisPlaylist.author;
							this.expander.language = expandThisPlaylist.language;
							expanded = this.expander.expand(filesResource, titlesResource, descriptionsResource, trackTypesResource).getPlaylist();
						}
					}
				}

				/// A cancelled expander wins over any result it returned
				if ((expander != null) && (expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, aLoadedPlaylistId);
					return;
				} else if (expanded != null) {
					// The expanded playlist replaces currentPlaylist, and PLAYLIST_EXPANDED
					// carries its id. If saving was requested, the status then moves on to SAVING
					// and then to SAVED or ERROR_SAVING.
					this.setStatus(PlaylistStatus.EXPANDED);
					if (expanded!=null) {
						Intent aResultIntent = new Intent();
						aResultIntent.setAction("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						aResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						aResultIntent.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						sendBroadcast(aResultIntent);
					}
					if (saveExpanded) {
						aLoadedPlaylist = expanded;
						savePlaylist(aLoadedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, aLoadedPlaylistId);
				}
				return;
			} else if ("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whichever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILENAME");
				aLoadedPlaylist = Audio348169_PlaylistManager.currentPlaylist;
				savePlaylist(aLoadedPlaylist, filename);
				return;
			} else if ("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	} /// onHandleIntent()

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread, so it can flag the loader and expander while
			// onHandleIntent is still busy on the worker thread. The CANCEL intent is still passed
			// to super and queued, but onHandleIntent does nothing with it.
			if ("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Lets callers supply the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist thePlaylist) {
		currentPlaylist = thePlaylist;
	} /// setCurrentPlaylist()

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		// The new loader is stored in the field before loading starts so CANCEL and onDestroy can
		// reach it.
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			try {
				long before = System.currentTimeMillis();
				this.loader.load(this, filename);
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
					// The age runs from the saved timestamp to the moment before loading. For
					// example, saved at 1,000 and loaded at 61,000 gives 60,000 ms, which is fresh
					// under the one-day default. A timestamp later than now gives a negative age
					// and is treated as stale.
					long elapsed = before - this.loader.savedTimeMillis;
					// A max age of zero or less accepts a playlist of any age
					if ((maxAgeMillis <= 0) || ((elapsed >= 0) && (elapsed <= maxAgeMillis))) {
						loadedPlaylist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	} /// loadPlaylist()


	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING; an IOException
	 * from save ends there too.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			this.setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, and the SAVING check in onDestroy keeps this
			// save from being cancelled partway.
			this.loader = new Playlist.PlaylistFile(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent aResultIntent = new Intent();
				aResultIntent.setAction("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.broadcast.PLAYLIST_SAVED");
				aResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				aResultIntent.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(aResultIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} /// savePlaylist()

	/**
	 * Every ERROR broadcast carries the current status name so receivers can tell which step
	 * failed; filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent aResultIntent = new Intent();
		aResultIntent.setAction("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.broadcast.ERROR");
		aResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		aResultIntent.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			aResultIntent.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			aResultIntent.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(aResultIntent);
	} /// broadcastError()

	/**
	 * The field value goes into this instance's broadcasts, and the preference copy serves
	 * readStatus. commit writes synchronously, so a readStatus call made after setStatus returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		this.status = aStatus;
		String prefName = "com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(prefName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor aPrefsEditor = prefs.edit();
			if (aPrefsEditor != null) {
				aPrefsEditor.putString("STATUS", aStatus.name());
				aPrefsEditor.commit();
			}
		}
	} /// setStatus()

}
