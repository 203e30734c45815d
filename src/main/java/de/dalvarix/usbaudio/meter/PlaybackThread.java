/*
 * Plays PCM audio on an Android AudioTrack while other threads push bytes in. write stores
 * incoming bytes in a ring buffer and wakes the player. run waits until a whole track buffer is
 * queued, reads it out and writes it to the track, and starts playback after the first write. The
 * constructor sizes the buffers and rejects formats the platform cannot play; after requestStop
 * the track is stopped and released, and errors reach the status handler as text messages.
 */
package de.dalvarix.usbaudio.meter;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import de.dalvarix.usbaudio.stream.AudioFormat;
import de.dalvarix.usbaudio.util.AppLog;

import java.io.IOException;

/**
 * Feed an audio track with data over time.
 */
public final class PlaybackThread extends Thread
{
	/**
	 * Smallest track buffer the platform accepts for this format, in bytes; the used buffer size
	 * is a multiple of it.
	 */
	private final int minBufferSize;
	/**
	 * Bytes handed to the track in each round, and also the size of the track's own buffer.
	 */
	private final int bufferSize;
	private final AudioFormat config;
	private final Handler handler;
	private final RingBuffer ringBuffer;
	/**
	 * Volatile because requestStop sets it from another thread while run and waitForData poll it.
	 */
	private volatile boolean stopped;
	private final AppLog logger;

	public PlaybackThread(AudioFormat config, int bufferMillis, Handler handler) throws IOException
	{
		this.config = config;
		this.handler = handler;
		logger = AppLog.getInstance();

		// calculate the buffers
		int channelConfig = config.getChannelCount() == 2 ? android.media.AudioFormat.CHANNEL_CONFIGURATION_STEREO
						: android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int format = config.getBitsPerSample() == 8 ? android.media.AudioFormat.ENCODING_PCM_8BIT
						: android.media.AudioFormat.ENCODING_PCM_16BIT;
		minBufferSize = AudioTrack.getMinBufferSize(config.getSampleRate(), channelConfig, format);
		logger.info("Minimum buffer size for playback=" + minBufferSize);
		if (minBufferSize <= 0)
		{
			throw new IOException("This config cannot be played on Android!");
		}
		// Bytes for bufferMillis of audio, rounded up to a multiple of the minimum below. Example:
		// 44100 Hz, 2 channels, 16 bits and 500 ms give 88200 bytes; with a minimum of 4000 the
		// loop stops at 92000.
		int desiredBufferSize = (config.getSampleRate() * config.getChannelCount() * (config.getBitsPerSample() / 8) * bufferMillis)
						/ 1000;
		int calcBufferSize = 0;
		while (calcBufferSize < desiredBufferSize)
		{
			calcBufferSize += minBufferSize;
		}
		bufferSize = calcBufferSize;
		System.out.println("Used buffer size for playback=" + bufferSize);

		// The ring buffer keeps one slot free, so it holds at most one byte less than four track
		// buffers.
		ringBuffer = new RingBuffer(bufferSize * 4);
	}

	private void postStatus(String text)
	{
		Message message = handler.obtainMessage();
		message.obj = text;
		handler.sendMessage(message);
	}

	public final void requestStop()
	{
		stopped = true;
	}

	/**
	 * Bytes that do not fit in the ring buffer's free space are not stored; the notify wakes a run
	 * loop waiting in waitForData.
	 */
	public final void write(byte[] data, int offset, int length)
	{
		ringBuffer.write(data, offset, length);
		synchronized (ringBuffer)
		{
			ringBuffer.notifyAll();
		}
	}

	/**
	 * Collects exactly dataSize bytes, calling read again after a partial read.
	 */
	private void readFully(byte[] buffer, int dataSize) throws IOException
	{
		int ofs = 0;
		while (ofs < dataSize)
		{
			int read = ringBuffer.read(buffer, ofs, dataSize - ofs);
			if (read < 0)
			{
				throw new IOException("Chain to data producer broken!");
			}
			ofs += read;
		}
	}

	/**
	 * Blocks until dataSize bytes are queued or a stop is requested, rechecking at least every 100
	 * ms even without a notify. Returns false only when stopped, so run's loop then ends.
	 */
	private boolean waitForData(int dataSize)
	{
		boolean ok = false;
		while (!ok && (ringBuffer.available() < dataSize && !stopped))
		{
			int av = ringBuffer.available();
			if (av < dataSize)
			{
				synchronized (ringBuffer)
				{
					try
					{
						ringBuffer.wait(100);
					}
					catch (InterruptedException e)
					{
						// ignore
					}
				}
			}
		}
		ok = !stopped;
		return ok;
	}

	@Override
	public final void run()
	{
		// specify the stream application hint audio stream
		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, config.getSampleRate(),
						config.getChannelCount() == 2 ? android.media.AudioFormat.CHANNEL_CONFIGURATION_STEREO
										: android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO,
						config.getBitsPerSample() == 8 ? android.media.AudioFormat.ENCODING_PCM_8BIT
										: android.media.AudioFormat.ENCODING_PCM_16BIT,
						bufferSize, AudioTrack.MODE_STREAM);

		System.out.println("Native sample rate=" + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC));
		System.out.println("Channel count=" + audioTrack.getChannelCount());

		int offset = 0;
		byte[] buffer = new byte[bufferSize];
		boolean startedPlay = false;
		try
		{
			while (!stopped)
			{
				// wait until a full buffer of data is available
				boolean ok = waitForData(buffer.length);
				if (!ok)
				{
					postStatus("Terminated waiting for data!");
					continue;
				}
				readFully(buffer, buffer.length);

				offset = 0;
				// Writes the buffer in pieces until the track has taken all of it; play starts
				// only after the first write, so the track already holds data.
				while (offset < buffer.length && !stopped)
				{
					// A negative result is logged and ends playback, as the track will not take
					// the bytes.
					int written = audioTrack.write(buffer, offset, buffer.length - offset);
					if (written < 0)
					{
						logger.error("Problem writing data to audio track: " + written);
						postStatus("Problem writing data to audio track: " + written);
						stopped = true;
					}
					else
					{
						if (written == 0)
						{
							logger.warn("No data written???");
						}
						offset += written;
					}

					if (!startedPlay && audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
					{
						audioTrack.play();
						startedPlay = true;
					}
				}
			}
		}
		catch (IOException e)
		{
			postStatus("Consumer data chain broken due to " + e.getMessage());
		}
		// An uninitialized track, whose writes fail, refuses stop but is still released.
		if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
		{
			audioTrack.stop();
		}
		audioTrack.release();
	}
}
