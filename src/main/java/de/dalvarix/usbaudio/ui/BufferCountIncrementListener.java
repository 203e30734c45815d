/*
 * Raises the activity's USB buffer count by one per click up to 64, then posts an empty message so
 * the label handler redraws the new value.
 */
package de.dalvarix.usbaudio.ui;

import android.view.View;
import android.view.View.OnClickListener;

final class BufferCountIncrementListener implements OnClickListener {
	final AbstractUsbAudioTesterActivity activity;
	
	BufferCountIncrementListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.bufferCount < 64) {
			activity.bufferCount++;
			activity.bufferCountLabelHandler.sendEmptyMessage(0);
		}
	}
}
