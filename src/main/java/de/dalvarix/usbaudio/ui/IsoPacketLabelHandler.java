/*
 * Redraws the ISO packet label from the activity's current isoPacketCount on any message, skipping
 * the update when the label is missing.
 */
package de.dalvarix.usbaudio.ui;

import android.os.Handler;
import android.os.Message;

final class IsoPacketLabelHandler extends Handler {
	final AbstractUsbAudioTesterActivity activity;
	
	IsoPacketLabelHandler(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (activity.isoPacketLabel != null)
			activity.isoPacketLabel.setText("ISO packets=" + activity.isoPacketCount);
	}
}
