package de.dalvarix.usbaudio.stream;

import java.io.IOException;

/**
 * Unified access to file or other stream
 */
public interface Stream
{
	/**
	 * Callers call setFormat before start, because implementations read the format when they
	 * start.
	 */
	void start() throws IOException;

	void setFormat(AudioFormat format);

	void write(byte[] data, int offset, int length);

	void stop();
}
