/*
 * Ends any running record, play or loop session: shows an optional status string, stops the active
 * stream, releases the claimed USB interfaces, clears the mode flags and restores the buttons.
 * StopLoopListener posts here with no text, and StartLoopListener hands this handler to both
 * streams it builds.
 */
package de.dalvarix.usbaudio.ui;

import android.os.Handler;
import android.os.Message;

final class LoopStopHandler extends Handler {
	final AbstractUsbAudioTesterActivity activity;
	
	LoopStopHandler(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.obj != null && msg.obj instanceof String)
			activity.postStatus((String)msg.obj);
		if (activity.recording) {
			activity.bulkStream.stop();
			activity.device.releaseInterface(activity.recordRequest.getInterfaceNumber());
		}
		if (activity.playing) {
			activity.recordingStream.stop();
			activity.device.releaseInterface(activity.playbackRequest.getInterfaceNumber());
		}
		// In loop mode only bulkStream is stopped, because the play stream is driven through it;
		// both interfaces are released.
		if (activity.looping) {
			activity.bulkStream.stop();
			activity.device.releaseInterface(activity.recordRequest.getInterfaceNumber());
			activity.device.releaseInterface(activity.playbackRequest.getInterfaceNumber());
		}
		// Flags clear only after the streams stop, and each start button returns only if its armed
		// flag from ConfigSelectionHandler still holds.
		activity.recording = false;
		activity.playing = false;
		activity.looping = false;
		if (activity.recordArmed)
			activity.recordButton.setEnabled(true);
		if (activity.playValid)
			activity.playbackButton.setEnabled(true);
		if (activity.loopArmed)
			activity.loopStartButton.setEnabled(true);
		activity.stopButton.setEnabled(false);
	}
}
