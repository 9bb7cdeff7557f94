/*
 * Shows the log of mobile money transfers stored in CallLogDatabase and lets the user re-check
 * transfers that are still pending. A loader queries the transaction log off the UI thread and
 * hands the cursor to TransferLogAdapter, which draws section headers and transfer rows. A
 * re-check can start from onCreate, the reload button or the reload menu item. Each of these sets
 * the static reloadInProgress flag and passes the pending ids to the activity's
 * checkMobileMoneyStatus. The receiver registered between onResume and onPause then writes the
 * session's statuses into the database, posts a reload and clears the flag.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.topup.CursorListAdapter;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.ImageLoader;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import java.text.DateFormat;
import java.util.Date;

import common.data.local.contacts.ContactDirectory;
import app.dialer.data.db.CallLogDatabase;

/**
 * Acts as its own loader callbacks, so the cursor from onCreateLoader comes back to onLoadFinished
 * and onLoaderReset below.
 */
public class MoneyTransferLogFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Static and shared across instances: set to true just before checkMobileMoneyStatus is
     * called, and set back to false only by statusReceiver after it has applied the statuses.
     */
    public static boolean reloadInProgress = false;
    private FloatingActionButton newTransferButton;
    private Button reloadButton;
    ListView transferListView;

    /**
     * A null fragment raises NullPointerException through throw null. Otherwise the reload is
     * posted to the calling thread's looper, so it runs after the current message, such as the
     * broadcast being handled, has finished.
     */
    static void reloadLogList(MoneyTransferLogFragment fragment) {
        if (fragment == null) {
            throw null;
        }
        new Handler().post( new ReloadLogRunnable(fragment));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // The automatic re-check runs only when the activity's previousPage is empty. The reload
        // button and menu item below skip this condition.
        if ("".equals(((MoneyTransferActivity) this.getActivity()).previousPage)) {

            String[] pendingTransactionIds = CallLogDatabase.getInstance(this.getActivity()).getPendingTransactionIds();
            // Nothing is checked while a transfer is being sent, because isTransferring stays true
            // from password confirmation until the send times out or ends.
            if ((pendingTransactionIds.length > 0) && !MoneyTransferActivity.isTransferring) {
                reloadInProgress = true;
                ((MoneyTransferActivity) getActivity()).checkMobileMoneyStatus(pendingTransactionIds);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
        menuInflater.inflate(R.menu.topuplog, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.money_transfer_log, container, false);

        ImageView backgroundImageView = rootView.findViewById(R.id.background_image_view);
        ImageLoader.getInstance(getActivity()).loadBackground(getActivity(), backgroundImageView, true);
        // Loads the app icon, with customization turned on or off by the STUN info flag from
        // SIPProvider.
        ImageLoader.getInstance(getActivity()).loadIcon(getActivity(), SIPProvider.getStunInfo().enableCustomization);
        transferListView = rootView.findViewById(R.id.money_transfer_history);
        newTransferButton = rootView.findViewById(R.id.new_money_transfer);
        // A new transfer starts with the activity's dialer login request, not with a page change
        // in this fragment.
        newTransferButton.setOnClickListener(view -> ((MoneyTransferActivity) getActivity()).sendDialerLoginRequest());
        reloadButton = rootView.findViewById(R.id.reload_pending_transaction);
        // Does the same pending re-check as onCreate, without the previousPage condition.
        reloadButton.setOnClickListener(view -> {
            String[] pendingTransactionIds = CallLogDatabase.getInstance(getActivity()).getPendingTransactionIds();

            if ((pendingTransactionIds.length > 0) && !MoneyTransferActivity.isTransferring) {
                reloadInProgress = true;
                ((MoneyTransferActivity) getActivity()).checkMobileMoneyStatus(pendingTransactionIds);
            }
        });

        // Starts or reconnects loader 0 with this fragment as callbacks; its cursor is delivered
        // to onLoadFinished.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the reload item is handled, and every path returns false.
        if (menuItem.getItemId() == R.id.reload) {

            String[] pendingTransactions = CallLogDatabase.getInstance(getActivity()).getPendingTransactionIds();
            // With pending ids but a transfer running, nothing happens and no toast is shown. The
            // toast appears only when the list is null or empty.
            if ((pendingTransactions == null) || (pendingTransactions.length <= 0) || MoneyTransferActivity.isTransferring) {
                if ((pendingTransactions == null) || (pendingTransactions.length == 0)) {
                    Toast.makeText(getActivity(), this.getString(R.string.no_pending_item_in_list), Toast.LENGTH_LONG).show();
                }
            } else {
                reloadInProgress = true;
                ((MoneyTransferActivity) this.getActivity()).checkMobileMoneyStatus(pendingTransactions);
            }
        }
        return false;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each delivered cursor replaces the adapter, and a reload of the log reaches the screen
        // through this method.
        showTransferLog(cursor);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The anonymous loader captures this fragment and asks for its activity at load time, so
        // the query uses the database instance for the current activity.
        return new AsyncCursorLoader(this.getActivity()) {

            @Override
            public Cursor loadInBackground() {
                Cursor query = null;
                // A failing query is only printed, so a null cursor goes on to onLoadFinished and
                // into the adapter.
                try {
                    query = CallLogDatabase.getInstance(MoneyTransferLogFragment.this.getActivity()).queryTransactionLog();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (query != null) {
                    // Touching the count runs the query on the loader thread, as the platform
                    // CursorLoader does, rather than on the first read in the UI.
                    query.getCount();
                    // Ties the cursor to CallLogDatabase.historyUri through the loader's
                    // registerContentObserver.
                    registerContentObserver(query, CallLogDatabase.historyUri);
                }
                return query;
            }
        };
    }

    /**
     * Handles only the "check_status_action" broadcast, reading the results from the static
     * session.transferStatuses list instead of from the intent.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("check_status_action")) {
                for (int i = 0; i < MoneyTransferActivity.session.transferStatuses.size(); ++i) {
                    Log.d("Rowan", MoneyTransferActivity.session.transferStatuses.get(i).transactionId + " : " + MoneyTransferActivity.session.transferStatuses.get(i).status + " : " + MoneyTransferActivity.session.transferStatuses.get(i).statusText);
                    // An entry is applied only when both fields are non-empty. Non-numeric text makes
                    // Integer.parseInt throw, which aborts the remaining entries and skips the
                    // dismiss below.
                    if (!MoneyTransferActivity.session.transferStatuses.get(i).transactionId.equals("")){
                        // An id that is not a number makes parseInt throw, which stops the loop
                        // before the reload and the flag reset.
                        int transactionId = Integer.parseInt(MoneyTransferActivity.session.transferStatuses.get(i).transactionId);

                        if (!MoneyTransferActivity.session.transferStatuses.get(i).status.equals("")){
                            int status = Integer.parseInt(MoneyTransferActivity.session.transferStatuses.get(i).status);
                            CallLogDatabase.getInstance(MoneyTransferLogFragment.this.getActivity()).updateTransactionStatus(transactionId, status);
                        }
                    }
                }
                // The order matters: the reload is posted first, then the tracker's progress
                // dialog is dismissed, and only then is reloadInProgress cleared, after every
                // status has been written.
                reloadLogList(MoneyTransferLogFragment.this);
                TransactionStatusTracker.progressDialog.dismiss();
                reloadInProgress = false;
            }
        }
    };

    @Override
    public void onPause() {
        // Unregistering pairs with the registration in onResume, so each visible period has exactly one
        // registration.
        getActivity().unregisterReceiver(statusReceiver);
        super.onPause();
    }

    public void showTransferLog(Cursor cursor) {
        // Every cursor gets a new adapter. "date" is passed to CursorListAdapter along with the
        // cursor.
        transferListView.setAdapter(new TransferLogAdapter(cursor, "date"));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the adapter on reset keeps the list from holding a cursor the loader is about
        // to release.
        transferListView.setAdapter(null);
    }

    @Override
    public void onResume() {
        IntentFilter statusFilter = new IntentFilter();
        statusFilter.addAction("check_status_action");
        // RECEIVER_NOT_EXPORTED means only broadcasts from inside this app reach statusReceiver.
        ContextCompat.registerReceiver(getActivity(), statusReceiver, statusFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onResume();
    }

    /**
     * Mixes two kinds of rows from CursorListAdapter. View type 0 is a transfer row read from the
     * cursor, and any other type is a section header whose text comes from headers.
     */
    class TransferLogAdapter extends CursorListAdapter {
        public TransferLogAdapter(Cursor cursor, String name) {
            super(cursor, name);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int viewType = this.getItemViewType(position);
            // With an empty cursor the recycled view is returned unchanged, which is null when
            // there is nothing to recycle.
            if(this.cursor.getCount() <= 0) {
                return convertView;
            } else {
                View view;
                LogRowHolder holder;
                int cursorPosition = 0;
                if(viewType == 0) {
                    // List positions include header rows, so the offset stored for this position
                    // in sectionOffsets is subtracted. An offset of 1 maps list position 3 to
                    // cursor row 2.
                    cursorPosition = position - this.sectionOffsets.get(position).intValue();
                    if(convertView == null) {
                        view = MoneyTransferLogFragment.this.getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_items, null);
                        holder = new LogRowHolder();
                        holder.viewType = viewType;
                        holder.nameView = view.findViewById(R.id.pcl_name);
                        holder.typeView = view.findViewById(R.id.pcl_type);
                        holder.numberView = view.findViewById(R.id.pcl_number);
                        holder.timeView = view.findViewById(R.id.pcl_time);
                        holder.contactImageView = view.findViewById(R.id.contact_image);
                        holder.durationView = view.findViewById(R.id.pcl_duration);
                        view.setTag(holder);
                    } else {
                        view = convertView;
                        holder = (LogRowHolder)convertView.getTag();
                        // A recycled view can come from the other row type, so its views are
                        // looked up again when the stored type differs.
                        if(holder.viewType != viewType) {
                            holder.viewType = viewType;
                            holder.nameView = convertView.findViewById(R.id.pcl_name);
                            holder.typeView = convertView.findViewById(R.id.pcl_type);
                            holder.numberView = convertView.findViewById(R.id.pcl_number);
                            holder.timeView = convertView.findViewById(R.id.pcl_time);
                            holder.contactImageView = convertView.findViewById(R.id.contact_image);
                            holder.durationView = convertView.findViewById(R.id.pcl_duration);
                        }
                    }

                    // The cursor is shared by all rows, so it must be moved before each read, and
                    // the reads below assume this position.
                    this.cursor.moveToPosition(cursorPosition);
                    String number = this.cursor.getString(this.cursor.getColumnIndex("number"));
                    String amount = this.cursor.getString(this.cursor.getColumnIndex("amount"));
                    int status = this.cursor.getInt(this.cursor.getColumnIndex("status"));
                    long date = this.cursor.getLong(this.cursor.getColumnIndex("date"));
                    String contactName = ContactDirectory.nameByNumber.get(number);
                    String displayName;
                    // A known, non-empty contact name goes on top with the number below it.
                    // Otherwise the number goes on top and "unknown" below, and the number is also
                    // used as the display name.
                    if(contactName != null && contactName.equals("")==false) {
                        displayName = contactName;
                        holder.numberView.setText(number);
                        holder.nameView.setText(displayName);
                    } else {
                        holder.nameView.setText(number);
                        displayName = number;
                        holder.numberView.setText(MoneyTransferLogFragment.this.getString(R.string.unknown));
                    }

                    // Shows only the time of day, in the default locale's short style.
                    holder.timeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));
                    // Status 1 is shown as success in green and 0 as failed in red. Any other
                    // value, for example 2 or -1, is shown as pending in orange.
                    if(status == 1) {
                        holder.typeView.setText(MoneyTransferLogFragment.this.getString(R.string.success));
                        holder.typeView.setTextColor(MoneyTransferLogFragment.this.getResources().getColor(R.color.appGreen));
                    } else if(status == 0) {
                        holder.typeView.setText(MoneyTransferLogFragment.this.getString(R.string.failed));
                        holder.typeView.setTextColor(MoneyTransferLogFragment.this.getResources().getColor(R.color.red));
                    } else {
                        holder.typeView.setText(MoneyTransferLogFragment.this.getString(R.string.pending));
                        holder.typeView.setTextColor(MoneyTransferLogFragment.this.getResources().getColor(R.color.orange));
                    }

                    String photoUri = ContactDirectory.photoByNumber.get(number);
                    // A missing or empty photo URI is passed on as null, and the display name is
                    // given either way.
                    if(TextUtils.isEmpty(photoUri)) {
                        ContactUtils.loadContactPhotoOrInitials(MoneyTransferLogFragment.this.getActivity(), null, holder.contactImageView, displayName);
                    } else {
                        ContactUtils.loadContactPhotoOrInitials(MoneyTransferLogFragment.this.getActivity(), photoUri, holder.contactImageView, displayName);
                    }

                    // The amount column shows in the duration view, as "<amount label>: " followed
                    // by the stored text.
                    holder.durationView.setText(MoneyTransferLogFragment.this.getString(R.string.amount) + ": " + amount);
                    // The transaction id is read but not shown
                    this.cursor.getLong(this.cursor.getColumnIndex("transactionid"));
                } else {
                    view = convertView;
                    if(convertView == null) {
                        // Header rows inflate their own layout and use only timeView, which points
                        // at the header text.
                        view = MoneyTransferLogFragment.this.getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_header, null);
                        holder = new LogRowHolder();
                        holder.viewType = viewType;
                        holder.timeView = view.findViewById(R.id.pcl_header);
                        view.setTag(holder);
                    } else {
                        holder = (LogRowHolder)convertView.getTag();
                        if(holder.viewType != viewType) {
                            holder.viewType = viewType;
                            holder.timeView = convertView.findViewById(R.id.pcl_header);
                        }
                    }

                    // headers is keyed by list position, not by cursor row.
                    holder.timeView.setText(this.headers.get(Integer.valueOf(position)));
                }

                return view;
            }
        }
    }

    /**
     * Caches the row's views on the view's tag. viewType records which layout these views were
     * looked up for, and a header holder fills only timeView.
     */
    static class LogRowHolder {
        int viewType;
        ImageView contactImageView;
        TextView nameView;
        TextView typeView;
        TextView numberView;
        TextView timeView;
        TextView durationView;


    }
}
