package com.mivorio.dev847738.app989449;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks: reads something on a worker thread and hands the result to its
 * listener on the main thread. A cancelled task reports nothing.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    @Override
    protected final void onPostExecute(Result result) {
        if (!isCancelled()) {
            deliver(result);
        }
    }

    /** Runs on the main thread with what doInBackground returned. */
    protected abstract void deliver(Result result);
}
