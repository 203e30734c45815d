/*
 * Opens the about dialog: each click asks the activity to show managed dialog 1, which its
 * onCreateDialog builds.
 */
package de.dalvarix.usbaudio.ui;

import android.view.View;

final class AboutDialogListener implements View.OnClickListener {
	final AbstractUsbAudioTesterActivity activity;

	AboutDialogListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.showDialog(1);
	}
}
