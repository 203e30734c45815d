/*
 * End of a pipeline that hands written bytes to a daemon WavRecorderThread. Settings come from the
 * constructor and the format from setFormat, which must come before start. write is valid only
 * between start and stop, since the thread is created in start and cleared in stop.
 */
package de.dalvarix.usbaudio.stream.pipeline;

import android.os.Handler;

import de.dalvarix.usbaudio.meter.WavRecorderThread;
import de.dalvarix.usbaudio.stream.AudioFormat;
import de.dalvarix.usbaudio.stream.Stream;

import java.io.IOException;

/**
 * Terminates pipelines
 */
public final class FileStream implements Stream
{
	private final String path;
	private final long maxFileSize;
	private final boolean rotate;
	private final byte[] extraHeader;
	private final Handler levelHandler;
	private final Handler progressHandler;
	private final Handler statusHandler;
	private final int bufferMillis;

	private AudioFormat format;
	private WavRecorderThread thread;

	public FileStream(String path, byte[] extraHeader, Handler levelHandler, Handler progressHandler, Handler statusHandler)
	{
		super();
		this.path = path;
		// Fixed file size limit of 50 MiB, which is 52428800 bytes, with rotation off.
		this.maxFileSize = 50 * 1024 * 1024;
		this.rotate = false;
		this.extraHeader = extraHeader;
		// Buffer length in milliseconds passed to the writer thread.
		this.bufferMillis = 500;
		this.levelHandler = levelHandler;
		this.progressHandler = progressHandler;
		this.statusHandler = statusHandler;
		this.format = null;
		this.thread = null;
	}

	@Override
	public final void start() throws IOException
	{
		// Every setting, including the caller's extra header and the three handlers, goes to the
		// writer thread, and the format must already be set.
		thread = new WavRecorderThread(path, maxFileSize, rotate, format, bufferMillis, extraHeader, levelHandler,
						progressHandler, statusHandler);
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
		thread.writeData(data, offset, length);
	}

	/**
	 * Waits for the writer thread to end before dropping it.
	 */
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
