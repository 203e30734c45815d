/*
 * Stand-in for the system's USB host part: attachCard() plugs in the sound card of the card file
 * (see ShadowNativeInterface), and requestPermission answers as a user who taps "allow", with the
 * permission broadcast to the given PendingIntent.
 */
package de.dalvarix.usbaudio.library;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbHost extends ShadowUsbManager {

	/** attaches the card with the ids, class and strings of its device descriptor */
	public static UsbDevice attachCard() {
		ShadowNativeInterface card = new ShadowNativeInterface();
		card.load();
		byte[] d = card.device;
		final String serial = card.strings.get(d[16] & 0xff);
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", (d[9] & 0xff) << 8 | (d[8] & 0xff),
				(d[11] & 0xff) << 8 | (d[10] & 0xff), d[4] & 0xff, d[5] & 0xff, d[6] & 0xff,
				card.strings.get(d[14] & 0xff), card.strings.get(d[15] & 0xff), "1.0", new UsbConfiguration[0],
				serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return serial;
					}
				});
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(device, false);
		return device;
	}

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		// Unlike Android, which asks the user in a dialog and may report a refusal, this grants at
		// once and always broadcasts granted true.
		grantPermission(device);
		Intent intent = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
		try {
			pi.send(RuntimeEnvironment.getApplication(), 0, intent);
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}
}
