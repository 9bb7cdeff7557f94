/*
 * Keeps the SIP provider running in the background and connects it to the app's screens. Screens
 * send commands as local broadcasts to commandReceiver. These commands call the provider directly,
 * post work to a background handler thread, or queue it on executors. Provider results come back
 * through the public callbacks here and go out as local broadcasts, activities, notifications or
 * toasts. Registration follows the device: turning the screen off arms a pause alarm for 180 s
 * later, a screen-on or push resumes or restarts the provider, and an address change reruns STUN
 * before resuming. Static fields such as instance, registrationState, contactMap and the call
 * flags are shared with other classes, and outgoing calls are routed between VoIP and native
 * call-through.
 */
package com.elvalio.itelmobiledialer.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.media.MediaMessageStore;
import com.elvalio.itelmobiledialer.protocol.domain.DomainTask;
import com.elvalio.itelmobiledialer.service.fcm.ReveFirebaseMessagingService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.solution.SignallingSolution;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivityWithSMS;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactMap;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DialNumberUtils;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.itelmobiledialer.util.NetworkLogSharingManager;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import app.dialer.data.db.CallLogDatabase;
import app.dialer.data.db.CallThroughState;
import app.dialer.data.db.ChatMessage;
import app.dialer.data.video.VideoCallSupport;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DialerService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy. The static handler and helper methods reach the
     * live service through it, so it is null between one service's destruction and the next one's
     * creation.
     */
    public static DialerService instance;
    /**
     * Neither default is reassigned anywhere in this class.
     */
    public static DialerType dialerType = DialerType.EXPRESS_GOLD;
    public static Dialer dialer = Dialer.EXPRESS;
    public static String appVersion;
    /**
     * After ContactLoader has published contactMap and subscribedContacts, it wakes one thread
     * waiting on this lock.
     */
    public static Object contactsLock = new Object();
    /**
     * Keys are a number reduced to its digits and values are display names. ContactLoader replaces
     * the whole map, and volatile makes the new reference visible to other threads. Later,
     * alterContacts edits the same map in place. The map stays null until the first load finishes.
     */
    public static volatile ContactMap<String, String> contactMap;
    public static volatile List<String> subscribedContacts = new ArrayList<String>();

    protected SIPProvider sipProvider;
    /**
     * Only cleared here, in onDestroy. restartSipProvider reads it to decide whether a missing
     * network should stop a restart.
     */
    public static volatile boolean serviceActive;
    /**
     * callThrough clears this flag so that the native call it starts itself is not intercepted by
     * newOutgoingCallReceiver. That receiver then sets the flag back to true.
     */
    public static boolean outgoingAllowed = true;
    /**
     * Four worker threads for register requests and PIN checks, which must not run on the main
     * thread that commandReceiver is called on.
     */
    private ExecutorService executor;
    /** Runs send_unregister and start_registration one after the other, in the order they came. */
    private final ExecutorService registrationOrder = Executors.newSingleThreadExecutor();
    /**
     * The app's outgoingcall broadcast sets this flag. It lets the next NEW_OUTGOING_CALL pass
     * untouched, and newOutgoingCallReceiver clears it once that call has gone by.
     */
    private static boolean outgoingCallSkipped;

    public static boolean signupShown;
    /**
     * Mirrors the native phone state through CallStateListener: true while ringing or off-hook,
     * false when idle.
     */
    public static boolean callInProgress;
    /**
     * This class only reads the value. connectivityReceiver does nothing while it is -1, and other
     * checks compare it with fixed codes.
     */
    public static volatile int registrationState;
    /**
     * Runs on the background HandlerThread made in onCreate. Posted Runnables and ServiceHandler
     * messages run there one at a time, in the order they arrive.
     */
    private ServiceHandler handler = null;
    private final IBinder binder = new LocalBinder();
    /**
     * Cleared in onCreate; nothing in this class sets it to true.
     */
    public volatile boolean started = false;
    private CallStateListener phoneListener = new CallStateListener();
    private ProviderStarter providerStarter = new ProviderStarter();
    /**
     * Restarts this service with the stop_registration_and_unpublish extra. The alarm armed by
     * schedulePauseRegistration fires it, and screen-on cancels it.
     */
    private PendingIntent pauseIntent = null;
    private AlarmManager alarmManager = null;
    /**
     * Time of the last restart, or of the last ignored request, used for the 500 ms window in
     * restartSipProvider.
     */
    long lastRestartTime = 0;
    private String operatorName;
    private CallLogDatabase chatStore;
    private MediaMessageStore mediaManager;
    private NotificationHelper notificationManager;
    private SharedPreferences prefs;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock cpuWakeLock;
    /**
     * Set at the end of onStunProcessed. GET_REGISTRATION_STATUS replays onStunProcessed while
     * this is true, so a screen that asks late still gets the operator info and the stun-processed
     * broadcast.
     */
    boolean stunProcessed = false;
    /**
     * Registered for the app's own outgoingcall action. It only raises outgoingCallSkipped; the
     * native-call receiver consumes that flag.
     */
    BroadcastReceiver outgoingCallSuppressor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            outgoingCallSkipped = true;
        }
    };

    /**
     * Acts only when the local address really changes. It then starts two threads side by side: a
     * STUN task whose callback applies the result and resumes registration, and a thread that lets
     * the provider react to the new network when reconnectOnIpChange is set, creating the provider
     * first if none exists. There is no ordering between the two threads.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (i.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Wrapping the current address in a ByteArray lets equals compare it with the last
                // address the provider used.
                ByteArray newIp = new ByteArray(DialerUtils.getLocalIpAddress());
                Log.w("DialerService", "networkChangeReceiver: " + ("oldIP: " + SIPProvider.lastIp + " newIP: " + newIp));
                // An unchanged address does nothing. So does falling back to the loopback address,
                // which happens when there is no usable network, so the provider is not
                // reconnected without a route.
                if (!newIp.equals(SIPProvider.lastIp) && !newIp.toString().equals("127.0.0.1")) {
                    // While registrationState is -1, neither STUN nor the reconnect thread is
                    // started.
                    if (registrationState == -1) {
                        return;
                    }
                    Thread stunThread = new Thread(new StunTask(DialerService.this, result -> {
                        if (sipProvider != null) {
                            // Resets the provider's STUN retry counter because a fresh result has
                            // arrived.
                            sipProvider.stunAttempts = 0;
                            int port = StunTask.portOf(result);
                            // The stored STUN file name is "STUN_INFO_" plus the op code, plus "_"
                            // and the port when the port is nonzero. For example, op code "ab"
                            // with port 7000 gives "STUN_INFO_ab_7000", and port 0 gives
                            // "STUN_INFO_ab". The result is applied only if that file exists.
                            if (DialerUtils.fileExists(DialerService.this, "STUN_INFO_" + getOpCode() + (port == 0 ? "" : ("_" + port)))) {
                                sipProvider.setStunResult(StunTask.portOf(result));
                            }
                            // When registrationState is 103, the saved signalling solution is
                            // reapplied (sig_sol preference, 0 if never saved).
                            if (registrationState == 103) {
                                SignallingSolution.setSolution(getSigSolution());
                            }
                        }

                        // Runs even when no provider exists; resumeRegistration then does nothing.
                        resumeRegistration();
                    }));
                    stunThread.start();
                    new Thread(() -> {
                        try {
                            // restartSipProvider starts the provider on another thread and returns
                            // at once. The provider may therefore still be null on the next check,
                            // in which case onNetworkChanged is skipped.
                            if (SIPProvider.reconnectOnIpChange) {
                                if (sipProvider == null)
                                    restartSipProvider();
                                if (sipProvider != null)
                                    sipProvider.onNetworkChanged();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }).start();
                }
            }
        }

    };

    /**
     * Static, so it holds no reference to a service; each message reaches the current service
     * through instance. Codes 1 and 15 start a voice or video call, 2 opens SMS, 3 shows the IM
     * toast, 7 stops the service, 10 rejects, 11 starts registration, 13 and 14 force VoIP or
     * call-through, and 12 is dropped.
     */
    private static final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The number comes in msg.obj. The last argument 0 asks for voice; case 15
                    // passes 1 for video.
                    startCall(instance, (String) msg.obj, 0);
                    break;

                case 2:
                    startSms(instance, (String) msg.obj);
                    break;

                case 3:
                    showImToast(instance, (String) msg.obj);
                    break;

                case 7:
                    // instance is null once onDestroy has run, so a late stop message is ignored.
                    if (instance != null) {
                        instance.stopSelf();
                        Log.i("MobileDialer", "service stopped");
                    }
                    break;

                case 10:
                    rejectCall(instance);
                    break;

                case 11:
                    startRegistration(instance);
                    break;

                case 12:
                    // Consumed on purpose, so it never reaches the default branch.
                    break;

                case 13:
                    instance.callOverVoip((String) msg.obj);
                    break;

                case 14:
                    instance.callThrough((String) msg.obj);
                    break;

                case 15:
                    startCall(instance, (String) msg.obj, 1);
                    break;

                default:
                    // Unknown codes go to Handler's default handleMessage, which does nothing.
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onCreate() {
        this.started = false;
        // The STUN thread starts before prefs and handler exist. Its callback calls
        // onRegistrationChanged and then restartSipProvider, whose getOpCode creates prefs itself
        // if they are still null.
        new Thread(new StunTask(this, result -> onRegistrationChanged(result))).start();
        mediaManager = new MediaMessageStore(this);
        signupShown = false;
        this.notificationManager = NotificationHelper.getInstance(this);
        this.notificationManager.onCreateHelper(this);
        // Must be set before the database is fetched below, because that call is passed instance.
        DialerService.instance = this;
        // Each service gets its own pool; onDestroy shuts it down.
        executor = Executors.newFixedThreadPool(4);

        try {
            // If the package cannot be found, appVersion keeps its previous value, which is null
            // on the first start.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.chatStore = CallLogDatabase.getInstance(instance);

        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block. We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // The handler takes the new thread's looper, so all posts to it leave the main thread.
        handler = new ServiceHandler(thread.getLooper());

        prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // Loads the address book in the background. Code reading contactMap before it finishes
        // sees null.
        new ContactLoader().execute();
        this.alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Intent pauseServiceIntent = new Intent(this, DialerService.class);
        pauseServiceIntent.putExtra("stop_registration_and_unpublish", "");
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code, so an
        // alarm holding the old one can no longer fire; only this instance's pauseIntent is live.
        this.pauseIntent = PendingIntent.getService(this, 9478, pauseServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
                .listen(this.phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Screen commands come only through the local broadcast manager, on this one action.
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        // NEW_OUTGOING_CALL lets newOutgoingCallReceiver take over calls dialed in the native
        // dialer.
        this.registerReceiver(this.newOutgoingCallReceiver, new IntentFilter("android.intent.action.NEW_OUTGOING_CALL"));
        this.registerReceiver(this.outgoingCallSuppressor, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"));
        this.registerReceiver(this.shutdownReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
        IntentFilter pauseRegistrationFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        pauseRegistrationFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // A single receiver handles both screen actions: on cancels the pause alarm, off arms it.
        this.registerReceiver(this.screenReceiver, pauseRegistrationFilter);
        // true includes changes to any URI below the contacts URI, which feed the throttled sync
        // in contactsObserver.
        getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this.contactsObserver);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        try {
            // A partial wake lock with no timeout, held for the whole life of the service and
            // released in onDestroy.
            this.cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "service:");
            this.cpuWakeLock.acquire();
        } catch (Exception ex) {
            Log.e("MobileDialer", "CpuLock: ", ex);
        }

        try {
            WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Keeps Wi-Fi at full power for the life of the service; released in onDestroy.
            this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
            this.wifiLock.acquire();
        } catch (Exception ex) {
            Log.e("MobileDialer", "WifiLock: ", ex);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Load must finish before sync, so both run in order on one thread.
                chatStore.load();
                chatStore.sync();
            }
        }).start();

        // Video is enabled from the device check on each creation. On unsupported devices a long
        // toast explains this every time the service is created.
        if (VideoCallSupport.isSupported()) {
            VideoCallSupport.enabled = true;
            VideoCallSupport.init(prefs);
        } else {
            VideoCallSupport.enabled = false;
            Toast.makeText(this, R.string.video_calling_is_not_supported, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The local binder hands back this same object, so only code in this process can bind
        // usefully.
        return this.binder;
    }

    public class LocalBinder extends Binder {
        public DialerService getService() {
            return DialerService.this;
        }
    }

    /**
     * Two extras are handled by posting work to the handler thread. The screen is then checked,
     * and a screen that is off arms the pause alarm. START_STICKY has the system recreate the
     * service after killing it, with a null intent, which the first check allows for.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            // The alarm's own intent lands here. After pausing, the alarm is cancelled, so no
            // second pause is left pending from the same schedule.
            if (intent.hasExtra("stop_registration_and_unpublish"))
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i("DialerService", "PauseRegistration pausing registration now...");
                            DialerService.pauseRegistration(DialerService.this);
                            if (alarmManager != null)
                                alarmManager.cancel(pauseIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                });

            // A push message asks the service to refresh registration. A screen-dim wake lock is
            // held while the refresh is sent and the provider is resumed or restarted, and
            // released at the end.
            if (intent.hasExtra("got_push")) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GCM:");
                            wl.acquire();

                            // A refresh (requestRegistration(60), the same call as send_register)
                            // is sent only when STUN has produced a usable switch address and
                            // port.
                            if (sipProvider != null && !SIPProvider.getStunInfo().isSwitchIpIntAndPortInvalid()) {
                                Log.i("DialerService", "GOT_PUSH sending registration");
                                sipProvider.requestRegistration(60);
                            }

                            // A registered provider that was paused for the screen is resumed. A
                            // missing or inactive one is restarted. A registered, active, unpaused
                            // provider is left alone.
                            if (sipProvider != null && sipProvider.isRegistered() && sipProvider.isPausedForScreen()) {
                                Log.i("DialerService", "GOT_PUSH resuming registration");
                                sipProvider.resumeRegistration();
                            } else if (sipProvider == null || !sipProvider.isActive()) {
                                Log.i("DialerService", "GOT_PUSH restarting SIPProvider");
                                restartSipProvider();
                            }

                            wl.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                });

            }
        }

        // now check screen
        boolean isScreenOn;

        // The API 20 check counts the screen as on when any display is in a state other than
        // STATE_OFF.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // If you use API20 or more:
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

            isScreenOn = false;
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    isScreenOn = true;
                    break;
                }
            }
        } else {
            // If you use API19 or less:
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Older systems fall back to PowerManager.isScreenOn.
            isScreenOn = pm.isScreenOn();
        }

        // A service started while the screen is off pauses registration 180 s later, unless the
        // screen turns on first.
        if (!isScreenOn) {
            Log.d("DialerService", "Screen is off. scheduling PauseRegistration");
            schedulePauseRegistration();
        }

        return Service.START_STICKY;
    }

    /**
     * When the app's task is removed, registration is disabled and the service stops, so nothing
     * keeps running without the app.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        System.out.println("onTaskRemoved called");
        super.onTaskRemoved(rootIntent);
        this.shutdownSip();
        this.stopSelf();
    }


    @Override
    public void onDestroy() {
        RootActivity.isSplashShowing = true;
        serviceActive = false;

        // The helper is fetched again because it is a singleton, so the latest instance is the one
        // cancelled.
        this.notificationManager = NotificationHelper.getInstance(this);
        if (this.notificationManager != null) {
            this.notificationManager.cancelRunningCallNotification();
            this.notificationManager.cancelIncomingCallNotification();
        }

        // true also removes any foreground notification.
        stopForeground(true);
        // Cleared early, so messages handled after this point see null and skip their work.
        instance = null;
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(this.phoneListener, PhoneStateListener.LISTEN_NONE);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.commandReceiver);
        this.unregisterReceiver(this.connectivityReceiver);
        this.unregisterReceiver(this.newOutgoingCallReceiver);
        this.unregisterReceiver(this.shutdownReceiver);
        this.unregisterReceiver(this.outgoingCallSuppressor);
        this.unregisterReceiver(this.screenReceiver);
        getApplicationContext().getContentResolver().unregisterContentObserver(this.contactsObserver);

        // Each lock is released only if held, because creating or acquiring it may have failed in
        // onCreate.
        if (this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }

        if (this.cpuWakeLock != null && this.cpuWakeLock.isHeld()) {
            this.cpuWakeLock.release();
        }

        this.shutdownSip();
        // The worker threads and the handler's thread end with the service; onCreate makes new ones.
        executor.shutdown();
        registrationOrder.shutdown();
        // quitSafely still delivers messages that are already due but drops delayed ones, such as
        // a pending contact sync or a call-through start.
        handler.getLooper().quitSafely();
        super.onDestroy();
    }

    /**
     * Clears the provider's paused state first and then sends a register with 60. That is the
     * value send_register uses; send_unregister uses 0.
     */
    public void resumeRegistration() {
        if (this.sipProvider != null) {
            Log.w("DialerService", "resuming registration");
            this.sipProvider.resumeRegistration();
            this.sipProvider.requestRegistration(60);
        }
    }

    public void sendVideoAccept(int accept) {
        // The int goes out as text; for example, 1 is sent as "1".
        this.broadcastFromDialer("video_accept", "" + accept);
    }

    /**
     * Screen on cancels the pending pause alarm and then resumes or restarts the provider by the
     * same rule as a push. Screen off re-arms the 180 s pause.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (i.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d("DialerService", "Screen is ON: " + i.getAction());
                if (alarmManager != null) {
                    alarmManager.cancel(pauseIntent);
                }
                if (sipProvider != null && sipProvider.isRegistered() && sipProvider.isPausedForScreen()) {
                    Log.i("DialerService", "screenOnOffReceiver resuming registration");
                    sipProvider.resumeRegistration();
                } else if (sipProvider == null || !sipProvider.isActive()) {
                    Log.i("DialerService", "screenOnOffReceiver restarting SIPProvider");
                    restartSipProvider();
                }
            } else if (i.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d("DialerService", "Screen is OFF: " + i.getAction());
                schedulePauseRegistration();
            }
        }
    };

    /**
     * Runs on the main thread. Only the first matching key, in the order below, is handled, so an
     * intent carrying two command keys runs only the earlier one. Some commands call the provider
     * right away; blocking work is posted to the handler or to an executor.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle b = intent.getExtras();
            if (b == null) return;

            if (b.containsKey("requesttype")) {

                String type = b.getString("requesttype");
                if (type == null)
                    return;

                // Each request type is matched without regard to case and posted as its Runnable
                // to the handler thread: signup sends code 100, pinverification 101 and voicecall
                // 102.
                if (type.equalsIgnoreCase("signup")) {
                    handler.post(signupRunnable);
                } else if (type.equalsIgnoreCase("voicecall")) {
                    handler.post(voiceCallRunnable);
                } else if (type.equalsIgnoreCase("pinverification")) {
                    handler.post(pinRunnable);
                }

            } else if (b.containsKey("shownumber")) {
                String number = b.getString("shownumber");
                updateNumber(number);
            } else if (b.containsKey("startcall")) {
                String number = b.getString("startcall");
                startCall(DialerService.this, number, 0);
            } else if (b.containsKey("startvideocall")) {
                String number = b.getString("startvideocall");
                startCall(DialerService.this, number, 1);
            } else if (b.containsKey("callivr")) {
                // IVR, voicemail and support calls are placed only when STUN has supplied that
                // extension; an empty one makes the command do nothing.
                if (SIPProvider.getStunInfo().IVR_EXTENSION.length != 0) {
                    String number = SIPProvider.getStunInfo().IVR_EXTENSION.toString();
                    startCall(DialerService.this, number, 0);
                }
            } else if (b.containsKey("callvoicemail")) {
                if (SIPProvider.getStunInfo().VOICE_MAIL_EXTENSION.length != 0) {
                    String number = SIPProvider.getStunInfo().VOICE_MAIL_EXTENSION.toString();
                    startCall(DialerService.this, number, 0);
                }
            } else if (b.containsKey("callsupport")) {
                if (SIPProvider.getStunInfo().SUPPORT_EXTENSION.length != 0) {
                    String number = SIPProvider.getStunInfo().SUPPORT_EXTENSION.toString();
                    startCall(DialerService.this, number, 0);
                }
            } else if (b.containsKey("acceptcall")) {
                // Accepting an incoming call passes an empty number. placeCall treats empty as an
                // accept and routes it to VoIP with the mode saved when the call came in.
                startCall(DialerService.this, "", sipProvider.pendingCallMode);
            } else if (b.containsKey("rejectcall")) {
                rejectCall(DialerService.this);

            } else if (b.containsKey("sendsms")) {
                String[] recipients = b.getStringArray("to1");
                String composed = b.getString("compose");
                // Without a provider or registration, the SMS is dropped without notice. Otherwise
                // each recipient is turned into a call number using the username and sent
                // separately.
                if (sipProvider != null) {
                    if (SIPProvider.registered)
                        if (recipients != null)
                            for (int i = 0; i < recipients.length; i++) {
                                sipProvider.sendSms(DialerUtils.toCallNumber(recipients[i], getUsername()), composed);
                            }
                }
            } else if (b.containsKey("startsms")) {
                String num = b.getString("startsms");
                startSms(DialerService.this, num);
            } else if (b.containsKey("creategroup")) {
                String[] members = b.getStringArray("creategroup");
                // The first two array elements are passed to createGroup.
                sipProvider.createGroup(members[0], members[1]);
            } else if (b.containsKey("startims")) {
                String num = b.getString("startims");
                showImToast(DialerService.this, num);
            } else if (b.containsKey("outgoingmessage")) {
                String[] data = b.getStringArray("outgoingmessage");
                // A null array or an empty first element turns the command into a no-op (the empty
                // statement). Otherwise the second element is sent as a one-to-one message,
                // because the last argument is false.
                if (data == null || data[0] == null || data[0].length() == 0) ;
                else
                    sipProvider.sendGroupMessage(data[0], data[1], false);

            } else if (b.containsKey("outgoinggroupmessage")) {
                String[] data = b.getStringArray("outgoinggroupmessage");
                // Same checks as outgoingmessage, but true marks the message as a group message.
                if (data == null || data[0] == null || data[0].length() == 0) ;
                else
                    sipProvider.sendGroupMessage(data[0], data[1], true);

            } else if (b.containsKey("changegroupname")) {
                String[] members = b.getStringArray("changegroupname");
                if (members == null || members[0] == null || members[0].length() == 0) ;
                else
                    sipProvider.changeGroupName(members[0], members[1]);

            } else if (b.containsKey("addgroupmember")) {

                String[] members = b.getStringArray("addgroupmember");
                if (members == null || members[0] == null || members[0].length() == 0) ;
                else
                    sipProvider.addGroupMember(members[0], members[1]);

            } else if (b.containsKey("removegroupmember")) {

                String[] data = b.getStringArray("removegroupmember");
                if (data == null || data[0] == null || data[0].length() == 0) ;
                else
                    sipProvider.removeGroupMember(data[0], data[1]);
            } else if (b.containsKey("leavegroup")) {
                String groupId = b.getString("leavegroup");
                // Leaving a group removes the user's own name from its members.
                sipProvider.removeGroupMember(groupId, getUsername());
            } else if (b.containsKey("changestatus")) {
                // Presence is sent only while registered; presenceRunnable reads the saved status
                // and note.
                if (DialerService.this.sipProvider != null && SIPProvider.registered) {
                    DialerService.this.handler.post(DialerService.this.presenceRunnable);
                }

            } else if (b.containsKey("get_rate_duration")) {
                String number = b.getString("get_rate_duration");
                // A null number is ignored. requestRateDuration also does nothing when rates are
                // disabled.
                if (number != null)
                    requestRateDuration(number);
            } else if (b.containsKey("from_call")) {
                String callString = b.getString("from_call");
                // In-call controls from the call screen. accept and reject behave like acceptcall
                // and rejectcall, and the others switch audio routing, mute or sound on the
                // provider.
                if ("accept".equals(callString)) {
                    startCall(DialerService.this, "", sipProvider.pendingCallMode);
                } else if ("reject".equals(callString)) {
                    rejectCall(DialerService.this);
                } else if ("start_bluetooth".equals(callString)) {
                    sipProvider.audioRouter.startBluetooth();
                } else if ("stop_bluetooth".equals(callString)) {
                    sipProvider.audioRouter.stopBluetooth();
                } else if ("start_speaker".equals(callString)) {
                    sipProvider.audioRouter.startSpeaker();
                } else if ("stop_speaker".equals(callString)) {
                    sipProvider.audioRouter.stopSpeaker();
                } else if ("start_mute".equals(callString)) {
                    sipProvider.callAudio.startMute();
                } else if ("stop_mute".equals(callString)) {
                    sipProvider.callAudio.stopMute();
                } else if ("start_sound".equals(callString)) {
                    sipProvider.audioRouter.startSound();
                } else if ("stop_sound".equals(callString)) {
                    sipProvider.audioRouter.stopSound();
                }
            } else if (b.containsKey("send_dtmf")) {
                String digit = b.getString("send_dtmf");
                // Only the first character is sent; for example, "12" sends '1'.
                sipProvider.callAudio.sendDtmf(digit.charAt(0));
                Log.d("DTMF", "digit Service: " + digit.charAt(0));
            } else if (b.containsKey("restart_sip_provider")) {
                restartSipProvider();
            } else if (b.containsKey("start_registration")) {
                // after the executor's pending (un)register, so a send_unregister sent just before cannot undo it
                registrationOrder.execute(() -> startRegistration(DialerService.this));
            } else if (b.containsKey("pauseRegistrationAndSendStunRequest")) {
                // Pausing sleeps 750 ms in total and then stops the service, so it runs on its own
                // thread instead of the main one.
                pauseRegistrationAsync(DialerService.this);
            } else if (b.containsKey("send_register")) {
                // Runs on the shared pool, not registrationOrder, so it is not ordered against
                // send_unregister or start_registration.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (sipProvider != null) {
                            sipProvider.requestRegistration(60);
                        }
                    }
                });

            } else if (b.containsKey("send_unregister")) {
                // Shares the single-thread queue with start_registration, so whichever of the two
                // arrives first runs first.
                registrationOrder.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (sipProvider != null) {
                            sipProvider.requestRegistration(0);
                        }
                    }
                });
            } else if (b.containsKey("GET_REGISTRATION_STATUS")) {
                // Answers a screen's status query. Balance is sent only while registered (prefix,
                // amount and currency) and is empty otherwise. The status text is registered, then
                // invalid login if the login was refused, and registering in any other case.
                String balance = "";
                if (SIPProvider.registered)
                    balance = getString(R.string.balance_colon) + SIPProvider.balanceAmount + " " + SIPProvider.balanceCurrency;
                DialerService.this.updateBalance(balance);
                DialerService.this.updateRegistrationImage(SIPProvider.registered);
                DialerService.this.updateDisplayStatus(SIPProvider.registered ? getString(R.string.registered)
                        : SIPProvider.loginRefused ? getString(R.string.invalid_login) : getString(R.string.registering));

                if (DialerService.this.stunProcessed) {
                    DialerService.this.onStunProcessed();
                }
            } else if (b.containsKey("CHECK_PIN_VALIDITY")) {
                String pin = b.getString("PIN");
                String pass = b.getString("pass");
                // The check waits for the switch's answer, so it runs off the main thread.
                executor.execute(() -> {
                    if (sipProvider != null) {
                        sipProvider.checkPinValidity(pin, pass);
                    }
                });
            }

        }
    };
    /**
     * Code 100 with no argument, for signup.
     */
    Runnable signupRunnable = new Runnable() {
        @Override
        public void run() {
            sipProvider.sendRequest(100, null);
        }
    };

    Runnable pinRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends the PIN saved by onSignupPinReceived, or an empty string if none was saved.
            sipProvider.sendRequest(101, prefs.getString("TEMP_PIN", ""));
        }
    };

    Runnable voiceCallRunnable = new Runnable() {
        @Override
        public void run() {
            sipProvider.sendRequest(102, null);
        }
    };

    /**
     * Status defaults to available. An empty note is replaced by a label for the three known
     * statuses; for example, status "away" with note "" sends "Away". Any other status keeps the
     * empty note.
     */
    Runnable presenceRunnable = new Runnable() {
        @Override
        public void run() {
            String status = prefs.getString("presence_status", "available");
            String note = prefs.getString("presence_note", "");
            if (note.length() == 0) {
                switch (status) {
                    case "available":
                        note = "Available";
                        break;

                    case "away":
                        note = "Away";
                        break;

                    case "busy":
                        note = "Busy";
                        break;
                }
            }

            sipProvider.setPresence(status, note);
        }
    };

    /**
     * Each helper below sends one string extra under the given key on its own action through the
     * local broadcast manager, so only receivers in this process get it.
     */
    private void sendDialpadBroadcast(String action, String txt) {
        final Intent i = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        i.putExtra(action, txt);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void sendSignupIntent(String action, String txt) {
        final Intent i = new Intent("com.elvalio.itelmobiledialer.signupintent");
        i.putExtra(action, txt);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void sendSplashIntent(String action, String txt) {
        final Intent i = new Intent("splash_intent");
        i.putExtra(action, txt);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void broadcastFromDialer(String action, String txt) {
        final Intent i = new Intent("com.elvalio.dialer.broadcastfromdialer");
        i.putExtra(action, txt);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void sendMessageIntent(String action, String txt) {
        final Intent i = new Intent("com.elvalio.itelmobiledialer.messageintent");
        i.putExtra(action, txt);
        LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(i);
    }

    /**
     * Creates the provider once and reuses it on later restarts, calling startProvider each time.
     * It runs on the thread started by restartSipProvider.
     */
    public class ProviderStarter implements Runnable {
        @Override
        public void run() {
            if (sipProvider == null)
                sipProvider = new SIPProvider(DialerService.this);

            sipProvider.startProvider();
        }
    }

    public void initMedia() {
        mediaManager.init();
    }

    /**
     * These six callbacks do nothing.
     */
    public void onEventY() {
    }

    public void onEventD() {
    }

    public void onEventA() {
    }

    public void onEventZ() {
    }

    public void onEventH() {
    }

    public void onEventB() {
    }


    public byte[] getIvrBytes() {
        // Encodes the saved IVR text with the platform's default charset; it is empty when nothing
        // is saved.
        return this.prefs.getString("ivr", "").getBytes();
    }

    public Message obtainMessage() {

        // The message is bound to the handler thread, so postMessage delivers it to
        // ServiceHandler.
        return this.handler.obtainMessage();
    }

    public void postMessage(Message m, Runnable r) {
        // ServiceHandler then acts on m.what.
        this.handler.sendMessage(m);
    }

    public int getSigSolution() {
        // 0 when no solution has been saved; saveSigSolution writes it.
        return this.prefs.getInt("sig_sol", 0);
    }

    public String getSignallingDomain() {
        String s = "";
        // Also reloads the MX flag saved together with the domain by saveSignallingDomain. A
        // missing domain falls back to the first domain from STUN, or "" when STUN has none. Any
        // exception, for example a value stored under another type, gives the same fallback.
        try {
            SIPProvider.signallingDomainMx = this.prefs.getBoolean("sig_domain_dns_type_mx", false);
            s = this.prefs.getString("sig_domain", SIPProvider.getStunInfo().duSignallingDomain.size() > 0 ? SIPProvider.getStunInfo().duSignallingDomain.get(0) : "");
        } catch (Exception e) {
            e.printStackTrace();
            s = SIPProvider.getStunInfo().duSignallingDomain.size() > 0 ? SIPProvider.getStunInfo().duSignallingDomain.get(0) : "";
        }
        return s;
    }

    public String getUsername() {
        return this.prefs.getString("username", "");
    }

    public String getPhone() {
        return this.prefs.getString("phone", "");
    }

    public String getPassword() {
        return this.prefs.getString("password", "");
    }

    public String getStoredUsername() {
        return this.prefs.getString("username", "");
    }

    public String getPrimaryOpCode() {
        // Read from resources, not from prefs, unlike getOpCode.
        return getString(R.string.primary_opcode);
    }

    public String getSwitchIp() {
        return this.prefs.getString("switch_ip", "0.0.0.0");
    }

    public int getSwitchPort() {
        // The port is stored as text and parsed here; a value that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(this.prefs.getString("switch_port", "0"));
    }

    public void setAccess(String access) {
        // Written once: a non-empty stored value is never overwritten.
        String a = this.prefs.getString("access", "");
        if (a.length() == 0) {
            this.prefs.edit().putString("access", access).commit();
        }

    }

    public int getVersionCode() {
        return this.prefs.getInt("version_code", 0);
    }

    public void saveVersionCode() {
        // Stores a fixed code; getVersionCode returns 0 until this has run.
        this.prefs.edit().putInt("version_code", 4010047).commit();
    }

    public String getOpCode() {
        // prefs may still be null when the STUN callback started early in onCreate gets here, so
        // it is created on demand.
        if (this.prefs == null) {
            this.prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        }
        return this.prefs.getString("op_code", "");
    }

    public void requestRateDuration(final String number) {
        // Nothing is requested when rates are disabled; the request itself runs on the handler
        // thread.
        if (!SIPProvider.rateEnabled)
            return;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                sipProvider.requestRate(number);
            }
        });
    }

    /**
     * Called once STUN has been handled. Missing credentials open signup, but only before signup
     * has been shown once in this service instance. The activity starts only when STUN allows
     * auto-provisioning and VoIP, and the SMS variant is used when signup numbers exist. In every
     * missing-credential case the provider is paused. Operator info and the stun-processed
     * broadcast are then sent, and the call is marked processed for later replay.
     */
    public void onStunProcessed() {
        String username = getUsername();
        String password = getPassword();
        prefs.getString("access", "");
        boolean signupNeeded = false;
        if ((username == null || username.length() == 0 || password == null || password.length() == 0) && !signupShown) {
            if (SIPProvider.getStunInfo().AUTO_PROVISION && SIPProvider.getStunInfo().VOIP) {
                Intent intent;
                if (SIPProvider.getStunInfo().signupNumbers.size() > 0) {
                    intent = new Intent(this, SignupActivityWithSMS.class);
                } else {
                    intent = new Intent(this, SignupActivity.class);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            signupShown = true;
            signupNeeded = true;
        }
        if (signupNeeded) {
            sipProvider.pause();
        }
        sendOperatorInfo();
        broadcastFromDialer("broadcast_message_stun_processed", "");
        stunProcessed = true;
    }

    public void onSignupSuccess() {
        // The PIN received during signup becomes the stored password.
        final String password = this.prefs.getString("TEMP_PIN", "");
        this.prefs.edit().putString("password", password).commit();
        this.sendSignupIntent("requesttype", "success");
    }

    public void onSignupUnsuccessful() {
        this.sendSignupIntent("requesttype", "unsuccessful");
    }

    public void onSignupFailed(String message) {
        this.sendSignupIntent("requesttype", "failed");
    }

    public void onSignupPinReceived(String displayName, String mobileNo, String password) {
        Log.d("DialerService", "onSignupPinReceived: USER: " + displayName + " PHONE: " + mobileNo);
        // Username and phone are stored only when a display name came back; the PIN is always
        // stored.
        if (displayName != null && displayName.length() != 0) {
            this.prefs.edit().putString("username", displayName).commit();
            this.prefs.edit().putString("phone", mobileNo).commit();
        }
        this.prefs.edit().putString("TEMP_PIN", password).commit();
        this.sendSignupIntent("requesttype", "pin_received");
    }

    public void onPinValidityChecked(String username, String password, boolean valid) {
        // The result goes out at once on the caller's thread, while the toasts and credential save
        // run on the handler thread. New credentials are saved only when the PIN is valid and
        // belongs to a different username; a valid PIN for the same user shows nothing.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.recharge");
        intent.putExtra("CHECK_PIN_VALIDITY", valid);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        handler.post(() -> {
            if (valid) {
                if (!getUsername().equals(username)) {
                    Toast.makeText(this, "Your pin is successfully changed.", Toast.LENGTH_LONG).show();
                    prefs.edit().putString("username", username).putString("password", password).commit();
                }
            } else {
                Toast.makeText(this, "Pin information is not valid. Please check.", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void stopDialogue() {
        this.broadcastFromDialer("stop_dialogue", "");
    }

    public void showCallStatus(String number, String status) {
        this.broadcastFromDialer("display_status", status);
        // Compares the status with localized strings. At progressing or connected, the incoming
        // notification is replaced by the running-call notification.
        if (status.equals(getString(R.string.call_progressing)) || status.equals(getString(R.string.connected))) {
            this.notificationManager = NotificationHelper.getInstance(this);
            this.notificationManager.cancelIncomingCallNotification();
            this.notificationManager.showRunningCallNotification(number);
        }
    }

    public void clearNumber() {
        // Uses the same key as updateNumber with empty text, which clears the shown number.
        this.sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_number", "");
    }

    public void updateNumber(String number) {
        this.sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_number", number);
    }

    public void updateDisplayDuration(String duration) {
        this.broadcastFromDialer("display_duration", duration);
    }

    public void updateDisplayStatus(String status) {
        this.sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_display_status", status);
    }

    public void updateInfo(String info) {
        this.sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_info", info);
    }

    /**
     * Maps status codes 1 to 27 to localized strings, and any other code to "". For example,
     * pauseRegistration passes 2 and gets the unregistered text.
     */
    public String getStatusText(int status) {
        switch (status) {
            case 1:
                return getString(R.string.registering);
            case 2:
                return getString(R.string.unregistered);
            case 3:
                return getString(R.string.registered);
            case 4:
                return getString(R.string.connected);
            case 5:
                return getString(R.string.invalid_code);
            case 6:
                return getString(R.string.incoming_call);
            case 7:
                return getString(R.string.invalid_login);
            case 8:
                return getString(R.string.call_progressing);
            case 9:
                return getString(R.string.group_has_been_created);
            case 10:
                return getString(R.string.someone_has_added_you_to_this_group);
            case 11:
                return getString(R.string.you_have_left_the_group);
            case 12:
                return getString(R.string.someone_has_added_someone_to_group);
            case 13:
                return getString(R.string.you_have_changed_group_name);
            case 14:
                return getString(R.string.someone_has_changed_group_name);
            case 15:
                return getString(R.string.you_have_added_someone_to_this_group);
            case 16:
                return getString(R.string.someone_has_removed_you_from_the_group);
            case 17:
                return getString(R.string.you_left_the_group);
            case 18:
                return getString(R.string.someone_left_group);
            case 19:
                return getString(R.string.you_have_removed_someone_from_group);
            case 20:
                return getString(R.string.someone_has_removed_someone_from_the_group);
            case 21:
                return getString(R.string.balance_colon);
            case 22:
                return getString(R.string.opcode);
            case 23:
                return getString(R.string.someone_has_added_someone_to_group_notification);
            case 24:
                return getString(R.string.someone_has_removed_you_from_the_group_notification);
            case 25:
                return getString(R.string.someone_left_group_notification);
            case 26:
                return getString(R.string.someone_has_removed_someone_from_the_group_notification);
            case 27:
                return getString(R.string.initializing);
            default:
                return "";
        }
    }

    public void sendOperatorInfo() {
        Intent i = new Intent("splash_intent");
        i.putExtra("operator_name", this.operatorName);
        // The website extra is always null.
        i.putExtra("operator_website", (String) null);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
        // The name is also kept so that later sendOperatorInfo calls repeat it to the splash
        // screen.
        this.sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_operator_name", operatorName);
    }

    public void updateOperatorWebsite() {
        this.sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_operator_website", "");
    }

    public void updateBalance(String balance) {
        // Text without the localized prefix gets it and the currency if one is set; an empty
        // input becomes the prefix alone.
        if (!balance.contains(getString(R.string.balance_colon))) {
            balance = this.getString(R.string.balance_colon) + balance;

            if (!TextUtils.isEmpty(SIPProvider.balanceCurrency)) {
                balance += " " + SIPProvider.balanceCurrency;
            }
        }

        // For example, "12.50" with currency "USD" goes out as the prefix followed by "12.50 USD".
        // Text that already contains the prefix is sent unchanged.
        this.sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_balance", balance);
        Log.d("DialerService", "called update blance: " + balance);
    }

    public void updateRateDuration(String rate) {
        this.sendDialpadBroadcast("rate_duration", rate);
    }

    public void updatePresence(String id, int status, String note) {
        // The chat store is updated before screens are told to refresh, so they read the new
        // status.
        chatStore.updateStatus(id, status, note);
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("changestatus", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void sendSmsAck() {
        this.sendSignupIntent("requesttype", "sms_ack");
    }

    public void notifyGroupJoined(String groupId) {
        this.sendMessageIntent("group_joined", groupId);
    }

    public void notifyGroupLeft(String groupId) {
        this.sendMessageIntent("group_left", groupId);
    }

    public void notifyGroupNameUpdated(String groupId) {
        this.sendMessageIntent("update_group_name", groupId);
    }

    public void notifyGroupMembersUpdated(String groupId) {
        this.sendMessageIntent("update_group_members", groupId);
    }

    public void onGroupInfoUpdated(String groupId, String ownerId, String members, String groupName, int msgCount, int unreadMsgs) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        // Screens are told the owner id that changed, and the store is updated under the same id.
        intent.putExtra("update_group_info", ownerId);
        LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);
        chatStore.updateGroupInfo(ownerId, members, groupName, msgCount, unreadMsgs);
    }

    public void onGroupCreated(String from, String to, String owner, String groupId, String members, int msgCount) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("com.elvalio.itelmobiledialer.message.group_created", owner);
        LocalBroadcastManager.getInstance(DialerService.this).sendBroadcast(intent);

        // The group is stored first, then a notice and a notification are added. When the user
        // created the group, a plain notice is used. Otherwise the creator's id is replaced by the
        // address book name when one exists, and the text names them.
        chatStore.addGroup(owner, groupId, members, msgCount);
        if (from.equals(getUsername())) {
            chatStore.addGroupNotice(to, owner, getString(R.string.a_group_has_been_created));
            showNotification(from, getString(R.string.a_group_has_been_created));
        } else {
            String name = ContactUtils.getContactDisplayName(this, from);
            if (name != null)
                from = name;

            String notice = String.format(getString(R.string.someone_has_added_you_to_this_group), from);
            chatStore.addGroupNotice(to, owner, notice);
            showNotification(from, String.format(getString(R.string.someone_has_added_you_to_the_group), from, groupId));
        }
    }

    public void handleIncomingMessage(String user, com.elvalio.itelmobiledialer.newMessaging.Message m) {
        // A message for a group not yet stored creates it from the message's own name and members,
        // and the provider is asked to add the group notice.
        if (m.getGroupId().length() != 0 && !chatStore.hasGroup(m.getGroupId())) {
            m.getCallID();
            this.chatStore.addGroup(m.getGroupId(), m.getGroupName(), m.getGroupMembers(), 0);
            sipProvider.addGroupNotice(m.getGroupId());
        }

        // Stored as received and read: direction 1, status 200, unread 0. One-to-one and group
        // messages go to different tables, chosen by whether a group id is present.
        ChatMessage msg = new ChatMessage();
        msg.content = m.getMsgContent().toString();
        msg.sender = m.getFromUser().toString();
        msg.status = 200;
        msg.timestamp = m.getTimeStamp();
        msg.direction = 1;
        msg.groupOwner = m.getGroupId();
        msg.unread = 0;
        msg.receiver = user;

        if (m.getGroupId().length() == 0) {
            chatStore.saveMessage(msg);
        } else {
            chatStore.saveGroupMessage(msg);
        }

        sendSplashIntent("show_tab_notification", "");

        // A new updater for each message, so a second message before the post runs keeps both.
        this.notificationUpdater = new GroupMessageUpdater();
        this.notificationUpdater.sender = msg.sender;
        this.notificationUpdater.content = msg.content;
        this.notificationUpdater.groupOwner = msg.groupOwner;

        this.handler.post(this.notificationUpdater);
    }

    public void saveMessage(com.elvalio.itelmobiledialer.newMessaging.Message m, String text) {
        // The local copy of a sent message: direction 0, status -1, receiver taken from the
        // message's call id.
        ChatMessage msg = new ChatMessage();
        msg.content = text;
        msg.sender = m.getUser();
        msg.timestamp = m.getTimeStamp();
        msg.direction = 0;
        msg.unread = 1;
        msg.status = -1;
        msg.receiver = m.getCallID();
        msg.groupOwner = m.getGroupId();

        if (m.getGroupId().length() != 0) {
            chatStore.saveGroupMessage(msg);
        } else {
            chatStore.saveMessage(msg);
        }
    }

    /** Engine results for the user (SmsSender's SMS outcome). */
    public void showMessage(String message) {
        showToast(message);
    }

    public void showToast(final String message) {
        // The toast is posted to the handler thread, so callers on any thread can use it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DialerService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Replaced for each incoming message in handleIncomingMessage.
     */
    GroupMessageUpdater notificationUpdater = new GroupMessageUpdater();

    public void saveSignallingDomain(String signallingDomain) {
        // The domain and its MX flag are saved together, matching how getSignallingDomain reads
        // them.
        this.prefs.edit().putString("sig_domain", signallingDomain).putBoolean("sig_domain_dns_type_mx", SIPProvider.signallingDomainMx).commit();
    }

    public void saveSigSolution(int solution) {
        this.prefs.edit().putInt("sig_sol", solution).commit();
    }

    public void setMediaMuted(boolean muted) {
        this.mediaManager.setMuted(muted);
    }


    /**
     * Clears call notifications and tells screens the call ended. If the push service's running
     * flag is set, it is cleared and the service stops, so a service started for a pushed call
     * ends with that call.
     */
    public void onCallFinished() {

        this.notificationManager = NotificationHelper.getInstance(this);
        if (this.notificationManager != null) {
            this.notificationManager.cancelRunningCallNotification();
            this.notificationManager.cancelIncomingCallNotification();
        }
        broadcastFromDialer("call_finish", "Call End");
        if (ReveFirebaseMessagingService.isRunning) {
            ReveFirebaseMessagingService.isRunning = false;
            DialerService.instance.stopSelf();
        }
    }

    public void openCallFrame(String direction, String num) {
        Intent callFrame = new Intent(this, CallFrameGUIActivity.class);
        callFrame.putExtra("from_dialer", direction);
        callFrame.putExtra("number", num);
        callFrame.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        callFrame.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // homekeyexit is cleared before the call screen opens.
        this.prefs.edit().putBoolean("homekeyexit", false).commit();
        this.startActivity(callFrame);

        // Incoming calls show the incoming notification. Outgoing calls replace any incoming one
        // with the running-call notification.
        if (direction.equals("incoming")) {
            this.notificationManager = NotificationHelper.getInstance(this);
            this.notificationManager.showIncomingCallNotification(num);

        } else {
            this.notificationManager = NotificationHelper.getInstance(this);
            this.notificationManager.cancelIncomingCallNotification();
            notificationManager.showRunningCallNotification(num);
        }

    }

    public void updateRegistrationImage(boolean status) {
        // status = true if registered
        Intent updateDisplay = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        updateDisplay.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateDisplay);
    }

    public String getGcmRegistrationId() {
        return prefs.getString("gcm_registration_id", "");
    }

    public void onContactChanged(String userId) {
        // Empty ids and the user's own id are not added as contacts.
        if (userId.length() > 0 && !userId.equals(getUsername()))
            chatStore.addContact(userId);
    }

    /**
     * Any earlier alarm is cancelled first, so repeated screen-offs push the pause out to 180 s (3
     * minutes) after the latest one. setExact is used from KitKat on because plain set may be
     * deferred there.
     */
    public void schedulePauseRegistration() {
        if (alarmManager != null) {
            alarmManager.cancel(pauseIntent);
            Log.d("AlarmManager", "Registration cancelled");
        }
        if (alarmManager != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 180000L, DialerService.this.pauseIntent);
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 180000L, DialerService.this.pauseIntent);
            }
            Log.d("DialerService", "PauseRegistration scheduled");
        }
    }

    public void checkCallLimit(String response) {
        ByteArray message = new ByteArray(response);
        ByteArray reason = new ByteArray(300);
        // iTelStrstr gives the match position, so a match at position 0 is treated as absent. When
        // "Reason: " is found, the text after "text=" is taken; otherwise the text after "RSN=" is
        // taken, up to the carriage return and at most 300 bytes. A reason containing "call
        // limit", in any letter case, opens the call-limit dialog with quotes removed.
        if (message.iTelStrstr("Reason: ") > 0) {
            message.getStrValueUptoSlashR("text=", reason, 300);
        } else if (message.iTelStrstr("RSN=") > 0) {
            message.getStrValueUptoSlashR("RSN=", reason, 300);
        }
        if (reason.toString().toLowerCase().contains("call limit")) {
            Intent i = new Intent();
            i.setClass(this, DialogActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.CALL_LIMIT_EXCEED);
            i.putExtra("KEY_DIALOG_MESSAGE", reason.toString().replace("\"", ""));
            startActivity(i);
        }
    }

    private void callOverVoip(final String number) {
        Log.i("MobileDialer", number);
        // The call runs on a new thread because callOverIp blocks.
        new Thread() {
            @Override
            public void run() {
                if (DialerService.this.sipProvider != null) {
                    DialerService.this.sipProvider.callOverIp(new ByteArray(number));
                }
            }
        }.start();

        // The call frame opens without waiting for the call thread; an accept (empty number) has
        // its frame open already.
        if (this.sipProvider != null && number.length() > 0)
            openCallFrame("outgoing", number);
    }

    private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On device shutdown, chats are saved and registration is disabled.
            DialerService.this.shutdownSip();
        }
    };

    private void shutdownSip() {
        // The call log is reset and saved on the caller's thread; only disabling registration runs
        // on a separate thread.
        CallLogDatabase.getInstance(this).reset();
        CallLogDatabase.getInstance(this).save();
        new Thread() {
            @Override
            public void run() {
                if (sipProvider != null) {
                    sipProvider.setRegistrationEnabled(false);
                }
            }
        }.start();

    }

    public void resetText() {
        this.sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.reset_text", "");
    }

    /**
     * Synchronized so that the time checks and the start happen as one step across threads. With
     * no network, and with serviceActive not set, the splash screen is told instead. Requests less
     * than 500 ms apart are dropped. The drop also moves lastRestartTime: calls at 0, 300 and 700
     * ms start only the first, and steady calls closer than 500 ms never restart. An op code
     * shorter than 2 characters makes the splash screen ask for the operator.
     */
    protected synchronized void restartSipProvider() {
        if (!serviceActive && !DialerUtils.isNetworkAvailable(this)) {
            sendSplashIntent("newtork_unavialble", "");
            return;
        }
        // ignore restarts that follow each other within 500 ms
        if (System.currentTimeMillis() - lastRestartTime < 500L) {
            lastRestartTime = System.currentTimeMillis();
            return;
        }
        if (getOpCode().length() < 2) {
            sendSplashIntent("get_operator", "");
            return;
        }
        lastRestartTime = System.currentTimeMillis();
        new Thread(providerStarter).start();
    }

    public void onRegistrationChanged(int status) {
        restartSipProvider();
        // In registration states 104 and 107 with network log sharing off, the domain is refreshed
        // for the odd values 1, 3, 5, 7 and 9 of the random number mod 10, so 5 of 10 outcomes.
        if ((registrationState == 104 || registrationState == 107) && !NetworkLogSharingManager.isEnabled()) {
            // refresh the signalling domain for odd random values, about every second time
            int i = DialerUtils.randomNonNegativeInt();
            i %= 10;
            if (i == 1 || i == 3 || i == 5 || i == 7 || i == 9) {
                new Thread(new DomainTask()).start();
            }
        }
        if (SIPProvider.isNetworkLogEnabled() && (registrationState == 102 || registrationState == 103
                || registrationState == 105 || registrationState == 106)) {
            NetworkLogSharingManager.isEnabled();
        }
    }

    /**
     * The call mode is 0 when there is no provider. vdo is saved as the pending mode before
     * routing. Mode 0 routes now, mode 1 waits for registration on its own thread, and any other
     * mode does nothing.
     */
    static void startCall(DialerService d, String number, int vdo) {
        try {
            int cmode = 0;
            if (d.sipProvider != null) {
                cmode = d.sipProvider.getCallMode();
                d.sipProvider.pendingCallMode = vdo;
            }
            switch (cmode) {
                case 0:
                    d.placeCall(number);
                    break;

                case 1:
                    new RegistrationWaitThread(d, number).start();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void placeCall(String sipNumber) {
        // Without call-through, VoIP is used only when the network is up and VOIP is on.
        // An empty number accepts the ringing VoIP call, whatever the routing.
        if (sipNumber.length() == 0 || (DialerUtils.isNetworkAvailable(this) && !SIPProvider.getStunInfo().CALLTHROUGH && SIPProvider.getStunInfo().VOIP)) {
            this.callOverVoip(sipNumber);
        } else if (SIPProvider.getStunInfo().CALLTHROUGH) {
            // Call-through is used when the provider exists but is not registered, or when there
            // is no network. A missing provider with a working network falls to the preference
            // checks.
            if ((sipProvider != null && !SIPProvider.registered) || !DialerUtils.isNetworkAvailable(this)) {
                this.callThrough(sipNumber);
            } else {
                // Wi-Fi is checked before mobile data, each against its saved preference (default
                // VoIP). For example, with Wi-Fi on and the preference set to call-through,
                // callThrough runs. If no branch matches, no call is placed.
                if (DialerUtils.isWifiConnected(this) && this.prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_voip) {
                    this.callOverVoip(sipNumber);
                } else if (DialerUtils.isWifiConnected(this) && this.prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_call_through) {
                    this.callThrough(sipNumber);
                } else if (DialerUtils.isMobileDataConnected(this) && this.prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_voip) {
                    this.callOverVoip(sipNumber);
                } else if (DialerUtils.isMobileDataConnected(this) && this.prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_call_through) {
                    this.callThrough(sipNumber);
                }
            }

        }
    }

    private void callThrough(final String number) {
        if (!SIPProvider.getStunInfo().CALLTHROUGH)
            return;
        // The call is recorded with state 3 and the start time. Interception is turned off so the
        // native dialer lets this call through.
        this.callThroughState.number = number;
        this.callThroughState.startTime = System.currentTimeMillis();
        this.callThroughState.state = 3;
        DialerService.outgoingAllowed = false;

        // The number is turned into the dial form from prefs, and the native call starts 300 ms
        // later on the handler thread. Without CALL_PHONE permission it is skipped without notice.
        final String sipNumber = DialNumberUtils.toDialNumber(number, this.prefs, true);
        final Intent intent = new Intent("android.intent.action.CALL");
        intent.setData(Uri.parse("tel:" + sipNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ContextCompat.checkSelfPermission(DialerService.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                DialerService.this.startActivity(intent);
            }
        }, 300L);
    }

    private CallThroughState callThroughState = new CallThroughState();

    private BroadcastReceiver newOutgoingCallReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Native calls are intercepted only when integration is set to yes, which is the
            // default.
            int val = DialerService.this.prefs.getInt("integratewithdialer", R.id.integrate_native_yes);
            if (val == R.id.integrate_native_yes) {

                if (!outgoingCallSkipped && DialerService.outgoingAllowed) {
                    String phone = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                    // Clearing the result data of NEW_OUTGOING_CALL cancels the native call. The
                    // number is then shown in the app's dialpad and outgoing dialogue.
                    this.setResultData(null);

                    Intent dialogueIntent = new Intent(context, OutgoingCallDialogue.class);
                    dialogueIntent.putExtra("phonenumber", phone);

                    DialerService.this.updateNumber(phone);

                    dialogueIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DialerService.this.startActivity(dialogueIntent);
                } else {
                    // the one passed call is gone: intercept the next one again
                    DialerService.outgoingCallSkipped = false;
                    DialerService.outgoingAllowed = true;
                }

            }
        }
    };


    public void showNotification(String title, String message) {
        this.notificationManager = NotificationHelper.getInstance(this);
        this.notificationManager.setContent(title, message);
    }


    static void rejectCall(DialerService d) {
        // Rejecting runs on its own thread.
        new RejectCallThread(d).start();
    }

    static void showImToast(DialerService d, String number) {
        if (!SIPProvider.getStunInfo().IM) {
            Toast.makeText(d, R.string.im_not_available, Toast.LENGTH_LONG).show();
        }
        if (!SIPProvider.registered) {
            Toast.makeText(d, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(d, R.string.im_not_available, Toast.LENGTH_LONG).show();
        }
    }

    static void startSms(DialerService d, String number) {
        // When registered but with no provider or switch address, nothing is shown. Port 0 shows
        // the missing-SMS prompt; otherwise the SMS screen opens with the number.
        if (!SIPProvider.registered) {
            Toast.makeText(d, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        } else {
            if (d.sipProvider != null && SIPProvider.switchAddress != null) {
                if (SIPProvider.switchAddress.getPort() == 0) {
                    Toast.makeText(d, d.getText(R.string.sms_missing_prompt), Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(d, NewSMSActivity.class);
                    intent.putExtra("to1", number);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    d.startActivity(intent);
                }
            }
        }

    }

    public void showRegistrationError(ByteArray errorMessage) {
        // The reason is found the same way as in checkCallLimit. A leading quote is stripped, and
        // then a trailing one when more than one character remains; for example, "\"Bad user\""
        // becomes Bad user. An empty reason shows no dialog.
        ByteArray text = new ByteArray(400);
        int index = errorMessage.iTelStrstr("Reason: ");
        if (index > 0) {
            errorMessage.getStrValueUptoSlashR("text=", text, 300);
        } else {
            index = errorMessage.iTelStrstr("RSN=");
            if (index > 0) {
                errorMessage.getStrValueUptoSlashR("RSN=", text, 300);
            }
        }

        if (!text.isEmpty()) {
            String m = text.toString();
            if (m.startsWith("\"")) {
                m = m.substring(1);
            }

            if (m.length() > 1 && m.endsWith("\"")) {
                m = m.substring(0, m.lastIndexOf("\""));
            }

            Intent i = new Intent();

            i.setClass(this, DialogActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.SIP_REGISTRATION_ERROR_MSG);
            i.putExtra("KEY_DIALOG_MESSAGE", m);
            startActivity(i);
        }

    }

    static void startRegistration(DialerService d) {
        // The empty balance resets the shown balance to the prefix alone before the provider
        // starts.
        d.updateBalance("");
        if (d.sipProvider != null) {
            d.sipProvider.start();
        }
    }

    static void pauseRegistrationAsync(DialerService d) {
        new Thread(new PauseRegistrationThread(d)).start();
    }

    /**
     * Does nothing during a SIP call. Otherwise the order is: pause, unregister with 0, stop, and
     * reset the screens. After 500 ms the static registration flags are cleared. The splash and
     * message screens are told to exit, and after another 250 ms the service stops itself. The
     * sleeps run on the caller's thread.
     */
    static void pauseRegistration(DialerService d) {
        if (d.sipProvider != null && !SIPProvider.callRunning) {
            Log.d("DialerService", "Pausing registration...");
            d.sipProvider.pause();
            d.sipProvider.requestRegistration(0);
            d.sipProvider.stop();
            d.updateRegistrationImage(false);
            d.sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_display_status", d.getStatusText(2));
            d.updateBalance("");
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SIPProvider.registered = false;
            SIPProvider.loggedIn = false;
            Intent splashIntent = new Intent("splash_intent");
            splashIntent.putExtra("exit", "exit");
            LocalBroadcastManager.getInstance(d).sendBroadcast(splashIntent);
            Intent messageIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
            messageIntent.putExtra("exit", "exit");
            LocalBroadcastManager.getInstance(d).sendBroadcast(messageIntent);
            try {
                Thread.sleep(250L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            d.stopSelf();
        }
    }

    /** Adds the address book rows (number, display name) to contacts, keyed by the number's digits. */
    public static void fill(ContactMap<String, String> contacts, Cursor cursor) {
        int numberIndex = cursor.getColumnIndex("data1");
        int nameIndex = cursor.getColumnIndex("display_name");
        while (cursor.moveToNext()) {
            String number = cursor.getString(numberIndex);
            String digits = "";
            if (number != null) {
                digits = number.replaceAll("\\D", "");
            }
            if (digits.length() > 0) {
                // A later row with the same digits replaces the name; for example, "(01) 234-56"
                // and "0123456" both use key "0123456".
                contacts.put(digits, cursor.getString(nameIndex));
            }
        }
    }

    /**
     * Loads the address book off the main thread, publishes the map and the subscribed list,
     * subscribes them if already registered, and wakes a waiter on contactsLock.
     */
    private class ContactLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = DialerService.this;
            ContactMap<String, String> contacts = new ContactMap<String, String>();
            if (context != null && context.getContentResolver() != null) {
                Cursor cursor = null;
                try {
                    // Without contacts permission the query throws SecurityException, and the map
                    // stays empty.
                    cursor = context.getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                } catch (SecurityException e) {
                    Log.w("DialerService", "no permission to read contacts", e);
                }
                if (cursor != null) {
                    fill(contacts, cursor);
                    cursor.close();
                }
            }
            DialerService.contactMap = contacts;
            List<String> subscribedList;

            try {
                // The subscribed list is the address book's numbers.
                ObjectOutputStream out = new ObjectOutputStream(DialerService.this.openFileOutput("LAST_CONTACT.txt", Context.MODE_PRIVATE));
                // The keys are written to the file and read back, so the list is a copy of them;
                // any failure gives an empty list.
                out.writeObject(new ArrayList<String>(contacts.keys()));
                out.close();
                FileInputStream input = DialerService.this.openFileInput("LAST_CONTACT.txt");
                ObjectInputStream o = new ObjectInputStream(input);
                subscribedList = (List<String>) o.readObject();
                o.close();
            } catch (IOException e) {
                subscribedList = new ArrayList<String>();
            } catch (Exception ex) {
                subscribedList = new ArrayList<String>();
            }
            DialerService.subscribedContacts = subscribedList;
            // A registration that came before this list subscribed none of it.
            if (SIPProvider.registered && sipProvider != null) {
                // 0 subscribes a number; alterContacts passes 1 to unsubscribe.
                for (String contact : subscribedList) sipProvider.setContactSubscription(contact, 0);
            }
            try {
                synchronized (DialerService.contactsLock) {
                    DialerService.contactsLock.notify();
                }
            } catch (Exception ignored) {
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Carries one message's sender and content to the handler thread, where run shows them as a
     * notification.
     */
    class GroupMessageUpdater implements Runnable {
        String sender;
        String content;
        String groupOwner;

        @Override
        public void run() {
            DialerService.this.showNotification(sender, content);
        }
    }

    /**
     * callInProgress is false only when the phone is idle. When a SIP call is in the 200 OK state,
     * going off-hook marks the provider as on a GSM call, and going idle clears that mark.
     */
    private class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                DialerService.callInProgress = false;
            } else {
                DialerService.callInProgress = true;
            }
            if (state == TelephonyManager.CALL_STATE_OFFHOOK && sipProvider != null && SIPProvider.callState == CallState._200_OK) {
                sipProvider.onGsmCall = true;
            } else if (state == TelephonyManager.CALL_STATE_IDLE && sipProvider != null && SIPProvider.callState == CallState._200_OK) {
                sipProvider.onGsmCall = false;
            }
        }
    }

    public static enum Dialer {
        EXPRESS(),
        LITE(),
        PLUS(),
        SILVER();

        private Dialer() {
        }
    }

    public static enum DialerType {
        EXPRESS_GOLD(),
        EXPRESS_PLATINUM(),
        LITE_GOLD(),
        LITE_PLATINUM(),
        PLUS_GOLD(),
        PLUS_PLATINUM(),
        SILVER_GOLD(),
        TEST(),
        AIRTEL();

        private DialerType() {
        }
    }

    /**
     * Time of the latest contact change, used by the 2000 ms throttle in contactsObserver.
     */
    long lastChangeTime = 0L;
    /**
     * Time of the last sync that ran.
     */
    long lastSyncTime = 0L;
    long syncIntervalMs = 2000L;
    /**
     * Set while a delayed sync is queued, so changes in the same window add no second sync.
     */
    volatile boolean syncPending;
    /**
     * A null handler means onChange arrives on a binder thread, so the sync itself is posted to
     * the handler thread. Example: last sync at 0 and a change at 500 ms queue a sync 1500 ms
     * later, at 2000 ms; a change at 2500 ms syncs at once.
     */
    private final ContentObserver contactsObserver = new ContentObserver((Handler) null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Syncs when there is no STUN info yet or when IM is enabled, and only while
            // registered.
            if (SIPProvider.getStunInfo() == null || SIPProvider.getStunInfo().IM) {
                if (DialerService.this.sipProvider != null && SIPProvider.registered) {
                    DialerService.this.lastChangeTime = System.currentTimeMillis();
                    // Contact changes are synced at most once every 2000 ms while registered;
                    // changes inside the window are synced once, when the window is over.
                    if (DialerService.this.lastChangeTime - DialerService.this.lastSyncTime > DialerService.this.syncIntervalMs) {
                        DialerService.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialerService.this.alterContacts();
                            }
                        });
                        DialerService.this.lastSyncTime = System.currentTimeMillis();
                    } else if (!DialerService.this.syncPending) {
                        DialerService.this.syncPending = true;
                        DialerService.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DialerService.this.syncPending = false;
                                DialerService.this.lastSyncTime = System.currentTimeMillis();
                                DialerService.this.alterContacts();
                            }
                        }, DialerService.this.syncIntervalMs - (DialerService.this.lastChangeTime - DialerService.this.lastSyncTime));
                    }

                }
            }
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true also delivers changes made by this app itself.
            return true;
        }
    };

    // unsubscribes numbers gone from the address book and subscribes newly added ones
    private void alterContacts() {
        // Compares a fresh read of the address book with contactMap. For example, keys {A, B}
        // against a book of {B, C}: A is removed, unsubscribed with 1 and dropped from the chat
        // store if present; C is added with its display name and subscribed with 0. Everything is
        // then saved.
        Context context = DialerService.instance;
        List<String> phoneNumbers = new ArrayList<String>();
        if (context != null && context.getContentResolver() != null) {
            Cursor cursor;
            try {
                cursor = context.getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            } catch (SecurityException e) {
                // no permission: the address book cannot be read, so nothing is changed
                return;
            }
            if (cursor != null) {
                int numberIndex = cursor.getColumnIndex("data1");
                while (cursor.moveToNext()) {
                    // Numbers are reduced to digits, matching ContactLoader keys; a row without a
                    // number is skipped.
                    String number = cursor.getString(numberIndex);
                    if (number != null) phoneNumbers.add(number.replaceAll("\\D", ""));
                }
                cursor.close();
            }
        }
        // Duplicate numbers in the book are collapsed by the second removeAll only when already in
        // the map.
        List<String> addables = new ArrayList<String>(phoneNumbers);
        List<String> removables = new ArrayList<String>(contactMap.keys());
        removables.removeAll(addables);

        for (int i = 0; i < removables.size(); ++i) {
            contactMap.remove(removables.get(i));
            subscribedContacts.remove(removables.get(i));
            sipProvider.setContactSubscription(removables.get(i), 1);
            if (chatStore.contains(removables.get(i))) {
                chatStore.remove(removables.get(i));
                Log.i("kestrel", "kestrel testing sending unsubsribe" + removables.get(i));
            }
        }

        addables.removeAll(contactMap.keys());

        String name;
        for (int i = 0; i < addables.size(); ++i) {
            name = ContactUtils.getContactDisplayName(this, addables.get(i));
            contactMap.put(addables.get(i), name);
            subscribedContacts.add(addables.get(i));
            sipProvider.setContactSubscription(addables.get(i), 0);
            Log.i("kestrel", "kestrel testing sending subscribe" + addables.get(i));
        }

        // Saves the whole chat store after both passes.
        this.chatStore.saveAll();
    }

}
