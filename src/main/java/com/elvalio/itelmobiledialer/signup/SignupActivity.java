/*
 * Runs phone-number signup: the user chooses a country and number, a PIN is requested, and the PIN
 * is checked through local broadcasts to the dialer service. onSignUp checks the number and opens
 * a confirmation dialog. Its OK button runs SignupRequestTask, which keeps broadcasting a signup
 * request until an sms_ack status arrives, and the screen then switches to PIN entry. A PIN typed
 * into onActivate, or taken from an SMS sent by the signup number, is stored as TEMP_PIN in
 * preferences. PinVerifyTask then keeps broadcasting pinverification until a status clears
 * pinRequested. smsReceiver takes both the system SMS broadcast and the local status broadcasts,
 * and the single countDownTimer drives whichever retry loop is active.
 */
package com.elvalio.itelmobiledialer.signup;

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
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hbb20.CountryCodePicker;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryData;
import com.elvalio.itelmobiledialer.util.DialerReadiness;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import java.util.ArrayList;

public class SignupActivity extends BaseActivity
{
    /**
     * Request code passed to CountrySelectionActivity and matched in onActivityResult.
     */
    private int countryPickerRequestCode = 110;
    /**
     * True while a PIN check runs. Each tick of the PIN timer resends the request while it stays
     * true, and the success, failed and unsuccessful statuses clear it.
     */
    boolean pinRequested;
    ArrayList<String> phoneNumbers;
    private Button signupButton;
    private Button resendButton;
    private Button noSmsButton;
    private TextView titleText;
    private EditText phoneField;
    private Button signup2Button;
    private EditText passwordField;
    private TextView infoText;
    /**
     * Selected country code followed by the number as typed. Dialog texts show it, and with its
     * non-digits stripped it is saved as both username and phone.
     */
    private String fullNumber;
    SharedPreferences prefs;
    private ProgressDialog progressDialog;
    /**
     * Shared by the signup and PIN loops. Each task cancels the previous timer before starting its
     * own, so only one loop repeats requests at a time.
     */
    private CountDownTimer countDownTimer;
    private String simCountryIso;
    private Drawable arrowDrawable;
    private CountryCodePicker countryPicker;
    /**
     * Set only by the success status; read when the PIN timer stops or finishes, to decide whether
     * to report a wrong PIN.
     */
    private boolean signupSucceeded = false;
    private String simIso = null;
    Country country;


    private BroadcastReceiver smsReceiver;
    /**
     * Set by the sms_ack status and cleared by onResend. While it is false, each tick of the
     * signup timer repeats the request.
     */
    private volatile boolean smsAckReceived;


    public SignupActivity()
    {
        // The same receiver is registered with the system for SMS_RECEIVED and with
        // LocalBroadcastManager for signup statuses, so onReceive branches on the action.
        smsReceiver = new BroadcastReceiver() {
        
            public void onReceive(Context context, Intent intent)
            {
            	// an SMS from the signup number carries the PIN
                if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
                {
                    Bundle bundle = intent.getExtras();
                    if(bundle != null)
                    {
                        Object pdus[] = (Object[])bundle.get("pdus");
                        // Only the first PDU is decoded, so the body is the text of that PDU
                        // alone.
                        SmsMessage smsmessage = SmsMessage.createFromPdu((byte[])pdus[0]);
                        String smsMessageBody = smsmessage.getMessageBody();
                        String senderNumber = smsmessage.getOriginatingAddress();
                        // Only a message whose sender equals the signup_sms_token string is taken
                        // as the PIN; any other SMS is ignored.
                        if(senderNumber.equalsIgnoreCase(getString(R.string.signup_sms_token)))
                        {
                            Toast.makeText(SignupActivity.this, (new StringBuilder()).append(senderNumber).append(":").append(smsMessageBody).toString(), Toast.LENGTH_LONG).show();
                            // Stored under the same TEMP_PIN key that onActivate writes for a
                            // typed PIN, then verification starts just as it does for a typed PIN.
                            prefs.edit().putString("TEMP_PIN", smsMessageBody).commit();
                            (new Handler()).post(new PinVerifyTask());
                            dismissProgress(SignupActivity.this);
                        }
                        return;
                    }
                } else
                {
                	// status reports of the signup flow
                    if("com.elvalio.itelmobiledialer.signupintent".equals(intent.getAction()))
                    {
                        Bundle extras = intent.getExtras();
                        if(extras != null)
                        {
                            String requestType = extras.getString("requesttype");
                            if(requestType.equalsIgnoreCase("success"))
                            {
                                dismissProgress(SignupActivity.this);
                                Toast.makeText(SignupActivity.this, R.string.signup_success, Toast.LENGTH_LONG).show();
                                signupSucceeded = true;
                                pinRequested = false;
                                // The restart request for the SIP provider is broadcast before
                                // finish, so it goes out while the activity still exists.
                                synchronized(SignupActivity.this)
                                {
                                    Intent restartIntent=  new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                                    restartIntent.putExtra("restart_sip_provider", "");
                                    LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(restartIntent);
                                    finish();
                                    return;
                                }
                            }
                            // Setting smsAckReceived stops the signup timer from resending. That
                            // timer keeps running, and its onFinish shows the PIN screen again and
                            // closes the progress dialog.
                            if(requestType.equalsIgnoreCase("sms_ack"))
                            {
                                smsAckReceived = true;
                                showResendState(SignupActivity.this);
                                return;
                            }
                            // Starts verification the same way the SMS branch does, but stores no
                            // PIN here.
                            if(requestType.equalsIgnoreCase("pin_received"))
                            {
                                (new Handler()).post(new PinVerifyTask());
                                dismissProgress(SignupActivity.this);
                                return;
                            }
                            // failed and unsuccessful only clear the flags. The PIN timer's next
                            // tick then sees pinRequested false, cancels itself and reports an
                            // invalid password.
                            if(requestType.equalsIgnoreCase("failed"))
                            {
                                pinRequested = false;
                                signupSucceeded = false;
                                return;
                            }
                            if(requestType.equalsIgnoreCase("unsuccessful"))
                            {
                                pinRequested = false;
                                signupSucceeded = false;
                                return;
                            }
                        }
                    }
                    return;
                }
            }
          
        };
        smsAckReceived = false;
    }

    /**
     * Sends one key/value extra on the dialerguiintent action through LocalBroadcastManager. Every
     * request to the service in this class goes through here.
     */
    static void sendDialerIntent(SignupActivity signupactivity, String key, String value)
    {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(signupactivity).sendBroadcast(intent);
    }

    /**
     * Signup path where the user sends the SMS: the device's unique id goes out as a text message,
     * then the same signup request loop starts as on the other path. If sending throws, a toast is
     * shown and no loop starts.
     */
    static void sendImeiSms(SignupActivity signupactivity)
    {
        String message = (new StringBuilder()).append("IMEI:").append(DialerUtils.getUniqueId(signupactivity)).toString();
        try
        {
            SmsManager.getDefault().sendTextMessage("01500000000", null, message, null, null);
            Toast.makeText(signupactivity.getApplicationContext(), R.string.sms_sent, Toast.LENGTH_LONG).show();
            (new Handler()).post(signupactivity. new SignupRequestTask());
        }
        catch(Exception exception)
        {
            Toast.makeText(signupactivity.getApplicationContext(), R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
            exception.printStackTrace();
        }
    }

    /**
     * Asks the splash screen, through a local broadcast, to exit, then closes this screen.
     */
    static void exitApp(SignupActivity signupactivity)
    {
        Intent intent = new Intent("splash_intent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(signupactivity).sendBroadcast(intent);
        signupactivity.finish();
    }

    /**
     * Does nothing when no dialog exists. Nulling the field makes the next showProgress open a
     * fresh dialog.
     */
    static void dismissProgress(SignupActivity signupactivity)
    {
        if(signupactivity.progressDialog != null)
        {
            signupactivity.progressDialog.dismiss();
            signupactivity.progressDialog = null;
			return ;
        }
    }

    /**
     * Number-entry layout: the country picker and number field are visible, the PIN controls
     * hidden.
     */
    private void showInitialState()
    {
        signupButton.setVisibility(View.VISIBLE);
        countryPicker.setVisibility(View.VISIBLE);
        signup2Button.setVisibility(View.INVISIBLE);
        resendButton.setVisibility(View.INVISIBLE);
        noSmsButton.setVisibility(View.INVISIBLE);
        phoneField.setVisibility(View.VISIBLE);
        passwordField.setVisibility(View.GONE);
        titleText.setText(R.string.signup_text_1);
        infoText.setText(R.string.signup_info_1);
    }

    /**
     * PIN-entry layout. It clears the PIN field, focuses it and puts fullNumber into the info
     * text.
     */
    static void showResendState(SignupActivity signupActivity)
    {
    	signupActivity.signupButton.setVisibility(View.INVISIBLE);
    	signupActivity.countryPicker.setVisibility(View.GONE);
    	signupActivity.signup2Button.setVisibility(View.VISIBLE);
    	signupActivity.resendButton.setVisibility(View.VISIBLE);
        signupActivity.noSmsButton.setVisibility(View.VISIBLE);
        signupActivity.phoneField.setVisibility(View.GONE);
        signupActivity.passwordField.setVisibility(View.VISIBLE);
        signupActivity.passwordField.setText("");
        signupActivity.passwordField.requestFocus();
        signupActivity.titleText.setText(R.string.signup_text_2);
        signupActivity.infoText.setText(String.format(signupActivity.getString(R.string.signup_info_2), new Object[] {
            signupActivity.fullNumber
        }));
    }

    /**
     * A dialog already showing only gets its message replaced; otherwise a new indeterminate
     * dialog opens and is kept for dismissProgress.
     */
    static void showProgress(SignupActivity signupactivity, String message)
    {
    	if(signupactivity.progressDialog != null && signupactivity.progressDialog.isShowing())
    		signupactivity.progressDialog.setMessage(message);
		else
        	signupactivity.progressDialog = ProgressDialog.show(signupactivity, "", message, true);
    }

    /**
     * An empty PIN is rejected with a toast. Otherwise it is stored as TEMP_PIN and verification
     * starts.
     */
    public void onActivate(View view)
    {
        if(passwordField.getText().length() == 0)
        {
            Toast.makeText(this, R.string.empty_password_alert, Toast.LENGTH_LONG).show();
            return;
        } else
        {
            prefs.edit().putString("TEMP_PIN", passwordField.getText().toString()).commit();
            (new Handler()).post(new PinVerifyTask());
            return;
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result from the country list changes the picker, and only when a
		// country came back.
		if(resultCode == RESULT_OK && requestCode == countryPickerRequestCode) {
			Country c = data.getParcelableExtra("KEY_COUNTRY");
			if (c != null) {
				countryPicker.setCountryForNameCode(c.isoCode);
			}
		}
	}

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        DialerUtils.applyStatusBarColor(this);
        setContentView(R.layout.activity_signup_main);
        signupButton = findViewById(R.id.signup);
        signup2Button = findViewById(R.id.signup2);
        resendButton = findViewById(R.id.resend);
        noSmsButton = findViewById(R.id.nosms);
        titleText = findViewById(R.id.text1);
        infoText = findViewById(R.id.text2);
        countryPicker = findViewById(R.id.text_country_code);
        phoneField = findViewById(R.id.numberfield);
        passwordField = findViewById(R.id.passfield);
        prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
        // Both registrations are undone in onDestroy.
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        arrowDrawable = getResources().getDrawable(R.drawable.arrow_down);
        arrowDrawable.setBounds(0, 0, 30, 30);
        // The SIM's country code picks the country, and an unknown code falls back to BD. The same
        // choice is made again further down with a fallback by name.
        simCountryIso = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getSimCountryIso();
        phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();
        if(simCountryIso != null && simCountryIso.length() != 0)
        {
            country = CountryData.countriesByIso.get(simCountryIso);
            if(country == null)
            {
                countryPicker.setCountryForNameCode("BD");
                country = CountryData.countriesByIso.get("BD");
            }
        }
        phoneNumbers = new ArrayList<String>();

        try{
            phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();
        }catch (Exception e){
            e.printStackTrace();
        }

        // Starts the Play services SMS Retriever. SmsReadyCallback is handed to
        // SignUpSMSBroadcastReceiver to be told of a retrieved message, and onDestroy clears that
        // listener.
        com.google.android.gms.tasks.Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();

        task.addOnSuccessListener(new SignupSuccessListener(this));
        task.addOnFailureListener(new SignupFailureListener(this));

        SignUpSMSBroadcastReceiver.setListener(new SmsReadyCallback(this));

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // The info bar is hidden on screens shorter than 480 pixels.
        if(point.y < 480)
            findViewById(R.id.infobar).setVisibility(View.GONE);
        showInitialState();
       simIso = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getSimCountryIso();
       // Falls back to the country stored under the name "Bangladesh" when the SIM code matches no
       // country.
       this.country = CountryData.countriesByIso.get(simIso);
       if(this.country == null)
       {
           this.country = CountryData.countriesByName.get("Bangladesh");
       }
       if(this.country !=null) {
           countryPicker.setCountryForNameCode(country.isoCode);
           if(phoneNumbers != null) {
               // The first SIM number is normalized with the country's dial code, and then as many
               // leading characters as the dial code has are cut off. With dial code "880", a
               // result of "8801712345678" leaves "1712345678" in the field.
               String phoneNumber = phoneNumbers.get(0);
               phoneNumber = DialerUtils.normalizeNumber(phoneNumber, Integer.parseInt(country.dialCode));
               phoneNumber = phoneNumber.substring(country.dialCode.length());
               phoneField.setText(phoneNumber);
               phoneField.setSelection(phoneField.length());
           }
       }
        countryPicker.setCcpClickable(true);
        countryPicker.showArrow(true);
        // A tap on the picker opens CountrySelectionActivity instead of the picker's own list, and
        // the choice comes back in onActivityResult.
        countryPicker.overrideClickListener(v -> startActivityForResult(new Intent(this, com.elvalio.itelmobiledialer.util.CountrySelectionActivity.class), countryPickerRequestCode));
        if(country == null)
        {
            countryPicker.setCountryForNameCode("BD");
            country = CountryData.countriesByIso.get("BD");
        }
        if(country != null)
            countryPicker.setCountryForNameCode(country.isoCode);
    }

    /**
     * Dialog ids: 1 offers the PIN by voice call, 4 confirms that the PIN will be sent by SMS, 3
     * confirms exit, and 5 falls out of the switch to the builder below, which offers to send an
     * SMS from the phone. Unknown ids get null.
     */
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        default:
            return null;

        case 1: // '\001'
            return (new android.app.AlertDialog.Builder(this)).setIcon(ImageLoader.getInstance(this).getDefaultIcon()).setTitle(R.string.continue_button).setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), new Object[] {
                fullNumber, getString(R.string.app_name)
            })).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialoginterface, int j)
                {
                    // Asks the dialer service to deliver the PIN by voice call.
                    sendDialerIntent(SignupActivity.this, "requesttype", "voicecall");
                }

            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialoginterface, int j)
                {
                    phoneField.setText("");
                }

            }).create();

        case 4: // '\004'
            return (new android.app.AlertDialog.Builder(this)).setIcon(ImageLoader.getInstance(this).getDefaultIcon()).setTitle(R.string.continue_button).setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), new Object[] {
                getString(R.string.app_name), fullNumber
            })).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialoginterface, int j)
                {
                    (new Handler()).post(new SignupRequestTask());
                }

            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialoginterface, int j)
                {
                    phoneField.setText("");
                    // Closes the dialog, and the number is cleared for a new entry.
                    dismissDialog(4);
                }

            }).create();

        case 3: // '\003'
            return (new android.app.AlertDialog.Builder(this)).setIcon(ImageLoader.getInstance(this).getDefaultIcon()).setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title).setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialoginterface, int j)
                {
                    exitApp(SignupActivity.this);
                }

            }).setNegativeButton(R.string.no_button, null).create();

        case 5: // '\005'
            break;
        }
        return (new android.app.AlertDialog.Builder(this)).setIcon(ImageLoader.getInstance(this).getDefaultIcon()).setTitle(R.string.continue_button).setMessage(R.string.signup_message_want_to_send_sms).setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialoginterface, int j)
            {
                (new Handler()).post(new Runnable() {

                    public void run()
                    {
                        sendImeiSms(SignupActivity.this);
                    }

                });
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        
            public void onClick(DialogInterface dialoginterface, int j)
            {
                phoneField.setText("");
                // Closes this dialog after clearing the number field.
                dismissDialog(5);
            }

        }).create();
    }

    /**
     * The running timer is cancelled so no tick broadcasts after the screen is gone, and the
     * receiver is removed from both the local and the system registration.
     */
    protected void onDestroy()
    {
        if (countDownTimer != null) countDownTimer.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
        unregisterReceiver(smsReceiver);
        SignUpSMSBroadcastReceiver.setListener(null);
        super.onDestroy();
    }

    /**
     * super.onKeyDown is never called, so Back does not close the screen through this method; it
     * opens the exit confirmation instead.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        KeyCharacterMap keycharactermap = KeyCharacterMap.load(event.getDeviceId());
        keycharactermap.getNumber(keyCode);
        if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		
    		showDialog(3);
    	}
        return false;
    }

    public void onResend(View view)
    {
        // Clearing the flag means the next signup loop repeats its requests until a new
        // acknowledgement arrives.
        smsAckReceived = false;
        phoneField.setText("");
        showInitialState();
        return;
    }

    protected void onResume()
    {
        super.onResume();
        // Posted to the field so it runs once the view is attached and its window token exists
        // when the keyboard is forced open.
        phoneField.post(new Runnable() {

            public void run()
            {
                InputMethodManager inputmethodmanager = (InputMethodManager)getSystemService("input_method");
                if(inputmethodmanager != null)
                    inputmethodmanager.toggleSoftInputFromWindow(phoneField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                phoneField.requestFocus();
            }

        });
    }

    public void onSignUp(View view)
    {
        showInitialState();
        // The number is built before any check, so dialogs opened below show the current value.
        fullNumber = (new StringBuilder()).append(countryPicker.getSelectedCountryCode()).append(phoneField.getText().toString()).toString();
        // An invalid number is not refused outright: its dialog's continue button still leads to
        // the SMS confirmation, dialog 4. Only valid numbers are then checked for being empty and
        // for dialer readiness.
        if(!DialerUtils.isValidNumber(fullNumber, countryPicker.getSelectedCountryCode()))
        {
            String message = getString(R.string.entered_number_not_valid);
            DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialoginterface, int j)
                {
                    removeDialog(4);
                    showDialog(4);
                }

            };
            (new android.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(R.string.continue_button, onclicklistener).setNegativeButton(R.string.cancel, new CancelClickListener(this)).show();
            return;
        } else
        if(phoneField.getText().length() == 0)
            Toast.makeText(this, R.string.empty_number_alert, Toast.LENGTH_LONG).show();
        else
        if(!DialerReadiness.isReady())
            Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
        else
        if(SIPProvider.signupByUserSms)
        {
            // removeDialog before showDialog makes onCreateDialog rebuild the dialog, so its text
            // uses the current fullNumber instead of a cached one.
            removeDialog(5);
            showDialog(5);
        } else
        {
            removeDialog(4);
            showDialog(4);
        }
    }

    public void onVoice(View view)
    {
        removeDialog(1);
        showDialog(1);
        return;
    }

    class PinVerifyTask implements Runnable
    {
    	
       
        /**
         * Runs the 20-second PIN check with a tick every 2 seconds, about ten ticks. One request
         * goes out right after the timer starts, and each tick repeats it while pinRequested
         * holds.
         */
        public void run()
        {
            pinRequested = true;
            Log.d("Signup", "OnActivateRunnable");
            showProgress(SignupActivity.this, getString(R.string.singup_in_progress));
            if (countDownTimer != null) countDownTimer.cancel();
            countDownTimer = new CountDownTimer(20000, 2000) {

                // When time runs out, the screen returns to PIN entry. A wrong-PIN toast appears
                // unless success was reported, and success also finishes the activity, whose
                // onDestroy cancels this timer.
                public void onFinish()
                {
                    showResendState(SignupActivity.this);
                    dismissProgress(SignupActivity.this);
                    if(!signupSucceeded)
                    {
                        Toast.makeText(SignupActivity.this, R.string.invalid_password, Toast.LENGTH_LONG).show();
                        signupSucceeded = false;
                    }
                }

                public void onTick(long l)
                {
                    if(pinRequested)
					{
						sendDialerIntent(SignupActivity.this, "requesttype", "pinverification");
						Log.d("Signup", "Sending intent mesage to Service for pinverification");
						return;
					}

					// pinRequested is cleared by the success, failed and unsuccessful statuses, so
					// the loop stops. After success nothing is shown; otherwise the wrong-PIN
					// toast appears and PIN entry returns.
					countDownTimer.cancel();
					if(!signupSucceeded)
                    {
                        Toast.makeText(SignupActivity.this, R.string.invalid_password, Toast.LENGTH_LONG).show();
                       	showResendState(SignupActivity.this);
						dismissProgress(SignupActivity.this);
                        signupSucceeded = false;
                    }
                }
            	

            };
            countDownTimer.start();
            sendDialerIntent(SignupActivity.this, "requesttype", "pinverification");
        }

        PinVerifyTask()
        {
        }
    }

    private class SignupRequestTask
        implements Runnable
    {
		
        
        public void run()
        {
            // Digits only are stored: country code "880" and a typed "17-1234" give "880171234"
            // for both username and phone.
            prefs.edit().putString("username", fullNumber.replaceAll("\\D", "")).putString("phone", fullNumber.replaceAll("\\D", "")).commit();
            showProgress(SignupActivity.this, getString(R.string.waiting_for_sms));
            if (countDownTimer != null) countDownTimer.cancel();
            // Runs for 30 seconds with a tick every 3 seconds, so about ten signup requests go out
            // until an acknowledgement sets smsAckReceived. No request is sent outside the ticks.
            countDownTimer = new CountDownTimer(30000L, 3000L) 
            {
                // After the 30 seconds the screen switches to PIN entry whether or not an
                // acknowledgement arrived.
                public void onFinish() {
                    SignupActivity.showResendState(SignupActivity.this);
                    SignupActivity.dismissProgress(SignupActivity.this);
                }

                public void onTick(long l) {
                    if (!smsAckReceived) {
                        SignupActivity.sendDialerIntent(SignupActivity.this, "requesttype", "signup");
                        return;
                    }
                }
            };
            countDownTimer.start();
			return;
        }

        SignupRequestTask() {
        }
    }
}
