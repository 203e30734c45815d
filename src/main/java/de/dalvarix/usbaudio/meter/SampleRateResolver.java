/*
 * Negotiates the sample rate through SampleRateControl when probing is enabled, and otherwise
 * hands back the requested rate untouched.
 */
package de.dalvarix.usbaudio.meter;

import de.dalvarix.usbaudio.library.UsbDeviceBase;
import de.dalvarix.usbaudio.stream.pipeline.RateNegotiator;
import de.dalvarix.usbaudio.util.AppLog;

public final class SampleRateResolver extends RateNegotiator {
  private final boolean probeEnabled;
  private final short endpoint;
  private final boolean keepRequestedRate;
  private final AppLog logger;

  public SampleRateResolver(final boolean probeEnabled, final short endpoint, final boolean keepRequestedRate) {
    this.probeEnabled = probeEnabled;
    this.endpoint = endpoint;
    this.keepRequestedRate = keepRequestedRate;
    this.logger = AppLog.getInstance();
  }

  @Override
  public final int negotiateRate(final UsbDeviceBase usbDevice, final int rateRequested) {
    // This is the result when probing is disabled.
    int rateNegotiated = rateRequested;
    if (this.probeEnabled) {
      final SampleRateControl sampleRateControl = new SampleRateControl(usbDevice);
      // set and read back the sample rate
      final boolean set = sampleRateControl.setRate(rateRequested, this.endpoint);

      // In both branches a failed set yields -1. Otherwise the result is either the rate read back
      // from the device or the requested rate. If 48000 is requested and 44100 is read back, 44100
      // is returned and a caller comparing it with the requested rate aborts.
      if (!this.keepRequestedRate) {
        // normally: check value returned to make negotiation with hardware
        rateNegotiated = sampleRateControl.queryRate(this.endpoint);
        this.logger.info("Requested sample rate=" + rateRequested + " Hz and returned sample rate=" + rateNegotiated + " Hz, success=" + set + ".");
        rateNegotiated = set ? rateNegotiated : -1;
      } else {
        // keep the requested rate unless setting it failed
        rateNegotiated = set ? rateNegotiated : -1;
      }
    }
    return rateNegotiated;
  }
}
