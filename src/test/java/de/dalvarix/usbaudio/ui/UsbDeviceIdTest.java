/*
 * Checks that both ids print as 0x and four lowercase hex digits, before the name.
 */
package de.dalvarix.usbaudio.ui;

import org.junit.Test;

import static org.junit.Assert.*;

public class UsbDeviceIdTest {

	@Test
	public void textPadsTheIdsToFourHexDigits() {
		assertEquals("0x001a:0x0002 card", new UsbDeviceId("card", 0x1a, 2, false).toString());
	}
}
