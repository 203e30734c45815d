/*
 * Records to a file: it builds the same endpoint, rate resolver and alt setting switch as the
 * plain record listener, but chains a FileStream behind the BulkStream, starts it and then holds
 * the activity's wake lock. File path, identifier block and the amplitude and file status handlers
 * come from the activity, so they and wakeLock must be set before the click. Only after start
 * succeeds are the lock, flag and buttons changed; an IOException posts a status message and
 * releases the interface.
 */
package de.dalvarix.usbaudio.ui;

import android.view.View;

import de.dalvarix.usbaudio.meter.AltSettingSwitch;
import de.dalvarix.usbaudio.meter.SampleRateResolver;
import de.dalvarix.usbaudio.stream.AudioFormat;
import de.dalvarix.usbaudio.stream.Endpoint;
import de.dalvarix.usbaudio.stream.pipeline.BulkStream;
import de.dalvarix.usbaudio.stream.pipeline.FileStream;

import java.io.IOException;

final class StartRecordWakeLockListener implements View.OnClickListener {
	final AbstractUsbAudioTesterActivity activity;

	StartRecordWakeLockListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {

		// Claimed first so the failure path can release it.
		activity.device.claimInterface(activity.recordRequest.getInterfaceNumber());

		// Rate from selectedConfig, channels and bits from the request.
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
		
		// The BulkStream is the source and the FileStream its sink; all streams report stop events
		// to loopStopHandler.
		activity.bulkStream = new BulkStream(activity.device, endpoint, samplingFreqResolver, altSwitch, activity.loopStopHandler);
		// The identifier block, file path, amplitude and file status handlers go to the file stream.
		activity.fileStream = new FileStream(activity.filePath, activity.identifierBlock, activity.amplitudeHandler, activity.fileStatusHandler, activity.loopStopHandler);
		activity.bulkStream.setStream(activity.fileStream);
		activity.bulkStream.setFormat(af);
		
		try {
			activity.bulkStream.start();
			// Acquired only after start succeeds, so a failed start never holds the lock; wakeLock
			// must be non-null here.
			activity.wakeLock.acquire();
			activity.recording = true;
			// Only record is disabled and stop enabled here; playback and loop buttons keep their
			// state.
			activity.recordButton.setEnabled(false);
			activity.stopButton.setEnabled(true);
		} catch (IOException e) {
			activity.postStatus("Error starting record!");
			activity.device.releaseInterface(activity.recordRequest.getInterfaceNumber());
		}
	}
}
