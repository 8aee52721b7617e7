package com.dralavia.common;

import android.os.AsyncTask;

/**
 * A task whose work runs on a background thread and whose result comes back on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
