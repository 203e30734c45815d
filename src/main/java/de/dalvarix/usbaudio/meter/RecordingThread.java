/*
 * Records from the device's default audio source with an Android AudioRecord and passes each block
 * read to a Stream. All setup happens in run: it sizes the buffer, creates and checks the
 * recorder, then reads until requestStop or a read error. Failures reach the status handler as
 * text messages, and the recorder is stopped and released at the end.
 */
package de.dalvarix.usbaudio.meter;

import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.Message;

import de.dalvarix.usbaudio.stream.AudioFormat;
import de.dalvarix.usbaudio.stream.Stream;
import de.dalvarix.usbaudio.util.AppLog;

/**
 * Reads recorded audio data and feeds it into a stream.
 */
public final class RecordingThread extends Thread
{
	private final AudioFormat config;
	private final Handler handler;
	/**
	 * Volatile because requestStop sets it from another thread while run polls it.
	 */
	private volatile boolean stopped;
	private final AppLog logger;
	private final Stream stream;

	public RecordingThread(AudioFormat config, Stream stream, Handler handler)
	{
		this.config = config;
		this.stream = stream;
		this.handler = handler;
		logger = AppLog.getInstance();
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

	@Override
	public final void run()
	{
		// calculate the buffers
		int channelConfig = config.getChannelCount() == 2 ? android.media.AudioFormat.CHANNEL_CONFIGURATION_STEREO
						: android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int format = config.getBitsPerSample() == 8 ? android.media.AudioFormat.ENCODING_PCM_8BIT
						: android.media.AudioFormat.ENCODING_PCM_16BIT;
		int minBufferSize = AudioRecord.getMinBufferSize(config.getSampleRate(), channelConfig, format);
		logger.info("Minimum buffer size for recording=" + minBufferSize);
		if (minBufferSize <= 0)
		{
			postStatus("This config cannot be recorded on Android!");
			return;
		}
		// One second of audio in bytes, rounded up to a multiple of the minimum. Example: 44100
		// Hz, 2 channels and 16 bits give 176400 bytes.
		int desiredBufferSize = (config.getSampleRate() * config.getChannelCount() * (config.getBitsPerSample() / 8));
		int calcBufferSize = 0;
		while (calcBufferSize < desiredBufferSize)
		{
			calcBufferSize += minBufferSize;
		}
		int bufferSize = calcBufferSize;
		System.out.println("Used buffer size for recording=" + bufferSize);

		AudioRecord audioRecord = new AudioRecord(AudioSource.DEFAULT, config.getSampleRate(),
						config.getChannelCount() == 2 ? android.media.AudioFormat.CHANNEL_CONFIGURATION_STEREO
										: android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO,
						config.getBitsPerSample() == 8 ? android.media.AudioFormat.ENCODING_PCM_8BIT
										: android.media.AudioFormat.ENCODING_PCM_16BIT,
						bufferSize);

		// A recorder that failed to initialize cannot record, so it is released and run returns
		// without starting.
		if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
		{
			postStatus("Audio recorder not properly initialized!");
			System.out.println("Audio recorder not properly initialized!");
			audioRecord.release();
			return;
		}

		audioRecord.startRecording();
		int read;
		// Each read asks for at most minBufferSize bytes, which is no more than the recorder's own
		// buffer set above.
		byte[] buffer = new byte[minBufferSize];
		while (!stopped)
		{
			// wait for new data, I receive data
			read = audioRecord.read(buffer, 0, buffer.length);
			// A negative count is an error code; it ends the loop, and the recorder is still
			// stopped and released below.
			if (read < 0)
			{
				logger.error("Recording data error=" + read);
				postStatus("Problem reading data from audio track: " + read);
				stopped = true;
				continue;
			}
			// Zero bytes leaves nothing to forward, so the loop simply reads again.
			if (read == 0)
			{
				logger.warn("No data read???");
				continue;
			}

			// pass the data on to the stream
			stream.write(buffer, 0, read);
		}
		audioRecord.stop();
		audioRecord.release();
	}

}
