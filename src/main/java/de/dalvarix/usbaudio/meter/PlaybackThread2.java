package de.dalvarix.usbaudio.meter;

import android.os.Handler;
import android.os.Message;

import de.dalvarix.usbaudio.library.UsbDeviceBase;
import de.dalvarix.usbaudio.stream.AudioFormat;
import de.dalvarix.usbaudio.stream.Endpoint;
import de.dalvarix.usbaudio.stream.pipeline.RateNegotiator;
import de.dalvarix.usbaudio.stream.pipeline.TransferHandler;
import de.dalvarix.usbaudio.util.AppLog;

import java.io.IOException;

/**
 * Streams the data written into the ring buffer to the USB isochronous endpoint
 * until a stop is requested.
 */
public final class PlaybackThread2 extends Thread {
  private final UsbDeviceBase usbDevice;
  private final AudioFormat format;
  private final Endpoint streamConfig;
  private final RateNegotiator clockSetter;
  private final TransferHandler interfaceSwitcher;
  private final Handler handler;
  private final AppLog logger;
  private final int bufferSize;
  private final RingBuffer ringBuffer;
  private volatile boolean stopRequested;

  /**
   * Sizes the ring buffer from the format: bytes per sample, rounded up for odd bit depths, times
   * rate, channels and milliseconds. Example: 24 bits, 48000 Hz, 2 channels, 10 ms gives 3 * 96000
   * * 10 / 1000 = 2880 bytes per chunk.
   */
  public PlaybackThread2(final UsbDeviceBase usbDevice, final AudioFormat format, final Endpoint streamConfig, final RateNegotiator clockSetter,
      final TransferHandler interfaceSwitcher, final int bufferSizeMS, final Handler statusHandler) {
    this.usbDevice = usbDevice;
    this.format = format;
    this.streamConfig = streamConfig;
    this.clockSetter = clockSetter;
    this.interfaceSwitcher = interfaceSwitcher;
    this.handler = statusHandler;
    this.logger = AppLog.getInstance();
    // chunk size in bytes - number of bytes per sample * samplerate * number of channels * ms / 1e3
    this.bufferSize = (format.getBitsPerSample() % 8 == 0 ? format.getBitsPerSample() / 8 : format.getBitsPerSample() / 8 + 1) * (format.getSampleRate() * format.getChannelCount()) * bufferSizeMS / 1000;
    // The ring buffer holds four chunks, so the producer can run ahead of the USB consumer by up
    // to four chunks.
    this.ringBuffer = new RingBuffer(bufferSize * 4);
  }

  private void postStatus(String status) {
    final Message message = this.handler.obtainMessage();
    message.obj = status;
    this.handler.sendMessage(message);
  }

  /**
   * Polls the ring buffer and waits up to 100 ms per round, so a stop request is seen within about
   * 100 ms even if no writer calls notifyAll. Returns false only when a stop was requested before
   * enough bytes were available.
   */
  private boolean waitForData(final int bytesRequired) {
    int available = 0;
    while (available < bytesRequired && !stopRequested) {
      available = this.ringBuffer.available();
      if (available < bytesRequired) {
        synchronized (this.ringBuffer) {
          try {
            this.ringBuffer.wait(100);
          } catch (InterruptedException ignore) {
          }
        }
      }
    }
    if (!stopRequested) return true;
    else return false;
  }

  /**
   * Loops until exactly size bytes are copied, because a single read may return fewer. A negative
   * read ends streaming with an IOException.
   */
  private void fillBuffer(byte[] isoBuffer, int startOffset, int size) throws IOException {
    int readPointer = 0;
    while (readPointer < size) {
      final int read = this.ringBuffer.read(isoBuffer, startOffset + readPointer, size - readPointer);
      if (read < 0) throw new IOException("Chain to data producer broken!");
      readPointer += read;
    }
  }

  public final void requestStop() {
    this.stopRequested = true;
  }

  /**
   * Wakes a thread blocked in waitForData right after the write, so it does not have to wait out
   * the 100 ms timeout.
   */
  public final void writeData(final byte[] buffer, final int offset, final int length) {
    this.ringBuffer.write(buffer, offset, length);
    synchronized (this.ringBuffer) {
      this.ringBuffer.notifyAll();
    }
  }

  @Override
  public final void run() {
    try {
      // Transfer ids run from startId up to but not including endId, one for each pipeline slot;
      // isoBuffers is indexed by idx - startId.
      final int num_isochron = streamConfig.getPacketsPerTransfer();
      final int startId = streamConfig.getFirstTransferId();
      final int endId = streamConfig.getFirstTransferId() + streamConfig.getPipelineSize();

      // originally reported size
      final int max_iso_packet_size = streamConfig.getMaxPacketSize();
      // calculate required packet size for bandwidth requirements of selected format
      int iso_packet_size_used = (format.getSampleRate() * format.getChannelCount()) * (streamConfig.getSampleBits() / 8) / 1000;
      // use the reported maximum size if the endpoint requires it
      if (streamConfig.isMaxPacketSizeOnly()) iso_packet_size_used = max_iso_packet_size;
      // Packet size in bytes per millisecond. Example: 48000 Hz, 2 channels, 24 sample bits gives
      // 96000 * 3 / 1000 = 288 bytes. This uses the endpoint's sample bits, which may differ from
      // the bytes per sample used for the ring buffer.
      logger.info("Max. ISO size reported=" + max_iso_packet_size);
      logger.info("Max. size only required=" + streamConfig.isMaxPacketSizeOnly());
      logger.info("Used ISO size for transfer=" + iso_packet_size_used);
      logger.info("Number iso packets=" + streamConfig.getPacketsPerTransfer() + ", pipeline size=" + streamConfig.getPipelineSize());
      int result;

      // Rate negotiation needs the alternate setting to be active first, so every failure after
      // attach must detach again.
      if (!this.interfaceSwitcher.attach(this.usbDevice)) {
        postStatus("Could not start USB streaming!");
        return;
      }
      if (this.clockSetter.negotiateRate(this.usbDevice, this.format.getSampleRate()) != this.format.getSampleRate()) {
        this.interfaceSwitcher.detach(this.usbDevice);
        postStatus("Requested sample rate could not be set!");
        return;
      }

      // setup iso packets
      final byte[][] isoBuffers = new byte[streamConfig.getPipelineSize()][num_isochron * iso_packet_size_used];
      // malloc the iso packets
      for (int idx = startId; idx < endId; idx++) {
        if ((result = this.usbDevice.allocateIsoTransfer(idx, num_isochron * iso_packet_size_used, num_isochron)) != 0) {
          this.logger.error("Error allocating USB transfer=" + result);
          // malloc of one transfer failed -> have to free all previously taken packets first
          for (int i = startId; i < idx; i++) {
            this.usbDevice.freeIsoTransfer(i);
          }
          this.interfaceSwitcher.detach(this.usbDevice);
          postStatus("Could not allocate USB transfers!");
          return;
        }
      }

      // wait until the whole pipeline (at least one ring buffer chunk) can be filled, or the ring
      // buffer, which holds at most four chunks less one byte, is full
      final int waitBufSize = Math.min(Math.max(this.bufferSize, num_isochron * iso_packet_size_used * streamConfig.getPipelineSize()), this.bufferSize * 4 - 1);
      this.logger.info("Waiting for buffer fill of " + waitBufSize + " bytes.");
      if (!waitForData(waitBufSize)) {
        // we had to stop before data was ready
        // -> have to free all previously taken packets first
        for (int i = startId; i < endId; i++) {
          this.usbDevice.freeIsoTransfer(i);
        }
        this.interfaceSwitcher.detach(this.usbDevice);
        this.logger.info("Waiting for produced data aborted!");
        postStatus("Waiting for produced data aborted!");
        return;
      }

      // Each packet gets its fixed slice of the transfer buffer, at offset len *
      // iso_packet_size_used.
      for (int idx = startId; idx < endId; idx++) {
        final int[] iso_packet_sizes = new int[num_isochron];
        for (int len = 0; len < iso_packet_sizes.length; len++) {
          iso_packet_sizes[len] = iso_packet_size_used;
          fillBuffer(isoBuffers[idx - startId], len * iso_packet_size_used, iso_packet_size_used);
        }
        this.usbDevice.populateIsoTransfer(idx, isoBuffers[idx - startId], iso_packet_sizes, streamConfig.getEndpointAddress(), 2000);
      }
      // initial submit of the packets
      for (int idx = startId; idx < endId; idx++) {
        if ((result = this.usbDevice.submitIsoTransfer(idx)) != 0) {
          this.logger.error("Error submitting USB transfer=" + result);
          // submitting one transfer failed -> reap the submitted ones and free all packets
          for (int i = startId; i < idx; i++) {
            UsbDeviceBase.waitForIsoTransfer(this.usbDevice, i);
          }
          for (int i = startId; i < endId; i++) {
            this.usbDevice.freeIsoTransfer(i);
          }
          this.interfaceSwitcher.detach(this.usbDevice);
          postStatus("Could not start USB streaming!");
          return;
        }
      }
      // Transfers complete in submit order, so the loop waits on them round-robin, from startId to
      // endId and back to startId.
      int idx = startId;
      while (!this.stopRequested) {
        // wait for the packet end
        final int transferStatus = UsbDeviceBase.waitForIsoTransfer(this.usbDevice, idx);
        // check if we have enough data left
        int readPointer = num_isochron * iso_packet_size_used;
        // If waitForData returns false because of a stop, idx is not advanced. The cleanup loop
        // then starts at the transfer whose wait just completed.
        if (waitForData(readPointer)) {
          // handle status and requeue
          // transferStatus 0 --> ok, >0 --> ok with warning, <0 --> major error
          if (transferStatus < 0) {
            this.logger.error("Unrecoverable error=" + transferStatus + " --> giving up!");
            postStatus("Unrecoverable error during USB streaming!");
            this.stopRequested = true;
            // After a fatal status, idx still advances so the cleanup loop starts at the next
            // outstanding transfer; the failed one was already reaped.
            idx = (idx + 1 == endId ? startId : idx + 1);
            continue;
          }
          if (transferStatus != 0) {
            this.logger.warn("Transfer status not good: " + transferStatus);
          }
          final int[] iso_packet_sizes = new int[num_isochron];
          for (int len = 0; len < iso_packet_sizes.length; len++) {
            iso_packet_sizes[len] = iso_packet_size_used;
            fillBuffer(isoBuffers[idx - startId], len * iso_packet_size_used, iso_packet_size_used);
          }
          this.usbDevice.populateIsoTransfer(idx, isoBuffers[idx - startId], iso_packet_sizes, streamConfig.getEndpointAddress(), 2000);
          if ((result = this.usbDevice.submitIsoTransfer(idx)) != 0) {
            this.logger.error("Error submitting USB transfer=" + result);
            postStatus("Unrecoverable error during USB streaming!");
            this.stopRequested = true;
            idx = (idx + 1 == endId ? startId : idx + 1);
            continue;
          }

          idx = (idx + 1 == endId ? startId : idx + 1);
        }
      }
      // freeing transfers
      // reclaim of pipeline-size number of transfers starting at the next one in order
      for (int i = startId; i < endId; i++) {
        UsbDeviceBase.waitForIsoTransfer(this.usbDevice, idx);
        this.usbDevice.freeIsoTransfer(idx);
        idx = (idx + 1 == endId ? startId : idx + 1);
      }
      // remove USB interface
      if (!this.interfaceSwitcher.detach(this.usbDevice)) {
        postStatus("Could not stop USB streaming!");
        return;
      }
    } catch (IOException e) {
      postStatus("Consumer data chain broken due to " + e.getMessage());
      return;
    }
  }
}
