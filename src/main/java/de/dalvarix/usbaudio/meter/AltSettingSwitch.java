/*
 * Selects a USB alternate setting when a stream attaches and returns the interface to setting 0
 * when it detaches. A nonzero result from setAlternateInterface is logged and reported as false,
 * so the caller can abort.
 */
package de.dalvarix.usbaudio.meter;

import de.dalvarix.usbaudio.library.UsbDeviceBase;
import de.dalvarix.usbaudio.stream.pipeline.TransferHandler;
import de.dalvarix.usbaudio.util.AppLog;

public final class AltSettingSwitch extends TransferHandler {
  private final int interfaceNumber;
  private final int altSetting;
  private final AppLog logger;

  public AltSettingSwitch(final int interfaceNumber, final int altSetting) {
    this.interfaceNumber = interfaceNumber;
    this.altSetting = altSetting;
    this.logger = AppLog.getInstance();
  }

  @Override
  public final boolean attach(final UsbDeviceBase usbDevice) {
    final int interfaceAttach = usbDevice.setAlternateInterface(this.interfaceNumber, this.altSetting);
    if (interfaceAttach != 0) {
      this.logger.error("Error " + interfaceAttach + " when setting altinterface " + this.altSetting + " of interface " + this.interfaceNumber);
      return false;
    }
    return true;
  }

  @Override
  public final boolean detach(final UsbDeviceBase usbDevice) {
    // Detach targets alternate setting 0 whatever setting attach chose, so only the interface
    // number matters here.
    final int interfaceDetach = usbDevice.setAlternateInterface(this.interfaceNumber, 0);
    if (interfaceDetach != 0) {
      this.logger.error("Error " + interfaceDetach + " when setting altinterface 0 of interface " + this.interfaceNumber);
      return false;
    }
    return true;
  }
}
