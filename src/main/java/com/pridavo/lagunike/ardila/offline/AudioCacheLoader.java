package com.pridavo.lagunike.ardila.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads an AudioCacheMap back from the private file AudioCacheSaver wrote and broadcasts it with
 * LOADED, or ERROR when the file cannot be read. A file not written yet gives an empty cache.
 */
public class AudioCacheLoader extends IntentService {
  private static final String BROADCAST = "com.pridavo.lagunike.ardila.offline.AudioCacheLoader.broadcast.";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    Intent answer = new Intent(BROADCAST + "LOADED").addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(AudioCacheService.EXTRA_FILENAME, fileName);

    if (!getFileStreamPath(fileName).exists())
      answer.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, new AudioCacheMap());
    else try (ObjectInputStream in = new ObjectInputStream(openFileInput(fileName))) {
      answer.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, AudioCacheMap.readFrom(in));
    } catch (IOException | ClassNotFoundException e) {
      answer.setAction(BROADCAST + "ERROR");
    }
    sendBroadcast(answer);
  }
}
