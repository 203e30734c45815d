/*
 * Immutable value holding a PCM stream's sample rate, channel count and bits per sample, stored
 * exactly as passed to the constructor with no range or consistency checks.
 */
package de.dalvarix.usbaudio.stream;

/**
 * Sample rate, channel count and sample size of a PCM stream
 */
public final class AudioFormat
{
	private final int sampleRate;
	private final short channelCount;
	private final short bitsPerSample;

	public AudioFormat(int sampleRate, short channelCount, short bitsPerSample)
	{
		super();
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
		this.bitsPerSample = bitsPerSample;
	}

	public final int getSampleRate()
	{
		return sampleRate;
	}

	public final short getChannelCount()
	{
		return channelCount;
	}

	public final short getBitsPerSample()
	{
		return bitsPerSample;
	}
}
