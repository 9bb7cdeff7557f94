/*
 * Shows the user's recharge history in a list. Each time the screen resumes with a connected
 * network, it clears the shared reports list and starts a ReportFetchTask on a new thread. That
 * task gets the stored credentials, the history type, the same list and this activity as its
 * ReportFetchListener. onFetchResult reacts to the task's result codes by posting UI work to the
 * handler made on the main thread in onCreate. On success it refreshes the adapter and toggles the
 * no-data panel. The back button closes the screen, and a second button opens
 * RechargeOptionsActivity.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.util.ArrayList;
import java.util.Collections;

public class RechargeReportActivity extends BaseActivity implements ReportFetchListener, View.OnClickListener {
    Toolbar toolbar;

    /**
     * The adapter's backing list and the list handed to every fetch task. Because both hold this
     * one instance, it is cleared in place rather than replaced.
     */
    ArrayList<RechargeRecord> reports = new ArrayList<>();

    RechargeReportAdapter adapter;
    ListView listView;

    private String username;
    private String password;
    private SharedPreferences preferences;
    private Handler handler;
    LinearLayout noDataLayout;
    /**
     * Read from the launching intent's "historyType" extra. It stays 0 when there are no extras or
     * the key is absent, and is passed unchanged to every fetch.
     */
    int historyType = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_button:{
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialerUtils.applyStatusBarColor(this);

        setContentView(R.layout.recharge_report_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_recharge));
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Created on the main thread in onCreate, so runnables posted to it from the fetch thread
        // run where views may be touched.
        handler = new Handler();

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            if (extras.containsKey("historyType"))
            {
                historyType = extras.getInt("historyType");
            }
        }
        Log.i("report_debug", "listType = " + historyType);

        noDataLayout = findViewById(R.id.noDataAvailable);
        noDataLayout.setVisibility(View.GONE);

        // Credentials come from the app-wide "MobileDialer" preferences. Missing keys become empty
        // strings, which are still passed to the fetch as they are.
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        username = preferences.getString("username", "");
        password = preferences.getString("password", "");

        adapter = new RechargeReportAdapter(this, getLayoutInflater(), reports);
        listView = findViewById(android.R.id.list);

        Collections.sort(reports, new RechargeRecord());

        listView.setAdapter(adapter);

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("splash_intent"));
        findViewById(R.id.new_voucher_recharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), RechargeOptionsActivity.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
    }

    BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                bundle.containsKey("show_tab_notification");
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean haveConnection = false;

        // A network counts as usable if any reported NetworkInfo is in the CONNECTED state. A null
        // manager or a null array leaves haveConnection false, which leads to the toast.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm != null){
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if(netInfo != null){
                for (NetworkInfo ni : netInfo) {
                    if (ni.getState() == NetworkInfo.State.CONNECTED){
                        haveConnection = true;
                        break;
                    }
                }
            }
        }
        if(haveConnection){
            // Emptied before the thread starts so this fetch's results are not appended to earlier
            // ones. Every resume, including a return from RechargeOptionsActivity, triggers a
            // fresh fetch.
            reports.clear();
            new Thread(new ReportFetchTask(this, handler, historyType, username, password, reports, this)).start();
        } else {
            Toast.makeText(this, "No active internet connection", Toast.LENGTH_SHORT).show();
        }


        // Runs right after the clear, so the list view drops the old rows at once instead of
        // waiting for the fetch result. Without a connection it only redraws the unchanged list.
        adapter.notifyDataSetChanged();

    }

    /**
     * Results 1 and 2 show the same timeout toast. Result 3 is only logged, and 4 refreshes the
     * list. Any other value is ignored. Toasts and view changes go through handler because this
     * listener is invoked by a task running on its own thread.
     */
    @Override
    public void onFetchResult(int result) {
        switch (result){
            case 1:{
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RechargeReportActivity.this, "Timeout.Please try again later", Toast.LENGTH_SHORT).show();
                    }
                });
                Log.d("http", "First request failed");
                return;
            }
            case 2:{
                Log.d("http", "Second Request failed");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RechargeReportActivity.this, "Timeout.Please try again later", Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            case 3:{
                Log.d("http", "Parse Failure");
                return;
            }
            case 4: {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        // A successful but empty result is the only case that reveals
                        // noDataLayout, which onCreate hid. A later non-empty result hides it
                        // again.
                        if (reports.size() == 0)
                        {
                            noDataLayout.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            noDataLayout.setVisibility(View.GONE);
                        }
                    }
                });

                return;
            }
            default:{
                return;
            }
        }
    }
}
