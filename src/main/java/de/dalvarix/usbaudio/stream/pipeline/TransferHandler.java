/*
 * Abstract hooks to attach to and detach from a device connection, each returning whether it
 * succeeded.
 */
package de.dalvarix.usbaudio.stream.pipeline;

import de.dalvarix.usbaudio.library.UsbDeviceBase;

public abstract class TransferHandler
{
	public abstract boolean attach(UsbDeviceBase connection);

	public abstract boolean detach(UsbDeviceBase connection);
}
