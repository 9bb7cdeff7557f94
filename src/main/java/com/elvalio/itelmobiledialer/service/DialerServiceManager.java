/*
 * Wraps one binding to DialerService for a context. connect binds once, the connection callback
 * stores the local service object, and disconnect unbinds and forgets it. Until a binding arrives,
 * getService falls back to the running instance.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds an activity to DialerService; getService() is null until the binding is made and after
 * disconnect().
 */
public class DialerServiceManager {
    private final Context context;
    private volatile DialerService service;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder type leaves service null, so getService keeps using the running
            // instance.
            if (binder instanceof DialerService.LocalBinder) {
                service = ((DialerService.LocalBinder) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public DialerServiceManager(Context context) {
        this.context = context;
    }

    public void connect() {
        if (!bound) {
            // bound stays false when bindService refuses, so a later connect tries again.
            bound = context.bindService(new Intent(context, DialerService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void disconnect() {
        if (bound) {
            bound = false;
            try {
                // An IllegalArgumentException from unbinding is printed and ignored, and service
                // is cleared either way.
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        service = null;
    }

    public DialerService getService() {
        // The binding is asynchronous: until it arrives, the running service instance is used.
        return service != null ? service : DialerService.instance;
    }
}
