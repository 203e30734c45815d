/*
 * Toggles a feature unit: each click sends one byte, 1 if the button is now checked and 0
 * otherwise, as a request for this control.
 */
package de.dalvarix.usbaudio.ui;

import android.view.View;
import android.widget.ToggleButton;

import de.dalvarix.usbaudio.control.FeatureControl;
import de.dalvarix.usbaudio.library.UsbDeviceBase;

public final class ToggleControlListener implements View.OnClickListener {

	private final UsbDeviceBase device;
	private final FeatureControl unit;
	
	public ToggleControlListener(UsbDeviceBase device, FeatureControl unit) {
		super();
		this.device = device;
		this.unit = unit;
	}

	@Override
	public final void onClick(View v) {
		/* set this value as a feature unit request */
		byte[] buffer = new byte[1];
		ToggleButton button = (ToggleButton) v;
		// The click listener runs after the toggle changes state, so isChecked gives the new
		// state.
		buffer[0] = button.isChecked()?(byte)1:(byte)0;
		if (device.requestFeatureUnit(unit, buffer) < 0) {
			System.out.println("Serious problem handling feature unit request!");
		}
	}
}
