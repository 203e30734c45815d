/*
 * Declares the device operations as abstract primitives and builds helpers on top of them: bounded
 * polling of control and iso transfers with a cancel fallback, a class-specific feature-unit
 * control request, and descriptor reads that retry with a growing length while the primitive
 * returns an empty array. The request helper runs allocate, schedule, wait and free in that order,
 * with waiting delegated to waitForControlTransfer. The wait helpers lock on the device object
 * around each native wait, so other callers that synchronize on the same object are serialized
 * there.
 */
package de.dalvarix.usbaudio.library;

import de.dalvarix.usbaudio.control.FeatureControl;

public abstract class UsbDeviceBase {

	private boolean busy;

	/**
	 * Polls for up to about 100 ms while the status is 7, which this method treats as not
	 * finished. A negative return from the wait primitive is replaced by the separately queried
	 * transfer status. If the status is still 7 after that, the transfer is cancelled and polled
	 * for another 100 ms, so the returned value is the status after cancellation.
	 */
	public static int waitForControlTransfer(UsbDeviceBase usbDevice) {
		long start = System.currentTimeMillis();
		int timeout = 100;
		int timeLeft = timeout;
		int ret = -1;
		do {
			synchronized (usbDevice) {
				ret = usbDevice.waitControlTransferComplete(timeLeft);
			}
			// Measured after each wait, so a wait that returns after 30 ms leaves 70 ms; at zero
			// or below the loop ends even if the status is still pending.
			timeLeft = timeout - (int) (System.currentTimeMillis() - start);
			if (ret < 0) {
				ret = usbDevice.getControlTransferStatus();
			}
		} while (ret == 7 && timeLeft > 0);

		if (ret == 7) {
			usbDevice.cancelControlTransfer();
			System.out
					.println("Cancel Control transfer because it did not complete!");
			
			start = System.currentTimeMillis();
			timeLeft = 100;
			timeout = 100;
			do {
				synchronized (usbDevice) {
					ret = usbDevice.waitControlTransferComplete(timeLeft);
				}
				timeLeft = timeout - (int) (System.currentTimeMillis() - start);
				if (ret < 0) {
					ret = usbDevice.getControlTransferStatus();
				}
			} while (ret == 7 && timeLeft > 0);
		}

		// status 5 is reported as -4
		return (ret == 5 ? -4 : ret);
	}
	
	public abstract int cancelControlTransfer();

	/**
	 * Same two-phase polling as waitForControlTransfer, using the wait, status and cancel
	 * primitives of the given iso channel.
	 */
	public static int waitForIsoTransfer(UsbDeviceBase usbDevice, int channel) {
		long start = System.currentTimeMillis();
		int timeout = 100;
		int timeLeft = timeout;
		int ret = -1;
		do {
			synchronized (usbDevice) {
				ret = usbDevice.waitIsoTransferComplete(channel, timeLeft);
			}
			timeLeft = timeout - (int) (System.currentTimeMillis() - start);
			if (ret < 0) {
				ret = usbDevice.getIsoTransferStatus(channel);
			}
		} while (ret == 7 && timeLeft > 0);

		if (ret == 7) {
			usbDevice.cancelIsoTransfer(channel);
			System.out.println("Cancel ISO transfer " + channel + " because it did not complete!");
			
			start = System.currentTimeMillis();
			timeLeft = 100;
			timeout = 100;
			do {
				synchronized (usbDevice) {
					ret = usbDevice.waitIsoTransferComplete(channel, timeLeft);
				}
				timeLeft = timeout - (int) (System.currentTimeMillis() - start);
				if (ret < 0) {
					ret = usbDevice.getIsoTransferStatus(channel);
				}
			} while (ret == 7 && timeLeft > 0);
		}

		// status 5 is reported as -4
		return (ret == 5 ? -4 : ret);
	}
	
	/**
	 * @return 0 for success, otherwise an error code
	 */
	public final int requestFeatureUnit(FeatureControl fc, byte[] data) {
		
		// The payload is copied to offset 8 of a larger buffer, leaving 8 leading bytes ahead of
		// it, while dataSize passed to the schedule call stays the payload length; an empty data
		// array gives an 8-byte buffer.
		int reqLen = data.length;
		byte[] internal = new byte[8 + reqLen];
		System.arraycopy(data, 0, internal, 8, data.length);
		int status = this
				.allocateControlTransferBuffer(internal.length);
		if (status < 0) {
			System.out.println("Generic feature unit request malloc error, code=" + status);
		} else {

			// wValue carries the selector in the high byte and the channel in the low byte, so
			// selector 2 and channel 1 give 0x0201. wIndex packs the unit id and the interface
			// number the same way, so unit 5 and interface 1 give 0x0501. Each value is masked to
			// one byte.
			int wValue = (fc.getSelector() << 8) & 0xFF00;
			wValue |= 0xFF & (fc.getChannel());

			int wIndex = (fc.getUnitId() << 8) & 0xFF00;
			wIndex |= 0xFF & fc.getInterfaceNumber();

			// In the USB bmRequestType layout, 0x21 means host-to-device, class request, interface
			// recipient. The 1000 ms timeout goes to the native scheduler, while the Java-side
			// wait below gives up after its own 100 ms windows.
			status = this.scheduleControlTransfer((short) 0x21,
					(short) 0x01, wValue, wIndex, data.length,
					internal, 1000);

			if (status < 0) {
				System.out.println("Generic feature unit request control request problem (schedule), code=" + status);
			} else {
				status = waitForControlTransfer(this);

				if (status != 0) {
					System.out.println("Generic feature unit request control transfer status not good="
							+ status);
				}

			}
			// Reached on every path after a successful allocation, whether scheduling failed or
			// the wait reported an error.
			this.freeControlTransferBuffer();
		}
		// Returns a negative allocation or scheduling code, or otherwise the result of
		// waitForControlTransfer, where 0 means success.
		return status;
	}
	
	public final void setBusy(boolean newState) {
		this.busy = newState;
	}
	
	public final boolean isBusy() {
		return this.busy;
	}

	/**
	 * Returns the first non-empty array from getDescriptorFlexible. It returns null if that method
	 * returns null or if the length has already reached maxRequestLength. Each empty result grows
	 * the length by at most addRequestLength, capped at the maximum: desired 18, max 64 and step
	 * 16 try 18, 34, 50 and 64, then give up with null.
	 */
	public final byte[] getDescriptor(int descType, int descIndex, int desiredLength, 
			int maxRequestLength, int addRequestLength) {
		byte[] descriptor = null;
		boolean finished = false;
		while  (!finished) {
			descriptor = this.getDescriptorFlexible(
					descType, 
                    descIndex, desiredLength );
			
			if (descriptor == null) {
				// cannot retry then
				finished = true;
			}
			
			if (descriptor != null) {
				if (descriptor.length > 0) {
				finished = true;
				continue;
				} else {
					int toIncrease = maxRequestLength - desiredLength;
					if (toIncrease <= 0) {
						System.out.println("Giving up descriptor read at max specified size!");
						finished = true;
						descriptor = null;
						continue;
					}
					desiredLength = desiredLength + Math.min(toIncrease, addRequestLength);
					System.out.println("Re-try descriptor read with new size: " + desiredLength);
				}
			}
			
		}
		return descriptor;
	}
	
	public abstract int allocateControlTransferBuffer(int reqLen);

	public abstract int allocateIsoTransfer(int channel, int byteSize,
			int numFrames);

	/**
	 * Uses the same growing-length retry as getDescriptor for string descriptors, starting at
	 * defaultLenInternal and capped at maxLenInternal.
	 */
	public final byte[] getStringDescriptor(int originalStringIndex, 
			int originalLanguageId, int defaultLenInternal, int maxLenInternal,
			int addLenInternal) {
		byte[] descriptor = null;
		boolean finished = false;
		int lenInternal = defaultLenInternal;
		while  (!finished) {
			descriptor = this.getStringDescriptorFlexible(
					originalStringIndex, 
					originalLanguageId, lenInternal);
			
			if (descriptor == null) {
				// cannot retry then
				finished = true;
			}
			
			if (descriptor != null) {
				if (descriptor.length > 0) {
					finished = true;
					continue;
				} else {
					int toIncrease = maxLenInternal - lenInternal;
					if (toIncrease <= 0) {
						System.out.println("Giving up descriptor read at max specified size!");
						finished = true;
						descriptor = null;
						continue;
					}
					lenInternal = lenInternal + Math.min(toIncrease, addLenInternal);
					System.out.println("Re-try string descriptor read with new size: " + lenInternal);
				}
			}
			
		}
		return descriptor;
		
	}
	
	public abstract int cancelIsoTransfer(int channel);

	public abstract int claimInterface(int ifNum);

	public abstract void close();

	public abstract void closeExisting(int pos);

	public abstract int createDeviceList();

	public abstract void destroyDeviceList();

	public abstract int detachKernelDriver(int ifNum);

	public abstract void exit();

	public abstract void finalizeControlTransfer(byte[] buffer);

	public abstract void flushIsoTransfer(int channel, byte[] b);

	public abstract int freeControlTransferBuffer();

	public abstract void freeIsoTransfer(int channel);


	public abstract byte[] getCachedConfigurationDescriptor(int index, int cacheKey);

	public abstract byte[] getCachedDeviceDescriptor();

	public abstract int getConfiguration();

	public abstract int getControlTransferStatus();
	
	public abstract byte[] getDescriptorFlexible(int descType, int descIndex,
			int descLenMax);
	
	public abstract int getDeviceAddress();
	
	public abstract int getDeviceBusNumber();
	
	public abstract int getDeviceSpeed();
	
	public abstract int getIsoBufferLength(int channel, int index);
	
	public abstract int getIsoBufferStatus(int channel, int index);
	
	public abstract int getIsoTransferStatus(int channel);

	public abstract byte[] getStringDescriptorFlexible(int descIndex,
			int langId, int initialStringLen);

	public abstract int init(int logLevel);

	public abstract int open();

	public abstract int openExisting(int pos);

	public abstract int populateIsoTransfer(int channel, byte[] buffer,
			int[] packetSizes, int endpoint, int timeout);

	public abstract int releaseInterface(int ifNum);

	public abstract int scheduleControlTransfer(short requestType, short request,
			int value, int index, int dataSize, byte[] data, int timeout);

	public abstract int setAlternateInterface(int ifNum, int altSetting);

	public abstract int setConfiguration(int configuration);

	public abstract int setDeviceByPosition(int pos);

	public abstract int submitIsoTransfer(int channel);

	public abstract int syncControlTransfer(short requestType, short request,
			int value, int index, byte[] data, int length, int timeout);

	public abstract int waitControlTransferComplete(int timeout);

	public abstract int waitIsoTransferComplete(int channel, int tout);
}
