/*
 * Sends an operator request to the top-up server each time the operator spinner's selection
 * changes. Each selection starts a background task. The task replaces the shared progress dialog
 * and connects the engine if needed. It then writes the device id, an encrypted string made of the
 * account id, device id and secret key, and the chosen operator's id as one encoded message on the
 * engine's socket. If connecting fails, it closes the dialog and posts
 * OperatorListNotConnectedRunnable to the activity's handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.net.Socket;

class OperatorSelectedListener implements AdapterView.OnItemSelectedListener{
    final MobileTopUpActivity activity;

    OperatorSelectedListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
        // A new task is built for each selection because an AsyncTask instance can execute only
        // once.
        AsyncTask<String, Object, Void> task = new AsyncTask<String, Object, Void>() {
            @Override
            protected void onPreExecute() {
                TopUpEngine.progressDialog.dismiss();
                TopUpEngine.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
                TopUpEngine.progressDialog.setCancelable(true);
            }

            @Override
            protected Void doInBackground(String... noUse) {
                if (!activity.engine.isConnected()) {
                    activity.engine.connect();
                }
                if (activity.engine.isConnected()) {
                    Socket socket = activity.engine.getSocket();

                    String accountId = activity.engine.config.accountId;
                    String hash = accountId + TopUpEngine.deviceId + TopUpEngine.secretKey;
                    // position indexes config.operators directly, so the spinner's items must be
                    // in the same order as that list. For example, position 2 sends the id of the
                    // third configured operator.
                    int operatorId = activity.engine.config.operators.get(position).getId();
                    String deviceId = TopUpEngine.deviceId;

                    Log.v("TopUpEngine", "sendTopupOperatorListRequest ");
                    TopUpMessage message = new TopUpMessage(TopUpEngine.OPERATOR);
                    message.begin();
                    message.addString(769, deviceId);
                    message.addString(770, CryptoUtil.encrypt(hash));
                    message.addInt(799, operatorId);
                    try {
                        socket.getOutputStream().write(TopUpMessage.encode(message.build()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Socket closed", "while writing socket closed!!");
                    }
                } else {
                    TopUpEngine.progressDialog.dismiss();
                    activity.handler.post(new OperatorListNotConnectedRunnable(OperatorSelectedListener.this));
                }
                return null;
            }
        };
        task.execute("");
    }

    /**
     * Clearing the selection sends nothing.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
