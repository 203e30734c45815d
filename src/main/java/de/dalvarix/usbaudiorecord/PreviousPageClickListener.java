/*
 * Click handler that moves the activity's page flipper back one page, sliding the pages to the
 * right.
 */
package de.dalvarix.usbaudiorecord;

import android.view.View;
import android.view.animation.AnimationUtils;

final class PreviousPageClickListener implements View.OnClickListener {

	private final UsbAudioRecorderActivity activity;

	PreviousPageClickListener(final UsbAudioRecorderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final View view) {
		// Set on every click, before showPrevious, because the forward listener replaces the
		// flipper's animations with its left-sliding ones.
		activity.flipper.setInAnimation(AnimationUtils.loadAnimation(view.getContext(),
				R.anim.push_right_in));
		activity.flipper.setOutAnimation(AnimationUtils.loadAnimation(view.getContext(),
				R.anim.push_right_out));
		activity.flipper.showPrevious();
	}
}
