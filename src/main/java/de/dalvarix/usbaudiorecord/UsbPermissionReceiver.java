/*
 * Receives the result of the USB permission request sent with the activity's permissionIntent. On
 * a grant it opens the device through UsbManager, stores the connection on the activity, and
 * passes its file descriptor and device name to openSoundCard. openSoundCard then probes the card
 * and fills the handlers given to the constructor. A denial, a missing device or a failed open is
 * reported through the activity's postStatus instead.
 */
package de.dalvarix.usbaudiorecord;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import de.dalvarix.usbaudio.util.AbstractUsbBroadcastReceiver;

import java.util.HashMap;

final class UsbPermissionReceiver extends AbstractUsbBroadcastReceiver {

	/**
	 * Must equal the action of the intent built in onCreate and of the filter the receiver is
	 * registered with.
	 */
	static final String ACTION_USB_PERMISSION = "de.dalvarix.usbaudio.USB_PERMISSION";

	private final UsbAudioRecorderActivity activity;

	public UsbPermissionReceiver(final UsbAudioRecorderActivity activity, final Handler playControlsHandler,
			final Handler recordControlsHandler, final Handler otherControlsHandler,
			final Handler manufacturerHandler, final Handler productHandler, final Handler errorHandler,
			final Handler soundCardHandler, HashMap descriptorsByDevice, HashMap speedByDevice, final Handler identifierHandler) {
		// Handler roles are positional; the constructor call in onCreate decides which activity
		// handler fills each role.
		super(playControlsHandler, recordControlsHandler, otherControlsHandler,
				manufacturerHandler, productHandler, errorHandler,
				soundCardHandler, descriptorsByDevice, speedByDevice, identifierHandler);
		this.activity = activity;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (ACTION_USB_PERMISSION.equals(action)) {
			// Locks on this receiver, so two permission results are processed one after the other.
			synchronized (this) {
				final UsbDevice device = (UsbDevice) intent
						.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// The grant extra defaults to false, so a broadcast without it counts as a denial.
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
						false)) {
					if (device != null) {
						// get fileDiscriptor and open device natively
						System.out.println("Permission granted!");
						final UsbDeviceConnection conn = activity.usbManager
								.openDevice(device);
						// If the open fails, activity.connection keeps its previous value and
						// nothing is opened.
						if (conn == null) {
							activity.postStatus("Device could not be opened!");
							return;
						}
						// kept open while the native layer uses its file descriptor
						activity.connection = conn;
						// A non-negative descriptor makes openSoundCard use openExisting instead
						// of a native open, and later closeExisting.
						final int fileDescriptor = conn.getFileDescriptor();
						System.out.println("Native file descriptor: "
								+ fileDescriptor);
						// When the native layer lists more than one device, openSoundCard splits
						// this name on slashes and parses the last two parts as bus and address.
						// For example, a name ending in /001/005 gives bus 1 and address 5.
						final String deviceName = device.getDeviceName();
						System.out.println("Device USB name: " + deviceName);
						// process the device's current configuration - using
						// fileDescriptor to open device
						openSoundCard(activity.device, activity.deviceId, deviceName, fileDescriptor);
					} else {
						activity.postStatus("Empty device was returned!");
					}
				} else {
					// String concatenation prints null here when the broadcast carried no device.
					activity.postStatus("permission denied for device "
							+ device);
				}
			}
		}
	}
}
