package com.pridavo.lagunike.ardila.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap it is given to a private file of the app and broadcasts SAVED or ERROR
 * with the file name.
 */
public class AudioCacheSaver extends IntentService {
  static final String EXTRA_AUDIO_CACHE = "com.pridavo.lagunike.ardila.offline.extra.AUDIO_CACHE";
  private static final String BROADCAST = "com.pridavo.lagunike.ardila.offline.AudioCacheSaver.broadcast.";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    String result = "SAVED";

    try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
      ((AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE)).writeTo(out);
    } catch (IOException e) {
      result = "ERROR";
    }
    sendBroadcast(new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
  }
}
