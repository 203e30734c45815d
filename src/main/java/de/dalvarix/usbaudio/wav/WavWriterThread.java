/*
 * Takes byte arrays from the shared queue in order and appends each to the file, waiting up to 100
 * ms at a time under the queue's lock. A write failure sets stopped, which ends the loop and is
 * reported by WavWriter.write through isStopped; requestStop ends the loop the same way.
 */
package de.dalvarix.usbaudio.wav;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

final class WavWriterThread extends Thread {

	private final RandomAccessFile file;
	private final ArrayList queue;
	private boolean stopped = false;
	
	public WavWriterThread(RandomAccessFile file, ArrayList queue) {
		this.file = file;
		this.queue = queue;
	}

	public final void requestStop() {
		this.stopped = true;
	}
	
	public final boolean isStopped() {
		return this.stopped;
	}
	
	@Override
	public final void run() {
		while (!this.stopped) {
			byte[] buffer = null;
			synchronized (this.queue) {
				while ( this.queue.size() == 0 && !this.stopped) {
					try {
						this.queue.wait(100);
					} catch (InterruptedException e) {
						
					}
				}
				if (this.queue.size() > 0) {
					buffer = (byte[]) this.queue.remove(0);
				}
			}
			if (buffer != null && buffer.length > 0) {
				try {
					this.file.write(buffer);
				} catch (IOException e) {
					this.stopped = true;
				}
			}
		}
	}
}
