/*
 * Drives the ringtone, notification and alarm items of the track context menu through a real
 * Audio348169 activity, then runs the SetRingtoneService that the activity started and checks the
 * files, media rows and default sounds it left. A test selects a menu item, takes the service the
 * activity started, and runs it through run(). run() reads only the last broadcast. Setup mounts
 * external storage and clears services started while the activity was built, so each test sees
 * only services its own selections start. Permissions, app-op modes, storage state and phone type
 * are set within each test before the item is chosen.
 */
package com.pridavo.lagunike.ardila.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The ringtone, notification and alarm items of the track context menu of Audio348169; the download branch of SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Prefix shared by the service's action names and extra keys; tests append RINGTONE_SET,
	 * ERROR, RINGTONE_TYPE or AUDIO_ITEM.
	 */
	private static final String S = "com.pridavo.lagunike.ardila.offline.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private Audio348169 activity;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's FakeMediaProvider acts as for apps with scoped storage (it refuses _data);
		// this app targets API 28, whose legacy storage takes _data: let the resolver record the insert.
		ShadowContentResolver.registerProviderInternal("media", null);
		AppHost.bindServices();
		activity = Robolectric.buildActivity(Audio348169.class).setup().get();
		// Without this, services started during activity setup would be returned first by
		// getNextStartedService.
		shadowOf(app).clearStartedServices();
	}

	/**
	 * The group id picks the kind of item and the item id picks the track, as the tests pair them.
	 * Idling the main looper runs posted work such as toasts and dialogs before the caller
	 * asserts.
	 */
	private void select(int group, int index) {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service on the intent; returns the action it broadcast. */
	private String run(Intent intent) {
		// onHandleIntent is called directly on the test thread, so the service's work and
		// broadcasts are finished when the list is read.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Throws if the service broadcast nothing, which fails the test.
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void eachItemMakesTheTrackTheDefaultSoundOfItsType() throws Exception {
		// Granted up front so the items go ahead without the permission request that
		// refusedOrCancelledRequestSetsNothing answers.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
		String[] files = app.getResources().getStringArray(R.array.Audio348169_track_files);
		// Index i pairs group i+1 and track i with types[i], dirs[i] and flags[i]. For example, at
		// i = 1 the second track must land in the notifications directory with is_notification
		// set, and become the default notification sound.
		for (int i = 0; i < 3; i++) {
			select(i + 1, i);
			assertEquals(S + "RINGTONE_SET", run(shadowOf(activity).getNextStartedService()));
			File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), files[i]);
			try (InputStream asset = app.getAssets().open("Audio348169/" + files[i])) {
				// The copied file must match the bundled asset byte for byte.
				assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
			}
			List<ShadowContentResolver.InsertStatement> rows = shadowOf(app.getContentResolver()).getInsertStatements();
			// Inserts build up across the loop, so only the last one belongs to this iteration.
			ContentValues row = rows.get(rows.size() - 1).getContentValues();
			assertEquals(file.getPath(), row.getAsString("_data"));
			assertTrue(row.getAsBoolean(flags[i]));
			assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]).toString().startsWith("content://media/"));
		}
	}

	@Test
	public void refusedOrCancelledRequestSetsNothing() {
		// The first request is answered with a denial, so no service may start from it.
		select(1, 0);
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		// The storage permission is now granted but the settings-writing op is errored, so the
		// second item leads to a dialog; the test cancels it as the second refusal.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		select(2, 0);
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// The op is allowed again before the result arrives, so only the cancel is left to keep
		// the service from starting.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Back from the settings screen with the permission: the cancelled request must not come back
		activity.onActivityResult(50, 0, null);
		// Neither refusal may start the service or set a default ringtone.
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void unsuitableTrackOrDeviceIsRefusedWithAToast() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With storage removed, the notification item must toast a reason that names the sound
		// type.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(2, 0);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A device reporting no phone type refuses the ringtone item with its own toast.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		// A one-item live playlist is loaded through the playlist-loaded broadcast, and then the
		// alarm item must refuse the live track.
		Audio348169_PlaylistManager.setCurrentPlaylist(new Playlist("Audio348169/live", "Audio348169",
				Arrays.asList(new AudioItem("http://127.0.0.1:9/live", "Live", "", AudioItem.Source.LIVE))));
		app.sendBroadcast(new Intent("com.pridavo.lagunike.ardila.offline.Audio348169.PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		shadowOf(Looper.getMainLooper()).idle();
		select(3, 0);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void remoteTrackIsDownloadedAndAFailedDownloadSetsNothing() throws Exception {
		// Port 0 lets the system choose a free port, which is read back into base.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] body = {82, 73, 70, 70};
		// Only /tone.wav has a handler, so the request for gone.wav gets the server's not-found
		// reply and the first run must report ERROR.
		server.createContext("/tone.wav", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The same intent is reused. The second putExtra replaces the AUDIO_ITEM extra set for the
		// failing run.
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(S + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		try {
			assertEquals(S + "ERROR", run(intent.putExtra(S + "AUDIO_ITEM", new AudioItem(base + "gone.wav", "", "", AudioItem.Source.REMOTE))));
			// A failed download must leave the alarm default unset.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
			assertEquals(S + "RINGTONE_SET", run(intent.putExtra(S + "AUDIO_ITEM", new AudioItem(base + "tone.wav", "", "", AudioItem.Source.REMOTE))));
		} finally {
			// Stopping in finally releases the port even when an assertion fails.
			server.stop(0);
		}
		// The download is saved in the alarms directory under the last segment of its URL, with
		// the served bytes unchanged.
		assertArrayEquals(body, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone.wav").toPath()));
	}
}
