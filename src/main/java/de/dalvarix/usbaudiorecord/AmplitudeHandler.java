/*
 * Shows amplitude text on the activity: the what field of a String message picks which of the
 * activity's five amplitude labels receives the text.
 */
package de.dalvarix.usbaudiorecord;

import android.os.Handler;
import android.os.Message;

final class AmplitudeHandler extends Handler {
	
	private final UsbAudioRecorderActivity activity;

	AmplitudeHandler(final UsbAudioRecorderActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(final Message msg) {
		if (msg.obj instanceof String) {
			final String text = (String) msg.obj;
			final int pos = msg.what;
			// Indexes outside 0..4 and payloads that are not Strings are dropped silently, so a
			// bad index cannot overrun the array.
			if (pos >= 0 && pos < 5) {
				activity.amplitudeViews[pos].setText(text);
			}
		}
	}
}
