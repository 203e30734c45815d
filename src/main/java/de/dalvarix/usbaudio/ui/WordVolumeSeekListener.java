/*
 * Turns a seek bar position from 0 to 100 into a 16-bit value between the control's minimum and
 * maximum and sends it to the device as a two-byte feature unit request.
 */
package de.dalvarix.usbaudio.ui;

import android.widget.SeekBar;

import de.dalvarix.usbaudio.control.FeatureControl;
import de.dalvarix.usbaudio.library.UsbDeviceBase;

public final class WordVolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

	private final UsbDeviceBase device;
	private final FeatureControl unit;

	public WordVolumeSeekListener(UsbDeviceBase device, FeatureControl unit) {
		super();
		this.device = device;
		this.unit = unit;
	}

	@Override
	public final void onProgressChanged( SeekBar seekBar,
			int progress, boolean fromUser) {
		// Min -100, max 0, progress 50 gives -50; progress 0 gives the minimum and 100 the
		// maximum.
		int newVolume = (int) ((((float) unit.getMaximum() - unit.getMinimum()))*(progress/100f) + unit.getMinimum());
		/* set bit 15 for negative values */
		if (newVolume < 0) newVolume |= 0x8000;
		System.out.println("Bar: Min=" + unit.getMinimum() + ",max=" + unit.getMaximum() + ",newpos=" + progress + ",new volume value: " + newVolume);
		/* set this value as a feature unit request, lower byte first */
		byte[] buffer = new byte[2];
		// Little-endian: -50 is sent as 0xCE then 0xFF, so the bytes form the 16-bit two's
		// complement value.
		buffer[0] = (byte) (newVolume & 0xff);
		buffer[1] =  (byte) ((newVolume >> 8) & 0xff);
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
