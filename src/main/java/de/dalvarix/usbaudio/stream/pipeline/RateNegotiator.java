package de.dalvarix.usbaudio.stream.pipeline;

import de.dalvarix.usbaudio.library.UsbDeviceBase;

/**
 * Allows to negotiate a suitable rate
 */
public abstract class RateNegotiator
{
	/**
	 * Returns the rate that was actually agreed for the requested one.
	 */
	public abstract int negotiateRate(UsbDeviceBase connection, int rate);
}
