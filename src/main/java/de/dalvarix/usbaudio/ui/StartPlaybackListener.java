/*
 * Starts a playback pipeline from the activity's playback request and config: it claims the
 * interface, describes format, endpoint, rate handling and alt setting, chains a RecordingStream
 * onto an IsochronousStream and starts it. Button and running state change only when start
 * succeeds; on an IOException a status message is posted and the interface is released again.
 */
package de.dalvarix.usbaudio.ui;

import android.view.View;

import de.dalvarix.usbaudio.meter.AltSettingSwitch;
import de.dalvarix.usbaudio.meter.SampleRateResolver;
import de.dalvarix.usbaudio.stream.AudioFormat;
import de.dalvarix.usbaudio.stream.Endpoint;
import de.dalvarix.usbaudio.stream.pipeline.IsochronousStream;
import de.dalvarix.usbaudio.stream.pipeline.RecordingStream;

import java.io.IOException;

final class StartPlaybackListener implements View.OnClickListener {
	final AbstractUsbAudioTesterActivity activity;

	StartPlaybackListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {

		// Claimed before anything else, so the catch below can release it on failure.
		activity.device.claimInterface(activity.playbackRequest.getInterfaceNumber());

		// Rate comes from the chosen playbackConfig, channels and bits from the request.
		AudioFormat af = new AudioFormat(
				activity.playbackConfig.getRate(), activity.playbackRequest.getChannels(), activity.playbackRequest.getBits());
				
		// Uses the same isoPacketCount and bufferCount as recording; offset is 0 and full packets
		// are requested unless short packets are allowed.
		Endpoint endpoint = new Endpoint(
				activity.playbackRequest.getEndpoint(), activity.playbackRequest.getAltSetting(),
				activity.isoPacketCount, activity.playbackRequest.getMaxPacketSize(),
				0, activity.bufferCount,
				activity.playbackRequest.getFrameSize(), activity.playbackRequest.getBits(),
				!activity.playbackRequest.isShortPackets());					
		SampleRateResolver samplingFreqResolver = new SampleRateResolver(
				activity.playbackRequest.isSamplingFreqSet(),
				activity.playbackRequest.getEndpoint(),
				activity.playbackRequest.isExtended());
		
		AltSettingSwitch altSwitch = new AltSettingSwitch(
				activity.playbackRequest.getInterfaceNumber(), activity.playbackRequest.getAltSetting());
		
		// Both streams report to loopStopHandler; the isochronous stream is set as the recording
		// stream's stream, and the format goes to the recording stream, which is the one started.
		activity.recordingStream = new RecordingStream(activity.loopStopHandler);
		activity.isochronousStream = new IsochronousStream(activity.device, endpoint, samplingFreqResolver, altSwitch, activity.loopStopHandler);
		activity.recordingStream.setStream(activity.isochronousStream);
		activity.recordingStream.setFormat(af);
		
		try {
			activity.recordingStream.start();
			// Reached only if start did not throw; record, playback and loop are disabled and stop
			// enabled so only stop is possible while running.
			activity.playing = true;
			activity.recordButton.setEnabled(false);
			activity.playbackButton.setEnabled(false);
			activity.loopStartButton.setEnabled(false);
			activity.stopButton.setEnabled(true);
		} catch (IOException e) {
			activity.postStatus("Error starting playback!");
			// The stream fields keep the objects built above even after failure; only the
			// interface is released.
			activity.device.releaseInterface(activity.playbackRequest.getInterfaceNumber());
		}
	}
}
