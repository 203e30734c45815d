/*
 * Click handler that moves the activity's page flipper forward one page, sliding the pages to the
 * left.
 */
package de.dalvarix.usbaudiorecord;

import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * advance to the next page...
 * 
 */
final class NextPageClickListener implements View.OnClickListener {

	private final UsbAudioRecorderActivity activity;

	NextPageClickListener(final UsbAudioRecorderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final View view) {
		// Animations are set on every click, before showNext, because the backward listener leaves
		// its own right-sliding animations on the shared flipper.
		activity.flipper.setInAnimation(AnimationUtils.loadAnimation(view.getContext(),
				R.anim.push_left_in));
		activity.flipper.setOutAnimation(AnimationUtils.loadAnimation(view.getContext(),
				R.anim.push_left_out));
		activity.flipper.showNext();
	}
}
