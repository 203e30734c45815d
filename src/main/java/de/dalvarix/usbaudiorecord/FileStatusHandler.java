package de.dalvarix.usbaudiorecord;

import android.os.Handler;
import android.os.Message;

/**
 * handler class for displaying the current file status for the current recording
 * 
 */
final class FileStatusHandler extends Handler {

	private final UsbAudioRecorderActivity activity;

	FileStatusHandler(final UsbAudioRecorderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(final Message msg) {
		// Only String payloads are shown; anything else is ignored.
		if (msg.obj instanceof String) {
			final String text = (String) msg.obj;
			activity.fileStatusView.setText(text);
		}
	}
}
