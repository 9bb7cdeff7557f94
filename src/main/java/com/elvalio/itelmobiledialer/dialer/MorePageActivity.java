/*
 * Shows a two-column grid of features that the server enables and runs the one the user taps,
 * inside a tab hosted by RootActivity. Each onResume fetches StunInfo from SIPProvider and
 * rebuilds the entry list from its flags, extensions and money-transfer port, always adding About
 * last. Each MenuEntry carries an integer action code, and MenuAdapter sends taps on a cell to
 * handleMenuClick. handleMenuClick checks SIP registration and then starts an activity, sends a
 * local broadcast to the dialer, or shows a toast. The back key switches the parent RootActivity
 * to its dialpad tab.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.mobilemoney.TransactionStatusTracker;
import com.elvalio.itelmobiledialer.recharge.RechargeReportActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.topup.TopUpLogReportActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;
import outline.support.shared.helper.StringBuilderUtil;

import java.util.ArrayList;

public class MorePageActivity extends BaseActivity {

    /**
     * Snapshot set on every onResume. handleMenuClick reads the SMS, TOPUP and money-transfer
     * fields from it, so it is null until the first resume.
     */
    private StunInfo stunInfo;
    Toolbar toolbar;

    /**
     * Binds MenuEntry items to grid cells and sends taps to handleMenuClick with the entry's
     * action code.
     */
    public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
        ArrayList<MenuEntry> items;

        class MenuViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView label;

            MenuViewHolder(View itemView) {
                super(itemView);
                this.label = itemView.findViewById(R.id.menu_icon_text);
                this.icon = itemView.findViewById(R.id.menu_icon);
            }
        }

        /**
         * Keeps the caller's list by reference. onResume builds a fresh list and adapter each
         * time, so the list is not changed after this point.
         */
        public MenuAdapter(Context context, ArrayList<MenuEntry> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            // Looks up the entry by position for the label, the icon drawable and the action.
            holder.label.setText(this.items.get(position).text);
            holder.icon.setImageDrawable(MorePageActivity.this.getResources().getDrawable(this.items.get(position).iconRes));
            // Label, icon and whole row share one handler, so a tap anywhere in the cell runs the
            // same action. The lambdas capture the position at bind time, which stays valid
            // because the list never changes after binding.
            holder.label.setOnClickListener(view -> MorePageActivity.this.handleMenuClick(MorePageActivity.this,MenuAdapter.this.items.get(position).action));
            holder.icon.setOnClickListener(view -> MorePageActivity.this.handleMenuClick(MorePageActivity.this,MenuAdapter.this.items.get(position).action));
            holder.itemView.setOnClickListener(view -> MorePageActivity.this.handleMenuClick(MorePageActivity.this,MenuAdapter.this.items.get(position).action));
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MenuViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.morepage_item_layout, parent, false));
        }
    }

    /**
     * One grid cell. The label is resolved from its resource once, at construction. The action is
     * the code that handleMenuClick switches on.
     */
    private class MenuEntry {
        private int action;
        private int iconRes;
        private String text;

        public MenuEntry(int textResId, int iconResId, int action) {
            this.text = MorePageActivity.this.getString(textResId);
            this.iconRes = iconResId;
            this.action = action;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys return false so they are not consumed here.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        ((RootActivity) getParent()).selectDialpadTab();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only sets up the toolbar. The grid is filled in onResume so it follows StunInfo changes
        // each time the tab is shown.
        super.onCreate(savedInstanceState);
        DialerUtils.applyStatusBarColor(this);
        setContentView(R.layout.activity_more);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getString(R.string.title_more));

        }
        getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Fetched again on each resume so that features the server turned on or off since the last
        // visit show up. handleMenuClick then uses this snapshot.
        stunInfo = SIPProvider.getStunInfo();
        ArrayList<MenuEntry> menuItems = new ArrayList<>();
        // The order of the adds sets the grid order. For example, with only SMS and TOPUP on, row
        // one holds SMS and Top-up and row two holds About.
        if (stunInfo.SMS) {
            menuItems.add(new MenuEntry(R.string.menu_sms, R.drawable.sms_icon, 1));
        }
        if (stunInfo.TOPUP) {
            menuItems.add(new MenuEntry(R.string.menu_topup, R.drawable.topup_icon, 3));
        }
        if (stunInfo.VAS) {
            menuItems.add(new MenuEntry(R.string.menu_vas, R.drawable.vas, 4));
        }

        ByteArray support_extension = stunInfo.SUPPORT_EXTENSION;
        // An extension counts as present only when its ByteArray is longer than one byte. Null,
        // empty or one-byte values hide the Support entry.
        if (support_extension != null && support_extension.length > 1) {
            menuItems.add(new MenuEntry(R.string.menu_support, R.drawable.support_icon, 8));
        }

        ByteArray voice_mail_extension = stunInfo.VOICE_MAIL_EXTENSION;
        if (voice_mail_extension != null && voice_mail_extension.length > 1) {
            voice_mail_extension.toString();
            menuItems.add(new MenuEntry(R.string.menu_voice_mail, R.drawable.voicemail, 11));
        }

        // Rates appear only when the RATE flag is set.
        if (stunInfo.RATE) {
            menuItems.add(new MenuEntry(R.string.menu_rates, R.drawable.rates_icon, 7));
        }

        if (SIPProvider.getStunInfo().isVoucherEnabled) {
            menuItems.add(new MenuEntry(R.string.menu_recharge, R.drawable.recharge_icon, 5));
        }

        // A port of zero means mobile money is off and the entry is left out.
        if (SIPProvider.getStunInfo().moneyTransferPort != 0) {
            menuItems.add(new MenuEntry(R.string.menu_mobile_money, R.drawable.mobile_money_icon, 12));
        }
        // About is added without any condition, so the grid always has at least one cell.
        menuItems.add(new MenuEntry(R.string.menu_about, R.drawable.about_icon, 10));

        Point screen = new Point();
        getWindowManager().getDefaultDisplay().getSize(screen);

        final float scale = getResources().getDisplayMetrics().density;

        RecyclerView menuGrid = findViewById(R.id.grid_buttons);
        // Two columns. For example, five entries fill three rows, and the last row has one cell.
        menuGrid.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
        menuGrid.setAdapter(new MenuAdapter(this, menuItems));
    }

    /**
     * Static, and takes the activity explicitly, reading its stunInfo snapshot. Most actions need
     * SIPProvider.registered and show dialer_not_registered otherwise. Unknown codes do nothing.
     */
    static void handleMenuClick(MorePageActivity context, int action) {
        switch (action) {
            case 1:
                // SMS needs both the server flag and registration. The flag is checked first, so
                // with SMS off the toast is sms_not_available whatever the registration state.
                if (context.stunInfo.SMS) {

                    if (SIPProvider.registered) {
                        Intent SMSIntent = new Intent(context, SMSHistoryFragmentActivity.class);
                        context.startActivity(SMSIntent);
                        break;
                    } else {
                        Toast.makeText(context, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                        break;
                    }
                } else {
                    Toast.makeText(context, R.string.sms_not_available, Toast.LENGTH_SHORT).show();
                    break;
                }

            case 2:
                Intent intent = new Intent(context, InviteFriendsActivity.class);
                context.startActivity(intent);
                break;

            case 3:
                if (SIPProvider.registered) {
                    if (context.stunInfo.TOPUP) {
                        // Asks the parent RootActivity to open the More tab before the top-up log
                        // starts. This needs the activity to be hosted by RootActivity.
                        RootActivity rootActivity = (RootActivity) context.getParent();
                        rootActivity.openMoreTab();
                        Intent i = new Intent(context, TopUpLogReportActivity.class);
                        context.startActivity(i);
                        break;
                    } else {
                        Toast.makeText(context, R.string.topup_not_available, Toast.LENGTH_LONG).show();
                        break;
                    }
                } else {
                    Toast.makeText(context, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
                    break;
                }
            case 4:
                Toast.makeText(context, "VAS_ACTION", Toast.LENGTH_LONG).show();
                break;
            // Opens the recharge report only while registered.
            case 5:
                if (SIPProvider.registered) {
                    if (SIPProvider.registered) {
                        Intent rechargeIntent = new Intent(context, RechargeReportActivity.class);
                        context.startActivity(rechargeIntent);
                        break;
                    } else {
                        Toast.makeText(context, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                        break;
                    }
                } else {
                    Toast.makeText(context, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                    break;
                }
            case 6:
                if (SIPProvider.registered) {
                    // IVR, support and voice-mail calls are not placed here. A request is sent
                    // with LocalBroadcastManager, which delivers only to receivers registered with
                    // it in this app process.
                    Intent callIvr = StringBuilderUtil.newIntent("com.elvalio.itelmobiledialer.dialerguiintent", "callivr", "");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(callIvr);
                } else {
                    Toast.makeText(context, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                }
                break;
            case 7:
                // Rates need registration. Otherwise a long toast is shown.
                if (SIPProvider.registered)
                {
                    final Intent ratesIntent = new Intent(context, RateActivity.class);
                    context.startActivity(ratesIntent);
                }
                else
                    {
                        Toast.makeText(context, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
                    }
                    break;
            case 8:
                if (SIPProvider.registered) {
                    Intent callSupport = StringBuilderUtil.newIntent("com.elvalio.itelmobiledialer.dialerguiintent", "callsupport", "");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(callSupport);
                } else {
                    Toast.makeText(context, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                }
                break;

            case 10:
                // About opens without any registration check.
                final Intent aboutIntent = new Intent(context, AboutActivity.class);
                context.startActivity(aboutIntent);
                break;
            case 11:
                if (SIPProvider.registered) {
                    Intent callVoiceMail = StringBuilderUtil.newIntent("com.elvalio.itelmobiledialer.dialerguiintent", "callvoicemail", "");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(callVoiceMail);
                } else {
                    Toast.makeText(context, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
                }
                break;
            case 12:
                // Credentials come from the "MobileDialer" preferences, and a missing key gives an
                // empty string. Unlike most actions, there is no registration check here.
                SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
                String userName = prefs.getString("username", "");
                String password = prefs.getString("password", "");

                // The tracker gets the credentials and the server address and port before
                // MoneyTransferActivity starts. A null moneyTransferIP would throw here.
                TransactionStatusTracker.initialize(userName, password,
                        context.stunInfo.moneyTransferIP.toString(),
                        context.stunInfo.moneyTransferPort);

                Intent moneyTransferIntent = new Intent(context, MoneyTransferActivity.class);
                context.startActivity(moneyTransferIntent);
                break;
            case 900:
                final Intent settingsIntent = new Intent(context, SettingsActivity.class);
                // Tells SettingsActivity that it was opened from this page.
                settingsIntent.putExtra("started_from", "more_page");
                context.startActivity(settingsIntent);
                break;

        }
    }

}
