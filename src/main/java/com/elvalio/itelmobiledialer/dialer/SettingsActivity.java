/*
 * Shows and saves the dialer's settings screen, keeping values in the "MobileDialer"
 * SharedPreferences. onCreate loads a cached StunInfo from a file named after the operator code
 * and registration code. That object's flags decide which option groups are visible. onOk checks
 * the fields and stores them. It then either resets the cached STUN files and pauses or restarts
 * signalling, or simply restarts registration, using local broadcasts on the
 * "com.elvalio.itelmobiledialer.dialerguiintent" action. Radio choices are written as soon as they
 * are clicked. Every exit (OK, cancel, back, clear data) ends in finishWithResult.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.RegistrationHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.AnalyticsHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * The stunInfo field is filled in onCreate and read later by onOk and onResume, so onCreate must
 * run before those methods use it.
 */
public class SettingsActivity extends BaseActivity{
    private EditText usernameEdit, passwordEdit, phoneEdit, networkIdEdit, operatorCodeEdit, pinEdit, callThroughPassEdit;
    private Spinner accessNumberSpinner, languageSpinner, languageSelectSpinner;
    private SharedPreferences prefs;
    private LinearLayout voipOptions, passwordOptions, callThroughOptions, callThroughOptionalOptions;
    private TextView changePassText;
    /**
     * Never null once onCreate has run: it is either read from the cache file or built fresh with
     * new StunInfo().
     */
    private StunInfo stunInfo;

    private Toolbar toolbar;
    /**
     * Holds the "started_from" intent extra. When it is non-empty, onCreate shows the up arrow and
     * onCreateOptionsMenu hides the clear-data item.
     */
    private String startedFrom;

    public static boolean settingsChanged;
    /** Set when onOk stores a new operator code; RootActivity shows dialog 100012 and clears it. */
    public static boolean opCodeChanged;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialerUtils.applyStatusBarColor(this);
        startedFrom = getIntent().getStringExtra("started_from");

        setContentView(R.layout.activity_settings);

        toolbar = findViewById(R.id.toolbar);

        this.setSupportActionBar(toolbar);

        ActionBar appBar = this.getSupportActionBar();

        if(appBar!=null){
            appBar.setDisplayShowHomeEnabled(true);
            appBar.setTitle(getString(R.string.title_settings));

            if(!TextUtils.isEmpty(startedFrom)){
                appBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // The same preferences file is read and written by every method below.
        prefs = getApplicationContext().getSharedPreferences("MobileDialer", MODE_PRIVATE);

        stunInfo = null;

        try {
            // The cache file name is "STUN_INFO_" plus the op code, plus "_<id>" when the
            // registration code is not 0. For example, op code "1234" with id 0 gives
            // "STUN_INFO_1234", and with id 3 gives "STUN_INFO_1234_3". resetStunInfoFiles and
            // onOk build the same name.
            int identifier = RegistrationHelper.getRegistrationCode(DialerService.registrationState);

            String fileName = "STUN_INFO_" + prefs.getString("op_code", "") +
                    (identifier == 0 ? "" : "_" + identifier);
            // Closed even when the file does not read back as a StunInfo.
            try (ObjectInputStream ois = new ObjectInputStream(openFileInput(fileName))) {
                stunInfo = (StunInfo) ois.readObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(stunInfo == null)
            stunInfo = new StunInfo();
        // Sets VOIP to true whatever the loaded file held, before the visibility checks below read
        // it.
        stunInfo.VOIP = true;

        voipOptions = findViewById(R.id.voip_options);
        callThroughOptions = findViewById(R.id.callthrough_options);
        callThroughOptionalOptions = findViewById(R.id.callthrough_optional_options);
        usernameEdit = findViewById(R.id.username);
        passwordEdit = findViewById(R.id.password);
        phoneEdit = findViewById(R.id.phone);
        networkIdEdit = findViewById(R.id.network_id);
        operatorCodeEdit = findViewById(R.id.operator_code);
        accessNumberSpinner = findViewById(R.id.access_number);
        languageSpinner = findViewById(R.id.language);
        languageSelectSpinner = findViewById(R.id.language_select);
        pinEdit = findViewById(R.id.pin);
        callThroughPassEdit = findViewById(R.id.callThrough_pass);

        // These values fill the edit fields. Only network id is not reloaded again in onResume.
        final String opcode = prefs.getString("op_code", "");
        final String username = prefs.getString("username", "");
        final String password = prefs.getString("password", "");
        final String phone = prefs.getString("phone", "");
        final String networkId = prefs.getString("network_id", "");

        usernameEdit.setText(username);
        passwordEdit.setText(password);
        phoneEdit.setText(phone);
        operatorCodeEdit.setText(opcode);
        networkIdEdit.setText(networkId);


        // The operator code row is shown only when the build's opcode string resource is empty.
        // The dialer-type check below can still hide it.
        if (getString(R.string.opcode).length() == 0) {
            findViewById(R.id.operator_code_bar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.operator_code_bar).setVisibility(View.GONE);
        }

        passwordOptions = findViewById(R.id.password_options);
        changePassText = findViewById(R.id.change_pass_text);
        // Opens the password-change screen as its own activity. No result is read back here.
        changePassText.setOnClickListener(view -> startActivity(new Intent(this, PasswordChangeDialogue.class)));

        if(DialerService.dialerType == DialerService.DialerType.EXPRESS_PLATINUM
                || DialerService.dialerType == DialerService.DialerType.PLUS_PLATINUM)
            findViewById(R.id.operator_code_bar).setVisibility(View.GONE);

        //populate language select spinner
        String[] languageList = getResources().getStringArray(R.array.language_list);
        final ArrayAdapter<String> languageSelectAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,languageList);
        languageSelectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSelectSpinner.setAdapter(languageSelectAdapter);
        // Selects the stored position before the listener is attached. If the spinner later
        // reports this first selection, showLanguageChangeDialog ignores it because the position
        // equals the stored one.
        languageSelectSpinner.setSelection(prefs.getInt("language_iso_position", 0));
        languageSelectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                Log.i("settings-test", "onItemSelected i = "+i);
                showLanguageChangeDialog(SettingsActivity.this, i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Without AUTO_PROVISION the password-change row stays hidden.
        if (!stunInfo.AUTO_PROVISION) {
            passwordOptions.setVisibility(View.GONE);
        }

        if (!stunInfo.VOIP) {
            callThroughOptionalOptions.setVisibility(View.GONE);
            voipOptions.setVisibility(View.GONE);
        }

        // A spinner row appears only when there is more than one choice. rowShown records whether
        // any call-through row stays visible, and if none does, the separator is hidden too.
        if (stunInfo.CALLTHROUGH) {
            boolean rowShown = false;
            if (stunInfo.country.size() > 1) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, stunInfo.country);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                accessNumberSpinner.setAdapter(adapter);
                // The spinner shows country names but is selected by the position of the stored
                // access number. For example, with accessNumbers ["111","222"] and stored "222",
                // entry 1 of the country list is selected. An unknown value falls back to entry 0.
                accessNumberSpinner.setSelection(findIndexOf(stunInfo.accessNumbers, prefs.getString("access", stunInfo.defaultAccessNumber.toString())));
                rowShown = true;
            } else {
                findViewById(R.id.accessnobar).setVisibility(View.GONE);
            }
            if (stunInfo.language.size() > 1) {
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, stunInfo.language);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                languageSpinner.setAdapter(adapter);
                // Works like the access number: the language names and the languageId list are
                // matched by index.
                languageSpinner.setSelection(findIndexOf(stunInfo.languageId, prefs.getString("language", stunInfo.defaultLanguage.toString())));
                rowShown = true;
            } else {
                findViewById(R.id.languagebar).setVisibility(View.GONE);
            }
            // DID_AUTHENTICATION_TYPE 0 hides both PIN and pass, 1 shows the PIN only, and 2 shows
            // both. The pass row needs no rowShown update, because type 2 has already set it
            // through the PIN branch.
            if (stunInfo.DID_AUTHENTICATION_TYPE != 0) {
                pinEdit.setText(prefs.getString("PIN", ""));
                rowShown = true;
            } else {
                findViewById(R.id.pinbar).setVisibility(View.GONE);
            }
            if (stunInfo.DID_AUTHENTICATION_TYPE == 2) {
                callThroughPassEdit.setText(prefs.getString("pass", ""));
            } else {
                findViewById(R.id.passbar).setVisibility(View.GONE);
            }
            if (!rowShown) {
                findViewById(R.id.callthroughseparator).setVisibility(View.GONE);
            }


            ((RadioGroup) findViewById(R.id.always_ask)).check(prefs.getInt("alwaysask", R.id.always_ask_no));
            ((RadioGroup) findViewById(R.id.wifi_on)).check(prefs.getInt("wifion",
                    R.id.wifi_on_voip));
            ((RadioGroup) findViewById(R.id.g_on)).check(prefs.getInt("gon",
                    R.id.g_on_voip));


            // When "always ask" is yes, the Wi-Fi and mobile-network choices are hidden.
            // onRadioButtonClicked toggles the same two rows while the screen is open.
            if (prefs.getInt("alwaysask", R.id.always_ask_no) == R.id.always_ask_yes) {
                findViewById(R.id.wifionbar).setVisibility(View.GONE);
                findViewById(R.id.gonbar).setVisibility(View.GONE);
            } else {
                findViewById(R.id.wifionbar).setVisibility(View.VISIBLE);
                findViewById(R.id.gonbar).setVisibility(View.VISIBLE);
            }
        } else {
            // Without call-through, both the required and the optional call-through groups are
            // hidden.
            callThroughOptions.setVisibility(View.GONE);
            callThroughOptionalOptions.setVisibility(View.GONE);
        }

        ((RadioGroup) findViewById(R.id.integrate_native)).check(
                prefs.getInt("integratewithdialer", R.id.integrate_native_no));

        ((RadioGroup) findViewById(R.id.autostart)).check(prefs.getInt("autostart",
                R.id.auto_start_no));

        ((RadioGroup) findViewById(R.id.audio_codec)).check(prefs.getInt("audio_codec",
                R.id.codec_g729));

        // The codec group is hidden every time, though its radio group was still checked from
        // preferences above.
        findViewById(R.id.codec_options).setVisibility(View.GONE);
    }

    /**
     * Does nothing when the chosen position equals the stored one. Otherwise it asks for a
     * restart. OK stores the position, schedules RootActivity and ends the process. Cancel or back
     * moves the spinner to the stored position again, which re-enters here as a no-op.
     */
    static void showLanguageChangeDialog(final SettingsActivity activity, final int selected_position){
        if(selected_position != activity.prefs.getInt("language_iso_position", 0)){
            Log.i("settings-test", "different language selected " + selected_position);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_DayNight_Dialog);
            builder.setMessage(activity.getString(R.string.restart_required_to_change_language));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // commit() writes synchronously. An asynchronous apply() could be lost to the
                    // System.exit call a few lines below.
                    activity.prefs.edit().putInt("language_iso_position", selected_position).commit();

                    Intent intent = new Intent(activity, RootActivity.class);
                    // FLAG_IMMUTABLE is set, so the PendingIntent's intent cannot be filled in by
                    // whoever fires it.
                    PendingIntent pendingIntent = PendingIntent.getActivity(activity, 123456,
                            intent, Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager alarmManager = (AlarmManager) activity.getSystemService(ALARM_SERVICE);
                    // The alarm fires 100 ms after the process exits and relaunches RootActivity,
                    // which starts with the newly stored language position.
                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                    System.exit(0);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // setSelection may call onItemSelected again, but the position now equals the
                    // stored one, so no second dialog opens.
                    activity.languageSelectSpinner.setSelection(activity.prefs.getInt("language_iso_position", 0));
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    activity.languageSelectSpinner.setSelection(activity.prefs.getInt("language_iso_position", 0));
                }
            });
            builder.create().show();
        }
    }

    /**
     * LocalBroadcastManager delivers only inside this process. The "send_unregister" extra is the
     * signal, and its empty value carries no meaning.
     */
    private synchronized void sendUnregisterBroadcast() {
        Intent intent;
        intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("send_unregister", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returns the first index whose element equals value, or 0 when value is absent or the list is
     * empty.
     * A missing value therefore selects the first entry rather than failing.
     */
    private int findIndexOf(ArrayList<String> list, String value) {
        //find string value in list and return index;
        for (int i = 0; i < list.size(); i++) {
            // A null value simply never matches, so it also yields 0.
            if (list.get(i).equals(value))
                return i;
        }
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);

        // When the screen is opened from somewhere else, clear data is not offered.
        if(!TextUtils.isEmpty(startedFrom)){
            menu.findItem(R.id.clearData).setVisible(false);
        }
        return true;
    }

    /**
     * Sends the "pauseRegistrationAndSendStunRequest" signal on the same in-process action.
     */
    private synchronized void sendPauseRegistrationBroadcast() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("pauseRegistrationAndSendStunRequest", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Deletes the cache file for the current op_code and the one for last_op_code, both with the
     * same registration suffix, then resets the in-memory StunInfo held by SIPProvider. In onOk,
     * both keys are updated with apply() before this call, and apply updates the in-memory
     * preferences at once. So with old code "A", new code "B" and id 0, it deletes "STUN_INFO_B"
     * and "STUN_INFO_A".
     */
    private void resetStunInfoFiles() {
        int id = RegistrationHelper.getRegistrationCode(DialerService.registrationState);
        String fileName = "STUN_INFO_" + prefs.getString("op_code", "") +
                (id == 0 ? "" : "_" + id);
        Log.e("RootActivity", "Changing opcode. deleting old file: "+fileName+" Status: "+this.deleteFile(fileName));
        fileName = "STUN_INFO_" + prefs.getString("last_op_code", "") +
                (id == 0 ? "" : "_" + id);
        Log.e("RootActivity", "Changing opcode. deleting old file Last opcode: "+fileName+" Status: "+this.deleteFile(fileName));

        SIPProvider.getStunInfo().reset();
    }

    /**
     * Username and password are checked before the operator code, and each blank case shows its
     * own toast and saves nothing.
     */
    public void onOk(View v) {

        final String u = usernameEdit.getText().toString();
        final String p = passwordEdit.getText().toString();
        final String code = operatorCodeEdit.getText().toString();
        final String phone = phoneEdit.getText().toString();
        final String networkIdString = networkIdEdit.getText().toString();


        if(u.length() == 0 || p.length() == 0) {
            Toast.makeText(SettingsActivity.this, R.string.blank_user_pass_alert,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if(code.length() == 0) {
            Toast.makeText(SettingsActivity.this, R.string.blank_operator_code_alert,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        else {
            // A blank phone is stored as the username. For example, user "user1" with an empty
            // phone saves phone "user1".
            String mphone = phone.length() == 0 ? u : phone;
            prefs.edit().putString("username", u).putString("password", p).putString("phone", mphone).
                    putString("network_id", networkIdString).commit();
            // The call-through rows shown in onCreate are stored too; the spinners map by index.
            if (stunInfo.CALLTHROUGH) {
                prefs.edit().putString("PIN", pinEdit.getText().toString()).putString("pass", callThroughPassEdit.getText().toString()).commit();
                // The selected position comes from the country list but indexes accessNumbers. The
                // size check skips the write when that position has no access number, keeping the
                // old value.
                if (stunInfo.country.size() > 1 && accessNumberSpinner.getSelectedItemPosition() < stunInfo.accessNumbers.size())
                    prefs.edit().putString("access", stunInfo.accessNumbers.get(accessNumberSpinner.getSelectedItemPosition())).commit();
                if (stunInfo.language.size() > 1 && languageSpinner.getSelectedItemPosition() < stunInfo.languageId.size())
                    prefs.edit().putString("language", stunInfo.languageId.get(languageSpinner.getSelectedItemPosition())).commit();
            }
            AnalyticsHelper.getInstance(this).setUserId(u);

            // A changed code leads to unregister, keeping the old code as last_op_code, storing
            // the new code, deleting the cache files, and then either pausing registration or
            // restarting the SIP provider.
            if (!prefs.getString("op_code", "").equals(code)) {
                opCodeChanged = true;
                sendUnregisterBroadcast();
                // Must run before op_code is overwritten on the next line, because its value is
                // read from op_code.
                prefs.edit().putString("last_op_code",prefs.getString("op_code", ""))
                        .apply();
                prefs.edit().putString("op_code", code).apply();
                AnalyticsHelper.getInstance(this).updateOpcodeProperty("S"+code);
                resetStunInfoFiles();
                // Pausing and requesting STUN is chosen only when a previous code existed and the
                // provider is running. A first code entry, or a stopped provider, gets a full
                // restart instead.
                if(!prefs.getString("last_op_code","").isEmpty() && SIPProvider.providerStarted){
                    sendPauseRegistrationBroadcast();
                }
                else {
                    Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    intent.putExtra("restart_sip_provider", "");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            } else {
                // The code is unchanged, but its cache file may be gone. In that case the reset
                // path above runs again, and last_op_code becomes the same code. For example, code
                // "A" with no "STUN_INFO_A" file writes last_op_code "A" and deletes that name
                // twice, which is harmless.
                int id = RegistrationHelper.getRegistrationCode(DialerService.registrationState);
                String fileName = "STUN_INFO_" + prefs.getString("op_code", "") +
                        (id == 0 ? "" : "_" + id);
                if (!getBaseContext().getFileStreamPath(fileName).exists()){
                    sendUnregisterBroadcast();
                    prefs.edit().putString("last_op_code",prefs.getString("op_code", ""))
                            .apply();
                    prefs.edit().putString("op_code", code).apply();
                    AnalyticsHelper.getInstance(this).updateOpcodeProperty("S"+code);
                    resetStunInfoFiles();
                    if(!prefs.getString("last_op_code","").isEmpty() && SIPProvider.providerStarted){
                        sendPauseRegistrationBroadcast();
                    }
                    else {
                        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                        intent.putExtra("restart_sip_provider", "");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                } else {
                    // A cached file exists, so only a fresh registration is needed.
                    // registrationPaused is cleared before the start signal is sent.
                    sendUnregisterBroadcast();
                    SIPProvider.registrationPaused = false;
                    synchronized (this) {
                        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                        intent.putExtra("start_registration", "");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                }

            }

            // finish() only schedules the close, so the lines after it still run.
            finishWithResult();

            ITelMobileDialerGUI.dialerFlag = false;
            // Stores the flag just cleared as "first_launch", so later reads see false.
            prefs.edit().putBoolean("first_launch", ITelMobileDialerGUI.dialerFlag).commit();
        }

    }

    /**
     * Each handled item only delegates, and false is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.clearData) {
            onClearData(null);
        } else if (item.getItemId() == R.id.save) {
            onOk(null);
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }

    /**
     * Writes nothing. Radio choices were already saved on click, and unsaved text edits are
     * dropped.
     */
    public void onCancel(final View v) {
        finishWithResult();
    }

    /**
     * Only deletes the cached STUN files, pauses registration and logs the event. Stored
     * credentials and the op code are left in place.
     */
    public void onClearData(final View v) {
        resetStunInfoFiles();
        sendPauseRegistrationBroadcast();
        AnalyticsHelper.getInstance(this).logEvent("clear_data");

        finishWithResult();
    }

    /**
     * When the stored username or password is empty, it asks the splash screen to show its
     * credential dialog. The result is RESULT_OK in both branches. An activity embedded in a
     * RootActivity switches that parent to the dialpad tab instead of finishing itself.
     */
    public void finishWithResult() {
        final String u = prefs.getString("username", "");
        final String p = prefs.getString("password", "");

        if (u.length() == 0 || p.length() == 0) {
            synchronized (this) {
                Intent intent = new Intent("splash_intent");
                intent.putExtra("showCredentialDialog", "");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            setResult(RESULT_OK);
        } else
            setResult(RESULT_OK);

        RootActivity parent = (RootActivity) getParent();
        if (parent != null) {
            parent.selectDialpadTab();
        } else {
            finish();
        }
    }

    /**
     * Back goes through the same exit path as OK, cancel and clear data, so a missing credential
     * still raises the dialog.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard using the username field's window token, so it is not left open
        // over the next screen.
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameEdit.getWindowToken(), 0);
    }



    /**
     * Each checked button stores its own view id under the group's key, and onCreate passes that
     * id back to RadioGroup.check. Events for buttons that became unchecked are ignored, so each
     * group writes once per change.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            // Yes hides the Wi-Fi and mobile-network rows and no shows them again, matching the
            // rule onCreate applies at start.
            case R.id.always_ask_yes:
                if (checked) {
                    prefs.edit().putInt("alwaysask", R.id.always_ask_yes).commit();
                    findViewById(R.id.wifionbar).setVisibility(View.GONE);
                    findViewById(R.id.gonbar).setVisibility(View.GONE);
                }
                break;
            case R.id.always_ask_no:
                if (checked) {
                    prefs.edit().putInt("alwaysask", R.id.always_ask_no).commit();
                    findViewById(R.id.wifionbar).setVisibility(View.VISIBLE);
                    findViewById(R.id.gonbar).setVisibility(View.VISIBLE);
                }
                break;

            case R.id.wifi_on_call_through:
                if (checked) {
                    prefs.edit().putInt("wifion", R.id.wifi_on_call_through).commit();
                }
                break;

            case R.id.wifi_on_voip:
                if (checked) {
                    prefs.edit().putInt("wifion", R.id.wifi_on_voip).commit();
                }
                break;

            case R.id.g_on_call_through:
                if (checked) {
                    prefs.edit().putInt("gon", R.id.g_on_call_through).commit();
                }
                break;

            case R.id.g_on_voip:
                if (checked) {
                    prefs.edit().putInt("gon", R.id.g_on_voip).commit();
                }
                break;

            case R.id.integrate_native_yes:
                if (checked) {
                    prefs.edit().putInt("integratewithdialer", R.id.integrate_native_yes).commit();
                }
                break;

            case R.id.integrate_native_no:
                if (checked) {
                    prefs.edit().putInt("integratewithdialer", R.id.integrate_native_no).commit();
                }
                break;

            case R.id.auto_start_no:
                if (checked) {
                    prefs.edit().putInt("autostart", R.id.auto_start_no).commit();
                }
                break;

            case R.id.auto_start_yes:
                if (checked) {
                    prefs.edit().putInt("autostart", R.id.auto_start_yes).commit();
                }
                break;

            case R.id.codec_g711ulaw:
                if (checked) {
                    prefs.edit().putInt("audio_codec", R.id.codec_g711ulaw).commit();
                }
                break;

            case R.id.codec_g711alaw:
                if (checked) {
                    prefs.edit().putInt("audio_codec", R.id.codec_g711alaw).commit();
                }
                break;

            case R.id.codec_opus:
                if (checked) {
                    prefs.edit().putInt("audio_codec", R.id.codec_opus).commit();
                }
                break;

            case R.id.codec_g729:
                if (checked) {
                    prefs.edit().putInt("audio_codec", R.id.codec_g729).commit();
                }
                break;
        }
    }

    /**
     * Reloads the text fields from preferences on every resume, right after onCreate too, so
     * unsaved edits made before the pause are replaced. invalidateOptionsMenu rebuilds the menu,
     * which applies the started_from rule again.
     */
    @Override
    protected void onResume() {
        operatorCodeEdit.requestFocus();
        super.onResume();



        final String opcode = prefs.getString("op_code", "");
        final String username = prefs.getString("username", "");
        final String password = prefs.getString("password", "");
        final String phone = prefs.getString("phone", "");
        usernameEdit.setText(username);
        passwordEdit.setText(password);
        phoneEdit.setText(phone);
        operatorCodeEdit.setText(opcode);
        invalidateOptionsMenu();

        pinEdit.setText(prefs.getString("PIN", ""));
        callThroughPassEdit.setText(prefs.getString("pass", ""));

        // Selects the language again by id, using the same index matching and fallback to entry 0
        // as onCreate.
        languageSpinner.setSelection(findIndexOf(stunInfo.languageId, prefs.getString("language", stunInfo.defaultLanguage.toString())));

    }
}
