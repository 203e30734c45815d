/*
 * Redraws the high frequency label in Hz; a message with what equal to 1 first raises
 * highFrequency to lowFrequency when it lies below, keeping high at or above low.
 */
package de.dalvarix.usbaudio.ui;

import android.os.Handler;
import android.os.Message;

final class HighFrequencyLabelHandler extends Handler {
	final AbstractUsbAudioTesterActivity activity;
	
	HighFrequencyLabelHandler(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}


	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1 && activity.lowFrequency > activity.highFrequency) {
			activity.highFrequency = activity.lowFrequency;
		}
		activity.highFrequencyLabel.setText(activity.highFrequency + " Hz");
	}
}
