/*
 * Maps slider progress 0 to 100 logarithmically onto 0 to 20000 Hz for highFrequency, and on
 * release clamps lowFrequency down to it.
 */
package de.dalvarix.usbaudio.ui;

import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

final class HighFrequencySeekListener implements OnSeekBarChangeListener {
	final AbstractUsbAudioTesterActivity activity;
	
	HighFrequencySeekListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		float scalerD;
		float freqF;
		// Progress 100 would take log10(0), which is negative infinity; 99 gives 0 and so 20000
		// Hz, while 50 gives about 3010 Hz.
		progress = (progress == 100) ? 99 : progress;
		scalerD = (float)(100.0d - (50.0d * Math.log10(100 - progress)));
		freqF = ((scalerD * 20000.0f) / 100.0f);
		activity.highFrequency = Math.round(freqF);
		activity.highFrequencyLabelHandler.sendEmptyMessage(0);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		//nothing to do
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		activity.lowFrequencyLabelHandler.sendEmptyMessage(1);
	}
}
