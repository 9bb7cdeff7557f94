/*
 * Shows the top-up history from CallLogDatabase as a list grouped under date headers, and keeps
 * the statuses of pending entries up to date. A loader queries the database on a background thread
 * and hands the cursor to TopUpLogAdapter, which draws item rows and header rows. The loader also
 * registers an observer on the top-up table. On resume and from the reload menu item, the pending
 * ids are read from the database and sent by CheckTopUpStatusTask. The check-status broadcast then
 * writes the engine's pending statuses back to the database. Pressing back sends a signed session
 * message and disconnects the engine on a separate thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.AsyncCursorLoader;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import common.data.local.contacts.ContactDirectory;
import app.dialer.data.db.CallLogDatabase;

import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;

public class TopUpLogReportActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {

	private ListView historyList;
	private TopUpLogAdapter adapter;
	private CallLogDatabase database;
	/**
	 * Set by the loader's background query and returned from it to onLoadFinished.
	 */
	private Cursor cursor = null;
	TopUpEngine engine;
	/**
	 * Refilled from database.getPendingIds() right before each CheckTopUpStatusTask is started,
	 * and the task reads it from this field.
	 */
	String[] pendingIds;
	/**
	 * Created in onCreate on the UI thread, so runnables posted to it from background tasks run on
	 * the UI thread.
	 */
	Handler handler;
	Toolbar toolbar;

	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// For each pending item held by the engine, the requestId and status strings are
			// parsed as ints and written to the database. Non-numeric text makes Integer.parseInt
			// throw NumberFormatException.
			if (action.equals("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS")) {
				for (int i = 0; i < engine.pendingItems.size(); i++) {
					int requestId = Integer.parseInt(engine.pendingItems.get(i).requestId);
					int status = Integer.parseInt(engine.pendingItems.get(i).status);
					database.updateStatus(requestId, status);
				}
				// CheckTopUpStatusTask leaves its dialog open after a successful send, and this is
				// where that dialog gets closed.
				TopUpEngine.progressDialog.dismiss();
			}
		}
	};

	private BroadcastReceiver contactReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// Only broadcasts that carry the contact-info key redraw the list. This lets names and
			// photos looked up from ContactDirectory appear once contacts have loaded.
			if (extras != null && extras.containsKey("TYPE_CONTACT_INFO_LOADED_SIGNAL")) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Holds the views of a single list row.
	 */
	static class ViewHolder {
		TextView nameText;
		TextView numberText;
		TextView timeText;
		TextView statusText;
		ImageView contactImage;
		TextView amountText;
		/**
		 * Records which layout this holder's views came from, so a recycled view of the other type
		 * has its views looked up again.
		 */
		int viewType;
	}

	private class TopUpLogAdapter extends CursorListAdapter {
		public TopUpLogAdapter(Cursor c, String key) {
			super(c, key);
		}

		/**
		 * Rows are grouped by the "date" column; the loader's cursor arrives through this.
		 */
		public void swapCursor(Cursor cursor) {
			// The cursor is stored under the date key and the list is then redrawn. A null cursor
			// comes in from onLoaderReset.
			super.setCursor(cursor, "date");
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			int viewType = getItemViewType(position);

			// With no rows, the given convertView is returned unchanged.
			if (cursor.getCount() <= 0) {
				return convertView;
			}
			// View type 0 is an item row; any other type is drawn as a date header.
			if (viewType == 0) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.mtu_log_items, null);
					// Cache the viewHolder fields in a ViewHolder.
					viewHolder = new ViewHolder();
					viewHolder.viewType = viewType;
					viewHolder.nameText = convertView.findViewById(R.id.pcl_name);
					viewHolder.statusText = convertView.findViewById(R.id.pcl_type);
					viewHolder.numberText = convertView.findViewById(R.id.pcl_number);
					viewHolder.timeText = convertView.findViewById(R.id.pcl_time);
					viewHolder.contactImage = convertView.findViewById(R.id.contact_image);
					viewHolder.amountText = convertView.findViewById(R.id.pcl_duration);
					convertView.setTag(viewHolder);

				} else {
					viewHolder = (ViewHolder) convertView.getTag();
					if (viewHolder.viewType != viewType) {
						viewHolder.viewType = viewType;
						viewHolder.nameText = convertView.findViewById(R.id.pcl_name);
						viewHolder.statusText = convertView.findViewById(R.id.pcl_type);
						viewHolder.numberText = convertView.findViewById(R.id.pcl_number);
						viewHolder.timeText = convertView.findViewById(R.id.pcl_time);
						viewHolder.contactImage = convertView.findViewById(R.id.contact_image);
						viewHolder.amountText = convertView.findViewById(R.id.pcl_duration);
					}
				}


				// List positions include header rows, so each item position is shifted back by its
				// offset. For example, with one header at position 0, items at positions 1 and 2
				// and offsets of 1, these items read cursor rows 0 and 1.
				cursor.moveToPosition(position - sectionOffsets.get(position));
				String number = cursor.getString(cursor.getColumnIndex("number"));
				String amount = cursor.getString(cursor.getColumnIndex("amount"));
				int status = cursor.getInt(cursor.getColumnIndex("status"));
				long date = cursor.getLong(cursor.getColumnIndex("date"));


				String name;
				String photoUri;

				// When no contact name is found, the number is shown as the name and a placeholder
				// fills the number line. name then holds the number, so the image call still gets
				// text.
				name = ContactDirectory.nameByNumber.get(number);
				if (name != null && !name.equals("")) {
					viewHolder.nameText.setText(name);
					viewHolder.numberText.setText(number);
				} else {
					viewHolder.nameText.setText(number);
					viewHolder.numberText.setText(getString(R.string.unknown));
					name = number;
				}

				viewHolder.timeText.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));
				// Status 1 shows success in green, 0 shows failed in red, and any other value
				// shows pending in orange.
				if (status == 1) {
					viewHolder.statusText.setText(getString(R.string.success));
					viewHolder.statusText.setTextColor(getResources().getColor(R.color.appGreen));
				} else if (status == 0) {
					viewHolder.statusText.setText(getString(R.string.failed));
					viewHolder.statusText.setTextColor(getResources().getColor(R.color.red));
				} else {
					viewHolder.statusText.setText(getString(R.string.pending));
					viewHolder.statusText.setTextColor(getResources().getColor(R.color.orange));
				}

				photoUri = ContactDirectory.photoByNumber.get(number);

				// An empty or null photo uri is passed to the helper as null.
				if (TextUtils.isEmpty(photoUri)) {
					ContactUtils.loadContactPhotoOrInitials(TopUpLogReportActivity.this, null, viewHolder.contactImage, name);
				} else {
					ContactUtils.loadContactPhotoOrInitials(TopUpLogReportActivity.this, photoUri, viewHolder.contactImage, name);
				}
				viewHolder.amountText.setText(getString(R.string.amount) + ": " + amount);
				cursor.getLong(cursor.getColumnIndex("_id"));

			} else {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.mtu_log_header, null);
					// Cache the viewHolder fields in a ViewHolder.
					viewHolder = new ViewHolder();
					viewHolder.viewType = viewType;
					viewHolder.timeText = convertView.findViewById(R.id.pcl_header);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
					if (viewHolder.viewType != viewType) {
						viewHolder.viewType = viewType;
						viewHolder.timeText = convertView.findViewById(R.id.pcl_header);
					}
				}
				// A header row shows the label stored for its list position.
				viewHolder.timeText.setText(headers.get(position));
			}
			return convertView;
		}
	}

	public void swapCursor(Cursor cursor) {
		adapter.swapCursor(cursor);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		return new AsyncCursorLoader(this) {
			@Override
			public Cursor loadInBackground() {

				try {
					// The query runs on the loader thread. If it throws SQLException, the field
					// keeps its previous cursor, and that cursor is returned.
					TopUpLogReportActivity.this.cursor = CallLogDatabase.getInstance(getContext()).query();

				} catch (SQLException e) {
					e.printStackTrace();
				}
				if (TopUpLogReportActivity.this.cursor != null) {
					TopUpLogReportActivity.this.cursor.getCount();
					// Reloads when the top-up table changes (a new top-up or a status update).
					registerContentObserver(TopUpLogReportActivity.this.cursor, CallLogDatabase.TOPUP_URI);
				}
				return TopUpLogReportActivity.this.cursor;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader cursorLoader, Object cursor) {
		swapCursor((Cursor) cursor);
	}

	@Override
	public void onLoaderReset(Loader cursorLoader) {
		// On reset the adapter receives a null cursor, so it stops using the old one.
		adapter.swapCursor(null);
	}

	@Override
	public void onBackPressed() {
		TopUpEngine.progressDialog.dismiss();

		// onBackPressed runs on the UI thread, so the network work is moved to a new thread.
		// super.onBackPressed does not wait for that thread to finish.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (engine.isConnected()) {
						Socket socket = engine.getSocket();
						// This hash is built from the session id, whereas the request senders
						// build theirs from the account id.
						String hash = engine.sessionId + TopUpEngine.deviceId + TopUpEngine.secretKey;

						CryptoUtil.sendSigned(socket, TopUpEngine.deviceId, CryptoUtil.hash(hash));
					}
					// disconnect runs whether or not a message was sent, unless sendSigned throws
					// first.
					engine.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		super.onBackPressed();
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.cancel_topup:
				finish();
				break;
			case R.id.new_topup:
				// The connect call blocks, so it runs inside the task. MobileTopUpActivity is
				// started only once the engine reports that it is connected.
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						if (!engine.isConnected()) {
							engine.connect();
						}

						if (engine.isConnected()) {
							Intent intent = new Intent(TopUpLogReportActivity.this, MobileTopUpActivity.class);
							startActivity(intent);
						} else {
							TopUpEngine.progressDialog.dismiss();
							handler.post(new ConnectionClosedRunnable(TopUpLogReportActivity.this));
						}
						return null;
					}
				};
				task.execute();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DialerUtils.applyStatusBarColor(this);

		setContentView(R.layout.activity_mtu_log);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.title_topup));
			actionBar.setDisplayShowHomeEnabled(true);
		}

		// engine, database and handler must be set before the loader starts, because the
		// receivers, the adapter and CheckTopUpStatusTask read these fields.
		engine = TopUpEngine.getInstance(this);
		database = CallLogDatabase.getInstance(this);
		handler = new Handler();

		historyList = findViewById(R.id.topup_history);
		adapter = new TopUpLogAdapter(null, "date");
		historyList.setAdapter(adapter);
		// Registered through the LocalBroadcastManager instance and unregistered through it in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(contactReceiver, new IntentFilter("CONTACT_LOADED_INTENT_FILTER"));
		// Loader id 0, with this activity as its callbacks, is the same loader that onDestroy
		// destroys.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.topuplog, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(contactReceiver);
		getSupportLoaderManager().destroyLoader(0);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.reload) {
			// Reload re-reads the pending ids and starts a fresh status check if there are any;
			// otherwise a toast says nothing is pending.
			pendingIds = database.getPendingIds();
			if (pendingIds.length > 0) {
				new CheckTopUpStatusTask(this).execute("");
			} else {
				Toast.makeText(TopUpLogReportActivity.this, getString(R.string.no_pending_item_in_list), Toast.LENGTH_LONG).show();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// statusReceiver is registered in onResume and unregistered here, so status broadcasts are
		// handled only while the screen is resumed.
		unregisterReceiver(statusReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The status check starts first; the receiver for its broadcast is registered further down
		// in this method, before super.onResume.
		pendingIds = database.getPendingIds();
		if (pendingIds.length > 0) {
			new CheckTopUpStatusTask(this).execute("");
		}

		IntentFilter statIntentFilter = new IntentFilter();
		statIntentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");
		// RECEIVER_NOT_EXPORTED keeps this receiver from getting broadcasts sent by other apps.
		ContextCompat.registerReceiver(this, statusReceiver, statIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}
}
