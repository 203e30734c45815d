/*
 * Redraws the low frequency label in Hz; a message with what equal to 1 first lowers lowFrequency
 * to highFrequency when it lies above, keeping low at or below high.
 */
package de.dalvarix.usbaudio.ui;

import android.os.Handler;
import android.os.Message;

final class LowFrequencyLabelHandler extends Handler {
	final AbstractUsbAudioTesterActivity activity;
	
	LowFrequencyLabelHandler(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1 && activity.highFrequency < activity.lowFrequency) {
			activity.lowFrequency = activity.highFrequency;
		}
		activity.lowFrequencyLabel.setText(activity.lowFrequency + " Hz");
	}
}
