/*
 * Cancels the dialog that owns the pressed button, whichever button it was.
 */
package de.dalvarix.usbaudio.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class DialogCancelListener implements OnClickListener {
	final AbstractUsbAudioTesterActivity activity;
	
	DialogCancelListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
