package de.dalvarix.usbaudio.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * Shows a String in msg.obj as a long toast; other payloads are ignored.
 */
final class ToastHandler extends Handler {
	final AbstractUsbAudioTesterActivity activity;
	
	ToastHandler(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj != null && msg.obj instanceof String) {
			String statusText;
			statusText = (String)msg.obj;
			Toast.makeText(activity.getApplicationContext(), statusText, Toast.LENGTH_LONG).show();
		}
	}
}
