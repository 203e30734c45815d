/*
 * Stream that passes written bytes to a daemon PlaybackThread2, built in start from the
 * connection, endpoint, rate negotiator, transfer handler, a 500 ms buffer setting and the status
 * handler. setFormat must come before start, as the thread takes the format when it is created.
 * write works only between start and stop, because the thread field is null otherwise; stop waits
 * for the thread to end.
 */
package de.dalvarix.usbaudio.stream.pipeline;

import android.os.Handler;

import de.dalvarix.usbaudio.library.UsbDeviceBase;
import de.dalvarix.usbaudio.meter.PlaybackThread2;
import de.dalvarix.usbaudio.stream.AudioFormat;
import de.dalvarix.usbaudio.stream.Endpoint;
import de.dalvarix.usbaudio.stream.Stream;

/**
 * Helps with threading.
 */
public final class IsochronousStream implements Stream
{
	private final UsbDeviceBase connection;
	private final Endpoint endpoint;
	private final RateNegotiator rateNegotiator;
	private final TransferHandler transferHandler;
	private final Handler handler;
	private final int bufferMillis = 500;
	private PlaybackThread2 thread;
	private AudioFormat format;

	public IsochronousStream(UsbDeviceBase connection, Endpoint endPoint, RateNegotiator rateNegotiator,
					TransferHandler transferInterface, Handler statusHandler)
	{
		super();
		this.connection = connection;
		this.endpoint = endPoint;
		this.rateNegotiator = rateNegotiator;
		this.transferHandler = transferInterface;
		this.handler = statusHandler;
	}

	/**
	 * Unlike the other streams here, start declares no IOException.
	 */
	@Override
	public final void start()
	{
		thread = new PlaybackThread2(connection, format, endpoint, rateNegotiator, transferHandler,
						bufferMillis, handler);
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
