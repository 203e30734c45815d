package de.dalvarix.usbaudio.stream;

/**
 * The isochronous endpoint of a stream and how its transfers are laid out
 */
public final class Endpoint
{
	/**
	 * Kept as a short so that an IN address such as 0x81 stays positive.
	 */
	private final short endpointAddress;
	private final int packetsPerTransfer;
	private final int maxPacketSize;
	private final int firstTransferId;
	private final int pipelineSize;
	private final short sampleBits;
	private final boolean maxPacketSizeOnly;

	/**
	 * The alternate setting and frame size are taken for the caller's convenience; the transfers
	 * do not need them.
	 */
	public Endpoint(short endpointAddress, short altSetting, int packetsPerTransfer, int maxPacketSize,
					int firstTransferId, int pipelineSize, short frameSize, short sampleBits, boolean maxPacketSizeOnly)
	{
		super();
		// Nothing is checked here: zero or negative counts and sizes are kept and reach the
		// transfers as given.
		this.endpointAddress = endpointAddress;
		this.packetsPerTransfer = packetsPerTransfer;
		this.maxPacketSize = maxPacketSize;
		this.firstTransferId = firstTransferId;
		this.pipelineSize = pipelineSize;
		this.sampleBits = sampleBits;
		this.maxPacketSizeOnly = maxPacketSizeOnly;
	}

	public final short getEndpointAddress()
	{
		return endpointAddress;
	}

	public final int getPacketsPerTransfer()
	{
		return packetsPerTransfer;
	}

	public final int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public final int getFirstTransferId()
	{
		return firstTransferId;
	}

	public final int getPipelineSize()
	{
		return pipelineSize;
	}

	public final short getSampleBits()
	{
		return sampleBits;
	}

	public final boolean isMaxPacketSizeOnly()
	{
		return maxPacketSizeOnly;
	}
}
