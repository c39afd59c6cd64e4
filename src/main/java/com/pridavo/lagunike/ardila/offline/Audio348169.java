/*
 * Shows a list of audio tracks with transport, shuffle and repeat controls, and drives playback by
 * binding to AudioService and sending it action intents. A fixed playlist is built from resource
 * arrays in onCreate; an expandable one is loaded, expanded and saved by
 * Audio348169_PlaylistManager, whose broadcasts replace the playlist field. Player state reaches
 * the screen through AudioServiceReceiver, a one-second progress loop and a blinker that runs
 * while paused. Services and receivers are bound and registered in onStart and released in onStop,
 * so handlers check them for null. The track context menu adds info dialogs, sharing, cache
 * actions and setting sounds behind permission prompts.
 */
package com.pridavo.lagunike.ardila.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/*
 * Activity for audio list and playback.
 */

@SuppressWarnings({"UnusedDeclaration"})
public class Audio348169
    extends AndromoActivity
        implements
            View.OnClickListener,
            TrackListAdapter.TrackClickListener,
            TrackListAdapter.TrackContextListener
{

    private static boolean initialized = true;

    // Builds the key from a lower-cased type label plus a suffix, giving "audio_event"; it reads
    // no instance state, which is why it can be static.
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    // Reports false to the AndromoActivity hook; the player controls get their colours from
    // applyToolbarTheme and onToolbarSwatchReady instead.
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // One static ParentChecker serves every instance of this activity; isParentReachable asks it
    // about this activity with the label "material".
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio348169_activity_title);
    }

    // The parent class names come from the activity_000_classes string array, so changing the
    // navigation parents means editing that resource, not this method.
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // The audio_main layout must provide the recycler view, because onCreate calls setHasFixedSize
    // on it without a null check; the other views it looks up are optional.
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Cached views. seekBar and titleView are reset to null in onStop, and updateSeekBar and
    // setTrackTitle look them up again, so after a restart they point at the current layout.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    // Only one of the play and pause buttons is visible at a time; updatePlayPauseButtons switches
    // them, and both are looked up lazily while still null.
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Captured in onCreateOptionsMenu only when needRefreshAction is set. While it is null the
    // progress indicator cannot be shown, so startRefreshAnimation records startProgressWhenReady
    // instead.
    private MenuItem refreshMenuItem;
    // Created once by showToast and reused, so a new message replaces the one on screen rather
    // than queueing behind it.
    private Toast toast = null;
    // Initial tint for the enabled controls; applyToolbarTheme replaces it from the toolbar theme
    // or the swatch foreground, and leaves it unchanged when neither gives a colour.
    private int activeColor = 0xDFFFFFFF;
    // Tint for shuffle and repeat when they are off; applyToolbarTheme derives it from
    // activeColor, falling back to activeColor itself when the theme attribute is missing.
    private int inactiveColor = 0xDFFFFFFF;
    // Last text given to setTrackTitle. It survives recreation through the "StatusText" key and is
    // compared with the no_track string when playback stops, to decide whether the title is
    // cleared.
    private String statusText;
    // Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu then
    // starts the progress indicator. Saved across recreation with the key
    // "StartProgressWhenActionReady".
    private boolean startProgressWhenReady;
    // When false, onCreateOptionsMenu removes the refresh item entirely. It is set for expandable
    // playlists, the ones loaded and expanded through Audio348169_PlaylistManager.
    private boolean needRefreshAction;
    // When true, the next refreshList or service connection starts track 0 and clears the flag;
    // onCreate resets it to false on every creation.
    private boolean refreshPending;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    // True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
    // until the next onPause.
    private boolean retainingInstance;

    // True from the moment bindService is called until onStop unbinds. serviceBound only turns
    // true in onServiceConnected, so this flag is what stops onStart from binding a second time
    // while the first connection is still pending.
    private boolean bindRequested = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // The playlist shown in the list. It is replaced wholesale: by the resource-built playlist in
    // onCreate, by the one the manager loaded or expanded, or by the audio service's own instance
    // when both hold the same tracks.
    private Playlist playlist;
    // Set in playerConnection.onServiceConnected and cleared only in onDestroy; code that needs it
    // checks for null and skips the service call.
    private AudioService audioService;
    // Set when cacheConnection connects; cache actions call it directly when present and otherwise
    // start AudioCacheService with an intent.
    private AudioCacheService cacheService;
    private CacheLoadTask loadTask;
    // Visibility the blinker applies on its next tick; it is flipped after each use.
    private boolean blinkOn = false;

    // Display rotation read in onCreate; stays -1 when no default display is available.
    private int rotation = -1;

    // Created while the activity is constructed on the main thread, so runnables posted to it,
    // such as track-info results, run on the main thread.
    private final Handler handler = new Handler();

    // Inflates the controls, wires their clicks, restores saved state, then either leaves the
    // expandable playlist to the manager or builds the fixed playlist from resource arrays; the
    // services are bound later, in onStart.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio348169_activity_title);

        // The controls come from a ViewStub; when the layout has no such stub, the lookups below
        // find whatever views the layout already contains.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in the music_controls layout instead
            // of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            boolean isInflated = stub.inflate() != null;
            if (!isInflated) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // prev, next, shuffle and repeat are not kept in fields; onClick tells them apart by view
        // id.
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The recycler must exist in audio_main; fixed size tells it that adapter changes do not
        // alter its own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks defaultColor as unresolved, so the lookup runs once per instance.
        if (defaultColor == -1) {
            defaultColor = DefaultColors.resolve(this);
        }

        boolean wasShowingTrackInfo = false;

        // Restores the track-info dialog fields, status text and menu flags written by
        // onSaveInstanceState, using the same keys.
        if (savedInstanceState != null) {
            // Both the field and the local get the saved flag; the local alone is then forced true
            // when a track-info fetch was pending, so either case counts as showing info when
            // choosing the load age below.
            wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so a pending auto-play never carries over from a previous
        // instance.
        refreshPending = false;

        // While the manager service is already loading, nothing is built here and the playlist is
        // left for the manager's broadcasts to deliver.
        if (!Audio348169_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio348169_track_types, R.array.Audio348169_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Worked number: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, passed as the
                // maximum age of the saved playlist; when the track-info dialog was showing or
                // being fetched before recreation, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 1000L * 60 * 60 * 24 : 0L);
            }
            else {
                // Non-expandable playlists are built synchronously from four parallel resource
                // arrays (files, titles, descriptions, types) and shown at once through
                // refreshList.
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same key string is used by expandPlaylist, so both paths build playlists
                // under one key.
                builder.key = "Audio348169/playlist_821901_653135_348169";
                builder = builder.withTracks(
                        this,
                        R.array.Audio348169_track_files,
                        R.array.Audio348169_track_titles,
                        R.array.Audio348169_track_descriptions,
                        R.array.Audio348169_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // Shuffle and repeat come from the activity's shared preferences, so the user's
                // last choice applies to a freshly built playlist.
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerName = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes expandability; after recreation the saved
            // "PlaylistIsExpandable" and "NeedRefreshAction" values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio348169_track_types, R.array.Audio348169_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is underway, the refresh indicator is requested now; with no menu
            // yet, startRefreshAnimation defers it through startProgressWhenReady.
            if (Audio348169_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, findViewById(R.id.contentAdLayout));

        // Check rotation.

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getDefaultDisplay can return null; rotation then stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the foreground colour from the toolbar theme
        // attribute rather than from a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, findViewById(R.id.contentAdLayout));
    }

    // A background of -1 means no swatch colour, so the controls keep their background; the
    // foreground, -1 or not, is handed to applyToolbarTheme, where -1 falls back to the theme.
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    // Chooses activeColor (the argument, or the toolbar theme's text colour when the argument is
    // -1), derives inactiveColor from it, then tints every control. Example: called with -1 and no
    // toolbar_theme attribute, both lookups return 0, activeColor keeps its previous value and
    // inactiveColor equals it.
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.wrap(this, themeId));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        // inactiveColor is reset to activeColor first and only changed when the theme attribute
        // resolves, so it never keeps a value derived from an earlier active colour.
        inactiveColor = activeColor;
        int themeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.wrap(this, themeId), activeColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // later switch them to activeColor when their mode is on.
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    // Saves scroll position and playback state on every pause, before the activity is stopped or
    // possibly killed.
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    // Marks a configuration-change restart; onPause resets the flag.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Undoes what onStart set up: saves an expandable playlist, cancels the cache sync, unbinds
    // both services, unregisters the three receivers, drops cached views and stops the refresh
    // indicator.
    @Override
    protected void onStop() {
        super.onStop();
        // Skips the save while the manager reports a save already in progress.
        if (playlistExpandable && !Audio348169_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) makes CacheSyncTask stop at its next isCancelled check, and a cancelled
        // task does not refresh the list in onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is released too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these makes progressUpdater stop at its seekBar null check, and forces
        // setTrackTitle and updateSeekBar to look the views up again after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    // Cancels a track-info fetch that is still running and forgets its item; a copy of pendingItem
    // was written in onSaveInstanceState, so a recreated activity gets it back in onCreate.
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Writes the keys read back in onCreate; pendingItem is written only when a fetch is in
    // progress, so its absence restores as null.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // "TrackInfoScrollY" entry is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Return from the system write-settings screen. When access was granted, the ringtone flow
    // resumes from the stored pendingRequestCode and pendingItemIndex; when refused, both are
    // cleared.
    @Override
    protected
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {

                // NOTE: Keep the request code and selected item index around until the user
                // has granted permission.

                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestSetAsSound(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                // Refused: the pending request is dropped so a later result cannot act on it.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Completes requestSetAsSound after the storage permission prompt: request codes 1, 2 and 3
    // map to ringtone, notification and alarm types. Whatever the code or outcome, the pending
    // request is cleared at the end, including for codes handed to super.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Negative indices are ignored; any other index goes straight to playTrack, which decides
    // whether playback can start.
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    // Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
    // unregistered in onStop.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pridavo.lagunike.ardila.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pridavo.lagunike.ardila.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
    // the item is not a live stream, and for ringtones that the device has telephony; the first
    // failed check shows a long toast, and only when all pass is SetRingtoneService started with
    // the item, playlist folder and type.
    private
    void setAsSound(int selectedItemIndex, int ringtoneType) {
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selectedItemIndex)) {
                    item = playlist.getItem(selectedItemIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds still go through.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The service receives the item itself plus the playlist folder, the
                            // same folder onPrepareDialog prefixes to asset paths.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.pridavo.lagunike.ardila.offline.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.pridavo.lagunike.ardila.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.pridavo.lagunike.ardila.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. If not, it either
    // shows a rationale dialog or asks directly, and returns; onRequestPermissionsResult finishes
    // the job with the same request code. If already granted, it calls setAsSound at once and
    // clears the pending values.
    private
    void requestSetAsSound(int requestCode, int selectedItemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = selectedItemIndex;

        // The request codes 1 to 3 double as permission request codes, which is how
        // onRequestPermissionsResult knows which sound type to set.
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Runs later, when the user taps OK; it reads
                                        // pendingRequestCode, which still holds the code recorded
                                        // above.
                                        ActivityCompat.requestPermissions(
                                                Audio348169.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            else {

                /*
                 * Request permission without showing a rationale.
                 */

                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
                return;
            }
        }

        // A code other than the three sound codes matches no case, so nothing is set, but the
        // pending values are still cleared.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setAsSound(selectedItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                setAsSound(selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                setAsSound(selectedItemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    // Before API 23 WRITE_SETTINGS was granted at install time, so only M and later need
    // Settings.System.canWrite.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    // Explains the need, then on OK opens the system screen for modifying system settings; the
    // answer comes back through onActivityResult with code 50, which resumes using the pending
    // fields recorded here. Cancel, negative or back clears them.
    private
    void requestSettingsPermission(
            int requestCode,
            final int selectedItemIndex) {

        pendingRequestCode = requestCode;
        pendingItemIndex = selectedItemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI targets this application's entry in the settings
                                // screen; it has to match the installed package name for that
                                // entry to open.
                                request.setData(Uri.parse("package:com.pridavo.lagunike.ardila.offline"));
                                startActivityForResult(request, REQUEST_WRITE_SETTINGS_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Maps a RingtoneManager type to its display name; any other value throws
    // IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
    // TYPE_ALARM.
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    // Both buttons share one listener, which tells them apart by the which argument; dismissing
    // with back or an outside touch goes to cancelListener instead, so callers clear their state
    // in both places.
    private
    void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Asks Audio348169_PlaylistManager to load the saved playlist file, passing the maximum
    // acceptable age in milliseconds; PlaylistManagerReceiver handles PLAYLIST_LOADED and, for
    // PLAYLIST_NOT_LOADED, expands instead.
    private
    void loadPlaylist(long maxAgeMillis) {
        Intent start = new Intent(
                "com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.action.LOAD",
                null,
                this,
                Audio348169_PlaylistManager.class);
        start.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILENAME", "Audio348169_playlist.json");
        start.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(start);
    }

    // Starts a SAVE of the current playlist to the same file name that loadPlaylist reads.
    private
    void savePlaylist() {
        Intent start = new Intent(
                "com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.action.SAVE",
                null,
                this,
                Audio348169_PlaylistManager.class);
        start.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILENAME", "Audio348169_playlist.json");
        // The playlist object is handed over through a static slot on the manager rather than in
        // the intent, so it is set before startService.
        Audio348169_PlaylistManager.setCurrentPlaylist(playlist);
        startService(start);
    }

    // Kept apart from the codes 1 to 3 so onActivityResult can tell the write-settings screen from
    // the permission prompts.
    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;

    // Used both as permission request codes and as the selector for the ringtone type in
    // requestSetAsSound and onRequestPermissionsResult.
    private static final int REQUEST_RINGTONE           = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND        = 3;

    // -1 in either field means no ringtone request is pending; onActivityResult only resumes when
    // both are set.
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports false.
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /*
     * Applies the shuffle mode to the local playlist and to the one held by the audio service,
     * saves it to preferences and updates the UI.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local playlist is reshuffled each time SHUFFLE is applied; switching to SEQUENTIAL
        // only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlistFromService = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlistFromService != null) {
            playlistFromService.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled here only when hasSameTracks reports it
                // differs from the local one, which was already shuffled above.
                boolean sameTracks = (playlist != null) && playlistFromService.hasSameTracks(playlist);
                if (!sameTracks) {
                    playlistFromService.shuffle();
                }
            }
        }

        // The icon and the saved preference are updated even when no playlist exists yet, so a
        // playlist built later picks the mode up through getSavedShuffleMode.
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getSavedShuffleMode call right after sees the
                // new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL and any other value
    // restore the shuffle drawable with the inactive tint.
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Same pattern as setShuffleMode: the service, the local playlist, the icon and the
    // "REPEAT_MODE" preference all receive the new mode, and a toast appears when a message is
    // given.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // ONE_TRACK swaps to the repeat-one drawable; ALL_TRACKS and OFF both use the plain repeat
    // drawable and differ by active versus inactive tint.
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Reads "REPEAT_MODE" from the activity preferences, defaulting to OFF. valueOf never returns
    // null and throws IllegalArgumentException for a name that is not a RepeatMode constant, so
    // the fallback chain below runs only when getActivityPrefs returns null.
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Mirror of getSavedRepeatMode for the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL, with the
    // same valueOf behaviour on an unknown name.
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Shuffle and repeat live in this named preferences file; the list scroll position and
    // playback state use getPreferences, a separate file tied to this activity class.
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.pridavo.lagunike.ardila.offline.AudioActivity", MODE_PRIVATE);
    }

    // Shows the progress indicator by expanding the refresh item's action view.
    void startRefreshAnimation() {

        /*
         * NOTE: If the refresh menu item doesn't exist yet, the progress
         * indicator is started once onCreateOptionsMenu has created it.
         */

        startProgressWhenReady = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            startProgressWhenReady = true;
        }
    }

    // Also clears startProgressWhenReady, so a deferred start cannot fire after the work has
    // finished.
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    // Refreshes the seek bar, time labels and play/pause buttons from the audio service. The bar
    // is looked up again each time because onStop clears it, and is disabled when there is no
    // service or the service plays another playlist.
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is only pushed when titleView was cleared, which happens after onStop
                // and after playTrack, so a freshly found view gets the service's current title.
                if (titleView == null) {
                    setTrackTitle(audioService.getTitle());
                }

                int position = audioService.getPosition();
                String timeString;

                // -1 means the service has no position yet; the bar is set to 0 and the label to
                // "0:00". The same -1 rule applies to the total duration below.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeString = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }

                setCurrentTime(timeString);

                int duration = audioService.getDuration();

                timeString = (duration != -1) ? TimeFormatter.format(duration) : "0:00";

                setTotalTime(timeString);

                if (audioService.isPlaying()) {
                    // While playing, progressUpdater takes over and reposts itself every second
                    // until playback stops or the bar is cleared.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Ignores changes the code itself makes with setProgress; without this check
                    // every progress update would seek the player to where it already is.
                    if (!fromUser) {
                        return;
                    }
                    if (audioService == null) {
                        return;
                    }
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String timeString = formatTime(progress);
                    setCurrentTime(timeString);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Reached only with a non-null service, since the method returned earlier otherwise.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Looks the label up once and keeps it; unlike seekBar and titleView, this field is not
    // cleared in onStop.
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    // Empty or null messages show nothing; otherwise the shared Toast gets the new text and is
    // shown again.
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Selects the track in the local playlist, then, if the audio service is known and the adapter
    // has an item at that index, hands the service this playlist and starts that index playing.
    // Without a service only the local selection changes.
    private
    void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, not the playlist; an index the adapter cannot resolve
        // stops here.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                String action = audioService.getPlayAction();
                Intent play = new Intent(action, null, this, audioService.getClass());
                play.putExtra("com.pridavo.lagunike.ardila.offline.extra.TRACK_INDEX", trackIndex);
                startService(play);

                // Clearing titleView makes the next updateSeekBar fetch the new track's title from
                // the service.
                titleView = null;

                // Before the connection is established, binding with the same intent lets
                // onServiceConnected refresh the UI; once bound, the seek bar is refreshed
                // immediately.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(play, playerConnection, BIND_AUTO_CREATE);
                }

                else {
                    updateSeekBar();
                }
            }
        }
    }

    // Builds a track's context menu. The track index is used as the item id and the action as the
    // group id, which is how onContextItemSelected recovers both.
    @Override
    public final
    void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires telephony, matching the check in setAsSound.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_ALARM_SOUND_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // Dispatches on the group id set in onTrackContextMenu and reads the track index back from the
    // item id. Every known group returns true, even when its preconditions fail and nothing
    // happens.
    @Override
    public
    boolean onContextItemSelected(MenuItem menuItem) {
        // NOTE: We use the index of the selected item as its ID provided it is valid
        int selectedItemIndex = menuItem.getItemId();
        // An id of -1 is not a track index, so such items go to the base class.
        if (selectedItemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item;
        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO_GROUP_ID:
                if (playlist != null) {
                    item = playlist.getItem(selectedItemIndex);
                    if (item != null) {
                        item.source.isLive();
                        pendingItem = item;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_RINGTONE_GROUP_ID:
                // Each sound type goes through requestSetAsSound when system settings are
                // writable, and through requestSettingsPermission first when they are not.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(
                                REQUEST_RINGTONE,
                                selectedItemIndex);
                    }
                    else {
                        requestSettingsPermission(
                                REQUEST_RINGTONE,
                                selectedItemIndex);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(
                                REQUEST_NOTIFICATION_SOUND,
                                selectedItemIndex);
                    }
                    else {
                        requestSettingsPermission(
                                REQUEST_NOTIFICATION_SOUND,
                                selectedItemIndex);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND_GROUP_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAsSound(
                                REQUEST_ALARM_SOUND,
                                selectedItemIndex);
                    }
                    else {
                        requestSettingsPermission(
                                REQUEST_ALARM_SOUND,
                                selectedItemIndex);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE_GROUP_ID:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        item = playlist.getItem(selectedItemIndex);
                        if (item != null) {
                            String message = buildNowPlayingText(item);
                            // Falls back to a sentence built from defaultColor when the
                            // now-playing text comes back empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, DefaultColors.describe(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_NEXT_GROUP_ID:
                if (playlist != null) {
                    item = playlist.getItem(selectedItemIndex);
                    // Only cacheable, non-live items are queued. With the cache service bound the
                    // call is direct; otherwise the service is started with a DOWNLOAD intent
                    // carrying the URL.
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        if (cacheService != null) {
                            // The third argument matches the AUTOPLAY extra of the intent path:
                            // true for play-next, false for play-later below.
                            cacheService.startDownload(item.url, false, true);
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                    "com.pridavo.lagunike.ardila.offline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.pridavo.lagunike.ardila.offline.extra.FROM_URI", item.url);
                            cacheIntent.putExtra("com.pridavo.lagunike.ardila.offline.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_LATER_GROUP_ID:
                if (playlist != null) {
                    item = playlist.getItem(selectedItemIndex);
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.startDownload(
                                    item.url, false, false);
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                    "com.pridavo.lagunike.ardila.offline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.pridavo.lagunike.ardila.offline.extra.FROM_URI", item.url);
                            cacheIntent.putExtra("com.pridavo.lagunike.ardila.offline.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:
                // Cancelling a download needs the bound cache service; without it nothing is sent.
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(selectedItemIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_GROUP_ID:
            case CONTEXT_MENU_RESUME_GROUP_ID:
                playTrack(selectedItemIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE_GROUP_ID:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service is playing this very playlist and
                    // the index is playable; other cases return true without doing anything.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.canPlayIndex(selectedItemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                }
                break;
            case CONTEXT_MENU_STOP_GROUP_ID:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.canPlayIndex(selectedItemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                }
                break;
            // Sets the track's cache priority to 0. When this playlist is the one playing, the
            // player is also rewound to 0. The list is redrawn only if something changed.
            case CONTEXT_MENU_MAKE_TRACK_HIGH_PRIORITY_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.canPlayIndex(selectedItemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemPriority(playlist.getUrl(selectedItemIndex), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemPriority(playlist.getUrl(selectedItemIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_GROUP_ID:
                if (playlist != null) {
                    item = playlist.getItem(selectedItemIndex);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.url);
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                    "com.pridavo.lagunike.ardila.offline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.pridavo.lagunike.ardila.offline.extra.FROM_URI", item.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    // Builds the share sentence for an item. Example: title "Song", artist "A", no album, year
    // "1999" gives "Song (A, 1999)"; for a remote item the URL follows after a space. With no
    // title the URL alone is used, and with neither the inner message is empty. The result is
    // always wrapped in the listening_to string.
    private String buildNowPlayingText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title    = item.title;
            String artist   = item.artist;
            String album    = item.album;
            String year     = item.year;

            if (title != null && title.length() > 0) {
                boolean isArtistKnown = (artist != null && artist.length() > 0);
                boolean isAlbumKnown = (album != null && album.length() > 0);
                boolean isYearKnown = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of artist, album or year is known,
                // and the parts are joined with ", " in that order.
                if (isArtistKnown || isAlbumKnown || isYearKnown) {
                    String details = title + " (";
                    if (isArtistKnown) {
                        details = details + artist;
                        if (isAlbumKnown) {
                            details = details + ", " + album;
                        }
                        if (isYearKnown) {
                            details = details + ", " + year;
                        }
                    }
                    else if (isAlbumKnown) {
                        details = details + album;
                        if (isYearKnown) {
                            details = details + ", " + year;
                        }
                    }
                    else if (isYearKnown) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    message = (title.length() > 0 ? title + " " : title) + item.url;
                }
                else {
                    message = title;
                }
            }
            else {
                if (item.url != null && item.url.length() > 0) {
                    message = item.url;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    // Returns true when the item was handled here or by the base class. The shuffle items leave
    // handled false, so after changing the mode they are also passed to super.
    @Override
    public
    boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean handled;

        switch (menuItem.getItemId()) {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the expansion replaces the playlist, so
            // refreshList can scroll back to it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String message = "";
                // A service with a track takes precedence: its title is used unless it equals the
                // no_track text, and a remote item's URL is appended. The local current item is
                // used only when there is no such service.
                if (audioService != null && audioService.hasTrack()) {
                    // NOTE: Prefer the audio service over the local playlist
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (message.length() > 0) {
                                message = message + " ";
                            }
                            message = message + currentItem.url;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, DefaultColors.describe(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent stop = new Intent(action, null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    // Inflates the options menu, pins the share action when enabled, and keeps the refresh item
    // only when needRefreshAction is set; a refresh requested before the menu existed is started
    // now.
    @Override
    public
    boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here and nowhere else, so the indicator methods depend on
        // this having run.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Checks the shuffle and repeat radio items from the saved preferences each time the menu
    // opens, so the menu reflects changes made through the indicator buttons.
    @Override
    public
    boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // itemId starts at repeat_mode_off, which also covers any mode not listed.
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // After the activity returns from stopped, an expandable playlist is refreshed according to
    // the status the manager recorded: EXPANDED triggers a new expansion, SAVED a reload accepting
    // files up to one day (86,400,000 ms) old; other statuses do nothing.
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio348169_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    // Re-establishes what onStop released: reads the player type, binds AudioService with a START
    // intent, binds the cache service, registers receivers for player, ringtone and
    // playlist-manager broadcasts, then refreshes the seek bar.
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind still in flight is not duplicated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent start = new Intent("com.pridavo.lagunike.ardila.offline.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.pridavo.lagunike.ardila.offline.extra.PLAYER_TYPE", PLAYER_AUTOMATIC);
            bindService(start, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only when their field is null; onStop sets each back to null after
        // unregistering, which keeps registration one-to-one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridavo.lagunike.ardila.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.pridavo.lagunike.ardila.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pridavo.lagunike.ardila.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.pridavo.lagunike.ardila.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.pridavo.lagunike.ardila.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridavo.lagunike.ardila.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pridavo.lagunike.ardila.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the connection arrives audioService may be null, and then this only disables the
        // bar; onServiceConnected calls it again.
        updateSeekBar();
    }

    // Hands a newly loaded or expanded playlist to the audio service while keeping its current
    // track; nothing happens without a service or playlist. The parameter shadows the field, and
    // the shown callers assign the field first and pass it, so both refer to the same object.
    private void applyPlaylist(Playlist playlist) {
        if (audioService == null) {
            return;
        }
        if (playlist == null) {
            return;
        }
        Playlist existingPlaylist = audioService.getPlaylist();
        if (existingPlaylist != null) {

            // Playlist.resetCache runs before the comparisons below.
            Playlist.resetCache();
            if (!existingPlaylist.isEquivalent(this.playlist)) {
                if (!existingPlaylist.isSameAs(playlist)) {

                    /*
                     * Give up: the lists aren't equal.
                     */

                    return;
                }

                /*
                 * The playlist that we're applying has the same tracks as what the audio service
                 * is using; carry over the current track.
                 */

                int index = existingPlaylist.getCurrentIndex();
                // The service playlist's current index is trusted only if its item is the same
                // track the service reports; otherwise the service's current item is searched in
                // the new playlist, first as an item and then by URL. Example: existing index 4
                // but the service playing a track found at 7 in the new playlist gives 7.
                if ( index == -1 ||
                     !AudioItem.areSameTrack(
                             existingPlaylist.getItem(index),
                             audioService.getCurrentItem()) )
                {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = playlist.indexOf(item);
                        if (index == -1) {
                            index = playlist.indexOfUrl(item.url);
                        }
                    }
                    else {
                        index = -1;
                    }
                }

                // A failed lookup leaves -1, which isValidIndex rejects, so the new playlist keeps
                // its own current index.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // The playback state is copied from the service whenever it already held a playlist,
            // including the equivalent case that skips the index transfer.
            playlist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Handles the transport and indicator buttons by view id. Transport actions reach the player
    // only as intents; prev and next fall back to moving the local selection when the service is
    // not playing this playlist.
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                String action = audioService.getPlayAction();
                Intent play = new Intent(action, null, this, audioService.getClass());
                // The playlist's current index picks the track; with no playlist, index 0 is sent.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                play.putExtra("com.pridavo.lagunike.ardila.offline.extra.TRACK_INDEX", trackIndex);
                play.putExtra("com.pridavo.lagunike.ardila.offline.extra.PLAYER_TYPE", PLAYER_AUTOMATIC);
                startService(play);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent pause = new Intent(action, null, this, audioService.getClass());
                startService(pause);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent stop = new Intent(action, null, this, audioService.getClass());
                startService(stop);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {

                /*
                 * We've already established that audioService is not null.
                 */

                String action = audioService.getPrevAction();
                Intent prev = new Intent(action, null, this, audioService.getClass());
                startService(prev);
            }
            else {
                // Without the player, only the highlighted track moves; the adapter is redrawn to
                // show it.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {

                /*
                 * We've already established that audioService is not null.
                 */

                String action = audioService.getNextAction();
                Intent next = new Intent(action, null, this, audioService.getClass());
                startService(next);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes based on the saved preference, not on the playlist
            // field.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Polls the service position once a second while it plays; the loop ends when playback stops,
    // the service is gone, or onStop clears seekBar.
    private
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();

            String timeString;
            // A -1 position shows "0:00" in the label.
            if (position != -1) {
                seekBar.setProgress(position);
                timeString = formatTime(position);
            }
            else {
                seekBar.setProgress(position);
                timeString = "0:00";
            }

            setCurrentTime(timeString);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /*
     * Blinks the elapsed time while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Skipped while currentTimeView is still null, which lasts until setCurrentTime first
            // looks it up; each tick applies blinkOn and then flips it, so ticks alternate visible
            // and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Connection to AudioCacheService. cacheServiceBound becomes true only on connection, and the
    // service is then told to load its state from the "Audio348169_cache.dat" file.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a LocalBinder, otherwise the cast throws ClassCastException; its
            // reference yields the service instance for direct calls.
            cacheService = (AudioCacheService) ((LocalBinder) service).reference.get();
            cacheServiceBound = true;
            cacheService.requestLoad("Audio348169_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    private CacheSyncTask cacheTask;

    // True only with a bound cache service, a non-empty URL and an existing file at the path the
    // service assigns to that URL.
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getItemPath(url)).exists();
    }

    // Background pass that reconciles cache records with the network state and the player. For
    // each playlist item it clears the downloaded flag when downloads are not allowed or the file
    // is missing, resumes queued downloads when queueing is allowed, and corrects playing,
    // streaming or paused statuses. It returns whether anything changed so onPostExecute can
    // redraw the list.
    final class CacheSyncTask extends AsyncTask {
        Audio348169 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean downloadAllowed = NetworkState.canDownload();
                boolean queueingAllowed = NetworkState.canQueue();
                if (activity.audioService != null) {
                    // When another playlist is playing, AudioItem.empty() is the item compared
                    // against, and the status updates below also require playlistIsPlaying, so no
                    // item of this list is marked as playing.
                    boolean playlistIsPlaying =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerItem = (playlistIsPlaying) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled each step, so a cancel from onStop stops it
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean itemIsPlaying = item.isSameTrack(playerItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Example: with downloads not allowed, downloadAllowed is false,
                                // so every item marked downloaded is reset to not downloaded even
                                // if its file is present.
                                if (cacheItem.downloaded
                                        && !(downloadAllowed && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;

                                // QUEUED items restart only while queueing is allowed; a PLAYING
                                // or STREAMING record for an item that is not the current track of
                                // this playlist is reset to STOPPED.
                                if (queueingAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.startDownload(item.url, false, false);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playlistIsPlaying || !itemIsPlaying)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; otherwise the status is left as
                            // set above.
                            if (playlistIsPlaying && itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                                url, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(
                                                url, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                            url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the downloaded flags are checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.containsItem(url)
                                    && activity.cacheService.getItem(url).downloaded
                                    && !(downloadAllowed && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setItemDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Object value) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled run or an
            // unchanged cache leaves the list alone.
            boolean changed = (Boolean) value;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Shows the current playlist: creates the adapter on first use, otherwise swaps the playlist
    // into it, then restores the saved scroll position and, when refreshPending is set, may start
    // track 0.
    void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new TrackListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio348169));
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaylistState; 0 is used before the first save.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Track 0 starts only if the player is stopped, or paused on a different playlist; a
        // player paused on this playlist is left alone. The flag is cleared either way.
        if (refreshPending && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    // Stores the first fully visible row, the playlist's playback state name and its current index
    // in the activity's own preferences; nothing is saved before the layout manager exists.
    void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True only when the service exists and isSameAs matches its playlist against the local one;
    // several controls use this to choose between the player and the local list.
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    // Starts an EXPAND request: a playlist built without withTracks, carrying the key and saved
    // modes, goes through the manager's static slot, while the track resource arrays and file name
    // go in the intent along with a request to save after expanding.
    private void expandPlaylist() {
        Intent start = new Intent(
                "com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio348169_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio348169/playlist_821901_653135_348169";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerName = getClass().getName();
        Audio348169_PlaylistManager.setCurrentPlaylist(builder.build());
        start.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio348169_track_files);
        start.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio348169_track_titles);
        start.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio348169_track_descriptions);
        start.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio348169_track_types);
        start.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.FILENAME", "Audio348169_playlist.json");
        start.putExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(start);
        // The indicator runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Handles the playlist manager's broadcasts. Loaded and expanded playlists replace the local
    // one, get the saved shuffle and repeat modes, are handed to the audio service and shown; a
    // failed load falls back to expansion.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old local one: true when a service exists and either
                // has no playlist or holds the old list.
                boolean applied = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences before the swap so the user's saved choice
                // overrides whatever the loaded file contains.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio348169_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded playlist is saved straight back to the file it came from.
                    savePlaylist();
                    // When the service held the old list, it is switched to the new one even if
                    // applyPlaylist returned early.
                    if (applied) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A playlist loaded while the player is paused on it starts the elapsed-time
                    // blink.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                /*
                 * No saved playlist could be loaded; expand it instead.
                 */

                expandPlaylist();
            }
            else if ("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case without the immediate save, since the EXPAND
                // request already asked the manager to save after expanding.
                boolean applied = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expanded = Audio348169_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (applied) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The indicator stops even if the manager had no playlist to hand over.
                stopRefreshAnimation();
            }
            else if ("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusString = intent.getStringExtra("com.pridavo.lagunike.ardila.offline.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException; only ERROR_EXPANDING has a visible effect,
                    // stopping the indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // True only between onServiceConnected and either onServiceDisconnected or onStop.
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private int toolbarColor;
    // -1 until onCreate resolves it through DefaultColors; used for the share fallback message.
    int defaultColor = -1;

    // Connection to AudioService. On connect it refreshes the UI, starts the blink if paused, and
    // reconciles playlists: an empty service gets the local playlist, while a service already
    // holding the same tracks has its playlist adopted locally so both sides share one object.
    private
    ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder playerService) {
            // The binder must be a LocalBinder, otherwise the cast throws ClassCastException.
            audioService = (AudioService) ((LocalBinder) playerService).reference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {

                Playlist playlistFromService = audioService.getPlaylist();

                // A null or zero-size service playlist is handled the same way.
                if (playlistFromService == null || playlistFromService.size() == 0) {

                    /*
                     * The audio service has no tracks yet; give it the local playlist.
                     */

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(playlistFromService)) {

                    /*
                     * Use the audio service's playlist in place of the local one.
                     */

                    playlist = playlistFromService;

                    // From here on, mode changes made through the local field also affect the
                    // player's playlist, since it is the same object.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    TrackListAdapter tlAdapter = (TrackListAdapter)recyclerView.getAdapter();

                    if (tlAdapter != null) {
                        tlAdapter.setPlaylist(playlistFromService);
                    }
                }

                // A pending refresh starts track 0 once the service is available.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons come from the saved preferences, not from the service, so they match what the
            // menu shows.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    // Updates the controls from player broadcasts, ignoring them unless the player is on this
    // activity's playlist.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            /*
             * Causes of STATE_CHANGED: Preparing, Playing, Paused or Stopped.
             */
            if ("com.pridavo.lagunike.ardila.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pridavo.lagunike.ardila.offline.extra.STATE");
                intent.getIntExtra("com.pridavo.lagunike.ardila.offline.extra.PLAYER_TYPE", PLAYER_AUTOMATIC);
                // The STATE extra must be a PlaybackState constant name; valueOf throws for
                // anything else.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        // Preparing shows the pause button at once and resets the time to zero,
                        // stopping any blink.
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing runs updateSeekBar, which restarts the one-second progress loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            // Paused starts the blink and leaves the position where it was.
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pridavo.lagunike.ardila.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing; nothing is updated while seekBar
                    // is null, that is, after onStop.
                    int position = intent.getIntExtra("com.pridavo.lagunike.ardila.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = formatTime(position);
                    setCurrentTime(timeString);
                }
            }
            else if ("com.pridavo.lagunike.ardila.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.pridavo.lagunike.ardila.offline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; while the player is stopped, a
                // non-empty text is blanked unless the title already shows no_track.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                setTrackTitle(message);
            }
            else if ("com.pridavo.lagunike.ardila.offline.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pridavo.lagunike.ardila.offline.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.pridavo.lagunike.ardila.offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Shows pause only when playing is true and the player is on this playlist; otherwise play is
    // shown. Both views are looked up lazily.
    private void updatePlayPauseButtons(boolean playing) {
        boolean thisIsBeingPlayed = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisIsBeingPlayed) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisIsBeingPlayed) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // statusText is recorded even when the view is missing, so onSaveInstanceState can still
    // restore it.
    private void setTrackTitle(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    // Ids for the managed dialogs: 3 is the progress dialog shown while fetching, 2 the info
    // dialog that displays the result.
    static final int DIALOG_GET_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;

    private View trackInfoView;
    // Scroll offset of the description; saved with the state and reapplied in
    // refreshTrackInfoViews.
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Item whose info is being fetched, saved across recreation under "GettingTrackInfo";
    // pendingLoadTask is the running task, cancelled from the progress dialog or onDestroy.
    AudioItem pendingItem;
    LoadingTask pendingLoadTask;

    // volatile so a write from another thread is seen by isNewHtml; restored from the
    // "LastBad7Html" key.
    volatile String lastBadHtml;

    // True when the string is non-null and differs from lastBadHtml; null gives false.
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted"})
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
    // refreshTrackInfoViews and onSaveInstanceState can reach it; closing it by OK or cancel
    // clears showingTrackInfo.
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case  DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog creates a fresh one; without a running task, cancelling only
                // dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    boolean showingTrackInfo;

    // Runs on every showDialog. For the info dialog it fills the views; for the progress dialog it
    // starts the fetch that suits the item.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                refreshTrackInfoViews();
                break;
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A live stream whose URL differs from lastBadHtml gets a metadata task;
                        // one matching lastBadHtml goes straight to the info dialog with empty
                        // metadata.
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            AudioItemCallback callback = new AudioItemCallback(this, item);
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                            pendingLoadTask = task;
                            task.execute(item.url);
                        }
                        else {
                            applyTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        // Assets are opened through the AssetManager and read by
                        // AssetTrackInfoTask; other items are fetched by URL with
                        // NetworkTrackInfoTask.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            pendingLoadTask = task;
                            try {
                                String url = item.url;
                                String folder = playlist.folder;
                                // Example: folder "music" and url "a.mp3" open "music/a.mp3"; a
                                // null or empty folder leaves the url unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(url);
                                task.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingLoadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ApplyTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            NetworkTrackInfoTask task = new NetworkTrackInfoTask(callback);
                            pendingLoadTask = task;
                            task.execute(item.url);
                        }
                    }
                }
                else {
                    // Without an item, TrackInfoErrorRunnable is posted instead of starting a
                    // task.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    // Clears the pending fetch and sets every info string to empty.
    void resetTrackInfo() {
        pendingLoadTask = null;
        pendingItem = null;
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // Fills the info dialog from the trackInfo fields. The title falls back to track_has_no_title;
    // each other section's heading, divider and text are shown only when its string is non-empty
    // and hidden otherwise.
    void refreshTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(title);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView infoView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    infoView.setText(trackInfoArtist);
                    infoView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            infoView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    infoView.setText(trackInfoAlbum);
                    infoView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            infoView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    infoView.setText(trackInfoYear);
                    infoView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            infoView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    infoView.setText(trackInfoShoutcast);
                    infoView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            infoView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (infoView != null) {
                    // scrollTo is posted so it runs after the new text has been laid out; before
                    // layout the scroll view has no content height to scroll within.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    infoView.setText(trackInfoDescription);
                    infoView.setVisibility(View.VISIBLE);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (infoView != null) {
                    infoView.setVisibility(View.GONE);
                }
            }
        }
    }

    // Copies item and metadata into the trackInfo fields. Artist, album and year are always blank
    // here; the description comes from the item.
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // metadata is compared by reference with TrackMetadata.empty(), so only that exact object
        // counts as no metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {

            String nl = System.getProperty("line.separator");

            // A non-empty stream name is appended after two line separators: title, blank line,
            // stream name.
            trackInfoTitle = (metadata.getStreamName().length() > 0) ?
                    item.title + nl + nl + metadata.getStreamName() :
                    item.title;

            // Five lines joined by the line separator: online or offline (online when non-zero),
            // current and unique listeners, peak listeners, max listeners, and bitrate.
            shoutcastText = getString(metadata.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                    + nl +
                    getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Clears the pending fetch immediately, then posts the UI work to the main-thread handler:
    // remove the progress dialog, fill the fields, reset the scroll and show the info dialog.
    void applyTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingLoadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    // Gate both the context menu entries and their handlers.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    // Group ids select the action in onContextItemSelected; the item id carries the track index.
    private static final int CONTEXT_MENU_RINGTONE_GROUP_ID                  = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP_ID        = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_GROUP_ID               = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID                     = 4;

    private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID                = 6;
    private static final int CONTEXT_MENU_PLAY_NEXT_GROUP_ID                 = 11;
    private static final int CONTEXT_MENU_PLAY_LATER_GROUP_ID                = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID           = 13;
    private static final int CONTEXT_MENU_PLAY_GROUP_ID                      = 14;
    private static final int CONTEXT_MENU_RESUME_GROUP_ID                    = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP_ID                     = 16;
    private static final int CONTEXT_MENU_STOP_GROUP_ID                      = 17;
    private static final int CONTEXT_MENU_MAKE_TRACK_HIGH_PRIORITY_GROUP_ID = 18;
    private static final int CONTEXT_MENU_DELETE_GROUP_ID                    = 19;

    // Sent as the PLAYER_TYPE extra when binding to or playing through the audio service.
    private static final int PLAYER_AUTOMATIC      = 0;

    // Overwritten in onStart from PodcastPreferences.
    private PlayerType playerType = PlayerType.STREAM;

    // Decided in onCreate from the track types and files, kept across recreation, and checked by
    // onStop and onRestart before saving or reloading.
    private boolean playlistExpandable;

}
