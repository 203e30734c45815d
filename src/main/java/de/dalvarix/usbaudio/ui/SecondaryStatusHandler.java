/*
 * Shows a string carried in a message on the secondary status label; messages without a string
 * leave the label unchanged.
 */
package de.dalvarix.usbaudio.ui;

import android.os.Handler;
import android.os.Message;

final class SecondaryStatusHandler extends Handler {
	final AbstractUsbAudioTesterActivity activity;
	
	SecondaryStatusHandler(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj != null && msg.obj instanceof String) {
			activity.secondaryStatusLabel.setText((String)msg.obj);
		}
	}
}
