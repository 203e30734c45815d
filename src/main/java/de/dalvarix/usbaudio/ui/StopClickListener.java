/*
 * Stops everything and returns the UI to the no-device state: it releases interface 0, closes the
 * device by the route existingDeviceId selects, tears down the device list and library, clears
 * formats, flags and config lists, then sends reset messages to the config list handler and to the
 * three control handlers. All four handlers must exist, since outputHandler is not created by the
 * activity itself.
 */
package de.dalvarix.usbaudio.ui;

import android.os.Message;
import android.view.View;

import java.util.ArrayList;

final class StopClickListener implements View.OnClickListener {
	final AbstractUsbAudioTesterActivity activity;

	StopClickListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View arg0) {
		
		// Always interface 0, whichever interface the start listeners claimed.
		activity.device.releaseInterface(0);
		
		// -1 means the device was opened by this app and is closed normally; any other value
		// closes the existing connection with that id.
		if (activity.existingDeviceId == -1) {
		activity.device.close();
		}
		else {
			activity.device.closeExisting(activity.existingDeviceId);
		}
		
		// Runs after the device is closed, so the list and library are torn down last.
		activity.device.destroyDeviceList();
		activity.device.exit();

		activity.recordButton.setEnabled(false);
		activity.playbackButton.setEnabled(false);
		activity.loopStartButton.setEnabled(false);

		activity.selectedConfig = null;
		activity.playbackConfig = null;
		
		activity.deviceOpen = false;
		activity.recordArmed = false;
		activity.loopArmed = false;
		activity.recording = false;
		activity.playing = false;
		activity.looping = false;

		// New empty lists, so code still holding the old lists keeps its contents.
		activity.recordConfigs = new ArrayList<AudioFormatInfo>();
		activity.playbackConfigs = new ArrayList<AudioFormatInfo>();

		/* reset UI */
		// Trigger reset of config list
		Message m = activity.configListHandler.obtainMessage();
		activity.configListHandler.sendMessage(m);
		
		// A null obj makes each ControlViewHandler remove all its views.
		m = activity.featureHandler.obtainMessage();
		m.obj = null;
		activity.featureHandler.sendMessage(m);
		m = activity.sourceHandler.obtainMessage();
		m.obj = null;
		activity.sourceHandler.sendMessage(m);
		m = activity.outputHandler.obtainMessage();
		m.obj = null;
		activity.outputHandler.sendMessage(m);
	}
}
