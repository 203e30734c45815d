/*
 * Stream that plays written bytes through a daemon PlaybackThread with a 500 ms buffer. setFormat
 * must come before start; write queues bytes in the thread's ring buffer, and stop waits for the
 * thread to end.
 */
package de.dalvarix.usbaudio.stream.pipeline;

import android.os.Handler;

import de.dalvarix.usbaudio.meter.PlaybackThread;
import de.dalvarix.usbaudio.stream.AudioFormat;
import de.dalvarix.usbaudio.stream.Stream;

import java.io.IOException;

/**
 * Plays the data written to it on an Android audio track.
 */
public final class PlaybackStream implements Stream
{
	private final Handler handler;
	private AudioFormat format;
	private PlaybackThread thread;
	private final int bufferMillis = 500;

	public PlaybackStream(Handler statusHandler)
	{
		super();
		this.handler = statusHandler;
	}

	/**
	 * Passes on the IOException from the PlaybackThread constructor when the format cannot be
	 * played; the thread field is then left unchanged and nothing is started.
	 */
	@Override
	public final void start() throws IOException
	{
		thread = new PlaybackThread(format, bufferMillis, handler);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public final void setFormat(AudioFormat format)
	{
		this.format = format;
	}

	@Override
	public final void write(byte[] data, int offset, int length)
	{
		thread.write(data, offset, length);
	}

	@Override
	public final void stop()
	{
		thread.requestStop();
		try
		{
			thread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		thread = null;
	}

}
