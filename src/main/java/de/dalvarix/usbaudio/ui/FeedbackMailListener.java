/*
 * Builds a plain text feedback mail with device and build details, the USB descriptors and speed
 * of each card the activity has collected, the most recent log lines and a placeholder for the
 * user's own text, then passes it to a system chooser. Only data already in the activity's maps
 * and the app log is read; nothing is sent without the user picking an app.
 */
package de.dalvarix.usbaudio.ui;

import android.content.Intent;
import android.view.View;

import de.dalvarix.usbaudio.util.AppLog;

import java.util.ArrayList;
import java.util.Set;

final class FeedbackMailListener implements View.OnClickListener {
	final AbstractUsbAudioTesterActivity activity;

	FeedbackMailListener(AbstractUsbAudioTesterActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		final Intent email = new Intent(Intent.ACTION_SEND);
		/* Fill it with Data */
		email.setType("plain/text");
		String to[] = { "feedback@mail.example" };
		email.putExtra(Intent.EXTRA_EMAIL, to);
		email.putExtra(Intent.EXTRA_SUBJECT, "What's wrong with my sound card?");

		/* collect device info, descriptor data and log messages */
		StringBuffer b = new StringBuffer();
		/* helper info */
		b.append("App name: "
				+ activity.getPackageName() + "\r\n");
		b.append("\r\n");
		b.append("Manufacturer=" + android.os.Build.MANUFACTURER + "\r\n");
		b.append("Product=" + android.os.Build.PRODUCT + "\r\n");
		b.append("Model=" + android.os.Build.MODEL + "\r\n");

		b.append("\r\n");
		/* the main USB descriptor data */
		b.append("USB descriptor data of my sound card(s):\r\n");
		b.append("\r\n");
		int devNo = 1;
		// Keys are Integers and values lists of byte arrays; HashMap iteration order is
		// unspecified, so card numbers follow that order, not the device position.
		for (Integer key : (Set<Integer>) activity.descriptorsByDevice.keySet()) {
			ArrayList<byte[]> descriptors = (ArrayList<byte[]>) activity.descriptorsByDevice
					.get(key);
			b.append("Card " + devNo++ + ":\r\n");
			b.append("\r\n");
			b.append("USB speed: "
					+ activity.speedByDevice.get(key) + "\r\n");
			b.append("\r\n");
			int descNo = 1;
			for (byte[] descriptor : descriptors) {
				// Null descriptors are skipped without using up a descriptor number.
				if (descriptor != null) {
					b
							.append("private static final short[] descriptor"
									+ (descNo++) + " = new short[]{");
					for (int i = 0; i < descriptor.length; i++) {
						// Masking prints bytes unsigned, so byte -1 prints as 255.
						b.append(descriptor[i] & 0xff);
						// A separator follows every byte except the last, so the output pastes as
						// a Java array literal.
						if (i < (descriptor.length - 1))
							b.append(", ");
					}
					b.append("};\r\n\r\n");
				}
			}
		}
		b.append("\r\n");
		b.append("Last log messages:\r\n");
		b.append("------------------\r\n");
		b.append("\r\n");
		/* append latest log messages */
		for (String s : AppLog.getInstance().getLines()) {
			// Null log lines are left out instead of printing "null".
			if (s != null)
				b.append(s + "\r\n");
		}
		/* add user message at the end of the other text */
		b.append("\r\n");
		b.append("There is something wrong with my sound card:\r\n");
		b.append("--------------------------------------------\r\n");
		b.append("<Place your description here>");

		/* pass it to mail */
		email.putExtra(Intent.EXTRA_TEXT, b.toString());
		/* Send it off to the Activity-Chooser */
		v.getContext().startActivity(
				Intent.createChooser(email, "Send feedback mail..."));
	}
}
