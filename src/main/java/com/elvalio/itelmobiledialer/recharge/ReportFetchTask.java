/*
 * Runs on a worker thread. It posts the given username and password to get a token, fetches the
 * history for one type with it, parses every row into a RechargeRecord and sorts newest first. The
 * rows are then swapped into the screen's adapter list on the handler. Any failure ends the run at
 * once with one listener code: codes 1 to 3 are reported on the worker thread, and 4 on the
 * handler's thread after the list has changed.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fetches the account's recharge history from the report server (setting recharge_report_server,
 * a base URL; the same key in preferences "MobileDialer" overrides it) in two requests:
 * <ol>
 * <li>POST base/recharge/login, form username, password -> {"result":0,"token":"..."};</li>
 * <li>GET base/recharge/history?token=..&type=historyType (0 all, 1 cards, 2 transfers) ->
 * {"result":0,"records":[{"description","amount","type","dateTime"}]}.</li>
 * </ol>
 * The rows go into the screen's list on its handler, newest first; the listener hears 1, 2, 3 or 4.
 */
class ReportFetchTask implements Runnable {

    private static final int TIMEOUT_MS = 15000;

    final RechargeReportActivity activity;
    final Handler handler;
    final int historyType;
    final String username;
    final String password;
    final ArrayList<RechargeRecord> reports;
    final ReportFetchListener listener;

    ReportFetchTask(RechargeReportActivity activity, Handler handler, int historyType, String username,
                    String password, ArrayList<RechargeRecord> reports, ReportFetchListener listener) {
        this.activity = activity;
        this.handler = handler;
        this.historyType = historyType;
        this.username = username;
        this.password = password;
        this.reports = reports;
        this.listener = listener;
    }

    @Override
    public void run() {
        String base = serverUrl(activity);
        String token;
        try {
            String form = "username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
            JSONObject login = new JSONObject(request(base + "/recharge/login", form));
            // A missing result counts as -1, so a reply without one is a refused login (1), as is
            // a 401 whose JSON body request() passed through.
            if (login.optInt("result", -1) != 0) {
                Log.d("http", "login refused: " + login.optString("message"));
                listener.onFetchResult(1);
                return;
            }
            // A missing token throws JSONException and ends as 3.
            token = login.getString("token");
        } catch (IOException e) {
            Log.d("http", "login: " + e);
            listener.onFetchResult(1);
            return;
        } catch (JSONException e) {
            listener.onFetchResult(3);
            return;
        }

        // Rows are gathered in a local list so the adapter's list stays untouched until the
        // handler swap below.
        final List<RechargeRecord> records = new ArrayList<>();
        try {
            // The token is URL-encoded, so characters such as + or & in it reach the server
            // intact.
            JSONObject history = new JSONObject(request(base + "/recharge/history?token=" + Uri.encode(token)
                    + "&type=" + historyType, null));
            if (history.optInt("result", -1) != 0) {
                Log.d("http", "history refused: " + history.optString("message"));
                listener.onFetchResult(2);
                return;
            }
            JSONArray rows = history.getJSONArray("records");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                RechargeRecord record = new RechargeRecord();
                // Each of the four fields must be present; getString turns numbers into text. A
                // single bad row fails the whole fetch with 3, and no rows are shown.
                record.description = row.getString("description");
                record.amount = row.getString("amount");
                record.type = row.getString("type");
                record.dateTime = row.getString("dateTime");
                records.add(record);
            }
        } catch (IOException e) {
            Log.d("http", "history: " + e);
            listener.onFetchResult(2);
            return;
        } catch (JSONException e) {
            listener.onFetchResult(3);
            return;
        }

        // A fresh RechargeRecord serves only as the comparator, and because the sort is stable,
        // equal dateTime strings keep the server's order.
        Collections.sort(records, new RechargeRecord());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The list is the adapter's own, so it changes on the main thread with a notify.
                reports.clear();
                reports.addAll(records);
                activity.adapter.notifyDataSetChanged();
                listener.onFetchResult(4);
            }
        });
    }

    /**
     * Uses the preference when it is set, else the bundled string, and drops one trailing slash,
     * so ".../api/" becomes ".../api" and the paths join with a single slash.
     */
    static String serverUrl(Context context) {
        String base = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE)
                .getString("recharge_report_server", context.getString(R.string.recharge_report_server));
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /** GET, or POST of a form when given; the body of a 200 answer, else an IOException. */
    private static String request(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A form makes the request a POST, with the body written before the status is read;
            // without one it stays a GET.
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            // Error statuses are read from the error stream, which can be null and then leaves the
            // body empty.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
            // A refusal still carries its JSON answer; other failures are transport failures.
            if (code != HttpURLConnection.HTTP_OK && !(code == HttpURLConnection.HTTP_UNAUTHORIZED && text.startsWith("{"))) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            return text;
        } finally {
            // The connection is released on every path, including thrown errors.
            connection.disconnect();
        }
    }
}
