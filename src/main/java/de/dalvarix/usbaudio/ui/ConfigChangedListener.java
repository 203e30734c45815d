/*
 * Reacts to any change of checked button in a radio group by asking the config selection handler
 * to re-resolve the chosen formats and button states.
 */
package de.dalvarix.usbaudio.ui;

import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

final class ConfigChangedListener implements OnCheckedChangeListener {
	final AbstractUsbAudioTesterActivity activity;
	
	ConfigChangedListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		activity.configSelectionHandler.sendEmptyMessage(0);
	}
}
