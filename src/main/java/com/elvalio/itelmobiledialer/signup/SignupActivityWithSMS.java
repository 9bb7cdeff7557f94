/*
 * Runs an SMS-based signup screen. A tap sends an SMS carrying the device's unique id to the first
 * signup number in SIPProvider's STUN info, then, after a delay, keeps sending signup and later
 * PIN-verification requests to the dialer service by local broadcast. Replies arrive in
 * smsReceiver, whose requesttype moves the flow on: sms_ack stops the signup repeats, pin_received
 * starts verification, failed ends it, and success restarts the SIP provider and closes the
 * screen. The receiver and the two CountDownTimers share the activating, signedUp and
 * smsAcknowledged flags, and countDownTimer holds whichever timer is current.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.DialerReadiness;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.util.ArrayList;

public class SignupActivityWithSMS extends BaseActivity {

	/**
	 * Created in onCreate on the main looper, so posted runnables, the timers they create and the
	 * receiver callbacks all run on the main thread.
	 */
	Handler handler = null;
	private Button signupButton;
	private Button resendButton;

	private CountDownTimer countDownTimer;
	private ProgressDialog progressDialog;

	/**
	 * Registered twice, locally for the signupintent action and globally for SMS_RECEIVED, so it
	 * filters by action first.
	 */
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the service's signup replies are handled; SMS_RECEIVED broadcasts return here.
			if (!"com.elvalio.itelmobiledialer.signupintent".equals(intent.getAction()))
				return;
			Bundle extra = intent.getExtras();
			if (extra == null)
				return;

			String requestType = extra.getString("requesttype");
			if (requestType.equalsIgnoreCase("success")) {
				dismissProgress(SignupActivityWithSMS.this);
				Toast.makeText(SignupActivityWithSMS.this,
						R.string.signup_success, Toast.LENGTH_LONG).show();
				signedUp = true;
				activating = false;
				synchronized (SignupActivityWithSMS.this) {
					sendDialerIntent("restart_sip_provider", "");
				}
				finish();
			} else if (requestType.equalsIgnoreCase("sms_ack")) {
				// Only stops the signup timer from sending; that timer keeps running and its
				// onFinish still shows the resend button unless a later timer has cancelled it.
				smsAcknowledged = true;
			} else if (requestType.equalsIgnoreCase("pin_received")) {
				// Posted rather than run inline, so the dismiss below happens first and
				// PinWaitRunnable then shows its own progress dialog.
				handler.post(new PinWaitRunnable());
				dismissProgress(SignupActivityWithSMS.this);
			} else if (requestType.equalsIgnoreCase("failed")) {
				// The verification timer's next tick sees activating false and reports the
				// failure.
				activating = false;
				signedUp = false;
			}

		}
	};

	/**
	 * True only while PIN verification is running; the receiver clears it on success or failure.
	 */
	boolean activating;

	/**
	 * SIM numbers with any leading "+" and the SIM country's dialing code removed; null if
	 * TelephonyInfo returns null.
	 */
	ArrayList<String> phoneNumbers;

	private String phoneNumber;
	private String countryIso;
	private boolean signedUp = false;
	private volatile boolean smsAcknowledged = false;

	private SharedPreferences prefs;

	/**
	 * Always leaves exactly one dialog showing by dismissing any earlier one before creating the
	 * new one.
	 */
	private void showProgress(String message) {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(SignupActivityWithSMS.this,
					"", message, true);
		} else {
			progressDialog.dismiss();
			progressDialog = null;
			progressDialog = ProgressDialog.show(SignupActivityWithSMS.this,
					"", message, true);
		}
	}

	private void showSignupButton() {
		signupButton.setVisibility(View.VISIBLE);
		resendButton.setVisibility(View.INVISIBLE);
	}

	private void sendDialerIntent(String key, String value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Clears the field as well, so the next showProgress builds a fresh dialog instead of
	 * dismissing a stale one.
	 */
	static void dismissProgress(SignupActivityWithSMS activity) {
		ProgressDialog dialog = activity.progressDialog;
		if (dialog != null) {
			dialog.dismiss();
			activity.progressDialog = null;
		}
	}

	private class SignupRequestRunnable implements Runnable {
		public void run() {
			Log.d("Signup",
					"Sending signup request to server.. with number: "
							+ phoneNumber);

			// Only digits are stored, e.g. "+12 34-5" becomes "12345"; commit writes synchronously
			// before the requests start.
			prefs.edit()
					.putString("username",
							phoneNumber.replaceAll("\\D", ""))
					.putString("phone", phoneNumber.replaceAll("\\D", ""))
					.commit();
			showProgress("Sending Signup request");

			// Thirty seconds with three-second ticks; CountDownTimer ticks once at start, so up to
			// about ten signup requests go out until the service acknowledges.
			countDownTimer = new CountDownTimer(30000, 3000) {
				public void onTick(long millisUntilFinished) {
					if (smsAcknowledged == false) {
						sendDialerIntent("requesttype", "signup");
						Log.d("Signup", "Sending intent mesage to Service for signup");
					}

				}

				// Runs whenever this timer is not cancelled, so the user is offered a resend even
				// after an acknowledgement if no PIN arrived in time.
				public void onFinish() {
					showResendButton();
					dismissProgress(SignupActivityWithSMS.this);
				}

			};
			countDownTimer.start();
		}
	}

	private class PinWaitRunnable implements Runnable {
		public void run() {
			// Set before the timer starts so its ticks keep sending verification requests.
			activating = true;
			Log.d("Signup", "OnActivateRunnable");
			showProgress(getString(R.string.singup_in_progress));

			// The signup timer may still run; its end would offer a resend during the check.
			if (countDownTimer != null) countDownTimer.cancel();
			// Twenty seconds with two-second ticks, each sending a verification request while
			// activating holds.
			countDownTimer = new CountDownTimer(20000, 2000) {

				@Override
				public void onTick(long millisUntilFinished) {
					if (activating) {
						sendDialerIntent("requesttype", "pinverification");
						Log.d("Signup", "Sending intent mesage to Service for pinverification");
					} else {
						// Cancelling here means onFinish never runs, so a failure reported by the
						// receiver gives only one toast.
						countDownTimer.cancel();
						if (!signedUp) {
							Toast.makeText(SignupActivityWithSMS.this,
									R.string.signup_failed, Toast.LENGTH_LONG)
									.show();
							showResendButton();
							dismissProgress(SignupActivityWithSMS.this);
							signedUp = false;
						}
					}
				}

				@Override
				public void onFinish() {
					if (!signedUp) {
						Toast.makeText(SignupActivityWithSMS.this,
								R.string.signup_failed, Toast.LENGTH_LONG)
								.show();
						showResendButton();
						dismissProgress(SignupActivityWithSMS.this);
						signedUp = false;
					}
				}
			};
			countDownTimer.start();
			// One request is sent directly as well as on each tick.
			sendDialerIntent("requesttype", "pinverification");
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 1 asks to confirm a voice call, 3 confirms exit, 4 confirms the SMS signup; 2 and any
		// other id return null.
		switch (id) {
		case 1:
			// The format arguments are phone number then app name, the reverse of case 4; each
			// order must match its string's placeholders.
			return new AlertDialog.Builder(this)
					.setIcon(ImageLoader.getInstance(this).getDefaultIcon())
					.setTitle(R.string.continue_button)
					.setMessage(
							String.format(
									getString(R.string.signup_message_send_pass_by_ivr),
									phoneNumber,
									getString(R.string.app_name)))
					.setPositiveButton(R.string.ok_button,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									sendDialerIntent("requesttype",
											"voicecall");
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		case 2:
			break;
		case 3:
			return new AlertDialog.Builder(this).setIcon(ImageLoader.getInstance(this).getDefaultIcon())
					.setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title)
					.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							exitApp(SignupActivityWithSMS.this);
						}
					}).setNegativeButton(R.string.no_button, null).create();
		case 4:

			return new AlertDialog.Builder(this)
					.setIcon(ImageLoader.getInstance(this).getDefaultIcon())
					.setTitle(R.string.continue_button)
					.setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), phoneNumber))
					.setPositiveButton(R.string.ok_button,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Starts the signup request timer at once, without the
									// 15-second wait used after onSignUp's SMS.
									handler.post(new SignupRequestRunnable());
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									dismissDialog(4);
								}
							}).create();

		}
		return null;
	}

	@Override
	protected void onDestroy() {
		// A pending signup post or a running timer would go on sending requests for a closed screen.
		handler.removeCallbacksAndMessages(null);
		if (countDownTimer != null) countDownTimer.cancel();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
		// Both registrations made in onCreate are undone.
		unregisterReceiver(smsReceiver);
		super.onDestroy();
	}

	static void exitApp(SignupActivityWithSMS context) {
		// The exit request goes out as a local broadcast with an "exit" extra before this screen
		// finishes.
		Intent intent = new Intent("splash_intent");
		intent.putExtra("exit", "");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		context.finish();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);
		// Back key asks for exit confirmation; no key is consumed here
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(3);
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DialerUtils.applyStatusBarColor(this);
		setContentView(R.layout.layout_activity_signup_with_sms);
		ImageView backgroundView = findViewById(R.id.background_image_view);
		ImageLoader.getInstance(this).loadBackground(this, backgroundView, true);

		handler = new Handler();
		signupButton = findViewById(R.id.signup);
		resendButton = findViewById(R.id.resend);

		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);

		LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
		// Listens for incoming SMS globally, but onReceive ignores these broadcasts.
		registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		phoneNumbers = new ArrayList<String>();

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM ISO code is compared case-insensitively; an empty code matches nothing and
		// leaves countryIndex at -1.
		String countryIso = tm.getSimCountryIso();
		this.countryIso = countryIso;
		int countryIndex = -1;
		for (int i = 0; i < CountryCodes.isoCodes.length; i++) {
			if (countryIso.equalsIgnoreCase(CountryCodes.isoCodes[i])) {
				countryIndex = i;
				break;
			}
		}
		if (countryIndex != -1) {
			String code = CountryCodes.dialingCodes[countryIndex];
			phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();
			if (phoneNumbers != null) {
				for (int i = 0; i < phoneNumbers.size(); i++) {
					String num = phoneNumbers.get(i);
					// For example, with code "12" the number "+1234" becomes "34".
					if (num.startsWith("+")) {
						num = num.substring(1);
					}
					if (num.startsWith(code)) {
						num = num.substring(code.length());
					}
					phoneNumbers.set(i, num);
				}
			}
		}

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// Height is in pixels; below 480 the info bar is hidden to save space.
		if (size.y < 480) {
			findViewById(R.id.infobar).setVisibility(View.GONE);
		}
		showSignupButton();
	}

	public void onResend(View v) {
		showSignupButton();
		// Lets the next signup timer send requests again.
		smsAcknowledged = false;
	}

	public void onVoice(View v) {
		// Removing the cached dialog forces onCreateDialog to run again, so the message uses the
		// current phoneNumber.
		this.removeDialog(1);
		this.showDialog(1);
	}

	private void showResendButton() {
		signupButton.setVisibility(View.INVISIBLE);
		resendButton.setVisibility(View.VISIBLE);
	}

	public void onSignUp(View view) {
		phoneNumber = "";
		showSignupButton();

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts; absent, locked or unknown SIMs get the dialog below.
        boolean isSimCardReady = (tm.getSimState() == TelephonyManager.SIM_STATE_READY) ? true : false;

		if (!isSimCardReady) {
			final Dialog dialog = new Dialog(SignupActivityWithSMS.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_signup);
			TextView dialog_ok = dialog.findViewById(R.id.dialog_positive_textview);
			dialog_ok.setEnabled(true);
			TextView termsLink = dialog.findViewById(R.id.terms);
			termsLink.setVisibility(View.GONE);
			CheckBox termsCheckBox = dialog.findViewById(R.id.terms_checkbox);
			termsCheckBox.setVisibility(View.GONE);
			TextView confirmTextView = dialog.findViewById(R.id.dialog_confirm_textview);
			confirmTextView.setText(R.string.signup_message_sim_card_not_present);

			dialog_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			// The OK button only dismisses, keeping the screen open, while back or a touch outside
			// cancels and closes the screen.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					SignupActivityWithSMS.this.finish();
				}
			});

			dialog.show();
			return;
		} else {
			// This code only ever sets the flag to true, and only when the server sent at least
			// one signup number.
			if (SIPProvider.getStunInfo().signupNumbers.size() > 0) {
				SIPProvider.smsSignupEnabled = true;
			}
		}

		if (!DialerReadiness.isReady()) {
			Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG)
					.show();
		} else {
			// With SMS signup disabled the tap does nothing more.
			if(SIPProvider.smsSignupEnabled){
				if (((CheckBox) findViewById(R.id.terms_checkbox)).isChecked()) {
					String body = "IMEI:" + DialerUtils.getUniqueId(this);

					try {
						// No sent or delivery intents are given, so a normal return means only
						// that the message was handed off; exceptions such as a missing permission
						// land in the catch.
						SmsManager.getDefault().sendTextMessage(
								SIPProvider.getStunInfo().signupNumbers.get(0), null, body, null, null);
						Log.w("SignupBySMS", "Sending SMS to: "
								+ SIPProvider.getStunInfo().signupNumbers.get(0) + " Text: "
								+ body);
						showProgress("SMS Sent. Waiting for response from server.");
						phoneNumber = "";
						// The signup request timer starts 15 seconds after the SMS is handed off.
						handler.postDelayed(new SignupRequestRunnable(), 15000);

					} catch (Exception e) {
						Toast.makeText(getApplicationContext(),
								R.string.sms_failed_try_again, Toast.LENGTH_LONG)
								.show();
						e.printStackTrace();
					}
				} else {
					Toast.makeText(this,R.string.please_accept_before_signup, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
								 Intent data) {
		if (data == null)
			return;

		if (data.hasExtra("Return Action")
				&& data.getStringExtra("Return Action").equals(
						"PickFromMultipleContactsForMultipleLineNumbers")) {
			// The picked number becomes phoneNumber, which dialogs 1 and 4 show.
			this.phoneNumber = data.getStringExtra("NumberPicked");
		} else {
			int index = 0;
			// countryIso holds the SIM's ISO code; with no match index equals length.
			String iso = countryIso;
			int length = CountryCodes.isoCodes.length;

			while (index < length) {
				if (iso.equalsIgnoreCase(CountryCodes.isoCodes[index])) {
					break;
				} else {
					index++;
				}
			}
			if (index < length) {
				Drawable icon = getResources().getDrawable(CountryCodes.iconIds[index]);
				icon.setBounds(0, 0, 60, 40);
			}
		}
	}

}
