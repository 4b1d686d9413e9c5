/*
 * Installs an update file on an AsyncTask worker thread through ABUpdateUtils.installUpdate and
 * reports to a TaskCallback. onStart runs on the UI thread before the work, and onError runs after
 * it only if the install threw. A null engine or a missing file skips the work without any error
 * report, and success produces no callback.
 */
package com.ixlalor.opbackup.task;

import android.os.AsyncTask;
import android.os.UpdateEngine;

import com.ixlalor.opbackup.abupdate.ABUpdateUtils;

import java.io.File;

public class InstallTask extends AsyncTask<Void, Void, Void> {

    private UpdateEngine updateEngine;

    private File file;

    private TaskCallback listener;

    /**
     * Set on the worker thread and read in onPostExecute; AsyncTask runs onPostExecute after
     * doInBackground returns, so the values are seen there.
     */
    private boolean failed = false;

    private Exception exception;

    public InstallTask(TaskCallback listener, UpdateEngine updateEngine, File file) {
        this.listener = listener;
        this.updateEngine = updateEngine;
        this.file = file;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onStart();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (updateEngine != null) {
            if (file != null && file.exists()) {
                try {
                    ABUpdateUtils.installUpdate(updateEngine, file);
                } catch (Exception e) {
                    failed = true;
                    exception = e;
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        onInstallFinished(result);
    }

    /**
     * A failed install hands the caught exception to listener.onError.
     */
    protected void onInstallFinished(Void result) {
        super.onPostExecute(result);

        if (failed) {
            listener.onError(exception);
        }
    }

}
