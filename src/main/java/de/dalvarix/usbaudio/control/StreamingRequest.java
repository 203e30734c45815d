/*
 * Immutable record of one USB audio streaming setup: the direction, interface and alternate
 * setting, sample format, supported sample rates, endpoint and packet limits, and the rate
 * negotiator to use. Both constructors store their arguments as given, and the getters hand them
 * back unchanged. printSummary prints a readable dump to standard output.
 */
package de.dalvarix.usbaudio.control;

import de.dalvarix.usbaudio.stream.pipeline.RateNegotiator;

/**
 * Contains data for a control request based on a USB audio device
 */
public final class StreamingRequest
{
	/**
	 * True when the sampling frequency is to be set on the endpoint; printSummary shows it as
	 * SetSamplingFreq.
	 */
	private final boolean samplingFreqSet;
	/**
	 * True for recording and false for playback; printSummary labels the direction from this flag.
	 */
	private final boolean record;
	private final short interfaceNumber;
	private final short altSetting;
	private final short frameSize;
	private final short bits;
	private final short channels;
	/**
	 * Stored by reference, not copied, so the array a caller passes in or gets back from
	 * getSampleRates is the same one this request holds.
	 */
	private final int[] sampleRates;
	private final short endpoint;
	private final int maxPacketSize;
	private final boolean shortPackets;
	private final RateNegotiator rateControl;
	private final boolean extended;

	/**
	 * Shorthand for the full constructor with extended set to false.
	 */
	public StreamingRequest(boolean record, short interfaceNumber, short altSetting, short frameSize, short bits,
					short channels, int[] sampleRates, short endpoint, int maxPacketSize, boolean shortPackets,
					boolean samplingFreqSet, RateNegotiator rateControl)
	{
		this(record, interfaceNumber, altSetting, frameSize, bits, channels, sampleRates, endpoint, maxPacketSize,
						shortPackets, samplingFreqSet, rateControl, false);
	}

	public StreamingRequest(boolean record, short interfaceNumber, short altSetting, short frameSize, short bits,
					short channels, int[] sampleRates, short endpoint, int maxPacketSize, boolean shortPackets,
					boolean samplingFreqSet, RateNegotiator rateControl, boolean extended)
	{
		super();
		this.record = record;
		this.interfaceNumber = interfaceNumber;
		this.altSetting = altSetting;
		this.frameSize = frameSize;
		this.bits = bits;
		this.channels = channels;
		this.sampleRates = sampleRates;
		this.endpoint = endpoint;
		this.maxPacketSize = maxPacketSize;
		this.shortPackets = shortPackets;
		this.samplingFreqSet = samplingFreqSet;
		this.rateControl = rateControl;
		this.extended = extended;
	}

	public final boolean isRecord()
	{
		return record;
	}

	public final short getInterfaceNumber()
	{
		return interfaceNumber;
	}

	public final short getAltSetting()
	{
		return altSetting;
	}

	public final short getFrameSize()
	{
		return frameSize;
	}

	public final short getBits()
	{
		return bits;
	}

	public final short getChannels()
	{
		return channels;
	}

	public final int[] getSampleRates()
	{
		return sampleRates;
	}

	public final short getEndpoint()
	{
		return endpoint;
	}

	public final int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public final boolean isShortPackets()
	{
		return shortPackets;
	}

	public final boolean isSamplingFreqSet()
	{
		return samplingFreqSet;
	}

	public final RateNegotiator getRateControl()
	{
		return rateControl;
	}

	public final boolean isExtended()
	{
		return extended;
	}

	/**
	 * Builds the text in one buffer and prints it with a single call; frame size, the rate
	 * negotiator and the extended flag are not shown. Each supported rate gets its own line, so an
	 * empty rate array prints no rate lines.
	 */
	public final void printSummary()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Streaming control request:\n");
		buffer.append("--------------------------\n");

		buffer.append((record ? "Record" : "Playback") + " Int=" + interfaceNumber + " Alt=" + altSetting + "\n");
		buffer.append("Bits=" + bits + " Channels=" + channels + "\n");
		for (int i = 0; i < sampleRates.length; i++)
		{
			buffer.append("Sample rate=" + sampleRates[i] + "\n");
		}
		buffer.append("EP=" + endpoint + " MaxPackets=" + maxPacketSize + " ShortPackets=" + shortPackets
						+ " SetSamplingFreq=" + samplingFreqSet + "\n");

		System.out.print(buffer.toString());
	}
}
