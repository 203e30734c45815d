package de.dalvarix.usbaudio.meter;

import org.junit.Test;

import static org.junit.Assert.*;

public class RingBufferTest {

	@Test
	public void keepsOneSlotFreeAndWrapsAround() {
		RingBuffer ring = new RingBuffer(8);
		byte[] out = new byte[8];
		assertEquals(0, ring.read(out, 0, 8));
		// Of the 9 bytes offered only 7 fit, because one of the 8 slots always stays free.
		assertEquals(7, ring.write(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 0, 9));
		assertEquals(7, ring.available());
		assertEquals(0, ring.write(new byte[] { 10 }, 0, 1));
		assertEquals(5, ring.read(out, 0, 5));
		// the next write runs past the end of the array and on at its start
		assertEquals(4, ring.write(new byte[] { 11, 12, 13, 14 }, 0, 4));
		assertEquals(6, ring.read(out, 1, 8));
		// out[0] is left over from the first read, and out[7] is never written.
		assertArrayEquals(new byte[] { 1, 6, 7, 11, 12, 13, 14, 0 }, out);
		assertEquals(0, ring.available());
	}
}
