/*
 * Parses a raw audio control interface header descriptor from a byte array. Its 16-bit fields are
 * little-endian, and the release number at bytes 3–4 decides the layout of the rest. Release 0x100
 * yields a total length and a list of streaming interface numbers. Release 0x200 yields category,
 * total length and controls at shifted offsets. Any other release leaves those fields zero. print
 * writes the parsed fields to standard output, and getSpecificationRelease exposes the release
 * value.
 */
package de.dalvarix.usbaudio.descriptor.audio.control;

import de.dalvarix.usbaudio.descriptor.audio.AudioDescriptor;

import java.io.PrintStream;

public final class AudioControlHeaderDescriptor extends AudioDescriptor {
	private final short length;
	private final short descriptorType;
	private final short descriptorSubtype;
	private final int specificationRelease;
	private final int totalLength;
	private final short streamingInterfaceCount;
	private final short[] interfaceNumbers;
	private final short category;
	private final short controls;

	public AudioControlHeaderDescriptor(byte[] data) {
		super();
		length = (short) (data[0] & 0xff);
		descriptorType = (short) (data[1] & 0xff);
		descriptorSubtype = (short) (data[2] & 0xff);
		// Byte 4 is the high byte and byte 3 the low one, so bytes 3–4 of 00 01 give 0x100; the
		// 0xff00 mask strips sign extension from the shifted byte.
		specificationRelease = ((data[4] << 8) & 0xff00)
				| ((int) (data[3] & 0xff));
		if (specificationRelease == 0x100) {
			totalLength = ((data[6] << 8) & 0xff00) | ((int) (data[5] & 0xff));
			streamingInterfaceCount = (short) (data[7] & 0xff);
			// The list is capped by the bytes actually present after offset 8: a declared count of
			// 3 in a 10-byte array gives 2 entries, so the loop never reads past the end.
			interfaceNumbers = new short[Math.max(0,
					Math.min(streamingInterfaceCount, data.length - 8))];
			for (int i = 0; i < interfaceNumbers.length; i++) {
				interfaceNumbers[i] = (short) (data[i + 8] & 0xff);
			}
			category = 0;
			controls = 0;
		} else if (specificationRelease == 0x200) {
			// In the 0x200 layout category takes byte 5, which moves the total length to bytes 6–7
			// and controls to byte 8.
			category = (short) (data[5] & 0xff);
			totalLength = ((data[7] << 8) & 0xff00) | ((int) (data[6] & 0xff));
			controls = (short) (data[8] & 0xff);

			streamingInterfaceCount = 0;
			interfaceNumbers = new short[0];
		} else {
			category = 0;
			totalLength = 0;
			controls = 0;
			streamingInterfaceCount = 0;
			interfaceNumbers = new short[0];
		}
	}

	@Override
	public final void print() {
		PrintStream out = System.out;
		final StringBuffer buffer = new StringBuffer();
		buffer.append("Audio control interface header descriptor:\n");
		buffer.append("------------------------------------------\n");
		buffer.append("Length: " + length + "\n");
		buffer.append("Descriptor subtype: " + descriptorSubtype + "\n");
		buffer.append("Audio Device Class specification release: "
				+ specificationRelease + "\n");
		buffer.append("Total length: " + totalLength + "\n");
		// Only the fields of the parsed release are printed; an unknown release prints just the
		// common fields.
		if (specificationRelease == 0x100) {
			buffer.append("Number streaming interfaces: "
					+ streamingInterfaceCount + "\n");
			for (int i = 0; i < interfaceNumbers.length; i++) {
				buffer.append("Interface number " + i + ": "
						+ interfaceNumbers[i] + "\n");
			}
		} else if (specificationRelease == 0x200) {
			buffer.append("Category: " + category + "\n");
			buffer.append("Controls: " + controls + "\n");
		}
		out.println(buffer.toString());
	}

	/**
	 * Returns the Audio Device Class specification release number.
	 * 
	 * @return The specification release number
	 */
	public final int getSpecificationRelease() {
		return specificationRelease;
	}
}
