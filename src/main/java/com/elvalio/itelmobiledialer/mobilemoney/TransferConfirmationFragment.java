/*
 * Shows the summary of a pending mobile money transfer, read from MoneyTransferActivity's static
 * transferDetails and transferResult, and holds the password dialog. ConfirmButtonClickListener
 * opens that dialog, and PasswordOkClickListener checks the password, then starts
 * SendTransactionTask to send the request. Both listeners reach into this fragment's
 * package-private views, the handler and the static progressDialog, so onCreateView must have run
 * before either is clicked. showMessageDialog gives every path a single blocking message with one
 * button.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.net.Socket;

public class TransferConfirmationFragment extends Fragment {
    private Button confirmButton;
    private Button backButton;
    /**
     * Package-private for the click listeners. Built once for each created view, so a new view
     * also brings a new dialog.
     */
    Dialog passwordDialog;
    private Context context;
    private TextView notificationNumberView;
    private LinearLayout notificationNumberHolder;
    private TextView smsCostView;
    private LinearLayout smsCostHolder;
    private TextView totalCostView;
    EditText passwordEditText;
    private TextView confirmationMessageView;
    private TextView transactionTypeView;
    private TextView accountTypeView;
    private TextView transactionNumberView;
    private TextView amountView;
    private TextView countryNameView;
    private TextView amountLabelView;
    private Button okButton;
    TextView errorMessageView;
    /**
     * Created in onCreateView on the UI thread, so runnables posted to it from the send task or
     * the timeout run on that thread.
     */
    Handler handler;
    /**
     * Static, so it survives this fragment instance. PasswordOkClickListener sets it, and its
     * timeout dismisses it.
     */
    public static ProgressDialog progressDialog;
    private AlertDialog.Builder alertDialogBuilder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.money_transfer_confirmation_page_layout, container, false);

        handler = new Handler();

        countryNameView = rootView.findViewById(R.id.country_name);
        confirmationMessageView = rootView.findViewById(R.id.money_transfer_confirmation_message_holder);
        transactionTypeView = rootView.findViewById(R.id.transaction_type);
        accountTypeView = rootView.findViewById(R.id.account_type);
        transactionNumberView = rootView.findViewById(R.id.transaction_number);
        amountView = rootView.findViewById(R.id.amount);
        totalCostView = rootView.findViewById(R.id.total_cost);
        smsCostView = rootView.findViewById(R.id.sms_cost);
        smsCostHolder = rootView.findViewById(R.id.sms_cost_holder);
        notificationNumberView = rootView.findViewById(R.id.notification_number);
        notificationNumberHolder = rootView.findViewById(R.id.notification_number_holder);

        confirmButton = rootView.findViewById(R.id.confirm_button);
        // The confirm button only opens the password dialog, and the transfer itself starts from
        // the OK button inside that dialog.
        confirmButton.setOnClickListener( new ConfirmButtonClickListener(this));
        backButton = rootView.findViewById(R.id.back_button);
        backButton.setOnClickListener( new BackButtonClickListener(this));

        passwordDialog = new Dialog(getActivity(), R.style.ThemeTransparent);
        passwordDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.money_transfer_password_verfication_layout, null));
        passwordDialog.setCancelable(true);
        passwordDialog.setCanceledOnTouchOutside(true);

        errorMessageView = passwordDialog.findViewById(R.id.error_message_holder);
        passwordEditText = passwordDialog.findViewById(R.id.confirmation_password);
        okButton = passwordDialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener( new PasswordOkClickListener(this));

        amountLabelView = rootView.findViewById(R.id.amount_label);
        transactionTypeView.setText(MoneyTransferActivity.transferDetails.transactionType);
        accountTypeView.setText(MoneyTransferActivity.transferDetails.accountType);
        transactionNumberView.setText(MoneyTransferActivity.transferDetails.transactionNumber);
        amountView.setText(MoneyTransferActivity.transferDetails.amount);
        totalCostView.setText(MoneyTransferActivity.transferResult.totalCost);
        // An empty notification number hides both the number row and the SMS cost row, since the
        // SMS cost applies only when a number is given.
        if (MoneyTransferActivity.transferDetails.notificationNumber.length() > 0) {
            notificationNumberView.setText(MoneyTransferActivity.transferDetails.notificationNumber);
            smsCostView.setText(MoneyTransferActivity.transferResult.smsCost);
        } else {
            notificationNumberHolder.setVisibility(View.GONE);
            smsCostHolder.setVisibility(View.GONE);
        }
        confirmationMessageView.setText(MoneyTransferActivity.transferResult.confirmationMessage);
        String countryCode = MoneyTransferActivity.transferDetails.countryCode;
        String countryName = "";
        for (int i = 0; i < ((MoneyTransferActivity) this.getActivity()).countries.size(); ++i) {
            // Codes are compared as text, so a country with code 44 matches countryCode "44". The
            // first match wins, and with no match the name stays empty.
            if (("" + ((MoneyTransferActivity) this.getActivity()).countries.get(i).getCode()).equals(countryCode)) {
                countryName = ((MoneyTransferActivity) getActivity()).countries.get(i).getName();
                break;
            }
        }
        countryNameView.setText(countryName);

        // Builds a label such as "Amount (XYZ)" from the amount string and the session currency
        // code.
        amountLabelView.setText(String.format("%s (%s)", getString(R.string.amount), MoneyTransferActivity.session.currency.code));

        context = getActivity();

        return rootView;
    }

    /**
     * A null fragment raises NullPointerException through throw null. The builder is kept on the
     * fragment, and because the dialog cannot be cancelled, its single positive button, handled by
     * MessageDialogClickListener with finishAfterDismiss, is the only way out.
     */
    static void showMessageDialog(TransferConfirmationFragment fragment, String message, boolean finishAfterDismiss) {
        if (fragment == null) {
            throw null;
        }
        fragment.alertDialogBuilder = new AlertDialog.Builder(fragment.getActivity()).setMessage(message).setPositiveButton(android.R.string.yes,
                new MessageDialogClickListener(fragment, finishAfterDismiss)
        );
        fragment.alertDialogBuilder.setCancelable(false);

        fragment.alertDialogBuilder.show();
    }


    /**
     * A raw AsyncTask whose doInBackground builds one mobile money request and writes it to the
     * session socket. It returns null and does not override onPostExecute, so the outcome is
     * handled outside this task.
     */
    class SendTransactionTask extends AsyncTask {
        /**
         * Holds the enclosing fragment so the task can reach its handler.
         */
        final TransferConfirmationFragment fragment = TransferConfirmationFragment.this;

        @Override
        protected Object doInBackground(Object[] args) {
            Void[] params = (Void[])args;
            if(MoneyTransferActivity.session.isConnected()) {
                Socket socket = MoneyTransferActivity.session.getSocket();
                String userName = TransactionStatusTracker.userName;
                String password = TransactionStatusTracker.password;
                TransferDetails details = MoneyTransferActivity.transferDetails;
                String countryCode = details.countryCode;
                String transactionType = details.transactionType;
                String accountType = details.accountType;
                String transactionNumber = details.transactionNumber;
                String amount = details.amount;
                String notificationNumber = details.notificationNumber;
                // Credentials come from TransactionStatusTracker's static fields, and the transfer
                // fields come from the same static transferDetails shown on the page.
                String request = MobileMoneyRequestBuilder.build(userName, password, MobileMoneySocketSender.deviceId, countryCode, transactionType, accountType, transactionNumber, amount, notificationNumber);
                MobileMoneySocketSender.sendRequest(socket, request);
            } else {
                // This runs on the worker thread, so the toast is posted through the fragment's
                // handler to reach the UI thread.
                TransactionStatusTracker.progressDialog.dismiss();
                TransferConfirmationFragment.this.handler.post(new ConnectionClosedAsyncToastRunnable(this));
            }

            return null;
        }

        /**
         * The listener argument is ignored, and PasswordOkClickListener passes null.
         */
        SendTransactionTask(ConfirmButtonClickListener confirmButtonClickListener) {
        }
    }
}
