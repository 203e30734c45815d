package de.dalvarix.usbaudio.ui;

import android.view.View;

import java.io.IOException;

/**
 * Like StartRecordListener, but writes to a file stream and holds a wake lock while recording.
 */
final class StartRecordWakeLockListener implements View.OnClickListener {
	final AbstractUsbAudioTesterActivity activity;

	StartRecordWakeLockListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {

		// Claimed before streaming; released again only if start throws.
		activity.device.claimInterface(activity.recordRequest.getInterfaceNumber());

		de.dalvarix.usbaudio.stream.AudioFormat af = new de.dalvarix.usbaudio.stream.AudioFormat(
				activity.selectedConfig.getRate(), activity.recordRequest.getChannels(), activity.recordRequest.getBits());
				
		// Offset 0 is fixed; packet size and count come from the activity, and full packets are
		// requested unless the request allows short packets.
		de.dalvarix.usbaudio.stream.Endpoint endpoint = new de.dalvarix.usbaudio.stream.Endpoint(
				activity.recordRequest.getEndpoint(), activity.recordRequest.getAltSetting(),
				activity.packetSize, activity.recordRequest.getMaxPackets(),
				0, activity.packetCount,
				activity.recordRequest.getFrameSize(), activity.recordRequest.getBits(),
				!activity.recordRequest.isShortPackets());					
		de.dalvarix.usbaudio.meter.SampleRateResolver samplingFreqResolver = new de.dalvarix.usbaudio.meter.SampleRateResolver(
				activity.recordRequest.isSamplingFreqSet(),
				activity.recordRequest.getEndpoint(),
				activity.recordRequest.isExtended());
		
		de.dalvarix.usbaudio.meter.AltSettingSwitch altSwitch = new de.dalvarix.usbaudio.meter.AltSettingSwitch(
				activity.recordRequest.getInterfaceNumber(), activity.recordRequest.getAltSetting());
		
		activity.bulkStream = new de.dalvarix.usbaudio.stream.pipeline.BulkStream(activity.device, endpoint, samplingFreqResolver, altSwitch, activity.loopStopHandler);
		// The shared buffer, file path, file and error handlers go to the file stream.
		activity.fileStream = new de.dalvarix.usbaudio.stream.pipeline.FileStream(activity.filePath, activity.buffer, activity.fileHandler, activity.errorHandler, activity.loopStopHandler);
		activity.bulkStream.setStream(activity.fileStream);
		activity.bulkStream.setFormat(af);
		
		try {
			activity.bulkStream.start();
			// Acquired only after start succeeds, so a failed start does not hold the lock;
			// wakeLock must be set by then or this throws.
			activity.wakeLock.acquire();
			activity.recording = true;
			// Only the record button is disabled here; playback and loop buttons keep their state.
			activity.recordButton.setEnabled(false);
			activity.stopButton.setEnabled(true);
		} catch (IOException e) {
			activity.postStatus("Error starting record!");
			activity.device.releaseInterface(activity.recordRequest.getInterfaceNumber());
		}
	}
}
