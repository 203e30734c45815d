/*
 * Shows a string carried in a message as a long toast using the application context; messages
 * without a string payload are ignored.
 */
package de.dalvarix.usbaudio.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class ToastHandler extends Handler {
	final AbstractUsbAudioTesterActivity activity;
	
	ToastHandler(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj != null && msg.obj instanceof String) {
			Toast.makeText(activity.getApplicationContext(), (String)msg.obj, Toast.LENGTH_LONG).show();
		}
	}
}
