package com.pridavo.lagunike.ardila.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * An {@link IntentService} that copies a track into the shared ringtone, notification or alarm
 * folder, adds it to the MediaStore and makes it the default sound of that type. It broadcasts
 * RINGTONE_SET when done, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.pridavo.lagunike.ardila.offline.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.pridavo.lagunike.ardila.offline.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.pridavo.lagunike.ardila.offline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String action = "com.pridavo.lagunike.ardila.offline.SetRingtoneService.ERROR";
		try {
			File file = copyTrack(item, folder, type);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// insert() gives null when the MediaStore refuses the file: then nothing is set.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = "com.pridavo.lagunike.ardila.offline.SetRingtoneService.RINGTONE_SET";
			}
		} catch (IOException e) {
			// ERROR is broadcast below
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/**
	 * Copies the track's audio, from the assets under folder or from its URL, into the shared
	 * folder for the ringtone type, under the last part of its url.
	 */
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		String directory = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
		HttpURLConnection connection = null;
		InputStream in;
		if (item.isAsset()) {
			in = getAssets().open(folder + "/" + item.url);
		} else {
			connection = (HttpURLConnection) new URL(item.url).openConnection();
			in = connection.getInputStream();
		}
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return file;
	}
}
