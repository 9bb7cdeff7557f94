/*
 * Sends one status-check request for the log screen's pending top-up ids over the engine's socket.
 * The activity fills pendingIds just before starting it. In the background the task connects the
 * engine if it is not already connected, then writes every pending id and the device id as one
 * encoded message. The task only writes the request; the activity's status receiver handles the
 * check-status broadcast. If connecting or writing fails, it closes the shared progress dialog and
 * posts UpdateFailedRunnable to the activity's handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.net.Socket;
import java.util.Arrays;

class CheckTopUpStatusTask extends AsyncTask<String, Object, Void> {

    final TopUpLogReportActivity activity;

    CheckTopUpStatusTask(TopUpLogReportActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Any dialog already showing is closed first, because TopUpEngine.progressDialog is one
        // static slot that every top-up task replaces.
        TopUpEngine.progressDialog.dismiss();
        TopUpEngine.progressDialog = ProgressDialog.show(activity,
                activity.getString(R.string.getting_data),
                activity.getString(R.string.please_wait));
        TopUpEngine.progressDialog.setCancelable(true);
    }

    @Override
    protected Void doInBackground(String... noUse) {
        // doInBackground runs off the UI thread, so the blocking connect happens here. If
        // connecting fails, the second isConnected check sends the code to the failure branch.
        if (!activity.engine.isConnected()) {
            activity.engine.connect();
        }
        if (activity.engine.isConnected()) {
            if (activity.pendingIds.length > 0) {
                Socket socket = activity.engine.getSocket();
                String[] pendingIds = activity.pendingIds;
                String deviceId = TopUpEngine.deviceId;
                Log.v("TopUpEngine", "sendCheckTopupStatusRequest " + Arrays.toString(pendingIds));
                TopUpMessage message = new TopUpMessage(TopUpEngine.CHECK_STATUS);
                message.begin();
                // Each id is added under the same key, so three pending ids give three 784
                // entries, followed by the device id.
                for (int i = 0; i < pendingIds.length; i++) {
                    message.addString(784, pendingIds[i]);
                }
                message.addString(769, deviceId);
                try {
                    socket.getOutputStream().write(TopUpMessage.encode(message.build()));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("TopUpEngine", "while writing socket closed!!");
                    TopUpEngine.progressDialog.dismiss();
                    // A toast needs the UI thread, so the runnable is posted to the activity's
                    // handler instead of being run here.
                    activity.handler.post(new UpdateFailedRunnable(this));
                }
            } else {
                // With no ids there is nothing to send, so only the dialog is closed.
                TopUpEngine.progressDialog.dismiss();
            }
        } else {
            TopUpEngine.progressDialog.dismiss();
            activity.handler.post(new UpdateFailedRunnable(this));
        }
        return null;
    }
}
