package com.belrerix.vokacom.util;

import android.os.AsyncTask;

/**
 * AsyncTask whose background work may throw; the error is kept for onPostExecute to read.
 */
public abstract class GHAsyncTask<A, P, R> extends AsyncTask<A, P, R> {
    private Throwable error;

    protected abstract R saveDoInBackground(A... params) throws Exception;

    @Override
    protected R doInBackground(A... params) {
        try {
            return saveDoInBackground(params);
        } catch (Throwable t) {
            error = t;
            return null;
        }
    }

    public boolean hasError() {
        return error != null;
    }

    public String getErrorMessage() {
        return error == null ? "" : String.valueOf(error.getMessage());
    }
}
