/*
 * Parses an audio control input terminal descriptor whose layout after byte 6 is chosen by the
 * adcVersion the caller passes in, not by anything in the data. Version 0x100 reads a channel
 * count, a 16-bit channel config and two string indices. Version 0x200 reads a clock source ID, a
 * 32-bit channel config bitmap, a 16-bit controls word and two string indices at later offsets.
 * Other versions leave these zero and the clock source at -1. The ControlDescriptor overrides
 * report type 2, the terminal ID as unit ID, no sources, and the clock source as the single input
 * ID.
 */
package de.dalvarix.usbaudio.descriptor.audio.control;

import java.io.PrintStream;

public final class InputTerminalDescriptor extends ControlDescriptor {
	private final short length;
	private final short descriptorType;
	private final short descriptorSubtype;
	private final short terminalId;
	private final int terminalType;
	private final short associatedTerminal;
	private final int adcVersion;
	private final short numberOfChannels;
	private final int channelConfig;
	private final short channelNamesIndex;
	private final short terminalStringIndex;
	private final short clockSourceId;
	private final long channelConfigBitmap;
	private final int controls;

	public InputTerminalDescriptor(byte[] data, int adcVersion) {
		super();
		length = (short) (data[0] & 0xff);
		descriptorType = (short) (data[1] & 0xff);
		descriptorSubtype = (short) (data[2] & 0xff);
		terminalId = (short) (data[3] & 0xff);
		// Little-endian: byte 5 is high and byte 4 low, so bytes 01 01 give 0x101.
		terminalType = ((data[5] << 8) & 0x0000ff00)
				| (((int) data[4]) & 0x000000ff);
		associatedTerminal = (short) (data[6] & 0xff);
		this.adcVersion = adcVersion;

		if (adcVersion == 0x100) {
			numberOfChannels = (short) (data[7] & 0xff);
			channelConfig = ((data[9] << 8) & 0x0000ff00)
					| ((int) data[8] & 0x000000ff);
			channelNamesIndex = (short) (data[10] & 0xff);
			terminalStringIndex = (short) (data[11] & 0xff);

			// -1 marks the absence of a clock source, and getInputIds later returns it as its only
			// element.
			clockSourceId = -1;
			channelConfigBitmap = 0;
			controls = 0;
		} else if (adcVersion == 0x200) {
			// In the 0x200 layout the clock source occupies byte 7, which pushes the channel count
			// to byte 8 and everything after it further along.
			clockSourceId = (short) (data[7] & 0xff);
			numberOfChannels = (short) (data[8] & 0xff);
			// Four little-endian bytes are combined into a long. The long mask on byte 12 keeps
			// the result non-negative, so byte 12 = 0x80 with the rest zero gives 2147483648
			// rather than a negative int.
			channelConfigBitmap = ((data[12] << 24) & 0xff000000L)
					| ((data[11] << 16) & 0x00ff0000)
					| ((data[10] << 8) & 0x0000ff00)
					| ((long) data[9] & 0x000000ffL);
			channelNamesIndex = (short) (data[13] & 0xff);
			controls = ((data[15] << 8) & 0x0000ff00)
					| ((int) data[14] & 0x000000ff);
			terminalStringIndex = (short) (data[16] & 0xff);

			channelConfig = 0;
		} else {
			numberOfChannels = 0;
			channelConfig = 0;
			channelNamesIndex = 0;
			terminalStringIndex = 0;
			clockSourceId = -1;
			channelConfigBitmap = 0;
			controls = 0;
		}
	}

	@Override
	public final void print() {
		PrintStream out = System.out;
		final StringBuffer buffer = new StringBuffer();
		buffer.append("Audio control interface input terminal descriptor:\n");
		buffer.append("--------------------------------------------------\n");
		buffer.append("Length: " + length + "\n");
		buffer.append("Descriptor subtype: " + descriptorSubtype + "\n");
		buffer.append("Terminal ID: " + terminalId + "\n");
		buffer.append("Terminal type: " + terminalType + "\n");
		buffer.append("Associated terminal: " + associatedTerminal + "\n");
		// Fields are chosen by adcVersion, so the zero-filled fields of the other version are
		// never shown.
		if (adcVersion == 0x100) {
			buffer.append("Number channels: " + numberOfChannels + "\n");
			buffer.append("Channel config: " + channelConfig + "\n");
			buffer.append("Channel names string descriptor: " + channelNamesIndex
					+ "\n");
			buffer.append("Terminal string descriptor: " + terminalStringIndex
					+ "\n");
		} else if (adcVersion == 0x200) {
			buffer.append("Clock source ID: " + clockSourceId + "\n");
			buffer.append("Number channels: " + numberOfChannels + "\n");
			buffer.append("Channel config: " + channelConfigBitmap + "\n");
			buffer.append("Channel names string descriptor: " + channelNamesIndex
					+ "\n");
			buffer.append("Controls: " + controls + "\n");
			buffer.append("Terminal string descriptor: " + terminalStringIndex
					+ "\n");
		}
		out.println(buffer.toString());

	}

	@Override
	public final int getType() {
		return 2;
	}

	@Override
	public final int getUnitId() {
		return terminalId;
	}

	@Override
	public final int[] getSourceIds() {
		return new int[0];
	}

	@Override
	public final int getClockId() {
		return -1;
	}

	@Override
	public final int[] getInputIds() {
		// For 0x100 or unknown versions this is a one-element array holding -1, not an empty
		// array.
		return new int[] { clockSourceId };
	}

	@Override
	public final String getDescription() {
		return "Input terminal ID=" + terminalId;
	}

	/**
	 * Terminal types 0x100 through 0x1ff inclusive count as streaming: 0x101 does, 0x201 does not.
	 */
	public final boolean isStreamingTerminal() {
		return terminalType >= 0x100 && terminalType <= 0x1ff;
	}
}
