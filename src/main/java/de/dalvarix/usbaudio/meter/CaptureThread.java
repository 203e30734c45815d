/*
 * Reads an isochronous input endpoint on its own thread and forwards each correctly received
 * packet to a Stream. run() attaches the alternate setting, negotiates the sample rate, then
 * allocates and submits a ring of pipeline-size transfers. It then repeatedly waits for the oldest
 * transfer, copies its data out, forwards the good packets and resubmits the transfer, until
 * requestStop, the sink or a USB error sets stopRequested. Afterwards the transfers are reaped and
 * freed and the interface is detached, and every failure is posted as text to the status Handler.
 */
package de.dalvarix.usbaudio.meter;

import android.os.Handler;
import android.os.Message;

import de.dalvarix.usbaudio.library.UsbDeviceBase;
import de.dalvarix.usbaudio.stream.AudioFormat;
import de.dalvarix.usbaudio.stream.Endpoint;
import de.dalvarix.usbaudio.stream.Stream;
import de.dalvarix.usbaudio.stream.pipeline.RateNegotiator;
import de.dalvarix.usbaudio.stream.pipeline.TransferHandler;
import de.dalvarix.usbaudio.util.AppLog;

public final class CaptureThread extends Thread {
  private final UsbDeviceBase usbDevice;
  private final AudioFormat format;
  private final Endpoint streamConfig;
  private final RateNegotiator clockSetter;
  private final TransferHandler interfaceSwitcher;
  private final Stream bufferSink;
  private final Handler handler;
  private final AppLog logger;
  /**
   * Volatile because requestStop is called from another thread while run() polls this flag; run()
   * also sets it itself to leave the loop after an error.
   */
  private volatile boolean stopRequested;

  public CaptureThread(final UsbDeviceBase usbDevice, final AudioFormat format, final Endpoint streamConfig,
      final RateNegotiator clockSetter, final TransferHandler interfaceSwitcher, final Stream bufferSink,
      final Handler statusHandler) {
    this.usbDevice = usbDevice;
    this.format = format;
    this.streamConfig = streamConfig;
    this.clockSetter = clockSetter;
    this.interfaceSwitcher = interfaceSwitcher;
    this.bufferSink = bufferSink;
    this.handler = statusHandler;
    this.logger = AppLog.getInstance();
  }

  /**
   * Delivers the status text as message.obj, so the Handler's own thread reads it rather than this
   * capture thread.
   */
  private void postStatus(String status) {
    final Message message = this.handler.obtainMessage();
    message.obj = status;
    this.handler.sendMessage(message);
  }

  public final void requestStop() {
    this.stopRequested = true;
  }

  @Override
  public final void run() {
    int result;
    try {
      final int startId = this.streamConfig.getFirstTransferId();
      // endId is exclusive: with first id 4 and pipeline size 3 the transfer ids are 4, 5 and 6,
      // and isoBuffers is indexed by id minus startId.
      final int endId = this.streamConfig.getFirstTransferId() + this.streamConfig.getPipelineSize();

      // Attach comes before rate negotiation, and every later failure path detaches again before
      // returning.
      if (!this.interfaceSwitcher.attach(this.usbDevice)) {
        postStatus("Could not start USB streaming!");
        return;
      }
      if (this.clockSetter.negotiateRate(this.usbDevice, this.format.getSampleRate()) != this.format.getSampleRate()) {
        postStatus("Requested sample rate could not be set!");
        this.interfaceSwitcher.detach(this.usbDevice);
        return;
      }

      // setup iso packets
      final byte[][] isoBuffers = new byte[streamConfig.getPipelineSize()][streamConfig.getPacketsPerTransfer() * streamConfig.getMaxPacketSize()];

      // Each transfer gets packetsPerTransfer slots of maxPacketSize bytes; for example, 8 packets
      // of 192 bytes give 1536 bytes.
      for (int idx = startId; idx < endId; idx++) {
        if ((result = this.usbDevice.allocateIsoTransfer(idx, streamConfig.getPacketsPerTransfer() * streamConfig.getMaxPacketSize(), streamConfig.getPacketsPerTransfer())) != 0) {
          this.logger.error("Error allocating USB transfer=" + result);
          // malloc of one transfer failed -> have to free all previously taken packets first
          for (int i = startId; i < idx; i++) {
            // Only ids below the failing one were allocated, so only those are freed.
            this.usbDevice.freeIsoTransfer(i);
          }
          this.interfaceSwitcher.detach(this.usbDevice);
          postStatus("Could not allocate USB transfers!");
          return;
        }
      }
      // fill pipeline
      for (int idx = startId; idx < endId; idx++) {
        final int[] iso_packet_sizes = new int[streamConfig.getPacketsPerTransfer()];
        for (int len = 0; len < iso_packet_sizes.length; len++) {
          iso_packet_sizes[len] = streamConfig.getMaxPacketSize();
        }
        // No buffer is passed because this is an input transfer; the data is collected later with
        // flushIsoTransfer.
        this.usbDevice.populateIsoTransfer(idx, null, iso_packet_sizes, streamConfig.getEndpointAddress(), 2000);
      }
      // initial submit of the packets
      for (int idx = startId; idx < endId; idx++) {
        if ((result = this.usbDevice.submitIsoTransfer(idx)) != 0) {
          this.logger.error("Fill pipeline: Error submitting USB transfer=" + result);
          // submitting one transfer failed -> reap the submitted ones and free all packets
          for (int i = startId; i < idx; i++) {
            // Transfers already submitted are waited for before all ids, including the unsubmitted
            // ones, are freed.
            UsbDeviceBase.waitForIsoTransfer(this.usbDevice, i);
          }
          this.interfaceSwitcher.detach(this.usbDevice);
          for (int i = startId; i < endId; i++) {
            this.usbDevice.freeIsoTransfer(i);
          }
          postStatus("Could not start USB streaming!");
          return;
        }
      }

      int idx = startId;
      while (!this.stopRequested) {
        // wait for the packet end
        final int transferStatus = UsbDeviceBase.waitForIsoTransfer(this.usbDevice, idx);
        // Flushing happens before the status check, so the copy is made even for failed transfers.
        this.usbDevice.flushIsoTransfer(idx, isoBuffers[idx - startId]);
        if (transferStatus == 0) {
          int readPointer = 0;
          // Packets sit at fixed strides of maxPacketSize, but only the length actually received
          // is forwarded. The read pointer advances by the full stride even for failed packets.
          // A broken sink stops the loop, so the transfers below are still reaped and freed.
          try {
            for (int i = 0; i < streamConfig.getPacketsPerTransfer(); i++) {
              final int status = this.usbDevice.getIsoBufferStatus(idx, i);
              final int bufSize = this.usbDevice.getIsoBufferLength(idx, i);
              // Packets with a nonzero status are skipped, but the read pointer still advances;
              // with 192-byte packets, packet 2 always starts at offset 384.
              if (status == 0)
                this.bufferSink.write(isoBuffers[idx - startId], readPointer, bufSize);
              readPointer += streamConfig.getMaxPacketSize();
            }
          } catch (RuntimeException e) {
            postStatus("Producer data chain broken due to " + e.getMessage());
            // Stopping here still lets the transfer below be resubmitted once, and the cleanup
            // loop then reaps it.
            this.stopRequested = true;
          }
        }
        // handle status and requeue
        // transferStatus 0 --> ok, >0 --> ok with warning, <0 --> major error
        if (transferStatus < 0) {
          // A negative status leaves this transfer unsubmitted; the loop only advances idx and
          // exits on the next check.
          this.logger.error("Unrecoverable error=" + transferStatus + " --> giving up!");
          postStatus("Unrecoverable error during USB streaming!");
          this.stopRequested = true;
          // Wraps around the ring: with startId 4 and endId 7, idx 6 becomes 4.
          idx = (idx + 1 == endId ? startId : idx + 1);
          continue;
        }
        if (transferStatus > 0) {
          this.logger.warn("Transfer status not good: " + transferStatus);
        }

        // reinit the filled transfer
        final int[] iso_packet_sizes = new int[streamConfig.getPacketsPerTransfer()];
        // Packet lengths are reset to the full stride before each resubmit because the completed
        // transfer carries the received lengths.
        for (int len = 0; len < iso_packet_sizes.length; len++) {
          iso_packet_sizes[len] = streamConfig.getMaxPacketSize();
        }
        this.usbDevice.populateIsoTransfer(idx, null, iso_packet_sizes, streamConfig.getEndpointAddress(), 2000);
        if ((result = this.usbDevice.submitIsoTransfer(idx)) != 0) {
          this.logger.error("Error submitting USB transfer=" + result);
          postStatus("Unrecoverable error during USB streaming!");
          this.stopRequested = true;
          idx = (idx + 1 == endId ? startId : idx + 1);
          continue;
        }

        idx = (idx + 1 == endId ? startId : idx + 1);
      }

      // freeing transfers
      for (int i = startId; i < endId; i++) {
        // Starts at the idx where the loop stopped, which is the oldest outstanding transfer, and
        // visits each of the pipeline-size ids once.
        UsbDeviceBase.waitForIsoTransfer(this.usbDevice, idx);
        this.usbDevice.freeIsoTransfer(idx);
        idx = (idx + 1 == endId ? startId : idx + 1);
      }

      // remove USB interface
      if (!this.interfaceSwitcher.detach(this.usbDevice)) {
        postStatus("Could not stop USB streaming!");
        return;
      }
    } catch (RuntimeException e) {
      // A RuntimeException from setup or teardown ends the thread here after the message is
      // posted.
      postStatus("Producer data chain broken due to " + e.getMessage());
      return;
    }
  }
}
