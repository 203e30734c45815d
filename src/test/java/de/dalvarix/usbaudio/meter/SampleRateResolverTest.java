/*
 * Checks SampleRateResolver.negotiateRate on the shadow card's endpoint 0x81: with the first
 * argument true the rate goes to the card, which stalls a rate the current alternate setting lacks
 * and gives -1; with false the asked rate comes back even though the setting lacks it.
 */
package de.dalvarix.usbaudio.meter;

import de.dalvarix.usbaudio.library.NativeInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SampleRateResolverTest {

	@Test
	public void negotiatesWithTheEndpointOnlyWhenAsked() {
		NativeInterface card = new NativeInterface();
		card.open();
		// the card's 24 bit setting takes 48000 Hz only
		card.setAlternateInterface(1, 2);
		assertEquals(48000, new SampleRateResolver(true, (short) 0x81, false).negotiateRate(card, 48000));
		// queryRate reads back the rate the card now holds for the endpoint.
		assertEquals(48000, new SampleRateControl(card).queryRate((short) 0x81));
		assertEquals(-1, new SampleRateResolver(true, (short) 0x81, false).negotiateRate(card, 44100));
		assertEquals(-1, new SampleRateResolver(true, (short) 0x81, true).negotiateRate(card, 44100));
		assertEquals(44100, new SampleRateResolver(false, (short) 0x81, false).negotiateRate(card, 44100));
		card.setAlternateInterface(1, 1);
		assertEquals(44100, new SampleRateResolver(true, (short) 0x81, true).negotiateRate(card, 44100));
		assertEquals(44100, new SampleRateControl(card).queryRate((short) 0x81));
	}
}
