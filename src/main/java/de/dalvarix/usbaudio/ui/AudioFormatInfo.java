/*
 * Immutable value describing one selectable audio format, with rate, channel count, bit depth and
 * alt setting, whose toString gives the list label.
 */
package de.dalvarix.usbaudio.ui;

/**
 * basic audio format data to show up in a list
 * for user selection
 */
public final class AudioFormatInfo {

	private final int altSetting;
	private final int rate;
	private final short bitDepth;
	private final short channels;

	/**
	 * Uses alt setting 0, which toString treats as no alt setting.
	 */
	public AudioFormatInfo(int rate, short channels, short bitDepth) {
		this(rate, channels, bitDepth, 0);
	}

	public AudioFormatInfo(int rate, short channels, short bitDepth, int altSetting) {
		this.rate = rate;
		this.channels = channels;
		this.bitDepth = bitDepth;
		this.altSetting = altSetting;
	}

	public final int getRate() {
		return this.rate;
	}

	public final short getChannels() {
		return this.channels;
	}

	public final short getBitDepth() {
		return this.bitDepth;
	}

	public final int getAltSetting() {
		return this.altSetting;
	}

	@Override
	public final String toString() {
		String s = rate + " Hz " + channels + " channels " + bitDepth + " bit";
		// For example 48000, 2, 16 with alt 1 gives "48000 Hz 2 channels 16 bit alt 1"; with alt 0
		// the suffix is left off.
		if (altSetting != 0) {
			s += " alt " + altSetting;
		}
		return s;
	}
}
