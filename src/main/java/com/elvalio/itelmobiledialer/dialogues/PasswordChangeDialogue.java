/*
 * Lets the user replace the password stored under "password" in the private "MobileDialer"
 * preferences. The change goes through only when both fields are non-empty and the old field
 * matches the stored value. On success, the new password is committed and a "start_registration"
 * broadcast is sent on the dialer GUI action. On failure, a toast is shown and both fields are
 * cleared.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

public class PasswordChangeDialogue extends BaseActivity {

    private EditText oldPasswordField;
    private EditText newPasswordField;

    public void onCancel(View view) {
        finish();
    }

    public void onChangePassword(View view) {
        String oldPass = oldPasswordField.getText().toString();
        String newPass = newPasswordField.getText().toString();

        boolean isChangeValid = true;

        // Empty fields fail first. Otherwise the stored password must equal the old field. When
        // nothing is stored, the default is the new field's text, so the check passes only if old
        // and new were typed identically.
        if ((oldPasswordField.getText().length() == 0)
                || (newPasswordField.getText().length() == 0))
            isChangeValid = false;
        else if (!getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("password", newPasswordField.getText().toString())
                .equals(oldPasswordField.getText().toString()))
            isChangeValid = false;

        if (isChangeValid) {
            // commit writes synchronously, so the new password is saved before the registration
            // broadcast goes out.
            getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("password", newPass).commit();
            synchronized (this) {
                Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                // The extra carries an empty string; the broadcast is sent only after the new
                // password is saved.
                intent.putExtra("start_registration", "");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            this.finish();
        } else {
            Toast.makeText(this, R.string.invalid_password_alert,
                    Toast.LENGTH_SHORT).show();
            // Both fields are cleared on any failure, including when only one of them was empty.
            oldPasswordField.setText("");
            newPasswordField.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        this.setContentView(R.layout.dialogue_password_change);
        this.setTitle(R.string.change_password_title);

        Drawable icon = ImageLoader.getInstance(this).getDefaultIcon();
        getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, icon);

        // The fields are bound here, so onChangePassword depends on onCreate having run first.
        oldPasswordField = findViewById(R.id.old_password);
        newPasswordField = findViewById(R.id.new_password);
    }
}
