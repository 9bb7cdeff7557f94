/*
 * Looks up the call rate for a number typed or picked from contacts. Each text change sends a
 * get_rate_duration request through LocalBroadcastManager. rateReceiver, registered in onCreate
 * and unregistered in onDestroy, shows the reply that comes back on the dialpad filter action.
 * Picked contacts and dialog choices fill the input with digits only, which starts a new lookup.
 * onCreateDialog builds a list dialog from rateList, using its first element as the title.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactResolver;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;
import outline.support.shared.helper.StringBuilderUtil;

import java.util.LinkedList;
import java.util.List;

public class RateActivity extends BaseActivity {
    private EditText inputView;
    private TextView outputView;
    Toolbar toolbar;
    /**
     * The first element is a dialog title and the rest are the selectable items, because
     * onCreateDialog removes the head.
     */
    private List<String> rateList = new LinkedList();
    BroadcastReceiver rateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only replies on the dialpad filter action that carry rate_duration are shown.
            if ("com.elvalio.dialer.dialpad_intent_filter".equals(intent.getAction())) {
                String rate_duration = intent.getStringExtra("rate_duration");
                if (rate_duration != null) {
                    // "undefined" in any case becomes a fixed message. Otherwise a space and the
                    // rate suffix are appended, for example "0.05" with suffix "/min" gives "0.05
                    // /min". An empty suffix leaves a trailing space.
                    if (rate_duration.equalsIgnoreCase("undefined")) {
                        rate_duration = "Rate Not Available";
                    } else {
                        rate_duration = StringBuilderUtil.newBuilder(rate_duration, " ").append(TextUtils.isEmpty(SIPProvider.rateSuffix) ? "" : SIPProvider.rateSuffix).toString();
                    }
                    // A reply that arrives after the input was cleared is dropped, so the emptied
                    // output stays empty.
                    if (RateActivity.this.inputView.getText().length() > 0)
                    {
                        RateActivity.this.outputView.setText(rate_duration);
                    }
                }
            }
        }
    };

    class RateItemClickListener implements DialogInterface.OnClickListener {
        RateItemClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int item) {
            // The item index matches rateList after the title was removed. Only digits are kept,
            // for example "+1 (555) 010" becomes "1555010".
            RateActivity.this.inputView.setText(RateActivity.this.rateList.get(item).replaceAll("\\D", ""));
        }
    }

    class RateInputWatcher implements TextWatcher {
        RateInputWatcher() {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An empty input clears the output and sends no request.
            if (s.length() == 0) {
                RateActivity.this.outputView.setText("");
                return;
            }
            // ask the dialer for the rate of the typed number
            Intent RateIntent = StringBuilderUtil.newIntent("com.elvalio.itelmobiledialer.dialerguiintent", "get_rate_duration", s.toString());
            LocalBroadcastManager.getInstance(RateActivity.this).sendBroadcast(RateIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick is ignored.
        if (resultCode == RESULT_OK) {
                // Non-digits are stripped from the resolved number. A contact without a number
                // gives a toast instead.
                String number = ContactResolver.getInstance().resolveNumber(getApplicationContext(), data.getData());
                if (number != null) {
                    inputView.setText(number.replaceAll("\\D", ""));
                }
                else
                {
                    Toast.makeText(this,R.string.no_number_found, Toast.LENGTH_LONG).show();
                }
        }
    }

    public void onClick(View view) {
        // Only the add_contact view starts the contact picker. The picked contact comes back
        // through onActivityResult.
        if (view.getId() == R.id.add_contact) {
            ContactResolver.getInstance().pickContact(this, view.getId());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        DialerUtils.applyStatusBarColor(this);
        setContentView(R.layout.activity_rate);
        toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getString(R.string.title_rates));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        inputView = findViewById(R.id.input);
        outputView = findViewById(R.id.output);

        final Handler handler = new Handler();

        // Registered before the watcher is attached, so the reply to the first request is caught.
        LocalBroadcastManager.getInstance(this).registerReceiver(rateReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        inputView.addTextChangedListener(new RateInputWatcher());
        // Focuses the input. onResume then asks for the soft keyboard.
        inputView.requestFocus();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Each call takes the head of rateList as the title and shortens the list. An empty list
        // throws here.
        String title = this.rateList.remove(0);
        return new AlertDialog.Builder(this).setTitle(title).setIcon(ImageLoader.getInstance(this).getDefaultIcon()).setItems(this.rateList.toArray(new String[0]), new RateItemClickListener()).create();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.rateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen instead of the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // Back finishes this screen. Other keys are not consumed.
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts like back.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Asks for the keyboard on every resume. SHOW_IMPLICIT lets the system decline.
        super.onResume();
        ((InputMethodManager) getSystemService("input_method")).showSoftInput(this.inputView, InputMethodManager.SHOW_IMPLICIT);
    }
}
