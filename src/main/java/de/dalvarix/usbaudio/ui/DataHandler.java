/*
 * Stores a byte array carried in a message as the activity's identifierBlock; any other payload
 * leaves the previous value untouched.
 */
package de.dalvarix.usbaudio.ui;

import android.os.Handler;
import android.os.Message;

final class DataHandler extends Handler {
	final AbstractUsbAudioTesterActivity activity;
	
	DataHandler(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj != null && msg.obj instanceof byte[])
			activity.identifierBlock = (byte[])msg.obj;
	}
}
