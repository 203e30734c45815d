/*
 * Reads and writes an endpoint's sampling rate through synchronous control transfers on the given
 * connection, with the rate carried as three little endian bytes.
 */
package de.dalvarix.usbaudio.meter;

import de.dalvarix.usbaudio.library.UsbDeviceBase;

/**
 * Queries and sets the sampling frequency of an endpoint.
 */
public final class SampleRateControl
{
	private final UsbDeviceBase connection;

	public SampleRateControl(UsbDeviceBase connection)
	{
		super();
		this.connection = connection;
	}

	/**
	 * Returns the rate built from the three reply bytes, or -1 when the transfer reports a
	 * negative code. Example: bytes 0x80, 0xBB, 0x00 give 48000.
	 */
	public final int queryRate(short endpoint)
	{
		boolean active = false;
		byte[] buffer = new byte[3];
		// class request from the endpoint, 3 byte little endian rate
		int ret = connection.syncControlTransfer((short) 0xa2, (short) 0x81, 0x0100, endpoint, buffer, 0x03, 500);
		if (ret < 0)
		{
			System.out.println("Problem when querying new sample rate on endpoint " + endpoint + ", code=" + ret);
			active = false;
		}
		else
		{
			active = true;
		}
		int sampleRate = (buffer[0] & 0xff) | ((buffer[1] << 8) & 0xff00) | ((buffer[2] << 16) & 0xff0000);
		return active ? sampleRate : -1;
	}

	/**
	 * Returns true when the transfer succeeds. Example: 48000 is sent as 0x80, 0xBB, 0x00; bits
	 * above 23 are dropped.
	 */
	public final boolean setRate(int rate, short endpoint)
	{
		boolean active = true;
		byte[] buffer = new byte[] { ((byte) (rate & 0xff)), ((byte) ((rate >> 8) & 0xff)),
						((byte) ((rate >> 16) & 0xff)) };
		// class request to the endpoint, 3 byte little endian rate
		int ret = connection.syncControlTransfer((short) 0x22, (short) 0x01, 0x0100, endpoint, buffer, 0x03, 500);
		if (ret < 0)
		{
			System.out.println("Problem when setting new sample rate on endpoint " + endpoint + ", code=" + ret);
			active = false;
		}
		else
		{
			active = true;
		}
		return active;
	}

}
