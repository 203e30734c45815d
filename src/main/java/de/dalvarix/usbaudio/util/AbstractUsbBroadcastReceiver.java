package de.dalvarix.usbaudio.util;

import android.content.BroadcastReceiver;
import android.os.Handler;
import android.os.Message;

import de.dalvarix.usbaudio.descriptor.DeviceProbe;
import de.dalvarix.usbaudio.control.FeatureControl;
import de.dalvarix.usbaudio.library.UsbDeviceBase;
import de.dalvarix.usbaudio.ui.DescriptorPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * use this class to implement broadcast receivers for usb devices...
 *
 */
public abstract class AbstractUsbBroadcastReceiver extends BroadcastReceiver {

	private final Handler playControlsHandler;
	private final Handler recordControlsHandler;
	private final Handler otherControlsHandler;
	private final Handler manufacturerHandler;
	private final Handler productHandler;
	private final Handler errorHandler;
	private final Handler soundCardHandler;
	private final int PIPELINE_SIZE = 64;
	private final HashMap descriptorsByDevice;
	private final HashMap speedByDevice;
	private final Handler identifierHandler;
	
	private static final AppLog LOG = AppLog.getInstance();

	public AbstractUsbBroadcastReceiver(Handler playControlsHandler, Handler recordControlsHandler, Handler otherControlsHandler,
			Handler manufacturerHandler, Handler productHandler, Handler errorHandler, Handler soundCardHandler,
			HashMap descriptorsByDevice, HashMap speedByDevice, Handler identifierHandler) {
		super();
		this.playControlsHandler = playControlsHandler;
		this.recordControlsHandler = recordControlsHandler;
		this.otherControlsHandler = otherControlsHandler;
		this.manufacturerHandler = manufacturerHandler;
		this.productHandler = productHandler;
		this.errorHandler = errorHandler;
		this.soundCardHandler = soundCardHandler;
		this.descriptorsByDevice = descriptorsByDevice;
		this.speedByDevice = speedByDevice;
		this.identifierHandler = identifierHandler;
	}

	/**
	 * Goes to errorHandler and is also written to the log at error level.
	 */
	private void postError(final String message) {
		LOG.error(message);
		final Message msg = Message.obtain(errorHandler);
		msg.obj = message;
		errorHandler.sendMessage(msg);
	}

	/**
	 * open the currently active device and fill the GUI lists with information
	 * obtained from probing it
	 * 
	 * @param position
	 *            the position in the list of devices as used by the native
	 *            operations
	 * @param deviceName
	 *            the androids device name (usually containing some form of the
	 *            bus and device numbers used by the native operations)
	 * @param fileDescriptor
	 *            the native file descriptor obtained from the Android Java
	 *            layer - use it in the native operation on Android
	 */
	protected final void openSoundCard(final UsbDeviceBase device, final int position, final String deviceName,
			final int fileDescriptor) {
		UsbDeviceBase currentDevice = device;
		currentDevice.setBusy(false);
		int status;
		int devs;
		UsbDeviceBase audioDevice;
		
		// The native layer gets twice the pipeline size, 64 * 2 = 128; any nonzero status is
		// reported as lack of memory and nothing is torn down.
		status = currentDevice.init(PIPELINE_SIZE * 2);
		if (status == 0) {
			// status ok!
			devs = currentDevice.createDeviceList();
			System.out.println("Native number devices found: " + devs);
			if (devs > 0) {
				int selectedDevicePosition = 0;
				int bestDevicePosition = selectedDevicePosition;
				// With exactly one native device there is nothing to match, so position 0 is used
				// whatever Android reports.
				if (devs > 1) {
					// test the various available devices if we can find one
					// that is consitent with Androids own enumeration
					if (fileDescriptor < 0) {
						// without a file descriptor use the device number
						// from the current activity
						selectedDevicePosition = position;
						bestDevicePosition = selectedDevicePosition;
					} else {
						// The bus and address are taken from the last two path segments of the
						// Android device name, so a name with fewer than three segments skips
						// matching and keeps position 0.
						final String[] parts = deviceName.split("/");
						if (parts.length > 2) {
							try {
								final int bus = Integer.parseInt(parts[parts.length - 2]);
								final int addr = Integer.parseInt(parts[parts.length - 1]);
								// compare to what we have in native layer...
								System.out.println("Androids USB device bus=" + bus + ", device=" + addr);
								// This is the same object as currentDevice, so each
								// setDeviceByPosition in the loop changes its selection until the
								// final one below.
								audioDevice = device;
								boolean found = false;
								for (int i = 0; i < devs; ++i) {
									// select each device and try comparing...
									audioDevice.setDeviceByPosition(i);
									System.out.println("Native bus number=" + (audioDevice.getDeviceBusNumber()));
									System.out.println("Native device address=" + (audioDevice.getDeviceAddress()));
									if (audioDevice.getDeviceAddress() == addr
											&& audioDevice.getDeviceBusNumber() == bus) {
										System.out.println("Matching device found!");
										bestDevicePosition = i;
										found = true;
										break;
									}
								}
								// With no match, or if parsing fails, the fallback is
								// selectedDevicePosition, which is still 0 on this path since
								// position is only used when there is no file descriptor.
								if (!found) {
									// escape from matching
									bestDevicePosition = selectedDevicePosition;
								}
							} catch (NumberFormatException eParse) {
								System.out.println("USB device name parsing failed - ignoring.");
							}
						}
					}
				}
				// This must come before open so that the matched device is the one opened.
				currentDevice.setDeviceByPosition(bestDevicePosition);
				// finally open device either natively or via fileDescriptor
				// from Java
				if (fileDescriptor >= 0) {
					status = currentDevice.openExisting(fileDescriptor);
				} else {
					status = currentDevice.open();
				}
				if (status == 0) {
					// open was Ok...
					DeviceProbe probe = new DeviceProbe(currentDevice);
					// Manufacturer and product are posted even when probing fails, so the GUI
					// shows whatever strings were read.
					boolean probeOk = probe.probe(fileDescriptor);
					// get product strings and post them in GUI
					Message msg = manufacturerHandler.obtainMessage();
					msg.obj = probe.getManufacturer();
					manufacturerHandler.sendMessage(msg);
					msg = productHandler.obtainMessage();
					msg.obj = probe.getProduct();
					productHandler.sendMessage(msg);
					System.out.println("Serial number string: " + probe.getSerialNumber());
					if (probeOk) {
						// continue preparing data in GUI
						if (probe.isSoundCard()) {
							// Detach kernel drivers, if available
							final Integer[] ids = probe.getInterfaceIds();
							if (ids != null) {
								for (int i = 0; i < ids.length; ++i) {
									System.out.println("Detaching interface nr. " + ids[i]);
									currentDevice.detachKernelDriver(ids[i]);
								}
							}
							// set up the configuration...
							final int cfg = currentDevice.setConfiguration(probe.getConfigurationValue());
							if (cfg != 0) {
								System.out.println("SET CONFIGURATION error=" + cfg);
								// Only -6 is looked at further, and if the active configuration
								// differs the code still goes on to claim the interface.
								if (cfg == -6) {
									// this is only an error, if current
									// configuration is not matching the
									// requested one
									if (currentDevice.getConfiguration() == probe.getConfigurationValue()) {
										// Everything fine...
										System.out.println("Requested configuration already active - continue!");
									}
								}
							}
							if (currentDevice.claimInterface(0) != 0) {
								System.out.println("Could not claim interface 0!!!");
							}

							// now the highlevel parts
							// start with a list of play controls
							HashMap controls = probe.getPlayControls();
							// Each list first gets a message with a null obj, which the handler
							// can treat as a reset, followed by one message per control after it
							// has been applied to the device.
							if (playControlsHandler != null) {
								Message msg1 = playControlsHandler.obtainMessage();
								msg1.obj = null;
								playControlsHandler.sendMessage(msg1);
								final Iterator iter = controls.values().iterator();
								FeatureControl featureControl;
								while (iter.hasNext()) {
									featureControl = (FeatureControl) iter.next();
									probe.readControl(featureControl);
									msg1 = playControlsHandler.obtainMessage();
									msg1.obj = featureControl;
									playControlsHandler.sendMessage(msg1);
								}
							}

							// now a list of record controls
							if (recordControlsHandler != null) {
								controls = probe.getRecordControls();
								Message msg1 = recordControlsHandler.obtainMessage();
								msg1.obj = null;
								recordControlsHandler.sendMessage(msg1);
								final Iterator iter = controls.values().iterator();
								FeatureControl featureControl;
								while (iter.hasNext()) {
									featureControl = (FeatureControl) iter.next();
									probe.readControl(featureControl);
									msg1 = recordControlsHandler.obtainMessage();
									msg1.obj = featureControl;
									recordControlsHandler.sendMessage(msg1);
								}
							}
							
							// and finally the list of other controls
							if (otherControlsHandler != null) {
								controls = probe.getOtherControls();
								Message msg1 = otherControlsHandler.obtainMessage();
								msg1.obj = null;
								otherControlsHandler.sendMessage(msg1);
								final Iterator iter = controls.values().iterator();
								FeatureControl featureControl;
								while (iter.hasNext()) {
									featureControl = (FeatureControl) iter.next();
									probe.readControl(featureControl);
									msg1 = otherControlsHandler.obtainMessage();
									msg1.obj = featureControl;
									otherControlsHandler.sendMessage(msg1);
								}
							}

							// prepare everything for recording...
							ArrayList configsInput = probe.getRecordConfigs();
							ArrayList configsOutput = probe.getPlayConfigs();
							final DescriptorPair pair = new DescriptorPair(configsInput, configsOutput);
							final Message msg2 = soundCardHandler.obtainMessage();
							msg2.obj = pair;
							soundCardHandler.sendMessage(msg2);
							// store the descriptors and device speed for this position
							descriptorsByDevice.put(position, probe.getDescriptors());
							speedByDevice.put(position, probe.getDeviceSpeed());
							// set status identifier field in GUI
							final Message msg3 = identifierHandler.obtainMessage();
							msg3.obj = probe.getIdentifierBlock();
							identifierHandler.sendMessage(msg3);							
							// device should now be ready for recording
							currentDevice.setBusy(true);
						} else {
							// not a soundcard!
							postError("Device not a sound card? Otherwise please report.");
							descriptorsByDevice.put(position, probe.getDescriptors());
							speedByDevice.put(position, probe.getDeviceSpeed());
							// shutdown the device under all circumstances!!!
							currentDevice.releaseInterface(0);
							if (fileDescriptor >= 0) {
								currentDevice.closeExisting(fileDescriptor);
							} else {
								currentDevice.close();
							}
							currentDevice.destroyDeviceList();
							currentDevice.exit();
						}
					} else {
						postError("Parser error - please report!");
						descriptorsByDevice.put(position, probe.getDescriptors());
						speedByDevice.put(position, probe.getDeviceSpeed());
						// shutdown the device under all circumstances!!!
						currentDevice.releaseInterface(0);
						if (fileDescriptor >= 0) {
							currentDevice.closeExisting(fileDescriptor);
						} else {
							currentDevice.close();
						}
						currentDevice.destroyDeviceList();
						currentDevice.exit();
					}
				} else {
					// no luck, open failed!
					postError("Native open call failed!");
					// The device list exists at this point, so it is destroyed before exit.
					currentDevice.destroyDeviceList();
					currentDevice.exit();
				}
			} else {
				// no luck, no devices!
				postError("Native layer could not find any devices!");
				currentDevice.destroyDeviceList();
				currentDevice.exit();
			}
		} else {
			// no memory!
			postError("No memory available!");
		}
	}
}
