/*
 * Runs as a consumer thread that takes raw little-endian PCM blocks from a list shared with a
 * producer and decodes signed samples per channel. It posts an RMS level in dB relative to full
 * scale to a Handler, one message per channel window, with what set to the channel index. The
 * producer must add blocks while holding the list's lock; without a notify, the thread still
 * rechecks every 100 ms. position carries the byte count across blocks so that frames split
 * between blocks are skipped consistently.
 */
package de.dalvarix.usbaudio.meter;

import android.os.Handler;
import android.os.Message;

import java.text.DecimalFormat;
import java.util.ArrayList;

final class LevelMeter extends Thread {
	
	private static final DecimalFormat formatter = new DecimalFormat ( "00.00" );
	
	private final ArrayList	samples;
	private final Handler handler;
	private final int bitDepth;
	private final int channels;
	/**
	 * Per-channel accumulators, sized for five channels and reset after each report.
	 */
	private float[] sumSquares = { 0, 0, 0, 0, 0 };
	private int[] sampleCounts = new int[5];
	private final int windowSize;
	private boolean[] clipped = new boolean[5];
	/* bytes of all blocks before this one, to find where a frame starts */
	private long position = 0;

	private volatile boolean stopped = false;
	
	public LevelMeter(ArrayList	samples, Handler handler, int channels, int bitDepth, int windowSize) {
		this.samples = samples;
		this.handler = handler;
		this.channels = channels;
		this.bitDepth = bitDepth;
		this.windowSize = windowSize;

	}
	
	public final void requestStop() {
		this.stopped = true;
	}
	
	@Override
	public final void run() {
		while (!this.stopped) {
			byte[] block = null;
			synchronized ( this.samples ) {
				while ( this.samples.size() == 0 && !this.stopped) {
					try {
						this.samples.wait(100);
					} catch (InterruptedException e) {
						
					}
				}
				if (this.samples.size() > 0) {
					block = (byte[]) this.samples.remove(0);
				}
			}
			if (block != null && block.length > 0) {
				// full-scale reference level in dB
				float ref = 0;
				int n = block.length;
				int offset = 0;
				int sampleSkip = 0;
				int channels = this.channels;
				double fullScale = 32768;
				switch (this.bitDepth) {
				case 8:
					fullScale = 128;
					ref = (float) (20 * Math.log10(fullScale));
					break;
				case 16:
					fullScale = 32768;
					ref = (float) (20 * Math.log10(fullScale));
					sampleSkip = channels * 1;
					break;
				case 24:
					fullScale = 8388608;
					ref = (float) (20 * Math.log10(fullScale));
					sampleSkip = channels * 2;
					break;
				case 32:
					fullScale = 2147483648.0;
					ref = (float) (20 * Math.log10(fullScale));
					sampleSkip = channels * 3;
					break;
				}
				// A block need not start or end on a frame: the frames cut by its edges are left out.
				final int frameSize = sampleSkip + channels;
				// Skips to the first frame boundary in this block. For 16-bit stereo, frameSize is
				// 4, and 6 bytes already seen give 4 - 6 % 4 = 2, so reading starts at byte 2. A
				// remainder of 0 gives offset 0 through the outer modulo.
				offset = (int) ((frameSize - this.position % frameSize) % frameSize);
				this.position += n;
				// Stops before any trailing part-frame, so every read below stays inside the
				// block.
				while (offset <= n - frameSize) {
					for (int channel = 0; channel < channels; channel++) {
						
						int i = 0;
						switch (this.bitDepth) {
						case 8:
							i = block[offset];
							if (i == -128 || i == 127) {
								this.clipped[channel] = true;
							}
							offset++;
							break;
						case 16:
							// The low byte is masked and the high byte keeps its sign so the shift
							// sign-extends; bytes 0x00, 0x80 give -32768, which is flagged as
							// clipping.
							i = block[offset] & 0x000000ff | block[offset + 1] << 8;

							if (i == -32768 || i == 32767) {
								this.clipped[channel] = true;
							}
							offset += 2;
							break;
						case 24:
							i = block[offset] & 0x000000ff
									| (block[offset + 1] << 8 & 0x00ff00)
									| block[offset + 2] << 16;
							if (i == -8388608 || i == 8388607) {
								this.clipped[channel] = true;
							}
							offset += 3;
							break;
						case 32:
							i = block[offset] & 0x000000ff
									| (block[offset + 1] << 8 & 0x00ff00)
									| (block[offset + 2] << 16 & 0xff0000)
									| block[offset + 3] << 24;
							if (i == -2147483648 || i == 2147483647) {
								this.clipped[channel] = true;
							}
							offset += 4;
							break;
						}

						this.sumSquares[channel] += (float) i * i;
						this.sampleCounts[channel]++;
						// A report is sent every windowSize / 2 samples of a channel, for example
						// every 2400 samples when windowSize is 4800.
						if (this.windowSize / 2 <= this.sampleCounts[channel]) {
							double sums = Math.sqrt(this.sumSquares[channel]
									/ this.sampleCounts[channel]);
							String level = "";
							if (sums > 0) {
								// Full-scale RMS yields 0 and quieter signals give negative
								// values: a 16-bit RMS of 3276.8 gives 70.31 - 90.31 = -20.00.
								sums = (float) (20 * Math.log10(sums)) - ref;
								level = formatter.format(sums)
										+ (this.clipped[channel] ? "CLIP" : "");
							} else {
								level = "muted  , " + (this.clipped[channel] ? "CLIP" : "");
							}
							Message msgObj = handler.obtainMessage();
							msgObj.what = channel;
							msgObj.obj = level;
							handler.sendMessage(msgObj);
							this.sumSquares[channel] = 0;
							this.sampleCounts[channel] = 0;
							this.clipped[channel] = false;
						}
					}
				}
			}

		}
	}
}
