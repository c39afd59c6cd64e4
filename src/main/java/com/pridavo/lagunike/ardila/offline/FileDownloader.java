package com.pridavo.lagunike.ardila.offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH, one request after the other, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A reply that is not 2xx or whose MIME type is
 * among EXTRA_UNACCEPTABLE_MIME_TYPES is refused. ACTION_CANCEL stops the running download of its
 * URI; a file left unfinished is deleted.
 */
public class FileDownloader extends IntentService {
  private static final String ACTION_CANCEL = "com.pridavo.lagunike.ardila.offline.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.pridavo.lagunike.ardila.offline.FileDownloader.broadcast.";
  private static final String EXTRA = "com.pridavo.lagunike.ardila.offline.extra.";
  private static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";

  // URI of the download to stop, set on the main thread and read by the worker.
  private volatile String cancelledUri;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (ACTION_CANCEL.equals(intent.getAction()))
      cancelledUri = intent.getStringExtra(EXTRA_FROM_URI);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (ACTION_CANCEL.equals(intent.getAction()))
      return;

    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    final Intent answer = new Intent().addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(EXTRA_FROM_URI, fromUri)
        .putExtra(EXTRA + "TO_PATH", file.getPath())
        .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
    String result = "DOWNLOADED";
    boolean writing = false;

    cancelledUri = null;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();

      connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));

      String type = String.valueOf(connection.getContentType()).split(";")[0].trim()
          .toLowerCase(Locale.ROOT);
      ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

      if (connection.getResponseCode() / 100 != 2)
        throw new IOException("HTTP " + connection.getResponseCode() + " " + fromUri);
      if (refused != null && refused.contains(type))
        throw new IOException("Unacceptable MIME type " + type + " " + fromUri);

      sendBroadcast(new Intent(answer).setAction(BROADCAST + "DOWNLOADING"));

      boolean cancelled = false;

      writing = true;
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[8192];

        for (int n; !(cancelled = fromUri.equals(cancelledUri)) && (n = in.read(buffer)) != -1; )
          out.write(buffer, 0, n);
      }
      if (cancelled) {
        file.delete();
        result = "CANCELLED";
      }
    } catch (IOException e) {
      // A refused reply leaves a file already at the path alone; a broken transfer is deleted.
      if (writing)
        file.delete();
      answer.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
      result = "ERROR";
    }
    sendBroadcast(answer.setAction(BROADCAST + result));
  }
}
