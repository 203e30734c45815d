/*
 * Sets a clock selector on the device for one of six supported rates. It writes the selector byte
 * with a class SET_CUR request, reads it back with GET_CUR and logs both values. Every return path
 * reports the requested rate as set, including unsupported rates and failed transfers.
 */
package de.dalvarix.usbaudio.meter;

import de.dalvarix.usbaudio.library.UsbDeviceBase;
import de.dalvarix.usbaudio.stream.pipeline.RateNegotiator;
import de.dalvarix.usbaudio.util.AppLog;

public final class EmuClockSetter extends RateNegotiator {
  private static final int[] sampleRates = new int[]{44100, 48000, 88200, 96000, 176400, 192000};
  /**
   * This array is index-aligned with sampleRates: 48000 is at index 1 and selects 0x01, and 44100
   * selects 0.
   */
  private static final short[] clockSelectorValues = new short[]{0, 0x01, 0x02, 0x03, 0x04, 0x05};
  private final AppLog logger;

  public EmuClockSetter() {
    this.logger = AppLog.getInstance();
  }

  @Override
  public final int negotiateRate(final UsbDeviceBase usbDevice, final int rateRequested) {
    final int requestType1 = 0x21; // out, class, interface
    final int requestCmd1 = 0x01; // SET_CUR
    final int requestType2 = 0xA1; // in, class, interface
    final int requestCmd2 = 0x81; // GET_CUR
    final int clockId = 3;
    final int epId = 0x0C00;
    // The search is linear; a rate not in the table falls through to the final return without any
    // USB traffic.
    for (int idx = 0; idx < sampleRates.length; idx++) {
      if (sampleRates[idx] == rateRequested) { // asked for a supported rate!
        // set EMU clock source
        final byte[] transferBuffer = new byte[9];
        // The single selector byte is carried at index 8 of the 9-byte buffer, and a data length
        // of 1 is passed.
        transferBuffer[8] = (byte) (clockSelectorValues[idx] & 0xFF);
        int result;
        if ((result = usbDevice.allocateControlTransferBuffer(transferBuffer.length)) < 0) {
          this.logger.error("EMU clock selector malloc error, code=" + result);
          // If allocation fails, the method returns before any request is sent.
          return rateRequested;
        }
        // wValue is (3 << 8) & 0xFF00 = 0x0300; the same wValue and index are used for the write
        // and for the read-back.
        if ((result = usbDevice.scheduleControlTransfer((short) requestType1, (short) requestCmd1, (clockId << 8) & 0xFF00, epId, 1, transferBuffer, 1000)) < 0) {
          this.logger.error("EMU clock selector request problem (schedule), code=" + result);
        } else if ((result = UsbDeviceBase.waitForControlTransfer(usbDevice)) != 0) {
          this.logger.error("EMU clock selector transfer status not good=" + result);
        }
        // The buffer is freed whether scheduling or waiting failed, so the read-back step starts
        // with a fresh allocation.
        usbDevice.freeControlTransferBuffer();

        // check that really clock was set properly
        // read back EMU clock source
        transferBuffer[8] = (byte) 0xff;
        if ((result = usbDevice.allocateControlTransferBuffer(transferBuffer.length)) < 0) {
          this.logger.error("EMU clock selector malloc error, code=" + result);
          return rateRequested;
        }
        if ((result = usbDevice.scheduleControlTransfer((short) requestType2, (short) requestCmd2, (clockId << 8) & 0xFF00, epId, 1, transferBuffer, 1000)) < 0) {
          this.logger.error("EMU clock selector request problem (schedule), code=" + result);
        } else if ((result = UsbDeviceBase.waitForControlTransfer(usbDevice)) != 0) {
          this.logger.error("EMU clock selector transfer status not good=" + result);
        }
        // The buffer is finalized before it is freed, and byte 8 is then logged as the read-back
        // value.
        usbDevice.finalizeControlTransfer(transferBuffer);
        usbDevice.freeControlTransferBuffer();
        this.logger.info("Tried to set 0x" + Integer.toHexString(clockSelectorValues[idx] & 0xFF) + " and read back 0x" + Integer.toHexString(transferBuffer[8] & 0xFF) + ".");

        // the requested rate is always reported as set
        return rateRequested;
      }
    }
    // Unsupported rates are returned unchanged as well, so callers comparing against the requested
    // rate never see a mismatch from this class.
    return rateRequested;
  }
}
