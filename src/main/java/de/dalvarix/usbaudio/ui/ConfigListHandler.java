/*
 * Rebuilds the record and playback format lists and their radio groups from the activity's
 * streaming requests, then triggers a fresh selection pass. An incoming DescriptorPair replaces
 * both request lists first; otherwise the stored lists are reused. Each sample rate of each
 * request becomes one AudioFormatInfo and one radio button whose id equals that format's index in
 * the matching config list, which lets ConfigSelectionHandler map checked ids back to formats.
 */
package de.dalvarix.usbaudio.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.RadioButton;
import android.widget.RadioGroup.LayoutParams;

import de.dalvarix.usbaudio.control.StreamingRequest;

import java.util.ArrayList;

final class ConfigListHandler extends Handler {
	final AbstractUsbAudioTesterActivity activity;
	
	ConfigListHandler(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	/**
	 * Returns one more than the highest alt setting among listed formats with the same bit depth,
	 * channels and rate, or 0 when none match. Example: if the list holds 48000 Hz, 2 channels, 16
	 * bit with alt setting 0, the next identical format gets 1 and a third gets 2.
	 */
	private static int countDuplicateConfigs(ArrayList<AudioFormatInfo> formatsList, AudioFormatInfo format) {
		int altSetting;
		altSetting = 0;
		for (AudioFormatInfo curFormat : formatsList) {
			if (curFormat.getBitDepth() == format.getBitDepth() && curFormat.getChannels() == format.getChannels() && curFormat.getRate() == format.getRate() && curFormat.getAltSetting() >= altSetting)
					altSetting = curFormat.getAltSetting() + 1;
		}
		return altSetting;
	}

	@Override
	public void handleMessage(Message msg) {
		ArrayList<StreamingRequest> curQueue;
		RadioButton rbtn;
		LayoutParams params;
		int bufferEntry;
		//check if obj contains DescriptorPair -> unpack (first is recordRequests, second is playbackRequests)
		//and create available configs list
		//and add configs to the radio groups
		if (msg.obj != null && msg.obj instanceof DescriptorPair) {
			DescriptorPair dp = (DescriptorPair)msg.obj;
			activity.recordRequests = dp.getFirst();
			activity.playbackRequests = dp.getSecond();
		}
		// The group's views and the backing list are cleared together, so button ids and list
		// indices restart from 0 and stay aligned.
		if (activity.recordGroup != null && activity.recordConfigs != null) {
			curQueue = activity.recordRequests;
			activity.recordGroup.removeAllViews();
			activity.recordConfigs.clear();
			bufferEntry = 0;
			for (StreamingRequest curRequest : curQueue) {
				int[] sampleRates;
				sampleRates = curRequest.getSampleRates();
				for (int sampleRate : sampleRates) {
					AudioFormatInfo format;
					int altSetting;
					rbtn = new RadioButton(activity.getApplicationContext());
					format = new AudioFormatInfo(sampleRate, curRequest.getChannels(), curRequest.getBits());
					System.out.println("Record config: " + format);
					// Formats repeated across requests get a distinct alt setting, so their labels
					// differ and the selection handler can tell which request each came from.
					altSetting = countDuplicateConfigs(activity.recordConfigs, format);
					if (altSetting > 0)
						format = new AudioFormatInfo(sampleRate, curRequest.getChannels(), curRequest.getBits(), altSetting);
					activity.recordConfigs.add(format);
					rbtn.setText(format.toString());
					// The button id is the format's index in recordConfigs; the selection handler
					// uses the checked id directly as a list index.
					rbtn.setId(bufferEntry);
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					if (bufferEntry == 0)
						rbtn.setChecked(true);
					activity.recordGroup.addView(rbtn, bufferEntry, params);
					bufferEntry++;
				}
			}
			// Checking id 0 after the loop ensures the selection handler finds a valid checked id
			// whenever at least one format exists.
			if (bufferEntry > 0)
				activity.recordGroup.check(0);
		}
		// Playback mirrors the record pass, with the same numbering and duplicate rules applied to
		// playbackConfigs.
		if (activity.playbackGroup != null && activity.playbackConfigs != null) {
			curQueue = activity.playbackRequests;
			activity.playbackGroup.removeAllViews();
			activity.playbackConfigs.clear();
			bufferEntry = 0;
			for (StreamingRequest curRequest : curQueue) {
				int[] sampleRates;
				sampleRates = curRequest.getSampleRates();
				for (int sampleRate : sampleRates) {
					AudioFormatInfo format;
					int altSetting;
					rbtn = new RadioButton(activity.getApplicationContext());
					format = new AudioFormatInfo(sampleRate, curRequest.getChannels(), curRequest.getBits());
					System.out.println("Play config: " + format);
					altSetting = countDuplicateConfigs(activity.playbackConfigs, format);
					if (altSetting > 0)
						format = new AudioFormatInfo(sampleRate, curRequest.getChannels(), curRequest.getBits(), altSetting);
					activity.playbackConfigs.add(format);
					rbtn.setText(format.toString());
					// The button id is the format's index in playbackConfigs and is used as a list
					// index when selecting.
					rbtn.setId(bufferEntry);
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					if (bufferEntry == 0)
						rbtn.setChecked(true);
					activity.playbackGroup.addView(rbtn, bufferEntry, params);
					bufferEntry++;
				}
			}
			if (bufferEntry > 0)
				activity.playbackGroup.check(0);
		}
		//refresh playbackRequest recordRequest, selectedConfig, playbackConfig
		activity.configSelectionHandler.sendEmptyMessage(0);
	}

}
