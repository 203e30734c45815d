package de.dalvarix.usbaudio.ui;

import android.os.Handler;
import android.os.Message;

import de.dalvarix.usbaudio.control.StreamingRequest;

/**
 * Resolves the checked formats back to their streaming requests and enables play, record and loop
 * to match.
 */
final class ConfigSelectionHandler extends Handler {
	final AbstractUsbAudioTesterActivity activity;
	
	ConfigSelectionHandler(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (activity.playFormats != null && activity.playButton != null) {
			if (activity.playFormats.size() > 0) {
				// The checked radio id is the format's list index, as assigned in
				// ConfigListHandler.
				activity.playFormat = activity.playFormats.get(activity.playGroup.getCheckedRadioButtonId());
				boolean match;
				match = false;
				// duplicates are counted over all requests, matching the alt setting index of the format list
				int altSetting = 0;
				plloop: for (StreamingRequest curRequest : activity.playRequests) {
					int[] curSampleRates = curRequest.getSampleRates();
					for (int curRate : curSampleRates)
						if (activity.playFormat.getRate() == curRate && activity.playFormat.getChannels() == curRequest.getChannels() && activity.playFormat.getBitDepth() == curRequest.getBits()) {
							// The n-th matching rate across all requests, in list order, is the
							// request for alt setting n.
							if (altSetting == activity.playFormat.getAltSetting()) {
								activity.playRequest = curRequest;
								match = true;
								break plloop;
							} else
								altSetting++;
						}
				}
				if (match) {
					activity.playValid = true;
					activity.playButton.setEnabled(true);
				} else {
					activity.playValid = false;
					activity.playButton.setEnabled(false);
				}
			} else {
				activity.playValid = false;
				activity.playButton.setEnabled(false);
			}
		}
		if (activity.recordFormats != null && activity.recordButton != null) {
			if (activity.recordFormats.size() > 0) {
				activity.recordFormat = activity.recordFormats.get(activity.recordGroup.getCheckedRadioButtonId());
				boolean match;
				match = false;
				int altSetting = 0;
				rloop: for (StreamingRequest curRequest : activity.recordRequests) {
					int[] curSampleRates = curRequest.getSampleRates();
					for (int curRate : curSampleRates)
						if (activity.recordFormat.getRate() == curRate && activity.recordFormat.getChannels() == curRequest.getChannels() && activity.recordFormat.getBitDepth() == curRequest.getBits()) {
							if (altSetting == activity.recordFormat.getAltSetting()) {
								activity.recordRequest = curRequest;
								match = true;
								break rloop;
							} else
								altSetting++;
						}
				}
				if (match) {
					activity.recordValid = true;
					activity.recordButton.setEnabled(true);
				} else {
					activity.recordValid = false;
					activity.recordButton.setEnabled(false);
				}
			} else {
				activity.recordValid = false;
				activity.recordButton.setEnabled(false);
			}
		}
		if (activity.loopStartButton != null && activity.playFormats != null && activity.recordFormats != null) {
			if (activity.playValid && activity.recordValid) {
				// Loopback needs both sides at the same sample rate, because StartLoopListener
				// uses the record rate for the whole stream.
				if (activity.playFormat.getRate() == activity.recordFormat.getRate()) {
					activity.loopReady = true;
					activity.loopStartButton.setEnabled(true);
				} else {
					activity.loopReady = false;
					activity.loopStartButton.setEnabled(false);
				}
			} else {
				activity.loopReady = false;
				activity.loopStartButton.setEnabled(false);
			}
		}
	}
}
