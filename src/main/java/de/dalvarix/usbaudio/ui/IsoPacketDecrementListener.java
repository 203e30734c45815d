/*
 * Lowers the ISO packet count by one per click, never below 1, refreshing the label only when the
 * value changed.
 */
package de.dalvarix.usbaudio.ui;

import android.view.View;
import android.view.View.OnClickListener;

final class IsoPacketDecrementListener implements OnClickListener {
	final AbstractUsbAudioTesterActivity activity;
	
	IsoPacketDecrementListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.isoPacketCount > 1) {
			activity.isoPacketCount--;
			activity.isoPacketLabelHandler.sendEmptyMessage(0);
		}
	}
}
