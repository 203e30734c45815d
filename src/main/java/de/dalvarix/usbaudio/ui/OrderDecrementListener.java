/*
 * Lowers the order by one per click, never below 1, and refreshes the order label only when the
 * value changed.
 */
package de.dalvarix.usbaudio.ui;

import android.view.View;
import android.view.View.OnClickListener;

final class OrderDecrementListener implements OnClickListener {
	final AbstractUsbAudioTesterActivity activity;
	
	OrderDecrementListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.order > 1) {
			activity.order--;
			activity.orderLabelHandler.sendEmptyMessage(0);
		}
	}
}
