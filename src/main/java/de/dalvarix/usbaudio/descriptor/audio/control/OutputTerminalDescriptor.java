/*
 * Parses an audio control output terminal descriptor. The common fields at bytes 0–7 include a
 * single source ID. Version 0x100 then reads a string index at byte 8; version 0x200 reads a clock
 * source ID, a 16-bit controls word and a string index at bytes 8–11. Unknown versions leave the
 * string index and controls zero and the clock source at -1. The ControlDescriptor overrides
 * report type 3, the terminal ID, the source ID as the only source, and the clock source as the
 * only input ID.
 */
package de.dalvarix.usbaudio.descriptor.audio.control;

import java.io.PrintStream;

public final class OutputTerminalDescriptor extends ControlDescriptor {
	private final short length;
	private final short descriptorType;
	private final short descriptorSubtype;
	private final short terminalId;
	private final int terminalType;
	private final short associatedTerminal;
	private final short sourceId;
	private final int adcVersion;
	private final short terminalStringIndex;
	private final short clockSourceId;
	private final int controls;

	public OutputTerminalDescriptor(byte[] data, int adcVersion) {
		super();
		length = (short) (data[0] & 0xff);
		descriptorType = (short) (data[1] & 0xff);
		descriptorSubtype = (short) (data[2] & 0xff);
		terminalId = (short) (data[3] & 0xff);
		terminalType = ((data[5] << 8) & 0x0000ff00)
				| (((int) data[4]) & 0x000000ff);
		associatedTerminal = (short) (data[6] & 0xff);
		sourceId = (short) (data[7] & 0xff);
		this.adcVersion = adcVersion;

		if (adcVersion == 0x100) {
			terminalStringIndex = (short) (data[8] & 0xff);

			clockSourceId = -1;
			controls = 0;
		} else if (adcVersion == 0x200) {
			// In 2.0 byte 8 holds the clock source, and the string index moves to byte 11, after
			// the little-endian controls word at bytes 9–10.
			clockSourceId = (short) (data[8] & 0xff);
			controls = ((data[10] << 8) & 0x0000ff00)
					| ((int) data[9] & 0x000000ff);
			terminalStringIndex = (short) (data[11] & 0xff);
		} else {
			terminalStringIndex = 0;
			clockSourceId = -1;
			controls = 0;
		}
	}

	@Override
	public final void print() {
		PrintStream out = System.out;
		final StringBuffer buffer = new StringBuffer();
		buffer.append("Audio control interface output terminal descriptor:\n");
		buffer.append("---------------------------------------------------\n");
		buffer.append("Length: " + length + "\n");
		buffer.append("Descriptor subtype: " + descriptorSubtype + "\n");
		buffer.append("Terminal ID: " + terminalId + "\n");
		buffer.append("Terminal type: " + terminalType + "\n");
		buffer.append("Associated terminal: " + associatedTerminal + "\n");
		buffer.append("Source ID: " + sourceId + "\n");
		// For 0x100 and unknown versions only the string index follows the source ID.
		if (adcVersion == 0x200) {
			buffer.append("Clock source ID: " + clockSourceId + "\n");
			buffer.append("Controls: " + controls + "\n");
		}
		buffer.append("Terminal string descriptor: " + terminalStringIndex
				+ "\n");
		out.println(buffer.toString());
	}

	@Override
	public final int getType() {
		return 3;
	}

	@Override
	public final int getUnitId() {
		return terminalId;
	}

	@Override
	public final int[] getSourceIds() {
		return new int[] { sourceId };
	}

	@Override
	public final int getClockId() {
		return -1;
	}

	@Override
	public final int[] getInputIds() {
		// Returns a one-element array holding -1 when no clock source was parsed.
		return new int[] { clockSourceId };
	}

	@Override
	public final String getDescription() {
		return "Output terminal ID=" + terminalId;
	}

	public final boolean isStreamingTerminal() {
		// Uses the same range check as input terminals: types 0x100–0x1ff count as streaming.
		return terminalType >= 0x100 && terminalType <= 0x1ff;
	}
}
