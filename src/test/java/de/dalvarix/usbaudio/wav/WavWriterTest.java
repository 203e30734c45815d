/*
 * Writes 1200 zero bytes in two calls as 2-channel, 44100 Hz, 24-bit WAV, then reads the file back
 * little-endian to check the header fields and chunk sizes.
 */
package de.dalvarix.usbaudio.wav;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.Assert.*;

public class WavWriterTest {

	private static ByteBuffer write(byte[] extraHeader) throws IOException {
		File file = File.createTempFile("test", ".wav");
		file.deleteOnExit();
		WavWriter writer = new WavWriter(file.getPath(), 2, 44100, 24, extraHeader);
		writer.open();
		writer.write(new byte[600]);
		writer.write(new byte[600]);
		writer.close();
		// getFileSize must equal the length on disk once close has run.
		assertEquals(file.length(), writer.getFileSize());
		return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static String word(ByteBuffer wav, int offset) {
		return new String(wav.array(), offset, 4);
	}

	@Test
	public void headerDescribesFormatAndLengths() throws IOException {
		ByteBuffer wav = write(null);
		assertEquals(44 + 1200, wav.limit());
		assertEquals("RIFF", word(wav, 0));
		assertEquals(36 + 1200, wav.getInt(4));
		assertEquals("WAVE", word(wav, 8));
		assertEquals("fmt ", word(wav, 12));
		assertEquals(16, wav.getInt(16));
		assertEquals(1, wav.getShort(20));
		assertEquals(2, wav.getShort(22));
		assertEquals(44100, wav.getInt(24));
		// Each frame is 2 channels of 3 bytes, 6 bytes, so the byte rate is 44100 × 6 = 264600 and
		// the RIFF size is 36 plus the 1200 data bytes.
		assertEquals(44100 * 6, wav.getInt(28));
		assertEquals(6, wav.getShort(32));
		assertEquals(24, wav.getShort(34));
		assertEquals("data", word(wav, 36));
		assertEquals(1200, wav.getInt(40));
	}

	@Test
	public void extraHeaderStandsBeforeTheDataChunkWhenAligned() throws IOException {
		byte[] block = { 'C', 'A', 'L', '1', 4, 0, 0, 0, 'a', 'b', 'c', 'd' };
		ByteBuffer wav = write(block);
		// The 12-byte block adds 12 to the RIFF size and moves the data chunk from offset 36 to
		// 48.
		assertEquals(36 + 12 + 1200, wav.getInt(4));
		assertEquals("CAL1", word(wav, 36));
		assertEquals("data", word(wav, 48));
		assertEquals(1200, wav.getInt(52));
		// an unaligned block is left out
		wav = write(new byte[] { 1, 2, 3 });
		assertEquals("data", word(wav, 36));
		assertEquals(1200, wav.getInt(40));
	}
}
