package com.elvalio.itelmobiledialer.dialogues;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

/**
 * A message shown over whatever is on screen: the switch's call-limit refusal, a registration
 * error, or a pushed message. Extras: "KEY_DIALOG_TYPE" (a DialogType), "KEY_DIALOG_MESSAGE", and
 * for pushed messages "KEY_DIALOG_TITLE" and an optional "KEY_DIALOG_LINK", which the Open button
 * opens in the browser.
 */
public class DialogActivity extends BaseActivity {

    public enum DialogType {
        CALL_LIMIT_EXCEED,
        SIP_REGISTRATION_ERROR_MSG,
        MESSAGE_FROM_FCM
    }

    private String link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, a later getIntent() would still return the message the activity was
        // created with, not this newer one.
        setIntent(intent);
        show(intent);
    }

    /**
     * Title order: the two fixed types use their own strings, then a non-empty pushed title, then
     * the app name. The link is kept in a field for onOpen.
     */
    private void show(Intent intent) {
        DialogType type = (DialogType) intent.getSerializableExtra("KEY_DIALOG_TYPE");
        String message = intent.getStringExtra("KEY_DIALOG_MESSAGE");
        String title = intent.getStringExtra("KEY_DIALOG_TITLE");
        link = intent.getStringExtra("KEY_DIALOG_LINK");

        if (type == DialogType.CALL_LIMIT_EXCEED) {
            setTitle(R.string.calls_call_limit_title);
        } else if (type == DialogType.SIP_REGISTRATION_ERROR_MSG) {
            setTitle(R.string.calls_registration_error_title);
        } else if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        } else {
            setTitle(R.string.app_name);
        }

        ((TextView) findViewById(R.id.dialog_message)).setText(message == null ? "" : message);
        // Only a pushed message can carry a link.
        findViewById(R.id.dialog_open).setVisibility(
                type == DialogType.MESSAGE_FROM_FCM && !TextUtils.isEmpty(link) ? View.VISIBLE : View.GONE);
    }

    public void onOk(View view) {
        finish();
    }

    public void onOpen(View view) {
        String url = link.contains("://") ? link : "http://" + link;
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(browser);
        } catch (android.content.ActivityNotFoundException e) {
            // A missing browser is only logged; the dialog closes either way.
            e.printStackTrace();
        }
        finish();
    }
}
