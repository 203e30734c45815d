/*
 * Forwards every radio group selection change as an empty message to the activity's config
 * selection handler, which applies it on that handler's thread.
 */
package de.dalvarix.usbaudio.ui;

import android.widget.RadioGroup;

final class CheckedChangeRefresher implements RadioGroup.OnCheckedChangeListener {
	final AbstractUsbAudioTesterActivity activity;
	CheckedChangeRefresher(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
		activity.configSelectionHandler.sendEmptyMessage(0);
	}
}
