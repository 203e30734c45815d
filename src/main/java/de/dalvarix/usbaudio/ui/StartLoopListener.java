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

/**
 * Starts a loopback run in which the recorded stream feeds the play stream, using the request and
 * buffer settings chosen in the activity.
 */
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
		// Both interfaces are claimed before any stream is built; the failure path below releases
		// both again.
		activity.connection.claimInterface(activity.recordRequest.getInterfaceNumber());
		activity.connection.claimInterface(activity.playRequest.getInterfaceNumber());
		// The sample rate comes from the selected record format, while channels and bits come from
		// the matched record request.
		sFormat = new AudioFormat(activity.recordFormat.getRate(), activity.recordRequest.getChannels(), activity.recordRequest.getBits());
		// The record endpoint gets 0 as its fifth argument where the play endpoint gets
		// bufferCount; the last argument is the inverse of isShortPackets.
		source = new Endpoint(activity.recordRequest.getEndpoint(), activity.recordRequest.getAltSetting(), activity.isoPacketCount, activity.recordRequest.getMaxPackets(), 0, activity.bufferCount, activity.recordRequest.getFrameSize(), activity.recordRequest.getBits(), !activity.recordRequest.isShortPackets());
		srrSource = new SampleRateResolver(activity.recordRequest.isSamplingFreqSet(), activity.recordRequest.getEndpoint(), activity.recordRequest.isExtended());
		altSetSource = new AltSettingSwitch(activity.recordRequest.getInterfaceNumber(), activity.recordRequest.getAltSetting());
		sink = new Endpoint(activity.playRequest.getEndpoint(), activity.playRequest.getAltSetting(), activity.isoPacketCount, activity.playRequest.getMaxPackets(), activity.bufferCount, activity.bufferCount, activity.playRequest.getFrameSize(), activity.playRequest.getBits(), !activity.playRequest.isShortPackets());
		srrSink = new SampleRateResolver(activity.playRequest.isSamplingFreqSet(), activity.playRequest.getEndpoint(), activity.playRequest.isExtended());
		altSetSink = new AltSettingSwitch(activity.playRequest.getInterfaceNumber(), activity.playRequest.getAltSetting());
		activity.recordStream = new BulkStream(activity.connection, source, srrSource, altSetSource, activity.messageHandler);
		activity.playStream = new IsochronousStream(activity.connection, sink, srrSink, altSetSink, activity.messageHandler);
		// The play stream is attached to the record stream, so only recordStream.start() is called
		// and stopping the loop stops only recordStream.
		activity.recordStream.setStream(activity.playStream);
		activity.recordStream.setFormat(sFormat);
		try {
			activity.recordStream.start();
			// The loop flag and button states change only after start succeeds, so a failed start
			// leaves the UI as it was.
			activity.loopRunning = true;
			activity.recordButton.setEnabled(false);
			activity.playButton.setEnabled(false);
			activity.loopStartButton.setEnabled(false);
			activity.loopStopButton.setEnabled(true);
		} catch (IOException e) {
			activity.postStatus("Error starting loop!");
			activity.connection.releaseInterface(activity.recordRequest.getInterfaceNumber());
			activity.connection.releaseInterface(activity.playRequest.getInterfaceNumber());
		}
	}
}
