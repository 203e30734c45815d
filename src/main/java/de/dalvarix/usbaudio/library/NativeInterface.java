/*
 * Binds every abstract operation of UsbDeviceBase to a native implementation, so the retry,
 * polling and feature-request helpers in the base class run against the library loaded here. Each
 * method is declared native with no Java body, and its result or status code comes straight from
 * the native side.
 */
package de.dalvarix.usbaudio.library;

public class NativeInterface extends UsbDeviceBase {

	/**
	 * Loads the native library on each construction. Loading an already loaded library again has
	 * no effect, and a missing library makes System.loadLibrary throw UnsatisfiedLinkError, so no
	 * instance exists without its natives.
	 */
	public NativeInterface() {
		super();
		System.loadLibrary("usbaudio109");
	}
	
	@Override
	public native int init(int logLevel);
	
	@Override
	public native void destroyDeviceList();
	
	@Override
	public native int createDeviceList();
	
	@Override
	public native void closeExisting(int pos);
	
	@Override
	public native int openExisting(int pos);
	
	@Override
	public native int setDeviceByPosition(int pos);
	
	@Override
	public native int open();
	
	@Override
	public native int claimInterface(int ifNum);
	
	@Override
	public native int getDeviceAddress();
	
	@Override
	public native int getDeviceBusNumber();
	
	@Override
	public native int getDeviceSpeed();
	
	@Override
	public native byte[] getDescriptorFlexible(int type, int index, int length);
	
	@Override
	public native byte[] getStringDescriptorFlexible(int originalStringIndex, int originalLanguageId, int lenInternal);
	
	@Override
	public native byte[] getCachedDeviceDescriptor();

	@Override
	public native byte[] getCachedConfigurationDescriptor(int index, int cacheKey);
	
	@Override
	public native int setConfiguration(int configuration);

	@Override
	public native int detachKernelDriver(int ifNum);
	
	@Override
	public native int setAlternateInterface(int ifNum, int altSetting);
	
	@Override
	public native int releaseInterface(int ifNum);
	
	@Override
	public native int allocateControlTransferBuffer(int reqLen);
	
	/**
	 * Scheduling, waiting, status query, cancel and buffer free are separate steps, and
	 * UsbDeviceBase.requestFeatureUnit and waitForControlTransfer call them one after another.
	 */
	@Override
	public native int scheduleControlTransfer(short requestType, short request, int value, int index, int dataSize, byte[] data, int timeout);
	
	@Override
	public native int waitControlTransferComplete(int timeout);
	
	@Override
	public native int getControlTransferStatus();
	
	@Override
	public native void finalizeControlTransfer(byte[] buffer);
	
	/**
	 * Iso transfers are addressed by a channel number; UsbDeviceBase.waitForIsoTransfer polls
	 * waitIsoTransferComplete and getIsoTransferStatus for a channel and calls cancelIsoTransfer
	 * when the status stays pending.
	 */
	@Override
	public native int allocateIsoTransfer(int channel, int byteSize, int numFrames);
	
	@Override
	public native int freeControlTransferBuffer();
	
	@Override
	public native int getIsoBufferLength(int channel, int index);
	
	@Override
	public native void close();

	@Override
	public native int cancelIsoTransfer(int channel);
	
	@Override
	public native int waitIsoTransferComplete(int channel, int timeout);
	
	@Override
	public native int getIsoTransferStatus(int channel);

	@Override
	public native void flushIsoTransfer(int channel, byte[] buffer);

	@Override
	public native void freeIsoTransfer(int channel);

	@Override
	public native void exit();

	@Override
	public native int syncControlTransfer(short requestType, short request,
			int value, int index, byte[] data, int length, int timeout);

	@Override
	public native int getConfiguration();

	@Override
	public native int populateIsoTransfer(int channel, byte[] buffer, int[] packetSizes,
			int endpoint, int timeout);

	@Override
	public native int submitIsoTransfer(int ch);
	
	@Override
	public native int getIsoBufferStatus(int channel, int index);

	@Override
	public native int cancelControlTransfer();

}
