package de.dalvarix.usbaudio.ui;

import android.os.Handler;
import android.os.Message;

/**
 * Stops whatever is running, releases its claimed interfaces, then resets the flags and re-enables
 * only the buttons whose configs are valid.
 */
final class LoopStopHandler extends Handler {
	final AbstractUsbAudioTesterActivity activity;
	
	LoopStopHandler(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		// A String in obj is shown as a status message before teardown.
		if (msg.obj != null && msg.obj instanceof String)
			activity.postStatus((String)msg.obj);
		if (activity.recordStreaming) {
			activity.recordStream.stop();
			activity.connection.releaseInterface(activity.recordRequest.getInterfaceNumber());
		}
		if (activity.playStreaming) {
			activity.playStreamHandle.stop();
			activity.connection.releaseInterface(activity.playRequest.getInterfaceNumber());
		}
		// In loop mode only recordStream is stopped, because the play stream is driven through it;
		// both interfaces are released.
		if (activity.loopRunning) {
			activity.recordStream.stop();
			activity.connection.releaseInterface(activity.recordRequest.getInterfaceNumber());
			activity.connection.releaseInterface(activity.playRequest.getInterfaceNumber());
		}
		activity.recordStreaming = false;
		activity.playStreaming = false;
		activity.loopRunning = false;
		if (activity.recordValid)
			activity.recordButton.setEnabled(true);
		if (activity.playValid)
			activity.playButton.setEnabled(true);
		if (activity.loopReady)
			activity.loopStartButton.setEnabled(true);
		activity.loopStopButton.setEnabled(false);
	}
}
