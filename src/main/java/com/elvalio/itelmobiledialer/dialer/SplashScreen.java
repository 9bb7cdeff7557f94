/*
 * Shows a background image while DialerService starts, then reacts to "splash_intent" local
 * broadcasts: splash_stop finishes it, and get_operator asks for a numeric operator code. A code
 * that is not blank is committed to the "MobileDialer" preferences and applied with
 * SIPProvider.updateProperty. The resulting stun info is then handed to RootActivity under
 * SIP_PROVIDER_PROPERTY, and its presence makes RootActivity restart the SIP provider on its first
 * resume. RootActivity listens on the same action, so a get_operator broadcast reaches each one
 * registered at that moment.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

public class SplashScreen extends BaseActivity
{

    /** Handler for this activity */
    Handler handler = new Handler();
    /**
     * Preference for this activity.
     */
    SharedPreferences preferences;
    /**
     * show operatorCodeTask. That is "Show The Operator Dialog Task".
     */
    private ShowOperatorCodeTask operatorCodeTask;




    /**
     * Registered in onCreate and removed in onDestroy. splash_stop is checked first, so it wins
     * over get_operator in the same bundle.
     */
    BroadcastReceiver intentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();
            if (bundle!=null)
            {
                if (bundle.containsKey("splash_stop"))
                {
                    finish();
                }
                else if (bundle.containsKey("get_operator"))
                {
                    showOperatorCodeDialog();
                }
            }


        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DialerUtils.applyStatusBarColor(this);
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // The service is only started here, never bound or stopped, so it keeps running after this
        // screen finishes.
        startService(new Intent(this, DialerService.class));
        setContentView(R.layout.splash);

        ImageView imageView = findViewById(R.id.background_image_view);
        ImageLoader.getInstance(this).loadBackground(this,imageView,true);

        LocalBroadcastManager.getInstance(this).registerReceiver(
                intentReceiver, new IntentFilter("splash_intent"));

        // One task instance is created here and reused by every get_operator request.
        operatorCodeTask = new ShowOperatorCodeTask();

    }

    /**
     * Create a dialog for the "operator code" dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Id 100 is the only dialog; showDialog caches it, so a second request shows the same
        // instance with its earlier text.
        switch (id)
        {
            case 100:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(ImageLoader.getInstance(this).getDefaultIcon()).setTitle(R.string.operator_code);

                final EditText edit = new EditText(this);
                // TYPE_CLASS_NUMBER brings up a numeric keyboard for the code.
                edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                edit.setHint(R.string.operator_code_hint);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Blank input does nothing, and the button's default dismiss still closes
                        // the dialog, so a new get_operator broadcast is needed to ask again.
                        if (edit.getText().toString().trim().length() > 0)
                        {
                            String op_code = edit.getText().toString();
                            preferences.edit().putString("op_code", op_code).commit();

                            Intent intentRoot = new Intent(SplashScreen.this, RootActivity.class);
                            // The property update runs before getStunInfo() is read, and that stun
                            // info goes along as the SIP_PROVIDER_PROPERTY extra.
                            SIPProvider.updateProperty(op_code, SplashScreen.this);
                            intentRoot.putExtra("SIP_PROVIDER_PROPERTY", SIPProvider.getStunInfo());
                            startActivity(intentRoot);
                            finish();
                        }
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only finishes this screen; the service started in onCreate is
                        // left running.
                        finish();
                    }
                });
                AlertDialog dialog = builder.create();
                // The field is added after create() with 10 pixels of spacing on every side.
                dialog.setView(edit, 10, 10, 10, 10);
                return dialog;

            default:
                return null;
        }
    }

    /**
     * Called when we are finished.
     */
    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(intentReceiver);
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
    }

    /**
     * Launches the "OperatorCode" dialog.
     * <p>
     * This is actually a modal dialog that we managed from the Activity's
     * {@link #onCreateDialog(int)} callbacks,
     * trigged by the {@link #handler}.
     */
    public void showOperatorCodeDialog()
    {
        handler.post(operatorCodeTask);
    }

    /**
     * Handles the task of showing the Selection Dialog
     */
    final private class ShowOperatorCodeTask implements Runnable
    {

        @Override
        public void run()
        {
            showDialog(100);
        }
    }

}
