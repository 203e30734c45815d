/*
 * Turns a seek bar position from 0 to 100 into a one-byte value between the control's minimum and
 * maximum and sends it to the device as a feature unit request.
 */
package de.dalvarix.usbaudio.ui;

import android.widget.SeekBar;

import de.dalvarix.usbaudio.control.FeatureControl;
import de.dalvarix.usbaudio.library.UsbDeviceBase;

public final class ByteVolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

	private final UsbDeviceBase device;
	private final FeatureControl unit;

	public ByteVolumeSeekListener(UsbDeviceBase device, FeatureControl unit) {
		super();
		this.device = device;
		this.unit = unit;
	}

	@Override
	public final void onProgressChanged( SeekBar seekBar,
			int progress, boolean fromUser) {
		// Linear map of the position onto the range: min 0, max 255, progress 50 gives 127.5,
		// truncated to 127.
		int newVolume = (int) ((((float) unit.getMaximum() - unit.getMinimum()))*(progress/100f) + unit.getMinimum());
		System.out.println("Bar: Min=" + unit.getMinimum() + ",max=" + unit.getMaximum() + ",newpos=" + progress + ",new volume value: " + newVolume);
		/* set this value as a feature unit request */
		byte[] buffer = new byte[1];
		/* remove negative sign, if any */
		if (newVolume < 0) newVolume += 32768;
		// Only the low byte is sent. Tracing a negative case, -10 becomes 32758 above, whose low
		// byte is 0xF6 (246).
		buffer[0] = (byte) (newVolume & 0xff);
		if (device.requestFeatureUnit(unit, buffer) < 0) {
			System.out.println("Serious problem handling feature unit request!");
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
