/*
 * Hosts three mobile money pages in one container: the transfer log, the transfer input and the
 * confirmation page. It also handles the results of socket requests made through a shared static
 * session. Background AsyncTasks connect the session if needed and send login, country-list,
 * status or transfer requests. The replies come back as broadcasts, and resultReceiver handles
 * four actions while the activity is resumed. On each one it reads reply data from session fields,
 * dismisses the shared progress dialog, and switches pages, writes the transaction database or
 * shows a dialog. The static fields session, transferResult, transferDetails and isTransferring
 * are shared with the fragments, which read and fill them between these steps.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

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
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import app.dialer.data.db.CallLogDatabase;
import dialer.data.local.database.TransactionRecord;

import java.util.ArrayList;

public class MoneyTransferActivity extends BaseActivity {
	private MoneyTransferLogFragment reportFragment;
	private MoneyTransferInputFragment inputFragment;
	private TransferConfirmationFragment confirmFragment;
	/**
	 * Holds fragment tag strings; the login handler compares currentPage with
	 * "MoneyTransferReportFragment" to decide whether to request the country list.
	 */
	public String previousPage = "";
	public String currentPage = "";
	/**
	 * Static flag that the transfer reply handler clears when a transfer ends with a status other
	 * than 2.
	 */
	public static boolean isTransferring = false;


	private Handler handler;
	public ArrayList<CountryItem> countries;
	/**
	 * Static, so the fragments and the tasks below all talk to the same tracker instance.
	 */
	public static TransactionStatusTracker session;
	public static TransferInfo transferResult;
	public static TransferDetails transferDetails;
	Toolbar toolbar;

	/**
	 * Keeps the most recently committed page transaction.
	 */
	FragmentTransaction pendingTransaction;

	/**
	 * Spinner positions kept across page switches; switchToMoneyTransferReportFragment resets all
	 * three to 0.
	 */
	public int savedAccountTypePosition;
	public int savedTransactionTypePosition;
	public int savedCountryPosition;

	private AlertDialog.Builder alertDialogBuilder;
	private AlertDialog.Builder messageDialogBuilder;

	public MoneyTransferActivity() {
		new MobileMoneyLoginTask();
		new CountryListTask();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		DialerUtils.applyStatusBarColor(this);
		setContentView(R.layout.money_transfer_container);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(getString(R.string.title_mobile_money));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The session must exist before any receiver or task runs, because each of them
		// dereferences it without a null check.
		session = TransactionStatusTracker.getInstance(this);
		transferResult = new TransferInfo();
		transferDetails = new TransferDetails();
		handler = new Handler();
		countries = new ArrayList<>();

		reportFragment = new MoneyTransferLogFragment();
		inputFragment = new MoneyTransferInputFragment();
		confirmFragment = new TransferConfirmationFragment();

		// The log page is shown first, which sets currentPage to "MoneyTransferReportFragment".
		switchToMoneyTransferReportFragment();

		LocalBroadcastManager.getInstance(this)
				.registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		// A local broadcast on "splash_intent" whose extras contain the key "exit" finishes this
		// activity.
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(exitReceiver, new IntentFilter("splash_intent"));

		// The registration status view is hidden when the STUN info reports VOIP as false.
		if(SIPProvider.getStunInfo().VOIP==false){
			findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Disconnects the shared static session when the activity goes away.
		session.disconnect();
		try{
			// Unregistering throws IllegalArgumentException when the receiver is not registered,
			// so the exception is caught.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(exitReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
		}
		catch (IllegalArgumentException e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int nId = item.getItemId();
		// The toolbar home button is routed through onBackPressed, so it steps back one page
		// rather than closing the activity.
		if (nId == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		try{
			// resultReceiver is registered only between onResume and onPause, so replies that
			// arrive while the activity is paused are not handled here.
			unregisterReceiver(resultReceiver);
		}
		catch (IllegalArgumentException e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("counrty_list_action");
		intentFilter.addAction("login_success_action");
		intentFilter.addAction("amount_action");
		intentFilter.addAction("money_transfer_action");
		// Registered as not exported, so only broadcasts from this app reach the receiver.
		ContextCompat.registerReceiver(this, resultReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		Log.v("LogMobileMoney","onResume-Activity");
	}

	private BroadcastReceiver dialpadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			intent.getExtras();
		}
	};
	BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey("exit")) {
					finish();
				}
			}
		}
	};

	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("LogMobileMoney",
					"Activity BroadcastReceived for action  : "
							+ intent.getAction());
			// After login, transactions still marked pending in the local database are rechecked
			// with a status request. With no pending ids, the progress dialog is closed at once.
			if (intent.getAction().equals("login_success_action")) {
				String[] pendingTransactionIds = CallLogDatabase.getInstance(MoneyTransferActivity.this)
						.getPendingTransactionIds();
				if (pendingTransactionIds.length > 0) {
					checkMobileMoneyStatus(pendingTransactionIds);
				} else {
					TransactionStatusTracker.progressDialog.dismiss();
				}
				if(session.countryList!=null)
					countries.addAll(session.countryList);
				// The country list is requested only when the log page is current; the reply opens
				// the input page.
				if ("MoneyTransferReportFragment".equals(currentPage)) new CountryListTask().execute();

			} else if (intent.getAction().equals("counrty_list_action")) {
				TransactionStatusTracker.progressDialog.dismiss();
				if (MoneyTransferActivity.this.countries != null) {
					MoneyTransferActivity.this.countries.clear();
					MoneyTransferActivity.this.countries.addAll(session.countryList);
				} else {
					MoneyTransferActivity.this.countries = session.countryList;
				}
				switchToMoneyTransferInputFragment();
			} else if (intent.getAction().equals("amount_action")) {
				TransactionStatusTracker.progressDialog.dismiss();
				MoneyTransferInputFragment.isAmountRequestPending = false;
				transferResult = session.amountResponse;
				if ("0".equals(transferResult.resultCode)) {
					if (MoneyTransferInputFragment.progressDialog != null) {
						MoneyTransferInputFragment.progressDialog.dismiss();
						MoneyTransferInputFragment.progressDialog = null;
					}
					switchToMoneyTransferConfirmFragment();
				} else {
					if (transferResult.message.length() > 0) {
						showDialog(MoneyTransferActivity.this, transferResult.message, false);

					} else {
						String errorMessage;
						String errorCode = transferResult.resultCode;
						// For example, code "-9" with an empty message shows amount_is_too_high,
						// and a code not listed here, such as "-3", shows unknown_error.
						switch (errorCode) {
							case "-8":
								errorMessage = getString(R.string.amount_is_too_low);
								break;
							case "-9":
								errorMessage = getString(R.string.amount_is_too_high);
								break;
							case "-10":
								errorMessage = getString(R.string.invalid_amount);
								break;
							case "-2":
								errorMessage = getString(R.string.low_balance);
								break;
							case "-4":
								errorMessage = getString(R.string.agent_low_balance);
								break;
							case "-5":
								errorMessage = getString(R.string.agent_rate_not_found);
								break;
							default:
								errorMessage = getString(R.string.unknown_error);
								break;
						}

						showDialog(MoneyTransferActivity.this, errorMessage, false);
					}
				}
			} else if (intent.getAction().equals("money_transfer_action")) {
				TransactionStatusTracker.progressDialog.dismiss();
					if (session.transferResponse != null
							&& transferDetails != null) {
						if (!session.transferResponse.transactionId
								.equals("")) {

							String agentAccount;
							// Any failure reading the agent account, such as a null agent, falls
							// back to an empty string, so the stored name becomes the receiver
							// name followed by a space.
							try {
								agentAccount = session.agent.account;
							} catch (Exception e) {
								e.printStackTrace();
								agentAccount = "";
							}

							// The id and status are parsed with Integer.parseInt, so a non-numeric
							// value throws NumberFormatException out of onReceive.
							TransactionRecord transactionRecord
									= new TransactionRecord(
									Integer.parseInt(""
											+ session.transferResponse.transactionId),
									transferDetails.receiverNumber,
									transferDetails.receiverName + " "
											+ agentAccount,
									Integer.parseInt(session.transferResponse.status),
									System.currentTimeMillis()
							);
							transactionRecord.amount = transferDetails.amount;


							// An empty receiver number means no new transfer was filled in, so the
							// reply only updates the status of an existing row instead of
							// inserting one.
							if (!transferDetails.receiverNumber.equals("")) {
								CallLogDatabase.getInstance(MoneyTransferActivity.this)
										.addTransaction(transactionRecord);
							} else {
								CallLogDatabase.getInstance(MoneyTransferActivity.this)
										.updateTransactionStatus(Integer.parseInt((session.transferResponse.transactionId)),
												Integer.parseInt((session.transferResponse.status))
										);

							}


						}
						Log.d("alex_money", session.transferResponse.transactionId + " : " + session.transferResponse.status);
						// Status 2 leaves the confirmation progress dialog up. Any other status
						// ends the transfer: the dialog is closed, the flag is cleared, the
						// session is disconnected, and the server message is shown with finish set
						// to true.
						int status = Integer.parseInt((session.transferResponse.status));
						if (status != 2){
							if (TransferConfirmationFragment.progressDialog != null) {
								TransferConfirmationFragment.progressDialog.dismiss();
								TransferConfirmationFragment.progressDialog = null;
								isTransferring = false;
								session.disconnect();
								showDialog(MoneyTransferActivity.this, session.transferResponse.message, true);
							}
						}

						// The shared reply and form state is cleared after every transfer reply,
						// so the next transfer starts empty. Because countryList becomes null
						// here, the login handler guards it before copying.
						transferResult.resultCode = "";
						transferResult.message = "";
						transferResult.details = "";

						session.countryList = null;
						session.agent = null;
						session.amountResponse = null;
						session.transferResponse = null;

						transferDetails.country = "";
						transferDetails.operator = "";
						transferDetails.amount = "";
						transferDetails.receiverNumber = "";
						transferDetails.receiverName = "";
						transferDetails.currency = "";
					} else {
					// With no transfer response or no details, the session is simply disconnected.
					session.disconnect();
					}
			}
		}

	};

	/**
	 * Each switch method swaps the container's fragment only when the target is not already added.
	 * The tag used here is what onBackPressed looks up.
	 */
	public void switchToMoneyTransferConfirmFragment() {
		Log.v("LogMobileMoney", "switchToMoneyTransferConfirmFragment: "
				+ confirmFragment.isAdded());
		try {
			if (!confirmFragment.isAdded()) {
				previousPage = currentPage;
				currentPage = "MoneyTransferConfirmFragment";
				FragmentTransaction trans = getSupportFragmentManager()
						.beginTransaction();

				trans.replace(R.id.mobile_money_page_container, confirmFragment,
						"MoneyTransferConfirmFragment");

				pendingTransaction = trans;
				// If commit throws, for example IllegalStateException after the state has been
				// saved, the catch logs it and the shown page stays as it was.
				pendingTransaction.commit();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	public void switchToMoneyTransferInputFragment() {
		Log.v("LogMobileMoney", "switchToMoneyTransferInputFragment: "
				+ inputFragment.isAdded());
		try {
			if (!inputFragment.isAdded()) {
				previousPage = currentPage;
				currentPage = "MoneyTransferInputFragment";
				FragmentTransaction trans = getSupportFragmentManager()
						.beginTransaction();

				trans.replace(R.id.mobile_money_page_container, inputFragment,
						"MoneyTransferInputFragment");


				pendingTransaction = trans;
				pendingTransaction.commit();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	public void switchToMoneyTransferReportFragment() {
		Log.v("LogMobileMoney", "switchToMoneyTransferReportFragment: "
				+ reportFragment.isAdded());
		try {
			// Returning to the report page always resets the saved spinner positions, even when the
			// page is already shown.
			savedTransactionTypePosition = 0;
			savedCountryPosition = 0;
			savedAccountTypePosition = 0;
			if (!reportFragment.isAdded()) {
				previousPage = currentPage;
				currentPage = "MoneyTransferReportFragment";
				FragmentTransaction trans = getSupportFragmentManager()
						.beginTransaction();

				trans.replace(R.id.mobile_money_page_container, reportFragment,
						"MoneyTransferReportFragment");


				pendingTransaction = trans;
				pendingTransaction.commit();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Shows a cancelable message whose OK button is handled by AlertDialogOkListener.
	 */
	static	void showAlert(MoneyTransferActivity activity, String message){
		activity.messageDialogBuilder = new AlertDialog.Builder(activity)
				.setMessage(message).setPositiveButton(android.R.string.yes,
						new AlertDialogOkListener(activity));

		activity.messageDialogBuilder.show();
	}

	/**
	 * The dialog is not cancelable, so the user must press OK. The finish flag is handed to
	 * ResultDialogOkListener unchanged.
	 */
	static void showDialog(MoneyTransferActivity activity, String message, final boolean finish) {

		activity.alertDialogBuilder = new AlertDialog.Builder(activity)
				.setMessage(message).setPositiveButton(android.R.string.yes,
						new ResultDialogOkListener(activity, finish));

		activity.alertDialogBuilder.setCancelable(false);
		activity.alertDialogBuilder.show();
	}

	/**
	 * Sends one status request for all given transaction ids, using the tracker's credentials and
	 * the sender's session id. The reply is expected through the broadcasts above.
	 */
	public void checkMobileMoneyStatus(final String[] requestArgs) {

		new UpdateListener() {
			@Override
			protected void onPreExecute() {

				// Precondition: TransactionStatusTracker.progressDialog is non-null. This holds
				// once DialerLoginTask has run its onPreExecute. A dialog that is not showing is
				// replaced by a new one.
				if (!TransactionStatusTracker.progressDialog
						.isShowing()) {
					TransactionStatusTracker.progressDialog.dismiss();
					TransactionStatusTracker.progressDialog = ProgressDialog
							.show(MoneyTransferActivity.this,
									getString(R.string.getting_data),
									getString(R.string.please_wait));
				}
				TransactionStatusTracker.progressDialog.setCancelable(true);

			}

			protected Long doInBackground(String... params) {

				if (!session.isConnected()) {
					session.connect();
				}
				// Checked again because connect may fail to establish the connection.
				if (session.isConnected()){

					if (requestArgs.length > 0) {
						Log.v("LogMobileMoney", "sendCheckMobileMoneyStatusRequest:");
						MobileMoneySocketSender.sendRequest(session.getSocket(),				MobileMoneyRequestBuilder.buildStatusRequest(requestArgs, TransactionStatusTracker.userName, TransactionStatusTracker.password, MobileMoneySocketSender.sessionId));

					} else {
						TransactionStatusTracker.progressDialog.dismiss();
					}
				} else {
					TransactionStatusTracker.progressDialog.dismiss();
					// handler was created in onCreate on the main thread, so the toast runnable
					// runs on the UI thread rather than in doInBackground.
					handler.post(new UpdateFailedToastRunnable(this));
				}
				return null;
			}

		}.execute("");

	}

	/**
	 * The activity field gives runnables built from the task a handle on this activity.
	 */
	abstract class UpdateListener extends AsyncTask<String, Integer, Long> {
		final MoneyTransferActivity activity = MoneyTransferActivity.this;
	}

	/**
	 * Called from MobileMoneyLoginTask's doInBackground once the session is connected.
	 */
	public void sendDialerLoginRequest() {
		Log.v("MobileMoneyActivity", "sendDialerLoginRequest");
		new DialerLoginTask().execute();

	}


	/**
	 * Replaces any showing progress dialog with a new cancelable one, then connects and sends the
	 * login request. The dialog stays up until a reply handler dismisses it.
	 */
	class DialerLoginTask extends AsyncTask<Void, Integer, Long> {
		final MoneyTransferActivity activity = MoneyTransferActivity.this;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (TransactionStatusTracker.progressDialog != null) {
				if (TransactionStatusTracker.progressDialog.isShowing())
					TransactionStatusTracker.progressDialog.dismiss();
			}
			TransactionStatusTracker.progressDialog = ProgressDialog
					.show(MoneyTransferActivity.this,
							getString(R.string.getting_data),
							getString(R.string.please_wait));
			TransactionStatusTracker.progressDialog.setCancelable(true);
		}

		protected Long doInBackground(Void... params) {
			if (!session.isConnected()) {
				session.connect();
			}
			if (session.isConnected()) {

				MobileMoneySocketSender.sendLoginRequest(session.getSocket(), TransactionStatusTracker.userName, TransactionStatusTracker.password);
			} else {
				TransactionStatusTracker.progressDialog.dismiss();
				// On connection failure the connection-closed runnable is posted to the UI thread.
				handler.post(new ConnectionClosedActivityRunnable(this));
			}
			return null;
		}


	}

	/**
	 * Has no onPreExecute, so it relies on a progress dialog already created by the login flow.
	 * The counrty_list_action handler dismisses that dialog.
	 */
	class CountryListTask extends AsyncTask<Void, Integer, Long> {
		final MoneyTransferActivity activity = MoneyTransferActivity.this;

		protected Long doInBackground(Void[] params) {
			if (!session.isConnected()) {
				session.connect();
			}
			if (session.isConnected()) {

				Log.v("LogMobileMoney", "sendCountryListRequest:");
				MobileMoneySocketSender.sendRequest(session.getSocket(), MobileMoneyRequestBuilder.buildCountryListRequest(TransactionStatusTracker.userName));
			} else {
				TransactionStatusTracker.progressDialog.dismiss();
				handler.post(new ConnectionClosedToastRunnable(this));
			}
			return null;
		}

	}

	/**
	 * Connects the session and, on success, starts DialerLoginTask; on failure it closes the
	 * dialog and posts a gateway toast.
	 */
	class MobileMoneyLoginTask extends AsyncTask<Void, Integer, Long> {
		final MoneyTransferActivity activity = MoneyTransferActivity.this;

		protected Long doInBackground(Void[] params) {
			if (!session.isConnected()) {
				session.connect();
			}
			if (session.isConnected()){
				sendDialerLoginRequest();
			} else {
				TransactionStatusTracker.progressDialog.dismiss();
				handler.post(new ConnectionClosedGatewayToastRunnable(this));
			}
			return null;
		}

	}
	/**
	 * Steps back one page: from confirmation to input, and from input to the log. Only the log
	 * page lets the default back handling close the activity. If none of the three is visible,
	 * back does nothing.
	 */
	@Override
	public void onBackPressed(){

		final Fragment fragmentConf = getSupportFragmentManager().findFragmentByTag("MoneyTransferConfirmFragment");
		final Fragment fragmentInput = getSupportFragmentManager().findFragmentByTag("MoneyTransferInputFragment");
		final Fragment fragmentReport = getSupportFragmentManager().findFragmentByTag("MoneyTransferReportFragment");

		if(fragmentConf != null && fragmentConf.isVisible())
			switchToMoneyTransferInputFragment();
		else if(fragmentInput != null && fragmentInput.isVisible())
			switchToMoneyTransferReportFragment();
		else if(fragmentReport != null && fragmentReport.isVisible())
			super.onBackPressed();

	}

}
