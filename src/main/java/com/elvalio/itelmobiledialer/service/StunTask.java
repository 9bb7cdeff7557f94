package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Provisioning: asks the provisioning server (setting "provisioning_server") for the stored
 * operator code's configuration, saves it as STUN_INFO_<op>[_<n>], makes it the engine's config
 * and sets DialerService.registrationState to the network the server reported. The callback gets
 * the registration state (>= 0) on success, RESULT_FAILED when the server could not be reached and
 * no saved file exists (a saved file is then used), or RESULT_UNKNOWN_OPERATOR.
 */
public class StunTask implements Runnable {
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_UNKNOWN_OPERATOR = -2;

    public interface Callback {
        void onResult(int result);
    }

    private final DialerService service;
    private final Callback callback;

    public StunTask(DialerService service, Callback callback) {
        this.service = service;
        this.callback = callback;
    }

    /** The STUN_INFO file suffix number for a result (0 = no suffix). */
    public static int portOf(int result) {
        return RegistrationHelper.getRegistrationCode(result);
    }

    /** A server setting: the key in prefs "MobileDialer" overrides the resource. */
    public static String setting(Context c, String key, int resId) {
        String v = c.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString(key, "");
        return v == null || v.trim().length() == 0 ? c.getString(resId).trim() : v.trim();
    }

    @Override
    public void run() {
        int result = provision();
        if (callback != null) {
            callback.onResult(result);
        }
    }

    private int provision() {
        String op = service.getOpCode();
        // An operator code shorter than two characters is never sent to the server; it counts as a
        // failure, not as an unknown operator.
        if (op.length() < 2) {
            return RESULT_FAILED;
        }
        String server = setting(service, "provisioning_server", R.string.provisioning_server);
        if (!server.startsWith("http")) {
            server = "http://" + server;
        }
        HttpURLConnection con = null;
        try {
            String version = DialerService.appVersion == null ? "" : DialerService.appVersion;
            URL url = new URL(server + "/provision?op=" + URLEncoder.encode(op, "UTF-8")
                    + "&version=" + URLEncoder.encode(version, "UTF-8"));
            con = (HttpURLConnection) url.openConnection();
            // Each attempt is bounded by 5 s to connect and 5 s per read; startProvider runs up to
            // three attempts in a row.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            int code = con.getResponseCode();
            // 404 means the server does not know the operator: no saved file is tried, and
            // startProvider stops retrying on this result.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                Log.w("StunTask", "unknown operator " + op);
                SIPProvider.lastProvisioningResult = RESULT_UNKNOWN_OPERATOR;
                return RESULT_UNKNOWN_OPERATOR;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + code);
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            in.close();
            StunInfo info = StunInfo.parse(buf.toString("UTF-8"));
            info.opCode = op;
            // The state is stored before the file name is built, so a later loadStunInfo with
            // registrationState finds this same file.
            DialerService.registrationState = info.network;
            String name = RegistrationHelper.getStunInfoFileName(op, info.network);
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(service.getFileStreamPath(name)));
            out.writeObject(info);
            out.close();
            // The file is written before the shared configuration changes. The one StunInfo object
            // is updated in place, not replaced.
            SIPProvider.getStunInfo().copyFrom(info);
            SIPProvider.lastProvisioningResult = info.network;
            Log.i("StunTask", "provisioned " + op + " -> " + name);
            return info.network;
        } catch (Exception e) {
            Log.w("StunTask", "provisioning failed: " + e);
            // The configuration saved last time for this operator stands in.
            int state = DialerService.registrationState;
            if (SIPProvider.loadStunInfo(service, op, state)) {
                SIPProvider.lastProvisioningResult = state;
                return state;
            }
            SIPProvider.lastProvisioningResult = RESULT_FAILED;
            return RESULT_FAILED;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
