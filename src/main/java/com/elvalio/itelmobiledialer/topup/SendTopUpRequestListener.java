/*
 * Handles the confirm screen's button by sending the final top-up request in a background task.
 * The task replaces the shared progress dialog and connects the engine if needed. It then writes
 * the operator id, target phone number, amount, device id and an encrypted account/device/secret
 * string as one encoded message on the engine's socket. The operator comes from
 * engine.operatorList at activity.operatorIndex and the amount from engine.transaction, so both
 * must be set before the click. A failed connect or write closes the dialog and posts
 * TopUpNotConnectedRunnable.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.net.Socket;

class SendTopUpRequestListener implements View.OnClickListener {

    final ConfirmTopUpActivity activity;

    SendTopUpRequestListener(ConfirmTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A new task is built on each click because an AsyncTask instance can execute only once.
        // Two clicks therefore send two separate requests.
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

                    // operatorIndex is used without a range check, so it must point into
                    // operatorList.operators.
                    int operatorId = activity.engine.operatorList.operators.get(activity.operatorIndex).getId();
                    String targetPhoneNumber = activity.phoneNumber;
                    String amount = activity.engine.transaction.amount;
                    String deviceId = TopUpEngine.deviceId;
                    String accountId = activity.engine.config.accountId;
                    // The concatenated string is passed through CryptoUtil.encrypt before it is
                    // added, the same way the operator and amount requests do it.
                    String hash = accountId + TopUpEngine.deviceId + TopUpEngine.secretKey;
                    Log.v("TopUpEngine", "sendDialerTopupRequest ");
                    TopUpMessage message = new TopUpMessage(TopUpEngine.TOP_UP);
                    message.begin();
                    message.addInt(802, operatorId);
                    message.addString(773, targetPhoneNumber);
                    message.addString(774, amount);
                    message.addString(769, deviceId);
                    message.addString(770, CryptoUtil.encrypt(hash));
                    try {
                        // A failed write is reported as a lost connection.
                        socket.getOutputStream().write(TopUpMessage.encode(message.build()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("TopUpEngine", "while writing socket closed!!");
                        TopUpEngine.progressDialog.dismiss();
                        activity.handler.post(new TopUpNotConnectedRunnable(SendTopUpRequestListener.this));
                    }
                } else {
                    TopUpEngine.progressDialog.dismiss();
                    // This is the same toast as on a write failure, so the user sees one message
                    // whether connecting or sending failed.
                    activity.handler.post(new TopUpNotConnectedRunnable(SendTopUpRequestListener.this));
                }
                return null;
            }
        };
        task.execute("");
    }
}
