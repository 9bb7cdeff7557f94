/*
 * Collects a mobile-money transfer on one screen: country, bank (shown as transaction type),
 * account type, account number, amount and an optional notification number. Background tasks send
 * login, service-type and amount requests over the socket held by MoneyTransferActivity.session,
 * and results come back as broadcasts to actionReceiver, which fills the spinners or resends the
 * amount request. The tasks, the receiver and SubmitClickListener share static state: the progress
 * dialog and credentials in TransactionStatusTracker, and transferDetails and transferResult in
 * MoneyTransferActivity. Spinner positions saved when a transfer starts are restored when the
 * screen is reopened from the confirm page.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.util.ContactResolver;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.net.Socket;
import java.util.ArrayList;

public class MoneyTransferInputFragment extends Fragment {
    public static ProgressDialog progressDialog;
    public static volatile boolean isAmountRequestPending;
    /**
     * Set just before the login request, so a TransferTask started while it is true reuses the
     * existing progress dialog instead of opening a new one.
     */
    public static volatile boolean loadingData;
    /**
     * Set by SubmitClickListener from the last non-empty amount: 1 for a non-zero number, 0 for
     * zero, -1 when it fails to parse.
     */
    int amountState;
    EditText amountInput;
    ArrayList<String> bankNames;
    /**
     * Matches bankNames by index: entry i holds the account types of bank i.
     */
    private ArrayList<ArrayList<String>> bankAccountTypes;
    String sourceFragment;
    ArrayList<String> transactionTypes;
    Spinner transactionTypeSpinner;
    EditText transactionNumberInput;
    /**
     * onCreate sets it and onPause clears it, so only the first onResume after creation loads
     * countries and applies the source-page handling.
     */
    boolean attached;
    /**
     * Index into the activity's countries list, read by requestServiceType and fillTransferInfo.
     */
    int selectedCountry;
    /**
     * Id of the selected country's entry; ServiceTypeTask sends a request only when it is above 0.
     */
    private int serviceTypeId = 0;
    private ScrollView inputScroll;
    private Spinner countrySpinner;
    private ArrayAdapter<String> countryAdapter;
    private ArrayAdapter<String> transactionTypeAdapter;
    private ArrayAdapter<String> accountTypeAdapter;
    private ArrayList<String> countryNames;
    private ArrayList<String> accountTypes;
    private ArrayList<Integer> accountTypeIds;
    /**
     * These three values are captured from the inputs on submit; fillTransferInfo and TransferTask
     * read them rather than the live text.
     */
    String accountNumber = "";
    String amount = "";
    String notificationNumber = "";
    private Button submitButton;
    private AlertDialog.Builder alertBuilder;
    private TextView amountLabel;
    private LinearLayout notificationNumberHolder;
    LinearLayout accountNumberHolder;
    private Handler handler;
    private Spinner accountTypeSpinner;
    EditText notificationNumberInput;
    private ImageButton contactPickerButton;
    private ImageButton notificationContactButton;
    boolean fromConfirm = false;
    /**
     * Raised when a service-type request starts, so the next country-list broadcast repeats the
     * request for the current country and then lowers it.
     */
    boolean pendingServiceRequest = false;


    /**
     * Connects the shared session if needed, then sends a service-type request for serviceTypeId,
     * with the id as a decimal string (42 becomes "42"). The result "NOT_CONNECTED" tells
     * onPostExecute to close the dialog and show the connection alert; null means the request went
     * out or nothing was needed.
     */
    private class ServiceTypeTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {

            if (!MoneyTransferActivity.session.isConnected()) {
                Log.v("InputTrace", "not connected");
                // One reconnect attempt; the check below decides whether anything is sent.
                MoneyTransferActivity.session.connect();
            }

            if (MoneyTransferActivity.session.isConnected()) {

                // An id of 0 means no country has been resolved, so no request is sent.
                if (serviceTypeId > 0) {

                    Log.v("InputTrace", "requesting.." + serviceTypeId);

                    Socket socket = MoneyTransferActivity.session.getSocket();
                    String userName = TransactionStatusTracker.userName;
                    String password = TransactionStatusTracker.password;
                    String serviceType = "" + serviceTypeId;
                    Log.v("LogMobileMoney", "sendServiceTypeRequest:");
                    MobileMoneySocketSender.sendRequest(socket, MobileMoneyRequestBuilder.buildRequest(userName, password,
                            MobileMoneySocketSender.SERVICE_TYPE_REQUEST, serviceType));
                }
            } else {
                TransactionStatusTracker.progressDialog.dismiss();

                return "NOT_CONNECTED";


            }


            return null;

        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A null result means success; only the sentinel string triggers the alert.
            if (result != null && result.equals("NOT_CONNECTED")) {
                if (TransactionStatusTracker.progressDialog != null && TransactionStatusTracker.progressDialog.isShowing()) {
                    TransactionStatusTracker.progressDialog.dismiss();
                }
                showAlert(MoneyTransferInputFragment.this, getString(R.string.connection_closed_alert), false);
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (TransactionStatusTracker.progressDialog != null && TransactionStatusTracker.progressDialog.isShowing()) {
                TransactionStatusTracker.progressDialog.dismiss();
            }
            // Any dialog still showing is closed first, so the shared field refers to the one
            // dialog on screen.
            TransactionStatusTracker.progressDialog = ProgressDialog.show(getActivity(),
                    getString(R.string.getting_data), getString(R.string.please_wait));
            TransactionStatusTracker.progressDialog.setCancelable(true);

            // Lets the receiver repeat the service-type request when a fresh country list arrives.
            pendingServiceRequest = true;
        }
    }

    /**
     * Used by submit when the session is down: it reconnects and sends a login request. What
     * follows is driven by broadcasts, and login_success_action reloads the country list.
     */
    class DataLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {

            // Connects every time, unlike ServiceTypeTask, which first checks the connection.
            MoneyTransferActivity.session.connect();

            if (!MoneyTransferActivity.session.isConnected()) {

                return "NOT_CONNECTED";

            } else {
                // Raised before sending the login, so a TransferTask started next does not replace
                // the dialog opened here.
                loadingData = true;
                MobileMoneySocketSender.sendLoginRequest(MoneyTransferActivity.session.getSocket(), TransactionStatusTracker.userName,
                        TransactionStatusTracker.password);
            }

            return null;
        }


        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result != null && result.equals("NOT_CONNECTED")) {
                if (TransactionStatusTracker.progressDialog != null && TransactionStatusTracker.progressDialog.isShowing()) {
                    TransactionStatusTracker.progressDialog.dismiss();
                }
                showAlert(MoneyTransferInputFragment.this, getString(R.string.connection_closed_alert), false);
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (TransactionStatusTracker.progressDialog != null && TransactionStatusTracker.progressDialog.isShowing()) {
                TransactionStatusTracker.progressDialog.dismiss();
            }
            TransactionStatusTracker.progressDialog = ProgressDialog.show(getActivity(),
                    getString(R.string.getting_data), getString(R.string.please_wait));
            TransactionStatusTracker.progressDialog.setCancelable(true);
        }
    }

    /**
     * Starts a transfer: it clears the previous result and details, refills the details from the
     * current inputs, and sends an amount request with the selected bank and account-type names.
     * onPreExecute runs on the UI thread and stores the three spinner positions on the activity,
     * so returning from the confirm page can restore them.
     */
    class TransferTask extends AsyncTask {
        final MoneyTransferInputFragment owner = MoneyTransferInputFragment.this;

        @Override
        protected Object doInBackground(Object[] params) {
            if (!MoneyTransferActivity.session.isConnected()) {

                return "NOT_CONNECTED";

            } else {
                if (MoneyTransferActivity.session.isConnected()) {

                    // Emptied so that status, message or transaction id left from an earlier
                    // transfer are not read as the answer to this one.
                    if (MoneyTransferActivity.transferResult != null) {
                        MoneyTransferActivity.transferResult.status = "";
                        MoneyTransferActivity.transferResult.message = "";
                        MoneyTransferActivity.transferResult.transactionId = "";
                    }

                    if (MoneyTransferActivity.transferDetails != null) {
                        MoneyTransferActivity.transferDetails.serviceTypeId = "";
                        MoneyTransferActivity.transferDetails.transactionType = "";
                        MoneyTransferActivity.transferDetails.accountType = "";
                        MoneyTransferActivity.transferDetails.transactionNumber = "";
                        MoneyTransferActivity.transferDetails.amount = "";
                        MoneyTransferActivity.transferDetails.notificationNumber = "";
                        // Refills the details just emptied; if either spinner has no selection,
                        // the fields stay empty.
                        fillTransferInfo(MoneyTransferInputFragment.this);
                    }

                    // Nothing is sent unless both a bank and an account type are selected.
                    if (transactionTypeSpinner.getSelectedItem() == null || accountTypeSpinner.getSelectedItem() == null) {

                    } else {
                        // A null notification number is sent as an empty string.
                        if (notificationNumber != null) {
                            MobileMoneySocketSender.sendAmountRequest(MoneyTransferActivity.session.getSocket(),
                                    TransactionStatusTracker.userName, TransactionStatusTracker.password,
                                    serviceTypeId + "", transactionTypeSpinner.getSelectedItem().toString(),
                                    accountTypeSpinner.getSelectedItem().toString(), amountInput.getText().toString(), notificationNumber);
                        } else {
                            MobileMoneySocketSender.sendAmountRequest(MoneyTransferActivity.session.getSocket(),
                                    TransactionStatusTracker.userName, TransactionStatusTracker.password,
                                    serviceTypeId + "", transactionTypeSpinner.getSelectedItem().toString(),
                                    accountTypeSpinner.getSelectedItem().toString(), amountInput.getText().toString(), "");
                        }
                    }
                }else {
                    TransactionStatusTracker.progressDialog.dismiss();
                    handler.post(new ConnectionClosedRunnable(this));
                }
            }

            return null;

        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result != null && result.equals("NOT_CONNECTED")) {
                if (TransactionStatusTracker.progressDialog != null && TransactionStatusTracker.progressDialog.isShowing()) {
                    TransactionStatusTracker.progressDialog.dismiss();
                }
                showAlert(MoneyTransferInputFragment.this, getString(R.string.connection_closed_alert), false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // While loadingData is true, the dialog opened by DataLoadTask stays up and no second
            // one is created.
            if (TransactionStatusTracker.progressDialog != null && TransactionStatusTracker.progressDialog.isShowing() && !loadingData) {
                TransactionStatusTracker.progressDialog.dismiss();
            }
            if (!loadingData) {
                TransactionStatusTracker.progressDialog = ProgressDialog.show(getActivity(),
                        getString(R.string.getting_data), getString(R.string.please_wait));
                TransactionStatusTracker.progressDialog.setCancelable(true);
            }

            ((MoneyTransferActivity) getActivity()).savedCountryPosition = countrySpinner.getSelectedItemPosition();
            ((MoneyTransferActivity) getActivity()).savedTransactionTypePosition = transactionTypeSpinner.getSelectedItemPosition();
            ((MoneyTransferActivity) getActivity()).savedAccountTypePosition = accountTypeSpinner.getSelectedItemPosition();
        }
    }

    /**
     * Handles the four actions registered in onResume: bank list, country list, login success and
     * amount retry. It runs on the main thread, so it can update spinners and dialogs directly.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("LogMobileMoney", "InputFragment BroadcastReceived for action  : " + intent.getAction());

            // Action strings must match the filter in onResume exactly, including the "counrty"
            // spelling.
            if (intent.getAction().equals("bank_list_action")) {

                // Takes the session's lists as they are, so later reads see whatever the session
                // currently holds.
                bankNames = MoneyTransferActivity.session.bankList.bankNames;
                bankAccountTypes = MoneyTransferActivity.session.bankList.bankAccountTypes;
                loadTransactionTypes();
                // Appends the currency to the amount label: with "Amount" and "USD" the label
                // reads "Amount (USD)".
                amountLabel.setText(String.format("%s (%s)", getString(R.string.amount), MoneyTransferActivity.session.bankList.currencyLabel));
                if (TransactionStatusTracker.progressDialog != null && TransactionStatusTracker.progressDialog.isShowing()) {
                    TransactionStatusTracker.progressDialog.dismiss();
                }

            } else if (intent.getAction().equals("counrty_list_action")) {

                // Keeps the current country selection instead of jumping back to the first entry.
                loadCountries(selectedCountry);
                countryAdapter.notifyDataSetChanged();


                if (pendingServiceRequest) {
                    requestServiceType(MoneyTransferInputFragment.this, selectedCountry);
                    pendingServiceRequest = false;
                }


            } else if (intent.getAction().equals("login_success_action")) {

                // After login the country list starts at position 0, or at the saved position when
                // fromConfirm is set.
                loadCountries(0);
                countryAdapter.notifyDataSetChanged();

            } else if (intent.getAction().equals("retry_amount_request_action")) {
                if (TransactionStatusTracker.progressDialog != null && TransactionStatusTracker.progressDialog.isShowing()) {
                    TransactionStatusTracker.progressDialog.dismiss();
                }

                // Resends the amount request with whatever the inputs hold now.
                new TransferTask().execute(new Void[0]);
            }
        }
    };

    /**
     * Rebuilds the bank list from the session, empties the account-type list, selects bank 0 (or
     * the saved position when fromConfirm is set), and loads that bank's account types. The
     * adapter lists are changed in place with clear and add, because the adapters hold these same
     * list objects.
     */
    private void loadTransactionTypes() {


        transactionTypes.clear();
        accountTypes.clear();
        accountTypeIds.clear();

        bankNames = MoneyTransferActivity.session.bankList.bankNames;

        if (bankNames != null && bankNames.size() > 0) {

            for (int i = 0; i < bankNames.size(); i++) {
                transactionTypes.add(bankNames.get(i));
            }
        }

        // Both lists changed, so both spinners must redraw before a selection is set.
        transactionTypeAdapter.notifyDataSetChanged();
        accountTypeAdapter.notifyDataSetChanged();


        int selectedBank = 0;

        if (fromConfirm) {
            selectedBank = ((MoneyTransferActivity) getActivity()).savedTransactionTypePosition;
        }
        transactionTypeSpinner.setSelection(selectedBank);
        // An empty bank list has no account types to load.
        if (selectedBank < transactionTypes.size()) {
            loadAccountTypes(bankNames.get(selectedBank));
        }


    }

    /**
     * Finds the first bank whose name equals bankName and uses that index in bankAccountTypes. For
     * example, with banks ["A","B"] and "B", index 1 selects bankAccountTypes.get(1). An unknown
     * name only shows a toast and leaves the account-type list empty.
     */
    final void loadAccountTypes(String bankName) {
        accountTypes.clear();
        accountTypeIds.clear();

        bankNames = MoneyTransferActivity.session.bankList.bankNames;
        bankAccountTypes = MoneyTransferActivity.session.bankList.bankAccountTypes;

        int bankIndex = -1;

        for (int y = 0; y < bankNames.size(); y++) {
            if (bankNames.get(y).equals(bankName)) {
                bankIndex = y;
                break;
            }
        }

        if (bankIndex == -1) {
            Toast.makeText(getActivity(), R.string.no_service_type_found, Toast.LENGTH_SHORT).show();
        } else {
            // If the session holds no account types, the list stays empty but the selection below
            // is still applied.
            if (bankAccountTypes != null && bankAccountTypes.size() > 0) {
                ArrayList<String> bankSubtypes = bankAccountTypes.get(bankIndex);

                if (bankSubtypes.size() > 0) {
                    for (int x = 0; x < bankSubtypes.size(); x++) {
                        accountTypes.add(bankSubtypes.get(x));
                    }
                }
            }

            accountTypeAdapter.notifyDataSetChanged();

            int selectedAccountType = 0;
            if (fromConfirm) {
                selectedAccountType = ((MoneyTransferActivity) getActivity()).savedAccountTypePosition;
            }

            accountTypeSpinner.setSelection(selectedAccountType);
        }
    }

    /**
     * Resolves the id of the country at selectedCountry in the activity's list, then starts
     * ServiceTypeTask. It is static and takes the fragment explicitly so listener classes can call
     * it.
     */
    static void requestServiceType(MoneyTransferInputFragment f, int selectedCountry) {
        f.serviceTypeId = (((MoneyTransferActivity) f.getActivity()).countries.get(selectedCountry)).getId();
        f.new ServiceTypeTask().execute(new Void[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // A cancelled pick returns another result code and is ignored.
        if (resultCode == Activity.RESULT_OK) {
            // contact picked for the account number
            if (requestCode == 12321) {
                String number = ContactResolver.getInstance().resolveNumber(getActivity().getApplicationContext(), data.getData());

                if (number != null) {
                    // Keeps digits only: "+12 345-678" becomes "12345678".
                    number = number.replaceAll("\\D", "");
                    transactionNumberInput.setText(number);
                }
            // contact picked for the notification number
            } else if (requestCode == 12323) {
                String number = ContactResolver.getInstance().resolveNumber(getActivity().getApplicationContext(), data.getData());

                if (number != null) {
                    number = number.replaceAll("\\D", "");
                    notificationNumberInput.setText(number);
                }
            }
        }
    }

    /**
     * Builds the alert on the fragment's activity and shows it at once; closeOption is passed to
     * AlertOkListener, which handles the positive button.
     */
    static void showAlert(MoneyTransferInputFragment fragment, String message, final boolean closeOption) {
        fragment.alertBuilder = new AlertDialog.Builder(fragment.getActivity()).setMessage(message).setPositiveButton(android.R.string.yes, new AlertOkListener(fragment, closeOption));
        fragment.alertBuilder.show();
    }

    /**
     * Copies the current form into the shared MoneyTransferActivity.transferDetails, and does
     * nothing while either spinner has no selection. The account number fills both
     * transactionNumber and receiverNumber, the bank name doubles as receiverName, and the country
     * code comes from the country at selectedCountry.
     */
    static void fillTransferInfo(MoneyTransferInputFragment fragment) {
        if (fragment.transactionTypeSpinner.getSelectedItem() == null || fragment.accountTypeSpinner.getSelectedItem() == null) {

        } else {
            MoneyTransferActivity.transferDetails.serviceTypeId = fragment.serviceTypeId + "";
            MoneyTransferActivity.transferDetails.accountType = fragment.accountTypeSpinner.getSelectedItem().toString();

            MoneyTransferActivity.transferDetails.transactionType = fragment.transactionTypeSpinner.getSelectedItem().toString();
            MoneyTransferActivity.transferDetails.amount = fragment.amountInput.getText().toString();

            MoneyTransferActivity.transferDetails.transactionNumber = fragment.accountNumber;
            MoneyTransferActivity.transferDetails.countryCode = ((MoneyTransferActivity) fragment.getActivity()).countries.get(fragment.selectedCountry).getCode();
            MoneyTransferActivity.transferDetails.receiverNumber = fragment.accountNumber;
            MoneyTransferActivity.transferDetails.receiverName = MoneyTransferActivity.transferDetails.transactionType;
            MoneyTransferActivity.transferDetails.notificationNumber = fragment.notificationNumber;
        }
    }

    /**
     * Rebuilds the country names from the activity's countries list in the same order, so a
     * spinner position equals an index into that list. It then selects the given position, or the
     * saved one when fromConfirm is set.
     */
    private void loadCountries(int selectedCountry) {


        countryNames.clear();

        for (int i = 0; i < ((MoneyTransferActivity) getActivity()).countries.size(); i++) {
            countryNames.add(((MoneyTransferActivity) getActivity()).countries.get(i).getName());
        }

        // The adapter is notified before setSelection so the spinner has items at that position.
        countryAdapter.notifyDataSetChanged();

        int selectedCountryPos = selectedCountry;
        if (fromConfirm) {
            selectedCountryPos = ((MoneyTransferActivity) getActivity()).savedCountryPosition;
        }
        countrySpinner.setSelection(selectedCountryPos);
    }

    /**
     * Reads which page opened this screen from the activity's previousPage; onResume uses the same
     * value to decide whether to clear or restore the form.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        attached = true;
        sourceFragment = ((MoneyTransferActivity) getActivity()).previousPage;
        // Coming from the confirm screen makes every loader restore the saved spinner positions
        // instead of position 0, until the user picks another country or service.
        fromConfirm = "MoneyTransferConfirmFragment".equals(sourceFragment);
    }

    /**
     * Inflates the form and binds each spinner to an adapter over a list created here. The loaders
     * only ever clear and refill these lists, never replace them, so the adapters keep showing
     * current data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.money_transfer_input_layout, container, false);

        countryNames = new ArrayList<String>();
        transactionTypes = new ArrayList<String>();
        accountTypes = new ArrayList<String>();
        accountTypeIds = new ArrayList<Integer>();
        bankNames = new ArrayList<String>();
        bankAccountTypes = new ArrayList<ArrayList<String>>();

        inputScroll = contentView.findViewById(R.id.input_holder);
        accountNumberHolder = contentView.findViewById(R.id.account_number_holder);
        notificationNumberHolder = contentView.findViewById(R.id.notification_number_holder);

        contactPickerButton = contentView.findViewById(R.id.contact_picker);
        contactPickerButton.setOnClickListener(new ContactPickerClickListener(this));
        notificationContactButton = contentView.findViewById(R.id.notification_contact_picker);
        notificationContactButton.setOnClickListener(new NotificationContactClickListener(this));
        amountLabel = contentView.findViewById(R.id.amount_label);
        transactionNumberInput = contentView.findViewById(R.id.transaction_number);
        amountInput = contentView.findViewById(R.id.amount);
        notificationNumberInput = contentView.findViewById(R.id.notification_number);

        countrySpinner = contentView.findViewById(R.id.country_name);
        countrySpinner.setOnItemSelectedListener(new CountrySelectedListener(this));
        countryAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item, countryNames);
        countrySpinner.setAdapter(countryAdapter);

        transactionTypeSpinner = contentView.findViewById(R.id.transaction_type);
        transactionTypeAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item, transactionTypes);
        transactionTypeSpinner.setAdapter(transactionTypeAdapter);

        accountTypeSpinner = contentView.findViewById(R.id.account_type);
        accountTypeAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item, accountTypes);
        accountTypeSpinner.setAdapter(accountTypeAdapter);

        transactionTypeSpinner.setOnItemSelectedListener(new TransactionTypeSelectedListener(this));


        submitButton = contentView.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new SubmitClickListener(this));

        return contentView;
    }


    /**
     * The receiver is registered in onResume and removed only here; an IllegalArgumentException
     * means it was not registered and is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            getActivity().unregisterReceiver(actionReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared here so the next onResume only sets it again and skips the reload.
        attached = false;
    }

    /**
     * Registers the receiver for the four actions on each resume, limited by RECEIVER_NOT_EXPORTED
     * to broadcasts from this app. On the first resume after creation it loads countries and then
     * clears or restores the form depending on the page that opened it.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Created on the main thread, so anything posted through it runs there.
        handler = new Handler();

        IntentFilter filter = new IntentFilter();

        filter.addAction("bank_list_action");
        filter.addAction("counrty_list_action");

        filter.addAction("login_success_action");
        filter.addAction("retry_amount_request_action");

        ContextCompat.registerReceiver(getActivity(), actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        if (attached) {
            // Starts from the first country, or from the saved one when returning from the confirm
            // page.
            loadCountries(0);

            // Throws if previousPage was null when onCreate ran.
            if (sourceFragment.equals("MoneyTransferReportFragment")) {
                // Returning from the report page starts a new transfer, so the captured values and
                // all three text inputs are emptied.
                serviceTypeId = 0;
                accountNumber = "";
                amount = "";
                notificationNumber = "";

                transactionNumberInput.setText("");
                amountInput.setText("");
                notificationNumberInput.setText("");
            } else if (sourceFragment.equals("MoneyTransferConfirmFragment")) {
                // Returning from the confirm page reloads banks and account types at their saved
                // positions.
                loadTransactionTypes();

            }
        } else {
            attached = true;
        }
    }
}
