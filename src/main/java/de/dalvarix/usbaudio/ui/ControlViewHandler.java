/*
 * Builds the controls of one layout from messages: each message with a FeatureControl in obj adds
 * one view bound to that control and the device, and a message with a null obj removes every view.
 * Views are created on the handler's own looper, so senders on other threads go through the
 * message queue. setLayout must be called first; the stop listener relies on the null message to
 * clear the controls.
 */
package de.dalvarix.usbaudio.ui;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import de.dalvarix.usbaudio.control.FeatureControl;
import de.dalvarix.usbaudio.library.UsbDeviceBase;

/**
 * Adds a control view for each feature control message,
 * or removes all control views on a message without control.
 */
public final class ControlViewHandler extends Handler {
	/**
	 * Stays null until setLayout is called, and handleMessage ignores every message until then.
	 */
	private LinearLayout layout;
	/**
	 * Passed into each listener created for a view; a later setLayout does not change listeners
	 * already attached.
	 */
	private UsbDeviceBase device;

	public final void setLayout(LinearLayout layout, UsbDeviceBase device) {
		this.layout = layout;
		this.device = device;
	}

	@Override
	public final void handleMessage(Message m) {
		// Checks
		if (layout == null)
			return;
		// The payload must be a FeatureControl or null; any other type fails the cast.
		FeatureControl control = (FeatureControl) m.obj;
		if (control != null) {
			System.out.println("Adding layout view!");
			/* seek bar input */
			if (control.getSelector() == 2) {
			SeekBar seekBarView = new SeekBar(layout.getContext());
			seekBarView.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
			float range = control.getMaximum() - control.getMinimum();
			// Current value as a percentage of the range: min -100, max 0, current -50 gives 50.
			int normalizedProgess = (int) (100f * ((float) (control.getCurrent() - control.getMinimum())/range));
			seekBarView.setProgress(normalizedProgess);
			System.out.println("Bar: Min=" + control.getMinimum() + ",curr=" + control.getCurrent() + ",max=" + control.getMaximum() + ",pos=" + normalizedProgess);
			
			seekBarView.setOnSeekBarChangeListener(new WordVolumeSeekListener(device, control));
			layout.addView(seekBarView);
			}
			else if (control.getSelector() == 3) {
				SeekBar seekBarView = new SeekBar(layout.getContext());
				seekBarView.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
				float range = control.getMaximum() - control.getMinimum();
				int normalizedProgess = (int) (100f * ((float) (control.getCurrent() - control.getMinimum())/range));
				seekBarView.setProgress(normalizedProgess);
				System.out.println("Bar: Min=" + control.getMinimum() + ",curr=" + control.getCurrent() + ",max=" + control.getMaximum() + ",pos=" + normalizedProgess);
				
				seekBarView.setOnSeekBarChangeListener(new ByteVolumeSeekListener(device, control));
				layout.addView(seekBarView);
			}
			else {
				ToggleButton button = new ToggleButton(layout.getContext());
				button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				button.setTextOn(control.getName());
				button.setTextOff(control.getName());
				// Checked for any nonzero current value; both labels show the control name.
				button.setChecked(!(control.getCurrent() == 0));
				
				button.setOnClickListener(new ToggleControlListener(device, control));
				layout.addView(button);
			}
		}
		else {
			System.out.println("Cleaning up layout view!");
			// Clears every control previously added, regardless of which control it belonged to.
			layout.removeAllViews();
		}
		// Requests a redraw after either adding or removing views.
		layout.invalidate();
	}
}
