/*
 * Connects Android recording to a Stream: start sets the format on the stream and starts it, then
 * launches a daemon RecordingThread that writes into it. setStream and setFormat must be called
 * first. stop waits for the recorder to end before stopping the stream, so no write reaches a
 * stopped stream.
 */
package de.dalvarix.usbaudio.stream.pipeline;

import android.os.Handler;

import de.dalvarix.usbaudio.meter.RecordingThread;
import de.dalvarix.usbaudio.stream.AudioFormat;
import de.dalvarix.usbaudio.stream.Stream;

import java.io.IOException;

/**
 * Only threaded frontend for recording
 */
public final class RecordingStream
{
	private Stream stream;
	private AudioFormat format;
	private RecordingThread recorder;
	private final Handler handler;

	public RecordingStream(Handler handler)
	{
		super();
		this.handler = handler;
	}

	public final void start() throws IOException
	{
		stream.setFormat(format);
		stream.start();

		recorder = new RecordingThread(format, stream, handler);
		recorder.setDaemon(true);
		recorder.start();
	}

	public final void setStream(Stream stream)
	{
		this.stream = stream;
	}

	public final void setFormat(AudioFormat format)
	{
		this.format = format;
	}

	public final void stop()
	{
		recorder.requestStop();
		try
		{
			recorder.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		recorder = null;
		stream.stop();
	}

}
