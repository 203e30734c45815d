/*
 * Shows a string carried in a message on the primary status label; messages without a string leave
 * the label unchanged.
 */
package de.dalvarix.usbaudio.ui;

import android.os.Handler;
import android.os.Message;

final class PrimaryStatusHandler extends Handler {
	final AbstractUsbAudioTesterActivity activity;
	
	PrimaryStatusHandler(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj != null && msg.obj instanceof String) {
			activity.primaryStatusLabel.setText((String)msg.obj);
		}
	}
}
