package com.rf.otg.util;

/**
 * The platform AsyncTask under the app's own name: doInBackground runs on a worker thread, and
 * onPostExecute on the UI thread.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
