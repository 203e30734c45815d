/*
 * Runs USB capture on a daemon CaptureThread that is given the connection, endpoint, rate
 * negotiator, transfer handler, target Stream and status handler. setStream and setFormat must be
 * called before start, because start passes the format to the stream and starts the stream before
 * launching the thread. stop ends the thread, waits for it, then stops the stream.
 */
package de.dalvarix.usbaudio.stream.pipeline;

import android.os.Handler;

import de.dalvarix.usbaudio.library.UsbDeviceBase;
import de.dalvarix.usbaudio.meter.CaptureThread;
import de.dalvarix.usbaudio.stream.AudioFormat;
import de.dalvarix.usbaudio.stream.Endpoint;
import de.dalvarix.usbaudio.stream.Stream;

import java.io.IOException;

/**
 * Helps with threading.
 */
public final class BulkStream
{
	private final UsbDeviceBase connection;
	private final Endpoint endpoint;
	private final RateNegotiator rateNegotiator;
	private final TransferHandler transferHandler;
	private final Handler handler;
	private Stream stream;
	private CaptureThread thread;
	private AudioFormat format;

	public BulkStream(UsbDeviceBase connection, Endpoint endPoint, RateNegotiator rateNegotiator,
					TransferHandler transferInterface, Handler statusHandler)
	{
		super();
		this.connection = connection;
		this.endpoint = endPoint;
		this.rateNegotiator = rateNegotiator;
		this.transferHandler = transferInterface;
		this.handler = statusHandler;
	}

	public final void start() throws IOException
	{
		stream.setFormat(format);
		stream.start();

		thread = new CaptureThread(connection, format, endpoint, rateNegotiator, transferHandler, stream, handler);
		thread.setDaemon(true);
		thread.start();
	}

	public final void setFormat(AudioFormat format)
	{
		this.format = format;
	}

	public final void setStream(Stream stream)
	{
		this.stream = stream;
	}

	/**
	 * Joining first means the thread has finished before the stream is stopped; start must have
	 * run, since thread is null otherwise.
	 */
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
		stream.stop();
	}
}
