/*
 * Starts a loop that feeds the device's record endpoint into its playback endpoint, using the
 * currently resolved record and playback requests. It claims both interfaces, builds an Endpoint,
 * SampleRateResolver and AltSettingSwitch for each side from its request and the activity's ISO
 * packet and buffer counts, attaches the isochronous play stream to the bulk record stream, then
 * starts only the bulk stream. Both streams report to loopStopHandler.
 */
package de.dalvarix.usbaudio.ui;

import android.view.View;
import android.view.View.OnClickListener;

import de.dalvarix.usbaudio.stream.AudioFormat;
import de.dalvarix.usbaudio.stream.Endpoint;
import de.dalvarix.usbaudio.stream.pipeline.BulkStream;
import de.dalvarix.usbaudio.stream.pipeline.IsochronousStream;
import de.dalvarix.usbaudio.meter.AltSettingSwitch;
import de.dalvarix.usbaudio.meter.SampleRateResolver;

import java.io.IOException;

final class StartLoopListener implements OnClickListener {
	final AbstractUsbAudioTesterActivity activity;
	
	StartLoopListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AudioFormat sFormat;
		Endpoint source;
		Endpoint sink;
		SampleRateResolver srrSource;
		SampleRateResolver srrSink;
		AltSettingSwitch altSetSource;
		AltSettingSwitch altSetSink;
		// Both interfaces are claimed before the streams exist; a successful start sets looping so
		// LoopStopHandler releases them later, and a failed one releases them in the catch block.
		activity.device.claimInterface(activity.recordRequest.getInterfaceNumber());
		activity.device.claimInterface(activity.playbackRequest.getInterfaceNumber());
		// One format carries the record rate for both sides; it equals the playback rate because
		// ConfigSelectionHandler enables loop start only when the two rates match.
		sFormat = new AudioFormat(activity.selectedConfig.getRate(), activity.recordRequest.getChannels(), activity.recordRequest.getBits());
		source = new Endpoint(activity.recordRequest.getEndpoint(), activity.recordRequest.getAltSetting(), activity.isoPacketCount, activity.recordRequest.getMaxPacketSize(), 0, activity.bufferCount, activity.recordRequest.getFrameSize(), activity.recordRequest.getBits(), !activity.recordRequest.isShortPackets());
		srrSource = new SampleRateResolver(activity.recordRequest.isSamplingFreqSet(), activity.recordRequest.getEndpoint(), activity.recordRequest.isExtended());
		altSetSource = new AltSettingSwitch(activity.recordRequest.getInterfaceNumber(), activity.recordRequest.getAltSetting());
		sink = new Endpoint(activity.playbackRequest.getEndpoint(), activity.playbackRequest.getAltSetting(), activity.isoPacketCount, activity.playbackRequest.getMaxPacketSize(), activity.bufferCount, activity.bufferCount, activity.playbackRequest.getFrameSize(), activity.playbackRequest.getBits(), !activity.playbackRequest.isShortPackets());
		srrSink = new SampleRateResolver(activity.playbackRequest.isSamplingFreqSet(), activity.playbackRequest.getEndpoint(), activity.playbackRequest.isExtended());
		altSetSink = new AltSettingSwitch(activity.playbackRequest.getInterfaceNumber(), activity.playbackRequest.getAltSetting());
		activity.bulkStream = new BulkStream(activity.device, source, srrSource, altSetSource, activity.loopStopHandler);
		activity.isochronousStream = new IsochronousStream(activity.device, sink, srrSink, altSetSink, activity.loopStopHandler);
		// The play stream is attached to the record stream, so only bulkStream.start() is called
		// and stopping the loop stops only bulkStream.
		activity.bulkStream.setStream(activity.isochronousStream);
		activity.bulkStream.setFormat(sFormat);
		try {
			activity.bulkStream.start();
			// Looping is set only after start succeeds, so a failed start leaves LoopStopHandler
			// nothing to stop.
			activity.looping = true;
			activity.recordButton.setEnabled(false);
			activity.playbackButton.setEnabled(false);
			activity.loopStartButton.setEnabled(false);
			activity.stopButton.setEnabled(true);
		} catch (IOException e) {
			// On failure the buttons keep their state and both interfaces are freed, so a later
			// click can claim them again.
			activity.postStatus("Error starting loop!");
			activity.device.releaseInterface(activity.recordRequest.getInterfaceNumber());
			activity.device.releaseInterface(activity.playbackRequest.getInterfaceNumber());
		}
	}
}
