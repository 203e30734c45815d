/*
 * Asks LoopStopHandler to end the running session with a null payload, so no status text is
 * posted, then releases the activity's wake lock if one is set.
 */
package de.dalvarix.usbaudio.ui;

import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;

final class StopLoopListener implements OnClickListener {
	final AbstractUsbAudioTesterActivity activity;
	
	StopLoopListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Message message;
		message = activity.loopStopHandler.obtainMessage();
		message.obj = null;
		activity.loopStopHandler.sendMessage(message);
		//drop wakelock
		if (activity.wakeLock != null)
			activity.wakeLock.release();
	}
}
