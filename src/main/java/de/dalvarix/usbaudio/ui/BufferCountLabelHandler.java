/*
 * Redraws the buffer count label from the activity's current bufferCount on any message; the
 * message content is ignored and a missing label is skipped.
 */
package de.dalvarix.usbaudio.ui;

import android.os.Handler;
import android.os.Message;

final class BufferCountLabelHandler extends Handler {
	final AbstractUsbAudioTesterActivity activity;
	
	BufferCountLabelHandler(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (activity.bufferCountLabel != null)
			activity.bufferCountLabel.setText("USB buffers=" + activity.bufferCount);
	}
}
