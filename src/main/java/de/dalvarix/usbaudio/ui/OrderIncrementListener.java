/*
 * Raises the order by one per click up to 8, then posts an empty message so the label handler
 * shows the new value.
 */
package de.dalvarix.usbaudio.ui;

import android.view.View;
import android.view.View.OnClickListener;

final class OrderIncrementListener implements OnClickListener {
	final AbstractUsbAudioTesterActivity activity;
	
	OrderIncrementListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.order < 8) {
			activity.order++;
			activity.orderLabelHandler.sendEmptyMessage(0);
		}
	}
}
