/*
 * Handles the amount screen's send button. It requires valid input and a loaded operator list,
 * then sends an amount request in a background task. The task connects the engine if needed and
 * turns the operator spinner's selected name into an index in operatorList.operators, stored in
 * the activity's selectedOperatorIndex. It checks that index and the amount spinner's position
 * against the loaded lists. It then writes the typed amount, operator id, amount id, device id and
 * an encrypted account/device/secret string on the engine's socket. Failures show toasts posted to
 * the activity's handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.net.Socket;

class SendTopUpAmountListener implements View.OnClickListener {

    final MobileTopUpActivity activity;

    SendTopUpAmountListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // When isInputValid returns false, this method does nothing further.
        if (activity.isInputValid()) {
            // This check runs on the UI thread before any task is built. A click before the
            // operator list has loaded shows a toast and sends nothing.
            if (activity.engine.operatorList == null) {
                Toast.makeText(activity, R.string.operator_not_loaded, Toast.LENGTH_SHORT).show();
                return;
            }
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
                        // The index is found by matching names. If no name matches, it ends equal
                        // to the list size, and the request is refused below.
                        activity.selectedOperatorIndex = 0;
                        // find the index of the operator chosen in the spinner
                        for (Operator operator : activity.engine.operatorList.operators) {
                            // Example: with operators A, B and C and B selected, the loop
                            // increments once for A and then breaks on B, leaving the index at 1.
                            if (operator.getName().equals(activity.operatorSpinner.getSelectedItem().toString())) {
                                break;
                            }
                            activity.selectedOperatorIndex++;
                        }
                        // The conditions are evaluated left to right with short-circuiting, so
                        // amountsByOperator.get is reached only after the operator index is known
                        // to be in range. A position of -1 means the amount spinner has no
                        // selection.
                        if (activity.selectedOperatorIndex >= activity.engine.operatorList.operators.size()
                                || activity.amountSpinner.getSelectedItemPosition() < 0
                                || activity.amountSpinner.getSelectedItemPosition() >= activity.engine.operatorList.amountsByOperator.get(activity.selectedOperatorIndex).size()) {
                            TopUpEngine.progressDialog.dismiss();
                            // The lambda is posted because a toast needs the UI thread. Returning
                            // here sends no request.
                            activity.handler.post(() -> Toast.makeText(activity, R.string.operator_not_loaded, Toast.LENGTH_SHORT).show());
                            return null;
                        }
                        Socket socket = activity.engine.getSocket();

                        // The request carries both the raw text of the amount field and the id of
                        // the amount chosen in the spinner.
                        String amount = activity.amountInput.getText().toString();
                        int operatorId = activity.engine.operatorList.operators.get(activity.selectedOperatorIndex).getId();
                        // The amount id comes from the selected operator's amount list at the
                        // amount spinner's position; both indexes were checked above.
                        int amountId = activity.engine.operatorList.amountsByOperator.get(activity.selectedOperatorIndex).get(activity.amountSpinner.getSelectedItemPosition()).getId();
                        String deviceId = TopUpEngine.deviceId;
                        String accountId = activity.engine.config.accountId;
                        String hash = accountId + TopUpEngine.deviceId + TopUpEngine.secretKey;

                        Log.v("TopUpEngine", "sendTopupAmountRequest ");
                        TopUpMessage message = new TopUpMessage(TopUpEngine.AMOUNT);
                        message.begin();
                        message.addString(774, amount);
                        message.addInt(802, operatorId);
                        message.addInt(803, amountId);
                        message.addString(769, deviceId);
                        message.addString(770, CryptoUtil.encrypt(hash));
                        try {
                            socket.getOutputStream().write(TopUpMessage.encode(message.build()));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("TopUpEngine", "while writing socket closed!!");
                        }
                    } else {
                        TopUpEngine.progressDialog.dismiss();
                        // The runnable reaches the activity through this listener's activity
                        // field.
                        activity.handler.post(new AmountNotConnectedRunnable(SendTopUpAmountListener.this));
                    }
                    return null;
                }
            };
            task.execute("");
        }

    }
}
