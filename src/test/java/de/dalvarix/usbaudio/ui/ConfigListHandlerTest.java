/*
 * Posts a DescriptorPair of three record requests, two sharing one format, to the activity's
 * config list handler and checks the radio labels, the default request and that checking a button
 * selects its request.
 */
package de.dalvarix.usbaudio.ui;

import android.os.Looper;
import android.os.Message;
import android.widget.RadioButton;

import de.dalvarix.usbaudio.control.StreamingRequest;
import de.dalvarix.usbaudiorecord.UsbAudioRecorderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigListHandlerTest {

	private static StreamingRequest request(int altSetting, int... rates) {
		return new StreamingRequest(true, (short) 1, (short) altSetting, (short) 16, (short) 16, (short) 2, rates,
				(short) 0x81, 192, true, true, null);
	}

	@Test
	public void duplicateFormatsAreNumberedAndLeadBackToTheirRequest() {
		UsbAudioRecorderActivity activity = Robolectric.setupActivity(UsbAudioRecorderActivity.class);
		ArrayList requests = new ArrayList();
		requests.add(request(1, 44100, 48000));
		requests.add(request(3, 48000));
		requests.add(request(4, 48000));
		Message m = activity.configListHandler.obtainMessage();
		m.obj = new DescriptorPair(requests, new ArrayList());
		activity.configListHandler.sendMessage(m);
		// The handler runs on the main looper, so the message is handled only once the looper
		// idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("48000 Hz 2 channels 16 bit", ((RadioButton) activity.recordGroup.getChildAt(1)).getText());
		// Repeats are numbered by occurrence, alt 1 and alt 2, not by their alternate settings 3
		// and 4; the first 48000 Hz entry, from request 1, stays unnumbered.
		assertEquals("48000 Hz 2 channels 16 bit alt 1", ((RadioButton) activity.recordGroup.getChildAt(2)).getText());
		assertEquals("48000 Hz 2 channels 16 bit alt 2", ((RadioButton) activity.recordGroup.getChildAt(3)).getText());
		assertSame(requests.get(0), activity.recordRequest);
		// Button ids equal their positions, so id 3 is the fourth button, the second repeat, which
		// leads to the third request.
		activity.recordGroup.check(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(requests.get(2), activity.recordRequest);
		assertTrue(activity.recordArmed);
	}
}
