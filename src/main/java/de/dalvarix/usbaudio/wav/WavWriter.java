/*
 * Writes a PCM WAV file. open truncates the file and writes the RIFF and fmt header with zeroed
 * size placeholders, write appends raw sample bytes and counts them, and close patches the RIFF
 * and data sizes before closing. The constructor sets threaded to false, so writes go straight to
 * the file; the queue and WavWriterThread come into play only when threaded is true. open must run
 * before write.
 */
package de.dalvarix.usbaudio.wav;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public final class WavWriter {

	private final byte[] extraHeader;
	private final String path;
	private RandomAccessFile file;
	private int bytesWritten;
	private final int channels;
	private final int sampleRate;
	private final int bitsPerSample;
	private final boolean threaded;
	private final ArrayList queue;
	private WavWriterThread writerThread = null;

	public WavWriter(String path,
			int channels, int sampleRate, int bitsPerSample, byte[] extraHeader) {
		this.path = path;
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.bitsPerSample = bitsPerSample;
		this.threaded = false;
		this.extraHeader = extraHeader;
		this.queue = new ArrayList();
	}

	
	public final void open() throws IOException {
		this.bytesWritten = 0;
		this.file = new RandomAccessFile(path, "rw");
		
		
		this.file.setLength(0);
		
		this.file.write(new byte[] { 'R', 'I', 'F', 'F' });
		this.file.write(new byte[4]);
		this.file.write(new byte[] { 'W', 'A', 'V', 'E' });
		this.file.write(new byte[] { 'f', 'm', 't', ' ' });
		// The fmt chunk size 16 and format tag 1, which is integer PCM, follow the standard WAV
		// layout; only the low byte of channels is written.
		this.file.write(new byte[] { 16, 0, 0, 0 });
		this.file.write(new byte[] { 1, 0 });
		this.file.write(new byte[] { (byte) (this.channels & 0xff), 0 });
		this.file.write(littleEndian(this.sampleRate, 4));
		
		int hz = this.sampleRate;
		// For example, 2 channels of 16 bits at 44100 Hz give frameSize 4 and 176400 bytes per
		// second.
		int frameSize = this.channels * (this.bitsPerSample / 8);
		int bytesPerSecond = frameSize * hz;
		
		this.file.write(littleEndian(bytesPerSecond, 4));
		this.file.write(littleEndian(frameSize, 2));
		
		this.file.write(littleEndian(this.bitsPerSample, 2));
		if (this.extraHeader != null) {
			// An extra header whose length is not a multiple of 4 is dropped.
			// writtenExtraHeaderLength applies the same test, so the computed sizes match the
			// bytes on disk.
			if (this.extraHeader.length % 4 == 0) {
				this.file.write(this.extraHeader);
			} else {
				System.err.println("Not writing unaligned extra wav file header!");
			}
		}
		
		this.file.write(new byte[] { 'd', 'a', 't', 'a' });
		this.file.write(new byte[4]);
		
		if (this.threaded) {
			writerThread = new WavWriterThread(this.file, this.queue);
			writerThread.setDaemon(true);
			writerThread.start();
		}
	}

	/**
	 * should only be called by one thread
	 */
	public final void write(byte[] buffer) throws IOException {
		if (this.threaded) {
			// Copied so the caller may reuse its buffer while the queued entry waits for the
			// writer thread.
			byte[] arr = new byte[buffer.length];
			System.arraycopy(buffer, 0, arr, 0, arr.length);
			synchronized (this.queue) {
				queue.add(arr);
				queue.notify();
			}
			if (this.writerThread.isStopped()) {
				throw new IOException("WAV file writing terminated unexpectedly!");
			}
		} else {
			this.file.write(buffer);
		}
		this.bytesWritten += buffer.length;
	}
	
	public final int getFileSize() {
		return this.bytesWritten + 44 + writtenExtraHeaderLength();
	}

	/**
	 * the extra header is written only when 4 byte aligned
	 */
	private int writtenExtraHeaderLength() {
		return this.extraHeader != null && this.extraHeader.length % 4 == 0 ? this.extraHeader.length : 0;
	}
	
	/**
	 * the lowest bytes of value, least significant first, as the WAV header stores numbers
	 */
	private static byte[] littleEndian(int value, int bytes) {
		byte[] b = new byte[bytes];
		for (int i = 0; i < bytes; i++) {
			// For example, 176400 with 4 bytes gives 0x10, 0xB1, 0x02, 0x00.
			b[i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	public final void close() throws IOException {
		if (this.threaded) {
			if (this.writerThread != null) {
				this.writerThread.requestStop();
				try {
					this.writerThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			this.writerThread = null;
		}
		if (this.file != null) {
			this.file.seek(4);
			// The RIFF size leaves out the first 8 bytes, so 1000 data bytes with no extra header
			// give 1036 for a 1044-byte file. The data size field sits 40 bytes in, shifted back
			// by any written extra header.
			int totalLen = this.bytesWritten + 36 + writtenExtraHeaderLength();
			this.file.write(littleEndian(totalLen, 4));

			int pos = 40 + writtenExtraHeaderLength();
			this.file.seek(pos);
			this.file.write(littleEndian(this.bytesWritten, 4));
			this.file.close();
		}
	}
}
