/*
 * Redraws the order label from the activity's current order value whenever any message arrives.
 */
package de.dalvarix.usbaudio.ui;

import android.os.Handler;
import android.os.Message;

final class OrderLabelHandler extends Handler {
	final AbstractUsbAudioTesterActivity activity;
	
	OrderLabelHandler(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.orderLabel.setText("Order=" + activity.order);
	}
}
