/*
 * Byte FIFO over a fixed array, with writePos and readPos chasing each other around it. One slot
 * always stays free, so equal positions mean empty and a buffer of size n holds at most n-1 bytes.
 * Writes and reads copy as much as fits or is queued, return the count and never block.
 */
package de.dalvarix.usbaudio.meter;

/**
 * Ring buffer with fill level information; one writer and one reader thread may share it, as
 * each access holds its lock.
 */
public final class RingBuffer
{
	private final byte[] buffer;
	private int writePos;
	private int readPos;

	public RingBuffer(int size)
	{
		super();
		this.buffer = new byte[size];
		this.writePos = 0;
		this.readPos = 0;
	}

	/**
	 * Bytes queued. Example: size 10, readPos 7 and writePos 3 give 3 + (10 - 7) = 6.
	 */
	public final synchronized int available()
	{
		if (writePos == readPos)
		{
			return 0;
		}
		else if (writePos > readPos)
		{
			return writePos - readPos;
		}
		else
		{
			return writePos + (buffer.length - readPos);
		}
	}

	/**
	 * Stores at most the free space and drops the rest of length, returning how many bytes were
	 * taken, or 0 when full. The loop copies up to the array end first, then wraps and copies the
	 * remainder from index 0.
	 */
	public final synchronized int write(byte[] data, int offset, int length)
	{
		int freeSpace;
		if (writePos == readPos)
		{
			freeSpace = buffer.length - 1;
		}
		else if (writePos > readPos)
		{
			freeSpace = buffer.length - (writePos - readPos) - 1;
		}
		else
		{
			freeSpace = readPos - writePos - 1;
		}
		if (freeSpace == 0)
		{
			return 0;
		}
		int toCopy = (length >= freeSpace) ? freeSpace : length;
		int write = 0;
		int srcPos = offset;
		int copyComplete = 0;
		while (toCopy > 0)
		{
			if (writePos + toCopy >= buffer.length)
			{
				// copy up to the end, then wrap around to 0
				write = buffer.length - writePos;
			}
			else
			{
				write = toCopy;
			}
			System.arraycopy(data, srcPos, buffer, writePos, write);
			srcPos += write;
			writePos += write;
			toCopy -= write;
			copyComplete += write;
			if (writePos == buffer.length)
			{
				writePos = 0;
			}
		}
		return copyComplete;
	}

	/**
	 * Copies at most the smaller of length and available, returning 0 when empty; it wraps around
	 * the array end the same way write does.
	 */
	public final synchronized int read(byte[] data, int offset, int length)
	{
		int available = available();
		if (available == 0)
		{
			return 0;
		}
		int toCopy = (length >= available) ? available : length;
		int read = 0;
		int srcPos = offset;
		int copyComplete = 0;
		while (toCopy > 0)
		{
			if (readPos + toCopy >= buffer.length)
			{
				// copy up to the end, then wrap around to 0
				read = buffer.length - readPos;
			}
			else
			{
				read = toCopy;
			}
			System.arraycopy(buffer, readPos, data, srcPos, read);
			srcPos += read;
			readPos += read;
			toCopy -= read;
			copyComplete += read;
			if (readPos == buffer.length)
			{
				readPos = 0;
			}
		}
		return copyComplete;
	}
}
