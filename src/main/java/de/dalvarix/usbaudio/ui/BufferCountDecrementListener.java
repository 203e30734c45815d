/*
 * Lowers the activity's USB buffer count by one per click, never below 2, and asks the label
 * handler to redraw it only when the value changed.
 */
package de.dalvarix.usbaudio.ui;

import android.view.View;
import android.view.View.OnClickListener;

final class BufferCountDecrementListener implements OnClickListener {
	final AbstractUsbAudioTesterActivity activity;
	
	BufferCountDecrementListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.bufferCount > 2) {
			activity.bufferCount--;
			activity.bufferCountLabelHandler.sendEmptyMessage(0);
		}
	}
}
