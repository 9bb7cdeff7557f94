/*
 * Hosts the main screen: five activity tabs, or a splash image first while the static
 * isSplashShowing flag is true. onCreate starts DialerService and CommonDataLoaderService, binds
 * through DialerServiceManager, seeds default preferences, and then either shows the splash layout
 * or builds the tabs straight away with initMainView. A local receiver on "splash_intent" builds
 * the tabs once an operator name arrives, and also opens dialogs, exits the app or refreshes the
 * badge. Dialogs are posted through the Handler and built by id in onCreateDialog. Requests go out
 * as "com.elvalio.itelmobiledialer.dialerguiintent" local broadcasts with extras such as
 * restart_sip_provider, GET_REGISTRATION_STATUS, startcall and startims.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.Manifest;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialer.data.db.CallLogDatabase;
import app.data.local.database.FcmMessageEntry;

import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookActivity;
import com.elvalio.itelmobiledialer.protocol.domain.GPSTracker;
import com.elvalio.itelmobiledialer.service.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.topup.TopUpEngine;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.util.Locale;

public class RootActivity extends TabActivity {

    /**
     * Static, so it holds for the whole process. The receiver clears it when the first
     * operator_name arrives, and onCreate reads it to choose between the splash and the tabs, so
     * an instance created later in the process goes straight to the tabs.
     */
    public static boolean isSplashShowing = true;

    private TabHost tabHost;

    private Intent serviceIntent;

    /**
     * Set only by addTab for a tab titled "im", and every tab in initMainView passes "", so it can
     * stay null; updateNotificationCount checks for that.
     */
    TextView notificationView;

    /** Handler for this activity */
    private Handler handler = new Handler();

    /**
     * Kept so that showOperatorCodeDialog can skip building a second dialog while one is still on
     * screen.
     */
    private Dialog operatorDialog;
    /**
     * Null until initMainView runs; onResume and setRegistrationStatus check for null before using
     * it.
     */
    private ImageView registrationStatusView;
    /**
     * GPS Tracker
     */
    public static GPSTracker gpsTracker;
    /**
     * Geocoder
     */
    public static Geocoder geocoder;
    /**
     * Preference for this activity.
     */
    SharedPreferences preferences;
    /**
     * The dialerService manager object used to access Dialer Service.
     */
    private DialerServiceManager dialerServiceManager = null;

    /**
     * Created in onCreate; showOperatorDialog posts this one instance each time it is called.
     */
    private ShowOperatorDialogTask operatorDialogTask;
    /**
     * Set only from the operator_name broadcast that ends the splash; getOperatorName returns null
     * before that.
     */
    private String operatorName;

    private TextView infoView;
    /**
     * A single instance, created with the activity and reposted by showNetworkDialog every time
     * the network dialog is wanted.
     */
    private ShowNetworkDialogTask networkDialogTask = new ShowNetworkDialogTask();

    /**
     * Filled by initMainView from SIPProvider.getStunInfo(); the credential checks there read from
     * it.
     */
    static StunInfo stunInfo;

    /**
     * Registered in onCreate for the "splash_intent" action and unregistered in onDestroy. Only
     * the first matching key in the chain below is handled, so a bundle that holds both
     * operator_name and exit only ends the splash.
     */
    BroadcastReceiver intentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();
            if (bundle!=null)
            {
                if (bundle.containsKey("operator_name"))
                {
                    // Only the first operator_name builds the tabs. The flag is static and never
                    // set back to true here, so later ones are ignored.
                    if (isSplashShowing)
                    {
                        isSplashShowing = false;
                        operatorName =intent.getExtras().getString("operator_name");
                        initMainView();
                    }
                }
                else if (bundle.containsKey("get_operator"))
                {
                    showOperatorDialog();
                }
                else if (bundle.containsKey("newtork_unavialble")){
                    showNetworkDialog(RootActivity.this);
                }
                else if (bundle.containsKey("exit"))
                {
                    exitApp();
                }
                else if (bundle.containsKey("show_tab_notification"))
                {

                    updateNotificationCount();
                }
                else if (bundle.containsKey("check_for_update"))
                {
                    DialerUtils.showUpdateDialog(RootActivity.this, 1);
                }
                else if (bundle.containsKey("showCredentialDialog"))
                {
                    // The first call builds dialog 100011 in onCreateDialog. Later calls show the
                    // cached dialog until its cancel handler removes it.
                    showDialog(100011);
                }


            }

         
        }
    };

    /**
     * Inflates tab_indicator against the tab widget without attaching it, so TabHost can add it as
     * the indicator. The title is never shown: it only decides whether this tab's notification
     * badge is kept.
     */
    private void addTab(TabHost.TabSpec spec, String title, Drawable icon, Intent intent)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        View tabView = inflater.inflate(R.layout.tab_indicator, getTabWidget(), false);

        ImageView iconView = tabView.findViewById(R.id.icon);
        iconView.setImageDrawable(icon);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (title.equals("im"))
        {
            notificationView = tabView.findViewById(R.id.notification);
        }

        spec.setIndicator(tabView);
        spec.setContent(intent);
        tabHost.addTab(spec);
    }

    /**
     * Launch the "Operator Code" dialog, unless it is already showing.
     * 
     * @param root
     */
    static void showOperatorCodeDialog(final RootActivity root)
    {


        // A null field means no dialog has been built yet. An existing dialog that is not showing
        // gets replaced by a new one.
        if (root.operatorDialog == null || !root.operatorDialog.isShowing())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(root);
            builder.setTitle("Operator Code");
            builder.setMessage(R.string.opcode_message);
            View dialogContentView = root.getLayoutInflater().inflate(R.layout.edittext_operatorcode, null);
            final EditText opcode = dialogContentView.findViewById(R.id.opcode);
            builder.setView(dialogContentView);
            builder.setIcon(R.drawable.icon);

            // The null listener leaves the button with its default dismiss for now. The real
            // listener is attached in the show listener, once the button exists, and it replaces
            // that default, so the dialog stays open while the field is empty.
            builder.setPositiveButton(R.string.ok, null);
            // Cancelling, for example with Back, closes the dialog and exits the app through
            // exitApp.
            builder.setOnCancelListener(di ->
            {
                di.dismiss();
                root.exitApp();
            });

            root.operatorDialog = builder.create();

            root.operatorDialog.setOnShowListener(di ->
            {
                AlertDialog alertDialog = (AlertDialog) di;
                final Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setOnClickListener(v ->
                {
                    // The check uses trimmed text, but the raw text is what gets stored, so " 12"
                    // is saved with its leading space.
                    if (opcode.getText().toString().trim().length() > 0)
                        {
                            di.dismiss();
                            String operatorCode = opcode.getText().toString();
                            // commit writes synchronously, so the new op_code is stored before the
                            // restart broadcast below goes out.
                            root.preferences.edit().putString("op_code",operatorCode).commit();
                            root.restartSipProvider();
                        }
                        else
                        {
                            Toast.makeText(root, "Please enter operator code first.", Toast.LENGTH_LONG).show();

                        }
                    });
                });

            root.operatorDialog.show();
        }
    }


    /**
     * Only the presence of the restart_sip_provider key is sent; its value is an empty string. The
     * method is synchronized on the activity.
     */
    final synchronized void restartSipProvider(){
        Intent it = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        it.putExtra("restart_sip_provider","");
        LocalBroadcastManager.getInstance(this).sendBroadcast(it);
    }

    /**
     * Initializes the main view.
     */
    private void initMainView()
    {
        // Replaces the splash layout. This runs either from onCreate, when the splash is skipped,
        // or from the receiver when the operator name arrives.
        this.setContentView(R.layout.activity_root);
        registrationStatusView = findViewById(R.id.registration_status);
        // The registration indicator is hidden when the VOIP flag of the stun info is false.
        if (!SIPProvider.getStunInfo().VOIP)
        {
            registrationStatusView.setVisibility(View.INVISIBLE);
        }
        infoView = findViewById(R.id.info);

        stunInfo = SIPProvider.getStunInfo();

        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup();

        // The tags are not used anywhere else. Tabs are addressed by index, in the order added
        // below: 0 recents, 1 contacts, 2 dial pad, 3 settings, 4 more.
        TabHost.TabSpec spec1 = tabHost.newTabSpec("tide1");
        TabHost.TabSpec spec2 = tabHost.newTabSpec("tid2");
        TabHost.TabSpec spec3 = tabHost.newTabSpec("tid3");
        TabHost.TabSpec spec4 = tabHost.newTabSpec("tid4");
        TabHost.TabSpec spec5 = tabHost.newTabSpec("tid5");


        addTab(spec1, "", getResources().getDrawable(R.drawable.tab_selector_recents), new Intent(this, CallLogActivity.class));
        addTab(spec2, "", getResources().getDrawable(R.drawable.tab_selector_contacts), new Intent(this, PhoneBookActivity.class));
        addTab(spec3, "", getResources().getDrawable(R.drawable.tab_selector_dialpad), new Intent(this, ITelMobileDialerGUI.class));
        addTab(spec4, "", getResources().getDrawable(R.drawable.tab_selector_settings), new Intent(this, SettingsActivity.class));
        addTab(spec5, "", getResources().getDrawable(R.drawable.tab_selector_more), new Intent(this, MorePageActivity.class));

        // Opens on tab 2. This can also raise dialog 100012 if SettingsActivity.opCodeChanged is
        // set.
        selectDialpadTab();

        String username = preferences.getString("username", "");
        String password = preferences.getString("password", "");
        String PIN = preferences.getString("PIN", "");
        String pass = preferences.getString("pass", "");
        boolean showSettingsAlert = false;
        // Example: with AUTO_PROVISION false and an empty username, Settings opens. With
        // AUTO_PROVISION true, CALLTHROUGH true, type 2, PIN "1234" and pass "", it opens too.
        // With type 1 only PIN is needed, and other types need nothing.
        if (!stunInfo.AUTO_PROVISION && (username.length() == 0 || password.length() == 0))
        {
            showSettingsAlert = true;
        }
        else if (stunInfo.CALLTHROUGH)
        {
            if (stunInfo.DID_AUTHENTICATION_TYPE == 1 && PIN.length() == 0)
            {
                showSettingsAlert = true;
            }
            else if (stunInfo.DID_AUTHENTICATION_TYPE == 2 && (PIN.length() == 0 || pass.length() == 0))
            {
                showSettingsAlert = true;
            }
        }


        if (showSettingsAlert)
        {
            Intent intent = new Intent(this,SettingsActivity.class);
            intent.putExtra("started_from","root_check_for_settings");
            // The request code 100010 is the one that onActivityResult handles.
            startActivityForResult(intent, 100010);
        }

        updateNotificationCount();
        // The update dialog appears only if an update is reported and check_update_automatically
        // is true, which is the default when the key is missing.
        if (DialerUtils.isUpdateAvailable())
        {
            if (preferences.getBoolean("check_update_automatically", true))
            {
                DialerUtils.showUpdateDialog(this, 0);
            }
        }
    }

    /**
     * Unbinds and stops the service now, then finishes one second later through the handler.
     * onDestroy then repeats the disconnect and the stopService call.
     */
    public void exitApp()
    {
        dialerServiceManager.disconnect();
        stopService(serviceIntent);
        handler.postDelayed(() -> finish(),1000);
    }

    public void showOperatorDialog()
    {
        // Posting defers the dialog until the current callback, such as the receiver, has
        // returned.
        handler.post(operatorDialogTask);
    }

    public String getOperatorName()
    {
        return operatorName;
    }

    public void sendCommand(String commandLine)
    {
        // When SIPProvider.registered is false, the command is dropped without any notice.
        if (SIPProvider.registered)
        {
            dialerServiceManager.getService().requestRateDuration(commandLine);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);

        // Only request 100010 is handled, and the result code is ignored. Example: if both
        // username and password are non-empty after Settings closes, a changed operator code shows
        // dialog 100012, otherwise a message with what = 11 is posted to the service.
        if (requestCode == 100010)
        {
            if (!TextUtils.isEmpty(preferences.getString("username", "")))
            {
                if (!TextUtils.isEmpty(preferences.getString("password", "")))
                {
                    if (SettingsActivity.opCodeChanged)
                    {
                        showDialog(100012);

                    }
                    else
                    {
                        Message message = dialerServiceManager.getService().obtainMessage();
                        message.what = 11;
                        dialerServiceManager.getService().postMessage(message, null);
                    }
                }
            }
            return;
        }


    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DialerUtils.applyStatusBarColor(this);

        // One request for the dangerous permissions the app uses: contacts, phone and calls,
        // microphone, SMS, location, pictures storage and notifications.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS}, 1);

        // SplashScreen uses the same preference file, "MobileDialer", so op_code saved there is
        // read here.
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // first_launch defaults to true and is copied into ITelMobileDialerGUI.dialerFlag; nothing
        // in this class writes that key.
        ITelMobileDialerGUI.dialerFlag = preferences.getBoolean("first_launch", true);
        serviceIntent = new Intent(this, DialerService.class);
        // The service is started before it is bound, so exitApp and onDestroy have to both
        // disconnect and stop it.
        startService(serviceIntent);
        startService(new Intent(this, CommonDataLoaderService.class));
        DialerServiceManager manager = new DialerServiceManager(this);
        manager.connect();
        dialerServiceManager = manager;

        ImageLoader.getInstance(this).loadIcon(this, SIPProvider.getStunInfo().enableCustomization);

        gpsTracker = new GPSTracker(this);
        geocoder = new Geocoder(this, Locale.getDefault());

        LocalBroadcastManager.getInstance(this).registerReceiver(
                intentReceiver, new IntentFilter("splash_intent"));

        // An empty or missing op_code is replaced by the R.string.opcode resource, so later reads
        // always find a value.
        if (preferences.getString("op_code", "").length() == 0)
        {
            preferences.edit().putString("op_code", getString(R.string.opcode)).apply();
        }
        // The defaults are the view ids of the "no" options. Writing them back stores explicit
        // values, so a fresh install gets R.id.auto_start_no saved.
        final int autoStart = preferences.getInt("autostart", R.id.auto_start_no);
        final int integrateWithDialer = preferences.getInt("integratewithdialer", R.id.integrate_native_no);
        preferences.edit().putInt("autostart",autoStart).putInt("integratewithdialer",integrateWithDialer).apply();

        operatorDialogTask = new ShowOperatorDialogTask();
        // SplashScreen hands over a new operator code's configuration: onResume restarts the provider for it.
        restartPending = getIntent().hasExtra("SIP_PROVIDER_PROPERTY");

        // The splash layout only shows the image loaded here. The tabs are built later, when the
        // receiver gets operator_name and calls initMainView.
        if (isSplashShowing)
        {
            Log.d("RootActivity", "Splash Flag == True");
            setContentView(R.layout.splash);

            ImageView imageView = findViewById(R.id.splash_bg_image_view);
            String opCode = preferences.getString("op_code", "");
            String splashImageUrl = SIPProvider.getStunInfo().imageDownloadURL;
            String splashFileName = getString(R.string.under_score) + getString(R.string.splash_file_name);
            boolean enableCustomization = preferences.getBoolean("enable_customization", false);
            long imageChecksum = preferences.getLong("image_checksum", 0l);
            Log.i("GlideTesting", "enableCustomization: " + enableCustomization + " ImageChecksum: " + imageChecksum);
            ImageLoader.getInstance(this).loadSplash(this, imageView, imageChecksum, enableCustomization);


        }
        else
        {
            Log.d("RootActivity", "Splash Flag == False");
            initMainView();
        }

        // Sent on both paths, so every fresh instance asks for the current registration state.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("GET_REGISTRATION_STATUS", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        Intent fcmIntent = getIntent();
        if (fcmIntent.getExtras() != null)
        {
            for (String key : fcmIntent.getExtras().keySet())
            {
                Log.d("RootActivity", "IntentExtra: " + key + " -> " + fcmIntent.getExtras().get(key));
            }
        }
        String title = fcmIntent.getStringExtra("title");
        String body = fcmIntent.getStringExtra("body");
        String link = fcmIntent.getStringExtra("link");

        // A message entry is made only when both title and body are non-empty. Example: title "A",
        // body "B", no link gives haveUrl 0 and checkStatus 0, stamped with the current time, and
        // the dialog then opens without KEY_DIALOG_LINK.
        if (!TextUtils.isEmpty(body) && !TextUtils.isEmpty(title))
        {
            Log.i("RootActivity", "Going to create message entry!!");
            FcmMessageEntry entry = new FcmMessageEntry();
            entry.description = body;
            entry.title = title;
            entry.date = System.currentTimeMillis();
            entry.checkStatus = 0;
            if (!TextUtils.isEmpty(link))
            {
                entry.haveUrl = 1;
            }
            else entry.haveUrl = 0;

            CallLogDatabase.getInstance(this).insertFcmMessage(entry);
            Log.i("RootActivity", "message entry created");

            Log.i("RootActivity", "Going to create alert dialog");
            Intent dialogIntent = new Intent(this, DialogActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is set first and REORDER_TO_FRONT is added to it, so both
            // flags apply to the dialog activity.
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            dialogIntent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.MESSAGE_FROM_FCM);
            dialogIntent.putExtra("KEY_DIALOG_MESSAGE", body);
            dialogIntent.putExtra("KEY_DIALOG_TITLE", title);
            if (!TextUtils.isEmpty(link))
            {
                dialogIntent.putExtra("KEY_DIALOG_LINK", link);
            }
            startActivity(dialogIntent);
            Log.i("RootActivity", "alert dialog created");

        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // showDialog caches the result per id, so each case is built once until removeDialog is
        // called. Unknown ids return null.
        switch (id)
        {

            case 12:
                AlertDialog.Builder networkBuilder = new AlertDialog.Builder(this);
                networkBuilder.setIcon(ImageLoader.getInstance(this).getDefaultIcon());
                networkBuilder.setMessage(R.string.network_dialog_content);
                networkBuilder.setTitle(R.string.network_dialog_title);
                networkBuilder.setPositiveButton(R.string.network_dialog_connect, new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(i);
                    }
                });

                networkBuilder.setNegativeButton(R.string.network_dialog_work_offlie, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                    }
                });

                // Cancelling posts showNetworkDialog again, which shows the cached dialog, so only
                // the two buttons really close it.
                networkBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showNetworkDialog(RootActivity.this);

                    }
                });
                return networkBuilder.create();

            case 100011:
                AlertDialog.Builder credentialBuilder = new AlertDialog.Builder(this);
                credentialBuilder.setTitle(R.string.empty_credential_title);
                credentialBuilder.setIcon(ImageLoader.getInstance(this).getDefaultIcon());
                credentialBuilder.setMessage(R.string.empty_credential_alert);
                credentialBuilder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent openSettings = new Intent(RootActivity.this,
                                SettingsActivity.class);
                        // onActivityResult acts only on 100010, so closing Settings opened from
                        // here leaves the stored state as it is.
                        startActivityForResult(openSettings, 10010);
                    }
                });

                credentialBuilder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel, unlike dismiss, triggers the cancel listener below, which drops
                        // the cached dialog.
                        dialog.cancel();
                    }
                });

                credentialBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Removing the dialog means the next showDialog(100011) builds a fresh
                        // one.
                        removeDialog(100011);
                    }
                });

                return credentialBuilder.create();

            case 100012:
                AlertDialog.Builder opcodeBuilder = new AlertDialog.Builder(this);
                opcodeBuilder.setTitle(R.string.opcode_changed_title);
                opcodeBuilder.setIcon(ImageLoader.getInstance(this).getDefaultIcon());
                opcodeBuilder.setMessage(R.string.opcode_changed_alert);
                opcodeBuilder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is cleared before the restart, so onResume and selectDialpadTab
                        // stop showing this dialog again.
                        SettingsActivity.opCodeChanged = false;
                        restartSipProvider();
                    }
                });
                // The dialog can't be cancelled, so the OK button is the only way to close it, and
                // that always restarts the provider.
                opcodeBuilder.setCancelable(false);
                return opcodeBuilder.create();

            default:
                return null;
        }
    }

    @Override
    protected void onDestroy()
    {

        // Undoes the work of onCreate: receiver, service binding, service and GPS tracking.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(intentReceiver);
        dialerServiceManager.disconnect();
        stopService(serviceIntent);
        gpsTracker.stopTracking();

        super.onDestroy();


    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // For a VIEW intent, the first row at the data URI is read. The ContactInfo fields only
        // carry columns: displayName gets the MIMETYPE column, lookupKey gets DATA1, and so on.
        if (action != null && action.equals("android.intent.action.VIEW")) {
            Log.d("DATA", intent.getDataString());
            Uri contactUri = intent.getData();
            ContactUtils.ContactInfo contactInfo = null;

            if (contactUri != null)
            {
                Cursor cursor = null;
                try
                {
                    ContactUtils.ContactInfo rowInfo = new ContactUtils.ContactInfo();
                    cursor = getContentResolver().query(contactUri,
                            null, null, null, null);
                    if (cursor != null && cursor.moveToFirst())
                    {
                        rowInfo.photoUri = contactUri;
                        rowInfo.displayName = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Nickname.MIMETYPE));
                        rowInfo.lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.Data.DATA1));
                        rowInfo.contactId = cursor.getString(cursor.getColumnIndex(Contacts.Data.DATA2));
                        rowInfo.phoneNumber = cursor.getString(cursor.getColumnIndex(Contacts.Data.DATA3));
                        rowInfo.thumbnailUri = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                    }
                    cursor.close();
                    contactInfo = rowInfo;
                }
                catch (Exception e)
                {
                    // A missing column throws before the close above.
                    if (cursor != null) cursor.close();
                    contactInfo = null;
                }
            }

            if (contactInfo != null)
            {
                Log.d("DATA", "name: " + contactInfo.thumbnailUri + "number: " + contactInfo.lookupKey + "mimetype: " + contactInfo.displayName + "summery: " + contactInfo.contactId + "details: " + contactInfo.phoneNumber);
                if (contactInfo.displayName != null)
                {
                    // Example: a row whose MIME type is the app's mimetype_call sends startcall
                    // with its DATA1 value, mimetype_im sends startims, and any other type sends
                    // nothing.
                    if (contactInfo.displayName.equalsIgnoreCase(
                            "vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_call"))
                    {
                        Intent in = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                        in.putExtra("startcall", contactInfo.lookupKey);
                        LocalBroadcastManager.getInstance(RootActivity.this).sendBroadcast(in);
                    }
                    else if (contactInfo.displayName.equalsIgnoreCase(
                            "vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_im"))
                    {
                        Intent in = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                        in.putExtra("startims", contactInfo.lookupKey);
                        LocalBroadcastManager.getInstance(RootActivity.this).sendBroadcast(in);
                    }
                }
            }

        }


        Bundle extras = intent.getExtras();

        // Notification extras pick the tab. "hi" selects tab 3 and "missed" selects the recents
        // tab (0). While the splash shows there are no tabs yet, and the dial pad opens first.
        if (extras != null && tabHost != null)
        {
            if (extras.containsKey("hi"))
            {
                tabHost.setCurrentTab(3);
            }
            else if (extras.containsKey("missed"))
            {
                tabHost.setCurrentTab(0);
            }
        }

        // While a call is neither INITIATING nor READY and the call screen is running, the call
        // screen is brought back to the front instead of being started again.
        if (SIPProvider.callState != CallState.INITIATING && SIPProvider.callState != CallState.READY)
        {
            if (CallFrameGUIActivity.isRunning)
            {
                Intent callFrameIntent = new Intent(RootActivity.this, CallFrameGUIActivity.class);
                callFrameIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(callFrameIntent);
            }
        }

    }

    /**
     * Wraps showOperatorCodeDialog so that it can be posted to the handler.
     */
    final private class ShowOperatorDialogTask implements Runnable
    {

        @Override
        public void run()
        {
        	showOperatorCodeDialog(RootActivity.this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Consumed on the first resume only, so the provider restart that SplashScreen asked for
        // happens once.
        if(restartPending)
        {
            restartSipProvider();
            restartPending=false;
        }

        // The dialog stays until its OK button clears SettingsActivity.opCodeChanged, so it comes
        // back on every resume until then.
        if (SettingsActivity.opCodeChanged)
        {
            showDialog(100012);
        }



        int resource = (SIPProvider.registered ? R.drawable.active
                : R.drawable.inactive);

        if (registrationStatusView!=null)
        {
            registrationStatusView.setBackgroundResource(resource);
        }

        // Example: balance "5.00" and currency "USD" give the balance_colon text followed by "5.00
        // USD". When the balance is null or empty, the text is left unchanged.
        if (SIPProvider.balance != null && SIPProvider.balance.length() > 0)
        {
            setBalance(getString(R.string.balance_colon)+SIPProvider.balance + " " + SIPProvider.currency);
        }

    }

    /**
     * Set in onCreate when the launching intent carries SIP_PROVIDER_PROPERTY, and cleared in
     * onResume.
     */
    boolean restartPending=false;
    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
    }

    /**
     * Switches to the dial pad, then posts a message with what = 12 to the bound service.
     */
    public void requestRegistrationRefresh()
    {
        selectDialpadTab();
        Message message = dialerServiceManager.getService().obtainMessage();
        message.what = 12;
        dialerServiceManager.getService().postMessage(message, null);
    }

    public void setBalance(String balance)
    {
        Log.d("RootActivity", "called setBalance: " + balance + " Registartion status: " + SIPProvider.registered);
        // Before initMainView has run, infoView is null and the text is dropped.
        if (infoView != null)
        {
            infoView.setText(balance);
        }
    }

    public void setRegistrationStatus(boolean isRegistered)
    {


        // Maps the flag to the active or inactive drawable, as onResume does from
        // SIPProvider.registered.
        int resource = (isRegistered ? R.drawable.active
                : R.drawable.inactive);

        if (registrationStatusView!=null)
        {
            registrationStatusView.setBackgroundResource(resource);
        }

    }

    /**
     * Selecting the dial pad first can raise dialog 100012. TopUpEngine is given the service's
     * credentials and the SIP server's host and port; any failure there is printed and the switch
     * to tab 4 still happens.
     */
    public void openMoreTab()
    {
        selectDialpadTab();
        DialerService service = dialerServiceManager.getService();
        if (service == null) {
            throw null;
        }
        try {
            TopUpEngine.initialize(service.getUsername(),
                     service.getPassword(),
                     SIPProvider.serverAddress.getAddress().getHostAddress(),
                     SIPProvider.serverAddress.getPort());
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        tabHost.setCurrentTab(4);
    }

    /**
     * Example: 3 unread entries show "3", and 0 hides the badge with GONE.
     */
    public void updateNotificationCount()
    {

        int c = CallLogDatabase.getInstance(this).getUnreadCount();
        if (notificationView != null && c != 0)
        {
            notificationView.setVisibility(View.VISIBLE);
            notificationView.setText(c + "");
        }
        else
        {
            if (notificationView != null)
            {
                notificationView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs the tabs built by initMainView, because tabHost is null before that.
     */
    public void selectDialpadTab()
    {
        tabHost.setCurrentTab(2);

        if (SettingsActivity.opCodeChanged)
        {
            showDialog(100012);
        }
    }

    /**
     * Posts the shared task, so the dialog is shown later on the main thread, even when this is
     * called from the receiver or a cancel callback.
     */
    static void showNetworkDialog(RootActivity root)
    {
        root.handler.post(root.networkDialogTask);
    }

    /**
     * Shows managed dialog 12, which onCreateDialog builds once and showDialog reuses after that.
     */
    private final class ShowNetworkDialogTask implements Runnable
    {

        @Override
        public void run()
        {
            RootActivity.this.showDialog(12);
        }
    }
}
