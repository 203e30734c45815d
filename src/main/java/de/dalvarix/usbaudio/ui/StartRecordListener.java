/*
 * Starts recording from the activity's record request and selected config: it claims the
 * interface, builds format, endpoint, rate resolver and alt setting switch, chains a
 * PlaybackStream behind a BulkStream and starts the BulkStream. State and buttons change only
 * after a successful start; an IOException posts a status message and releases the interface.
 */
package de.dalvarix.usbaudio.ui;

import android.view.View;

import de.dalvarix.usbaudio.meter.AltSettingSwitch;
import de.dalvarix.usbaudio.meter.SampleRateResolver;
import de.dalvarix.usbaudio.stream.AudioFormat;
import de.dalvarix.usbaudio.stream.Endpoint;
import de.dalvarix.usbaudio.stream.pipeline.BulkStream;
import de.dalvarix.usbaudio.stream.pipeline.PlaybackStream;

import java.io.IOException;

final class StartRecordListener implements View.OnClickListener {
	final AbstractUsbAudioTesterActivity activity;

	StartRecordListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {

		// Claimed first so a failed start can release it in the catch.
		activity.device.claimInterface(activity.recordRequest.getInterfaceNumber());

		// Rate comes from selectedConfig, which must be set; channels and bits come from the
		// request.
		AudioFormat af = new AudioFormat(
				activity.selectedConfig.getRate(), activity.recordRequest.getChannels(), activity.recordRequest.getBits());
				
		// Offset 0 is fixed; packet and buffer counts come from the activity, and full packets are
		// requested unless the request allows short packets.
		Endpoint endpoint = new Endpoint(
				activity.recordRequest.getEndpoint(), activity.recordRequest.getAltSetting(),
				activity.isoPacketCount, activity.recordRequest.getMaxPacketSize(),
				0, activity.bufferCount,
				activity.recordRequest.getFrameSize(), activity.recordRequest.getBits(),
				!activity.recordRequest.isShortPackets());					
		SampleRateResolver samplingFreqResolver = new SampleRateResolver(
				activity.recordRequest.isSamplingFreqSet(),
				activity.recordRequest.getEndpoint(),
				activity.recordRequest.isExtended());
		
		AltSettingSwitch altSwitch = new AltSettingSwitch(
				activity.recordRequest.getInterfaceNumber(), activity.recordRequest.getAltSetting());
		
		// The BulkStream reads from the device and feeds the PlaybackStream set below; both report
		// to loopStopHandler.
		activity.bulkStream = new BulkStream(activity.device, endpoint, samplingFreqResolver, altSwitch, activity.loopStopHandler);
		activity.playbackStream = new PlaybackStream(activity.loopStopHandler);
		activity.bulkStream.setStream(activity.playbackStream);
		activity.bulkStream.setFormat(af);
		
		try {
			activity.bulkStream.start();
			// Reached only after start returns; disables record, playback and loop and enables
			// stop.
			activity.recording = true;
			activity.recordButton.setEnabled(false);
			activity.playbackButton.setEnabled(false);
			activity.loopStartButton.setEnabled(false);
			activity.stopButton.setEnabled(true);
		} catch (IOException e) {
			activity.postStatus("Error starting record!");
			// The stream fields still hold the new objects; only the interface is released.
			activity.device.releaseInterface(activity.recordRequest.getInterfaceNumber());
		}
	}
}
