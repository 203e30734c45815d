/*
 * Handles a tap on the sound card list. It stops the running loop, shuts down any open device and
 * connection, and resets the selection, streaming, recording and control lists. It then asks
 * Android for permission to use the tapped card. Opening and probing happen later in
 * UsbPermissionReceiver, once the permission broadcast arrives.
 */
package de.dalvarix.usbaudiorecord;

import android.hardware.usb.UsbDevice;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import de.dalvarix.usbaudio.ui.UsbDeviceId;

import java.util.ArrayList;
import java.util.Iterator;

final class SoundCardItemClickListener implements
		AdapterView.OnItemClickListener {
	
	private final UsbAudioRecorderActivity activity;

	SoundCardItemClickListener(final UsbAudioRecorderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onItemClick(AdapterView parent, final View view,
			final int position, final long id) {
		// prepare stopping the device...
		Message msg1;
		msg1 = activity.loopStopHandler.obtainMessage();
		msg1.obj = null;
		// dispatchMessage runs the stop handler at once on this thread instead of queueing it, so
		// the loop has stopped before the device is closed below.
		activity.loopStopHandler.dispatchMessage(msg1);
		// Only a device that openSoundCard fully set up is busy. The order here matches onDestroy:
		// release interface 0, close, free the native list, then exit.
		if (activity.device.isBusy()) {
			activity.device.releaseInterface(0);
			activity.device.closeExisting(activity.deviceNumber);
			activity.device.destroyDeviceList();
			activity.device.exit();
		}
		if (activity.connection != null) {
			activity.connection.close();
			activity.connection = null;
		}
		// delete all existing data on device...
		UsbAudioRecorderActivity.clearCurrentSettings(activity);
		UsbAudioRecorderActivity.clearStreaming(activity);
		UsbAudioRecorderActivity.clearRecording(activity);
		activity.recordRequests = new ArrayList();
		// These are the same null-payload messages that openSoundCard sends before refilling each
		// list.
		msg1 = activity.configListHandler.obtainMessage();
		activity.configListHandler.sendMessage(msg1);
		if (activity.outputHandler != null) {
			msg1 = activity.outputHandler.obtainMessage();
			msg1.obj = null;
			activity.outputHandler.sendMessage(msg1);
		}
		if (activity.sourceHandler != null) {
			msg1 = activity.sourceHandler.obtainMessage();
			msg1.obj = null;
			activity.sourceHandler.sendMessage(msg1);
		}
		if (activity.featureHandler != null) {
			msg1 = activity.featureHandler.obtainMessage();
			msg1.obj = null;
			activity.featureHandler.sendMessage(msg1);
		}
		final UsbDeviceId dev = (UsbDeviceId) activity.devices
				.get(position);
		// The list position becomes deviceId, which the receiver passes to openSoundCard as the
		// key for descriptorsByDevice and speedByDevice.
		activity.deviceId = position;
		activity.highlightAdapter.setHighlighted(position);
		// request permission for the device, the receiver opens it
		final Iterator<UsbDevice> it = activity.usbManager.getDeviceList().values()
				.iterator();

		UsbDevice usbDevice;
		while (it.hasNext()) {
			usbDevice = it.next();
			System.out.println("Device name=" + usbDevice.getDeviceName());
			if (usbDevice != null) {
				if (usbDevice.getVendorId() == dev.getVendorId()
						&& usbDevice.getProductId() == dev.getProductId()) {
					// Matching uses only vendor and product IDs. With two identical cards
					// attached, permission is requested for both, and each grant triggers the
					// receiver.
					activity.usbManager.requestPermission(usbDevice, activity.permissionIntent);
				}
			}
		}
	}
}
