package com.pridavo.lagunike.ardila.offline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells its callback whether that worked. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  /** Hears the outcome on the main thread. */
  interface DeleteCallback {
    void onResult(boolean success);
  }

  private final DeleteCallback callback;

  FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean success) {
    callback.onResult(success);
  }
}
