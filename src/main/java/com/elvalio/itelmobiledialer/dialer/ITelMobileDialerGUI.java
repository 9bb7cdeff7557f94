/*
 * Runs the dial-pad screen. It labels and wires the twelve keypad keys, keeps the entered number
 * in a NumberView, and shows the status, balance, operator name, rotating operator websites, and a
 * rate with an estimate of the call time left. Updates arrive as local broadcasts, which
 * messageReceiver routes to the update methods. Call and reject requests go out through
 * sendDialerIntent or, for the routing dialog's choices, as messages to DialerService. A call runs
 * through startCall, which checks the length, may redial the last logged number or ask for a
 * route, and then placeCall clears the field. The code casts getParent() to RootActivity
 * throughout, so the activity must be hosted by one.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.LoaderInitializer;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactResolver;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.itelmobiledialer.util.ToneGenerator;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import outline.support.shared.helper.StringBuilderUtil;
import app.dialer.data.db.CallLogDatabase;

/**
 * Implements OnLongClickListener only for the delete key, which onCreate registers; a long press
 * there clears the whole number through onLongClick.
 */
public class ITelMobileDialerGUI extends BaseActivity implements
        OnLongClickListener {
    private static final String				TAG							= "iTelMobileDialerGUI";
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog. CALLTHROUGH and
     * CREDENTIAL reuse the values 14 and 13, which placeCall also uses as call types, but the two
     * sets of codes are read in separate places.
     */
    private static final int				CALLTHROUGH					= 14;
    private static final int				CREDENTIAL					= 13;
    private static final int				WIFI_DIALOG					= 12;
    private static final int				EXIT_DIALOG					= 7;
    private static final int				ALWAYS_DIALOG				= 4;
    private static final int				CODE_DIALOG					= 3;
    /**
     * Preference key whose stored value is a radio-button resource id, not a boolean; a missing
     * key reads as R.id.always_ask_no, so calls go straight out.
     */
    private static final String				PREFKEYALWAYSASK			= "alwaysask";

    /**
     * Static, so the last balance text outlives one activity instance; onCreate shows it again
     * through updateBalance(balanceText) after resetDisplay has recomputed it.
     */
    public static String					balanceText;
    public static boolean					dialerFlag					= true;
    public NumberView						numberView;
    public SharedPreferences				preferences;

    /**
     * Set before the app exits; websiteRotator checks it and stops rescheduling itself once it is
     * true.
     */
    private boolean finishing;

    private TextView operatorView, statusView, infoView, websiteView, rateView,
            durationView;
    private String				operatorName, statusText, infoText;

    private RelativeLayout				durationHolder;

    private View						callButton;

    String								enteredText;

    /**
     * Set only when the user opens Wi-Fi settings from WIFI_DIALOG; onResume reads it once to ask
     * the parent for a registration refresh, then clears it.
     */
    private boolean				returningFromWifiSettings	= false;
    /*
     * Receives dial pad updates sent over local broadcasts.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // An intent without extras is ignored.
            if (bundle != null) {
                if (bundle.containsKey("com.elvalio.itelmobiledialer.message.reset_text")) {
                    resetDisplay();
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    String newBalanceText = bundle
                            .getString("com.elvalio.itelmobiledialer.message.update_balance");
                    updateBalance(newBalanceText);
                    Log.d(TAG, "called update blance: " + newBalanceText);
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                    setNumber(bundle.getString("com.elvalio.itelmobiledialer.message.update_number"));
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_info")) {
                    updateInfo(bundle.getString("com.elvalio.itelmobiledialer.message.update_info"));
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_operator_name")) {
                    updateOperatorName(bundle.getString("com.elvalio.itelmobiledialer.message.update_operator_name"));
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_operator_website")) {
                    updateWebsite();
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                    setNumber("");
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
                    setStatus(bundle.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    ((RootActivity) getParent()).setRegistrationStatus(bundle
                            .getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                } else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.enable_call_button")) {
                    setCallButtonEnabled(bundle.getBoolean("com.elvalio.itelmobiledialer.message.enable_call_button"));
                } else if (bundle.containsKey("rate_duration")) {
                    updateRate(bundle.getString("rate_duration"));
                } else if (bundle.containsKey("startcall")) {
                    String number = bundle.getString("startcall");
                    startCall(number, 1);
                }
            }
        }
    };

    /**
     * Plays DTMF-style tones by index; onKeyDown uses 0–9 for digits, 10 for '*' and 11 for '#'.
     */
    ToneGenerator						toneGenerator;
    /**
     * Bound to the main looper in onCreate; it runs the rate text updates and the website
     * rotation.
     */
    public Handler handler;

    /**
     * Synchronized on the activity, like getNumber, setNumber and the delete paths, so edits from
     * keys and touches do not interleave.
     */
    final synchronized void appendDigit(String str) {
        numberView.appendText(str);
    }

    private void startCall(String number, int callType) {
        // Numbers longer than 22 characters are not dialed. The status shows the message and the
        // current balance text is pushed to the parent again.
        if (number.length() > 22) {
            infoText = getString(R.string.dialed_number_too_long);
            setStatus(infoText);
            ((RootActivity) getParent()).setBalance(balanceText);
        } else if (number.length() == 0) {
            // An empty field acts as redial: the last logged number is put into the field but not
            // called, so a second press dials it. An empty log leaves the field empty.
            String lastDialedNumber = CallLogDatabase.getInstance(this).getLastDialedNumber();
            if (lastDialedNumber.length() != 0) {
                setNumber(lastDialedNumber);
            }
        } else {
            // Only the stored id R.id.always_ask_yes opens the routing dialog. Its buttons read
            // the number from the field again when clicked, so edits made meanwhile count.
            int alwaysAskPolicy = preferences.getInt(PREFKEYALWAYSASK, R.id.always_ask_no);
            if (alwaysAskPolicy == R.id.always_ask_yes) {
                showDialog(CALLTHROUGH);
            } else {
                placeCall(number, callType);
            }
        }
    }

    /**
     * Sends a command with its data to the dialer over a local broadcast.
     *
     * @param action the action to request
     * @param data the string data for the action
     */
    private void sendDialerIntent(String action, String data) {
        Intent intent = StringBuilderUtil.newIntent("com.elvalio.itelmobiledialer.dialerguiintent",
                action, data);
        // LocalBroadcastManager keeps the intent inside the app process; only receivers registered
        // locally for its action see it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Call types 1 (voice) and 15 (video) send a request; 13 (VoIP) and 14 (call-through), the
     * routing dialog's choices, go to DialerService's handler under those codes. The field is
     * cleared in every case.
     */
    private void placeCall(String number, int callType) {
        if (callType == 1) {
            sendDialerIntent("startcall", number);
        } else if (callType == 15) {
            sendDialerIntent("startvideocall", number);
        } else if ((callType == 13 || callType == 14) && DialerService.instance != null) {
            // The handler message carries the call type in what and the number in obj, so the
            // service tells VoIP and call-through apart by code.
            Message message = DialerService.instance.obtainMessage();
            message.what = callType;
            message.obj = number;
            DialerService.instance.postMessage(message, null);
        }

        // Runs for every call type, including ones that matched no branch.
        setNumber("");
    }

    /**
     * Clears the field only when the selection spans all of the text and is not empty. For
     * example, "123" selected 0..3 is cleared, but 0..2, or a bare caret at 0, leaves it as it is.
     */
    static void clearSelectedText(ITelMobileDialerGUI activity) {
        int textLength = activity.numberView.getText().length();
        int start = activity.numberView.getSelectionStart();
        int end = activity.numberView.getSelectionEnd();
        if ((start == 0) && (end == textLength)) {
            if (start != end) {
                activity.numberView.setText("");
            }
        }
    }

    /**
     * Sets finishing first so the website rotation stops, then asks the parent to exit before
     * finishing this activity.
     */
    static void exitActivity(ITelMobileDialerGUI activity) {
        activity.finishing = true;
        ((RootActivity) activity.getParent()).exitApp();
        activity.finish();
    }

    public void setCallButtonEnabled(boolean enabled) {
        callButton.setEnabled(enabled);
    }

    /**
     * Reads under the same lock as the edit methods, so a caller never sees a half-applied change
     * made through them.
     */
    public synchronized String getNumber() {
        return numberView.getText().toString();
    }

    /**
     * A rate matching the undefined string, ignoring case, blanks both views at once. Otherwise
     * the remaining time is balance divided by rate, read as minutes with the fraction turned into
     * seconds.
     */
    public void updateRate(final String rate) {
        if (rate.equalsIgnoreCase(getString(R.string.undefined))) {
            rateView.setText("");
            durationView.setText("");
        } else {
            String duration;
            float min = 0;
            float sec = 0;
            boolean known = true;
            try {
                // Both values must parse as floats. A null balance or a non-numeric rate lands in
                // the catch below.
                float dur = Float.parseFloat(SIPProvider.balance)
                        / Float.parseFloat(rate);
                Log.i("Rate", "Balance: " + SIPProvider.balance + " Rate: " + rate
                        + " Duration: " + dur);
                // Worked example: balance "4.5" and rate "4" give dur 1.125, min 1 and sec 7.5.
                // That formats as "1:07 min", because seconds below 10 get a leading zero and the
                // fraction is cut off.
                min = (int) dur;
                sec = (dur - min) * 60;
                Log.i("Rate", "Duration: " + dur + " Min: " + min + " Sec: "
                        + sec);
            } catch (NumberFormatException | NullPointerException e) {
                // No balance yet, or a rate that is not a number: there is no duration to show.
                known = false;
            }
            // An unknown duration becomes an empty string, but the rate itself may still be shown
            // by the runnable.
            duration = !known ? "" : (int) min
                    + ":"
                    + ((sec < 10) ? ("0" + (int) sec) : String.valueOf((int) sec))
                    + " min";
            Log.i("Rate", "Duration: " + duration);
            final String durationText = duration;
            // Nothing is drawn while the field is empty; afterTextChanged already blanks the rate
            // and duration in that case.
            if (numberView.getText().length() != 0) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The rate label shows whenever a rate is present. The duration line stays
                        // blank when no duration could be computed.
                        if (TextUtils.isEmpty(durationText) && TextUtils.isEmpty(rate)) {
                            rateView.setText("");
                            durationView.setText("");
                        } else {
                            rateView.setText(getString(R.string.rate) + rate);
                            durationView.setText(TextUtils.isEmpty(durationText) ? ""
                                    : getString(R.string.duration) + durationText);
                        }
                    }
                };
                // In this branch the views are only touched on the main looper, through the
                // handler.
                handler.post(runnable);
            }
        }
    }

    /**
     * Recomputes balanceText and infoText from SIPProvider but only clears the rate, duration and
     * number views. Callers such as onCreate show the new texts afterwards. Any exception is
     * printed and the remaining steps are skipped.
     */
    public void resetDisplay() {
        try {
            if (SIPProvider.balance != null && SIPProvider.balance.length() > 0) {
                // For example, balance "12.5" with currency "USD" becomes the balance label
                // followed by "12.5 USD". A null or empty balance gives "".
                balanceText = getString(R.string.balance_colon) + SIPProvider.balance + " " + SIPProvider.currency;
            } else {
                balanceText = "";
            }

            if (SIPProvider.registered) {
                infoText = getString(R.string.registered);
            } else {
                infoText = "";
            }
            rateView.setText("");
            durationView.setText("");
            numberView.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the caret to the end of the new text; the argument must not be null, because its
     * length is read.
     */
    public synchronized void setNumber(String number) {
        numberView.setText(number);
        numberView.setSelection(number.length());
    }

    /**
     * Updates three places in turn: the static field, the info view if present, and the parent's
     * balance display.
     */
    public void updateBalance(String balanceText) {
        ITelMobileDialerGUI.balanceText = balanceText;
        if (infoView != null) {
            infoView.setText(balanceText);
        }
        ((RootActivity) getParent()).setBalance(balanceText);
        Log.d(TAG, "called updateBalanceTitle: " + balanceText);
    }

    public void setStatus(String status) {
        // The text is stored even when the status view is absent, so it is kept for later use.
        statusText = status;
        if (statusView != null) {
            statusView.setText(statusText);
        }
    }

    /**
     * Stores the text in infoText only; what the parent receives is the current balanceText, not
     * this text.
     */
    public void updateInfo(String text) {
        infoText = text;
        ((RootActivity) getParent()).setBalance(balanceText);
    }

    public void updateOperatorName(String name) {
        operatorName = name;
        if (operatorView != null) {
            operatorView.setText(operatorName);
        }
    }

    /**
     * A single website is shown once. Two or more start websiteRotator; any pending run is removed
     * first, so only one rotation chain is active. An empty list changes nothing.
     */
    public void updateWebsite() {
        StunInfo stunInfo = SIPProvider.getStunInfo();
        if (stunInfo.operatorWebsite.size() == 1) {
            if (websiteView != null) {
                websiteView.setText(stunInfo.operatorWebsite.get(0));
            }
        } else if (stunInfo.operatorWebsite.size() > 1) {
            handler.removeCallbacks(websiteRotator);
            handler.post(websiteRotator);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    // Request 0 returns a contact URI, which is resolved to a number. All
                    // non-digits are then stripped, so "+1 (555) 010-99" becomes "155501099".
                    String number = ContactResolver.getInstance().resolveNumber(
                            getApplicationContext(), data.getData());
                    if (number != null) {
                        number = number.replaceAll("\\D", "");
                        setNumber(number);
                    } else {
                        Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
                    }
                    break;

                case 2:
                    // Request 2 carries the number in the "number" extra as any object; its
                    // toString() value is put into the field.
                    Object object = data.getExtras().get("number");
                    if (object != null) {
                        setNumber(object.toString());
                    }
                    break;

                case 15:
                    // Request 15 exits the same way exitActivity does: finishing is flagged, the
                    // parent exits, then this activity finishes.
                    finishing = true;
                    ((RootActivity) getParent()).exitApp();
                    finish();
                    break;
            }
        }
    }

    /**
     * After any click, including unknown ids, focus goes back to the number field so hardware keys
     * keep editing it.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_contact:
                // Opens the contact editor with the current number prefilled as the phone field.
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, getNumber());
                startActivity(intent);
                break;

            case R.id.call:
                startCall(getNumber(), 1);
                break;

            case R.id.delete:
                // Deletion takes the activity lock, like the other edit paths.
                synchronized (this) {
                    numberView.deleteDigit();
                }
                break;

            default:
                break;
        }
        numberView.requestFocus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialerUtils.applyStatusBarColor(ITelMobileDialerGUI.this);
        // Handler creation and tone setup come first, since updateWebsite at the end of onCreate
        // may post to the handler.
        handler = new Handler(getMainLooper());
        toneGenerator = new ToneGenerator();

        LoaderInitializer.initialize(this, getSupportLoaderManager());

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        // Renames the thread running onCreate, which is the main thread.
        Thread.currentThread().setName("GUI Thread");

        // Private "MobileDialer" preferences; startCall reads the routing policy from them.
        preferences = getApplicationContext().getSharedPreferences("MobileDialer",
                Context.MODE_PRIVATE);

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(messageReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        setContentView(R.layout.activity_mobile_dialer_gui);
        ImageLoader.getInstance(this).loadIcon(this, SIPProvider.getStunInfo().enableCustomization);
        (findViewById(R.id.delete)).setOnLongClickListener(this);
        Configuration config = this.getResources().getConfiguration();
        // With a hardware keyboard in landscape the on-screen keypad is hidden, and digits arrive
        // through onKeyDown instead.
        if ((config.keyboard != Configuration.KEYBOARD_NOKEYS)
                && (config.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            findViewById(R.id.keypad).setVisibility(View.GONE);
        }

        callButton = findViewById(R.id.call);
        operatorView = findViewById(R.id.operator);
        statusView = findViewById(R.id.status);
        infoView = findViewById(R.id.info);
        numberView = findViewById(R.id.number);

        // Label the dial pad keys row by row
        LinearLayout tableLayout = findViewById(R.id.tableLayout);
        TextView textViewNumber;
        TextView textViewLetter;
        LinearLayout rowLayout;
        View linearLayoutKey;
        // Counts keys across all rows in layout order, so the labels follow the child order: 1–9,
        // then '*', '0' with '+', and '#'. Any key past the twelfth gets no label but still gets
        // the listeners below.
        int iterator = 1;
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            rowLayout = (LinearLayout) tableLayout.getChildAt(i);
            for (int j = 0; j < rowLayout.getChildCount(); j++) {
                linearLayoutKey = rowLayout.getChildAt(j);
                textViewNumber = linearLayoutKey.findViewById(R.id.textNumber);
                textViewLetter = linearLayoutKey.findViewById(R.id.textLetter);

                switch (iterator++) {
                    case 1:
                        textViewNumber.setText("1");
                        textViewLetter.setText("");
                        break;

                    case 2:
                        textViewNumber.setText("2");
                        textViewLetter.setText("ABC");
                        break;

                    case 3:
                        textViewNumber.setText("3");
                        textViewLetter.setText("DEF");
                        break;

                    case 4:
                        textViewNumber.setText("4");
                        textViewLetter.setText("GHI");
                        break;

                    case 5:
                        textViewNumber.setText("5");
                        textViewLetter.setText("JKL");
                        break;

                    case 6:
                        textViewNumber.setText("6");
                        textViewLetter.setText("MNO");
                        break;

                    case 7:
                        textViewNumber.setText("7");
                        textViewLetter.setText("PQRS");
                        break;

                    case 8:
                        textViewNumber.setText("8");
                        textViewLetter.setText("TUV");
                        break;

                    case 9:
                        textViewNumber.setText("9");
                        textViewLetter.setText("WXYZ");
                        break;

                    case 10:
                        textViewNumber.setText("*");
                        textViewLetter.setText("");
                        break;

                    case 11:
                        textViewNumber.setText("0");
                        textViewLetter.setText("+");
                        break;

                    case 12:
                        textViewNumber.setText("#");
                        textViewLetter.setText("");
                        break;
                    default:
                        break;
                }

                // Each key gets listeners holding this activity; labels are set first so the
                // listeners can read the key's text.
                linearLayoutKey.setOnClickListener(new DialpadKeyClickListener(this));
                linearLayoutKey.setOnLongClickListener(new DialpadKeyLongClickListener(this));
            }
        }
        // Returning false from onCreateActionMode stops the system selection toolbar; the
        // long-press popup below offers copy, paste and select-all instead.
        numberView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        });
        numberView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A new popup is built on every long press and stored in tooltipWindow, which the
                // button handlers dismiss.
                tooltipWindow = new PopupWindow(getApplicationContext());
                LayoutInflater inflater = (LayoutInflater) ITelMobileDialerGUI.this.
                        getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View cpView = inflater.inflate(R.layout.tooltip_layout, null);
                tooltipWindow.setHeight(LayoutParams.WRAP_CONTENT);
                tooltipWindow.setWidth(LayoutParams.WRAP_CONTENT);
                tooltipWindow.setFocusable(true);
                tooltipWindow.setContentView(cpView);
                tooltipWindow.setBackgroundDrawable(new BitmapDrawable());

                // The field's on-screen bounds are used to place the popup relative to it.
                int location[] = new int[2];
                v.getLocationOnScreen(location);
                Rect ownRect = new Rect(location[0], location[1], location[0]
                        + v.getWidth(), location[1]
                        + v.getHeight());

                cpView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                cpView.getMeasuredHeight();
                int viewW = cpView.getMeasuredWidth();

                // The top edge is 20 px below the field's vertical centre. For a field at y 100
                // with height 80: bottom 180, so top = 180 − (40 − 20) = 160. Left centres the
                // popup horizontally on the field.
                int top = (ownRect.bottom - (ownRect.height() / 2 - 20));
                int left = (ownRect.centerX() - viewW / 2);

                tooltipWindow.showAtLocation(v, Gravity.NO_GRAVITY, left, top);

                copyButton = cpView.findViewById(R.id.copy_button);
                copyButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Copies only a non-empty selection, taken as the substring between start
                        // and end; the popup is dismissed either way.
                        int start = numberView.getSelectionStart();
                        int end = numberView.getSelectionEnd();
                        if (end != start) {
                            String numToCopy = numberView.getText().toString()
                                    .substring(start, end);

                            try {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text",
                                        numToCopy));
                                Toast.makeText(ITelMobileDialerGUI.this.getApplicationContext(),
                                        R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT)
                                        .show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        tooltipWindow.dismiss();
                    }
                });

                pasteButton = cpView.findViewById(R.id.paste_button);
                pasteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String pasteClipboardText = "";
                        try {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData pasteData = clipboard.getPrimaryClip();
                            // An empty clipboard closes the popup and leaves the number as it is.
                            if (pasteData == null) {
                                tooltipWindow.dismiss();
                                return;
                            } else {
                                pasteClipboardText = pasteData.getItemAt(0).getText().toString();
                            }
                        } catch (Exception e) {
                            // A clip without text (getText() is null) leaves the number as it is.
                            e.printStackTrace();
                            tooltipWindow.dismiss();
                            return;
                        }

                        int start = numberView.getSelectionStart();
                        int end = numberView.getSelectionEnd();
                        int textLength = numberView.getText().length();
                        int selectionLength = end - start;

                        // A selection spanning the whole text, or an empty field with a caret, is
                        // replaced outright, and the caret moves to the end.
                        if (selectionLength == textLength) {
                            numberView.setText(pasteClipboardText);
                            numberView.setSelection(numberView.getText().length());
                        } else {
                            // Otherwise the clip is spliced over the selection. For "12345" with
                            // 1..3 selected and "99" on the clipboard, the result is "1" + "99" +
                            // "45" = "19945", with the caret at 3.
                            CharSequence num =
                                    numberView.getText().subSequence(0, textLength);
                            StringBuilder text = new StringBuilder("");
                            text.append(num, 0, start)
                                    .append(pasteClipboardText).append(num, end, textLength);
                            numberView.setText(text);
                            numberView.setSelection(start + pasteClipboardText.length());
                        }

                        tooltipWindow.dismiss();
                        Toast.makeText(ITelMobileDialerGUI.this.getApplicationContext(),
                                R.string.text_pasted,
                                Toast.LENGTH_SHORT).show();

                    }
                });
                selectAllButton = cpView.findViewById(R.id.select_all_button);
                selectAllButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selects everything but keeps the popup open, so copy or paste can
                        // follow.
                        numberView.selectAll();
                    }
                });
                return true;
            }

        });
        numberView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit either blanks the rate lines, when the field is empty, or sends the
                // whole current number to the parent through sendCommand.
                if (getNumber().length() == 0) {
                    rateView.setText("");
                    durationView.setText("");
                } else {
                    String numberString = getNumber();
                    ((RootActivity) getParent()).sendCommand(numberString);
                }
            }
        });

        websiteView = findViewById(R.id.website);
        rateView = findViewById(R.id.rate);
        durationView = findViewById(R.id.duration);
        durationHolder = findViewById(R.id.durationHolder);
        numberView.requestFocus();
        // The reset runs after every view is found, because it writes to the rate, duration and
        // number views.
        resetDisplay();

        operatorName = ((RootActivity) getParent()).getOperatorName();
        if (operatorView != null) {
            operatorView.setText(operatorName);
        }
        updateWebsite();
        // Re-shows the static balanceText that resetDisplay just computed, in the info view and in
        // the parent.
        updateBalance(balanceText);
        // The status starts as the registered label or empty, from infoText as set by
        // resetDisplay.
        setStatus(infoText);
    }

    /**
     * Assigned anew on each long press of the number field, when the popup is inflated.
     */
    Button copyButton, pasteButton, selectAllButton;
    PopupWindow tooltipWindow;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case ALWAYS_DIALOG:
                throw null;

            case EXIT_DIALOG:
                return new AlertDialog.Builder(this)
                        .setIcon(ImageLoader.getInstance(this).getDefaultIcon())
                        .setMessage(R.string.exit_confirmation)
                        .setTitle(R.string.exit_title)
                        .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitActivity(ITelMobileDialerGUI.this);
                            }
                        })
                        .setNegativeButton(R.string.no_button, null).create();

            case CODE_DIALOG:
                // Operator code dialog: a numeric-only field whose value OperatorCodeClickListener
                // receives on OK; cancelling goes to OperatorCodeCancelListener.
                final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setIcon(ImageLoader.getInstance(this).getDefaultIcon());
                alert.setTitle(R.string.operator_code);
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setHint(R.string.operator_code_hint);

                alert.setPositiveButton(android.R.string.ok, new OperatorCodeClickListener(this, input));
                alert.setOnCancelListener(new OperatorCodeCancelListener(this));
                AlertDialog dialog = alert.create();
                // The input view is added with 10 px spacing on each side.
                dialog.setView(input, 10, 10, 10, 10);
                return dialog;

            case WIFI_DIALOG:
                // Cannot be dismissed with back. Connect opens Wi-Fi settings and flags the return
                // for onResume; exit leaves the app through exitActivity.
                return new AlertDialog.Builder(this)
                        .setIcon(ImageLoader.getInstance(this).getDefaultIcon())
                        .setMessage(R.string.no_network_alert)
                        .setTitle(R.string.no_network_title)
                        .setCancelable(false)
                        .setPositiveButton(R.string.connect_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        startActivity(new Intent(
                                                Settings.ACTION_WIFI_SETTINGS));
                                        returningFromWifiSettings = true;
                                    }
                                })
                        .setNegativeButton(R.string.exit_button,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        exitActivity(ITelMobileDialerGUI.this);
                                    }
                                })
                        .create();

            case CREDENTIAL:
                // Yes opens SettingsActivity for a result with request code 1, which
                // onActivityResult's switch does not handle. No and cancel both finish this
                // activity.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.empty_credential_title)
                        .setIcon(ImageLoader.getInstance(this).getDefaultIcon())
                        .setMessage(R.string.empty_credential_alert)
                        .setPositiveButton(R.string.yes_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(ITelMobileDialerGUI.this,
                                                SettingsActivity.class);
                                        intent.putExtra("started_from", "mobilediaelrGui");
                                        startActivityForResult(intent, 1);
                                    }
                                })
                        .setNegativeButton(R.string.no_button,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }).create();

            case CALLTHROUGH:
                // Offers the two routes: the positive button places a VoIP call (type 13) and the
                // negative a call-through (type 14), both using the field's current number.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.call_routing_title)
                        .setIcon(ImageLoader.getInstance(this).getDefaultIcon())
                        .setMessage(R.string.call_routing_message)
                        .setPositiveButton(R.string.call_routing_voip,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        placeCall(getNumber(), 13);
                                    }
                                })
                        .setNegativeButton(R.string.call_routing_callthrough,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        placeCall(getNumber(), 14);
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling only dismisses the dialog; no call is placed and the
                                // number stays in the field.
                                dismissDialog(CALLTHROUGH);
                            }
                        }).create();
        }
        // Unknown ids return null, so showDialog with such an id shows nothing.
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering matches the registration in onCreate, and removing the callback stops
        // pending website rotations.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        // The website rotation stops with the screen; a new one starts it again in onCreate.
        handler.removeCallbacks(websiteRotator);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys are translated through the device's character map, so any key that yields a digit,
        // '*' or '#' both plays a tone and appends to the number.
        KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(event.getDeviceId());
        char number = keyCharacterMap.getNumber(keyCode);
        if ((number >= '0') && (number <= '9')) {
            // Digit n plays tone n; '*' and '#' use tones 10 and 11.
            toneGenerator.playTone(number - '0');
            appendDigit(Character.toString(number));
        } else if (number == '*') {
            toneGenerator.playTone(10);
            appendDigit(Character.toString(number));
        } else if (number == '#') {
            toneGenerator.playTone(11);
            appendDigit(Character.toString(number));
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            synchronized (this) {
                numberView.deleteDigit();
            }
        } else if (keyCode == KeyEvent.KEYCODE_CALL) {
            startCall(getNumber(), 1);
        } else if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
            // The end-call key sends a reject request with empty data.
            sendDialerIntent("rejectcall", "");
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back does not leave directly; it asks for confirmation through EXIT_DIALOG.
            showDialog(EXIT_DIALOG);
        } else {
            // Unhandled keys return false so the system can process them.
            return false;
        }
        return true;
    }

    public boolean onLongClick(View v) {
        setNumber("");
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The refresh request is made once per return from Wi-Fi settings, because the flag is
        // cleared right after.
        if (returningFromWifiSettings) {
            synchronized (this) {
                ((RootActivity) getParent()).requestRegistrationRefresh();
            }
            returningFromWifiSettings = false;
        }
        boolean registered = SIPProvider.registered;
        ((RootActivity) getParent()).setRegistrationStatus(registered);
        // The status follows SIPProvider's flags in order: registered shows the registered text,
        // otherwise a refused login shows the invalid-login text, otherwise registering.
        String statusText = SIPProvider.registered ?
                getString(R.string.registered)
                : SIPProvider.loginRefused ? getString(R.string.invalid_login) : getString(R.string.registering);
        setStatus(statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The index i persists between runs. With three websites, the view shows 0, 1, 2, 0, … every
     * 3000 ms until finishing is set.
     */
    Runnable websiteRotator = new Runnable() {
        int i = 0;

        @Override
        public void run() {
            StunInfo stunInfo = SIPProvider.getStunInfo();
            if (!finishing) {
                int count = stunInfo.operatorWebsite.size();
                if (count == 0) return;
                // If the list shrank since the last run, the index restarts at 0 instead of
                // reading past the end.
                if (count <= i) i = 0;
                if (websiteView != null) {
                    websiteView.setText(stunInfo.operatorWebsite.get(i));
                }
                i = (i + 1) % count;
                // Removing before posting keeps only one pending run, even when updateWebsite has
                // also posted the rotator.
                handler.removeCallbacks(websiteRotator);
                handler.postDelayed(websiteRotator, 3000);
            }
        }
    };
}
