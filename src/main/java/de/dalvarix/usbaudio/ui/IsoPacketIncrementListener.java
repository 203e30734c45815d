/*
 * Raises the ISO packet count by one per click up to 8, then posts an empty message so the label
 * handler shows the new value.
 */
package de.dalvarix.usbaudio.ui;

import android.view.View;
import android.view.View.OnClickListener;

final class IsoPacketIncrementListener implements OnClickListener {
	final AbstractUsbAudioTesterActivity activity;
	
	IsoPacketIncrementListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.isoPacketCount < 8) {
			activity.isoPacketCount++;
			activity.isoPacketLabelHandler.sendEmptyMessage(0);
		}
	}
}
