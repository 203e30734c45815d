/*
 * Resolves the checked playback and record formats back to their streaming requests and updates
 * the play, record and loop buttons together with the shared armed flags. Each checked radio id is
 * used directly as a list index, so it relies on ConfigListHandler numbering buttons from 0 and
 * checking one. Loop mode is enabled only when both sides resolved and their sample rates agree.
 */
package de.dalvarix.usbaudio.ui;

import android.os.Handler;
import android.os.Message;

import de.dalvarix.usbaudio.control.StreamingRequest;

final class ConfigSelectionHandler extends Handler {
	final AbstractUsbAudioTesterActivity activity;
	
	ConfigSelectionHandler(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (activity.playbackConfigs != null && activity.playbackButton != null) {
			if (activity.playbackConfigs.size() > 0) {
				activity.playbackConfig = activity.playbackConfigs.get(activity.playbackGroup.getCheckedRadioButtonId());
				boolean match;
				match = false;
				// duplicates are counted over all requests, matching the alt setting index of the format list
				int altSetting = 0;
				plloop: for (StreamingRequest curRequest : activity.playbackRequests) {
					int[] curSampleRates = curRequest.getSampleRates();
					for (int curRate : curSampleRates)
						if (activity.playbackConfig.getRate() == curRate && activity.playbackConfig.getChannels() == curRequest.getChannels() && activity.playbackConfig.getBitDepth() == curRequest.getBits()) {
							// Example: if two requests both offer 48000 Hz, 2 channels, 16 bit, a
							// config with alt setting 1 skips the first hit (counter becomes 1)
							// and binds the second request.
							if (altSetting == activity.playbackConfig.getAltSetting()) {
								activity.playbackRequest = curRequest;
								match = true;
								break plloop;
							} else
								altSetting++;
						}
				}
				// Without a match playbackRequest keeps its previous value, but playValid turns
				// false and disables playback.
				if (match) {
					activity.playValid = true;
					activity.playbackButton.setEnabled(true);
				} else {
					activity.playValid = false;
					activity.playbackButton.setEnabled(false);
				}
			} else {
				activity.playValid = false;
				activity.playbackButton.setEnabled(false);
			}
		}
		if (activity.recordConfigs != null && activity.recordButton != null) {
			if (activity.recordConfigs.size() > 0) {
				// The record side repeats the same walk, storing the match in recordRequest and
				// the outcome in recordArmed.
				activity.selectedConfig = activity.recordConfigs.get(activity.recordGroup.getCheckedRadioButtonId());
				boolean match;
				match = false;
				int altSetting = 0;
				rloop: for (StreamingRequest curRequest : activity.recordRequests) {
					int[] curSampleRates = curRequest.getSampleRates();
					for (int curRate : curSampleRates)
						if (activity.selectedConfig.getRate() == curRate && activity.selectedConfig.getChannels() == curRequest.getChannels() && activity.selectedConfig.getBitDepth() == curRequest.getBits()) {
							if (altSetting == activity.selectedConfig.getAltSetting()) {
								activity.recordRequest = curRequest;
								match = true;
								break rloop;
							} else
								altSetting++;
						}
				}
				if (match) {
					activity.recordArmed = true;
					activity.recordButton.setEnabled(true);
				} else {
					activity.recordArmed = false;
					activity.recordButton.setEnabled(false);
				}
			} else {
				activity.recordArmed = false;
				activity.recordButton.setEnabled(false);
			}
		}
		if (activity.loopStartButton != null && activity.playbackConfigs != null && activity.recordConfigs != null) {
			if (activity.playValid && activity.recordArmed) {
				// One sample rate serves both directions in loop mode, so for example 48000 Hz
				// playback with 44100 Hz record leaves loopArmed false.
				if (activity.playbackConfig.getRate() == activity.selectedConfig.getRate()) {
					activity.loopArmed = true;
					activity.loopStartButton.setEnabled(true);
				} else {
					activity.loopArmed = false;
					activity.loopStartButton.setEnabled(false);
				}
			} else {
				activity.loopArmed = false;
				activity.loopStartButton.setEnabled(false);
			}
		}
	}
}
