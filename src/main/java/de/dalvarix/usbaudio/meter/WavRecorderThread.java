/*
 * Records audio passed in through writeData into a chain of WAV files on this thread. Producers
 * fill a ring buffer and wake the run loop, which drains it in 1024-byte blocks, writes each block
 * to the current file and hands a copy to a LevelMeter thread. When a file grows past limitBytes
 * it is closed, and the next loop pass opens a new file unless recording stops. Progress, data
 * rate and errors are reported through the Handlers and the log.
 */
package de.dalvarix.usbaudio.meter;

import android.os.Handler;
import android.os.Message;

import de.dalvarix.usbaudio.storage.RecordingFiles;
import de.dalvarix.usbaudio.stream.AudioFormat;
import de.dalvarix.usbaudio.util.AppLog;
import de.dalvarix.usbaudio.wav.WavWriter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public final class WavRecorderThread extends Thread {
  private final static DecimalFormat rateFormat = new DecimalFormat("####0.0");
  /**
   * Serves both as the size at which a file is closed and as the minimum free space needed to
   * start or continue.
   */
  private final long limitBytes;
  /**
   * When false, recording ends after the first file reaches the limit; when true, new files keep
   * starting while enough space remains.
   */
  private final boolean checkStorage;
  private final AudioFormat format;
  private final Handler levelHandler;
  private final Handler progressHandler;
  private final Handler statusHandler;
  private final AppLog logger;
  private final byte[] extraHeader;
  private final int bufferSize;
  private final RingBuffer ringBuffer;
  private volatile boolean stopRequested;
  private RecordingFiles recordingFile;

  public WavRecorderThread(final String fileBase, final long limitBytes, final boolean checkStorage, final AudioFormat format, final int bufferSizeMS,
      final byte[] extraHeader, final Handler levelHandler, final Handler progressHandler, final Handler statusHandler) throws IOException {
    this.recordingFile = new RecordingFiles(fileBase, "recording", "wav");
    if (!this.recordingFile.ensureDirectory()) throw new IOException("External storage not available for writing?");
    // Fails before any thread starts if the storage cannot hold even one file of limitBytes.
    if (this.recordingFile.availableBytes() < limitBytes) throw new IOException("External storage full?");

    this.format = format;
    this.progressHandler = progressHandler;
    this.levelHandler = levelHandler;
    this.statusHandler = statusHandler;
    this.limitBytes = limitBytes;
    this.checkStorage = checkStorage;
    this.extraHeader = extraHeader;
    this.logger = AppLog.getInstance();
    // Bytes per sample are rounded up: 24 bits gives 3. With 48000 Hz, 2 channels and 100 ms, this
    // is 3 * 9600000 / 1000 = 28800 bytes.
    this.bufferSize = (format.getBitsPerSample() % 8 == 0 ? format.getBitsPerSample() / 8 : format.getBitsPerSample() / 8 + 1) * (format.getSampleRate() * format.getChannelCount() * bufferSizeMS) / 1000;
    // The ring holds four of these chunks, 115200 bytes in the example above.
    this.ringBuffer = new RingBuffer(bufferSize * 4);
    this.stopRequested = false;
  }

  private void postStatus(String status) {
    final Message message = this.statusHandler.obtainMessage();
    message.obj = status;
    this.statusHandler.sendMessage(message);
  }

  /**
   * Loops because one read may return fewer bytes than asked; a negative count ends the recording
   * through the IOException.
   */
  private void fillBuffer(byte[] block) throws IOException {
    int readPointer = 0;
    while (readPointer < 1024) {
      final int read = this.ringBuffer.read(block, readPointer, 1024 - readPointer);
      if (read < 0) throw new IOException("Chain to data producer broken!");
      readPointer += read;
    }
  }

  /**
   * Sleeps in 100 ms waits or until writeData notifies. It returns false only when a stop is
   * requested, so bytes still buffered at that point are not written.
   */
  private boolean waitForData() {
    int available = 0;
    while (available < 1024 && !stopRequested) {
      available = this.ringBuffer.available();
      if (available < 1024) {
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


  public final void requestStop() {
    this.stopRequested = true;
  }

  /**
   * Called on the producer's thread; notifyAll wakes the run loop waiting on the same ring buffer
   * monitor.
   */
  public final void writeData(final byte[] buffer, final int offset, final int length) {
    this.ringBuffer.write(buffer, offset, length);
    synchronized (this.ringBuffer) {
      this.ringBuffer.notifyAll();
    }
  }

  @Override
  public final void run() {
    final byte[] block = new byte[1024];
    WavWriter writer = null;
    LevelMeter levelMeter = null;
    String filename = null;
    long filePosition = 0;
    long fileSizeReported = 0;
    int byteRecorded = 0;

    try {
      // start audio level computations etc
      final ArrayList<byte[]> collector = new ArrayList<byte[]>(); // all buffer access is synchronized
      // The collector list is shared with the LevelMeter thread, and both sides guard it with its
      // own monitor.
      levelMeter = new LevelMeter(collector, levelHandler, this.format.getChannelCount(), this.format.getBitsPerSample(), this.format.getSampleRate());
      levelMeter.setDaemon(true);
      levelMeter.start();
      long lastTimeMeasure = System.currentTimeMillis();
      while (!this.stopRequested) {
        // create new writer if none exists
        if (writer == null) {
          // A new name is drawn for every file, including each rollover after the size limit.
          filename = this.recordingFile.nextFileName();
          writer = new WavWriter(filename, this.format.getChannelCount(), this.format.getSampleRate(), this.format.getBitsPerSample(), this.extraHeader);
          writer.open();
          fileSizeReported = 0;
        }
        // write to file
        if (waitForData()) {
          fillBuffer(block);
          writer.write(block);
          byteRecorded += 1024;

          // put data also into ArrayList for level meter, copy content
          final byte[] temp = new byte[1024];
          System.arraycopy(block, 0, temp, 0, block.length);
          synchronized (collector) {
            collector.add(temp);
            collector.notify();
          }
        }
        // check if big enough
        filePosition = writer.getFileSize();
        if (filePosition > this.limitBytes) {
          writer.close();
          // Clearing the writer makes the next pass open a new file, and keeps the close after the
          // loop from running twice.
          writer = null;
          if (!checkStorage) {
            postStatus("Recording finished!");
            this.stopRequested = true;
          } else {
            if (this.recordingFile.availableBytes() < this.limitBytes) {
              postStatus("External storage (almost) full!");
              this.stopRequested = true;
            }
          }
        }
        // post status update about written file size
        if (filePosition - fileSizeReported >= 100000) {
          final Message msg = this.progressHandler.obtainMessage();
          msg.obj = filename + " " + rateFormat.format((float) filePosition / 1e6f) + "MByte";
          this.progressHandler.sendMessage(msg);
          fileSizeReported = filePosition;
        }
        // log the data rate about once per second
        final long timeNow = System.currentTimeMillis();
        // The count is reset only after more than a second has passed, so the logged figure is
        // bytes per interval divided by 1024, not an exact per-second rate.
        if (timeNow - lastTimeMeasure > 1000) {
          this.logger.info("Current data rate=" + ((float) byteRecorded) / 1024.0f + "kByte/sec.");
          lastTimeMeasure = timeNow;
          byteRecorded = 0;
        }
      }
      // close writer at stop (if not already closed at the size limit)
      if (writer != null) {
        writer.close();
      }
      // stop level meter
      levelMeter.requestStop();
      try {
        levelMeter.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

    } catch (IOException e) {
      // On an I/O failure the meter is only asked to stop, not joined, and the open file is still
      // closed so that what was written so far is kept.
      postStatus("Consumer data chain broken due to " + e.getMessage());
      // the level meter stops, and the file written so far gets its lengths and is closed
      if (levelMeter != null) levelMeter.requestStop();
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException ignore) {
        }
      }
      return;
    }

  }
}
