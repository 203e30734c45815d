/*
 * Maps slider progress 0 to 100 logarithmically onto 0 to 20000 Hz for lowFrequency, and on
 * release raises highFrequency to at least it.
 */
package de.dalvarix.usbaudio.ui;

import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

final class LowFrequencySeekListener implements OnSeekBarChangeListener {
	final AbstractUsbAudioTesterActivity activity;
	
	LowFrequencySeekListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		float scalerD;
		float freqF;
		// Progress 100 would take log10(0), negative infinity; 99 yields 20000 Hz and 90 yields
		// 100 - 50 * 1 = 50, so 10000 Hz.
		progress = (progress == 100) ? 99 : progress;
		scalerD = (float)(100.0d - (50.0d * Math.log10(100 - progress)));
		freqF = ((scalerD * 20000.0f) / 100.0f);
		activity.lowFrequency = Math.round(freqF);
		activity.lowFrequencyLabelHandler.sendEmptyMessage(0);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		//nothing to do
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		activity.highFrequencyLabelHandler.sendEmptyMessage(1);
	}
}
