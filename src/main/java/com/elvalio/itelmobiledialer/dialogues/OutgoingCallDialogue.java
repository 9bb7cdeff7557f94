/*
 * Asks whether an outgoing number should be called through this app. Yes brings RootActivity to
 * the front and broadcasts "startcall" with only the digits of the number. No clears
 * DialerService.outgoingAllowed and hands the number to the system with an ACTION_CALL tel: URI.
 * Back counts as No. Leaving the app does nothing here, unlike the incoming dialogue.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OutgoingCallDialogue extends BaseActivity {

    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        this.setContentView(R.layout.dialogue_outgoing);
        setTitle(R.string.app_name);

        TextView text = findViewById(R.id.msg);
        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("phonenumber");
        // "%s%s" joins the two strings with no separator, so any space between them must come from
        // the resource text.
        text.setText(String.format("%s%s",
                getString(R.string.do_you_want_to_call_using),
                getString(R.string.app_name)));

        Drawable icon = ImageLoader.getInstance(this).getDefaultIcon();
        getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, icon);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back is handled, and it takes the same path as the No button.
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return false;
        onNo(null);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    public void onYes(View view) {
        Intent intent = new Intent(this, RootActivity.class);
        // SINGLE_TOP reuses a RootActivity that is already on top instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);

        Intent callIntent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        // "\\D" strips every non-digit, so "+44 20-7946" becomes "44207946"; the leading plus is
        // dropped too.
        callIntent.putExtra("startcall", phoneNumber.replaceAll("\\D", ""));
        LocalBroadcastManager.getInstance(this).sendBroadcast(callIntent);
        this.finish();
    }

    public void onNo(View view) {
        // Hand the call over to the system dialer
        DialerService.outgoingAllowed = false;
        // ACTION_CALL places the call directly without a confirmation screen and needs the
        // CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_CALL);
        StringBuilder builder = new StringBuilder("tel:");
        String encoded;
        try {
            // URL encoding turns "+" into "%2B" so it survives inside the tel: URI; a space, which
            // it turns into "+", becomes "%20".
            encoded = URLEncoder.encode(phoneNumber, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encoded = null;
        }
        // For example, "+1 555" encodes to "%2B1+555", which becomes "%2B1%20555", giving
        // "tel:%2B1%20555".
        String url = builder.append(encoded).toString();
        intent.setData(Uri.parse(url));
        this.startActivity(intent);
        OutgoingCallDialogue.this.finish();
    }
}
