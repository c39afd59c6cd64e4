package com.pridavo.lagunike.ardila.offline;

import android.os.AsyncTask;

/** Base of the background tasks that load a track's info; the activity keeps the running one so it can cancel it. */
abstract class LoadingTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
