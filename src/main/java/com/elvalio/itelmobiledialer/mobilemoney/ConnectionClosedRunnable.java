/*
 * Shows a short toast with the connection-closed alert string. The toast is shown over the
 * activity obtained from the task's owner when this runnable runs.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

class ConnectionClosedRunnable implements Runnable {


	final MoneyTransferInputFragment.TransferTask task;

	ConnectionClosedRunnable(MoneyTransferInputFragment.TransferTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		Toast.makeText(task.owner.getActivity(),
				R.string.connection_closed_alert,
				Toast.LENGTH_SHORT).show();
	}
}
