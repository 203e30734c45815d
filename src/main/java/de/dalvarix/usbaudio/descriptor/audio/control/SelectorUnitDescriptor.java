/*
 * Parses an audio control selector unit descriptor. Byte 4 gives the input pin count, and that
 * many source IDs follow from byte 5. After them, located by the declared pin count, comes either
 * a string index (1.0) or a controls byte followed by a string index (2.0). byteAt returns 0 for
 * offsets past the end, so a short array yields zeros for those trailing fields. The overrides
 * report type 5, the unit ID, a copy of the source IDs, and no clock or input IDs.
 */
package de.dalvarix.usbaudio.descriptor.audio.control;

import java.io.PrintStream;

public final class SelectorUnitDescriptor extends ControlDescriptor {
	private final short length;
	private final short descriptorType;
	private final short descriptorSubtype;
	private final short unitId;
	private final short numberOfInputPins;
	private final short[] sourceIds;
	private final int adcVersion;
	private final short selectorStringIndex;
	private final short controls;

	public SelectorUnitDescriptor(byte[] data, int adcVersion) {
		super();
		length = (short) (data[0] & 0xff);
		descriptorType = (short) (data[1] & 0xff);
		descriptorSubtype = (short) (data[2] & 0xff);
		unitId = (short) (data[3] & 0xff);
		numberOfInputPins = (short) (data[4] & 0xff);
		// Capped by the bytes after offset 5, so a declared count larger than the data never
		// causes a read past the end.
		sourceIds = new short[Math.max(0,
				Math.min(numberOfInputPins, data.length - 5))];
		for (int i = 0; i < sourceIds.length; i++) {
			sourceIds[i] = (short) (data[i + 5] & 0xff);
		}
		this.adcVersion = adcVersion;

		if (adcVersion == 0x100) {
			// With 3 pins the 1.0 string index is byte 8; in 2.0 controls sit at byte 8 and the
			// string index at byte 9.
			selectorStringIndex = (short) byteAt(data, numberOfInputPins + 5);
			controls = 0;
		} else if (adcVersion == 0x200) {
			controls = (short) byteAt(data, numberOfInputPins + 5);
			selectorStringIndex = (short) byteAt(data, numberOfInputPins + 6);
		} else {
			selectorStringIndex = 0;
			controls = 0;
		}
	}

	@Override
	public final void print() {
		PrintStream out = System.out;
		final StringBuffer buffer = new StringBuffer();
		buffer.append("Audio control interface selector descriptor:\n");
		buffer.append("--------------------------------------------\n");
		buffer.append("Length: " + length + "\n");
		buffer.append("Descriptor subtype: " + descriptorSubtype + "\n");
		buffer.append("Unit ID: " + unitId + "\n");
		buffer.append("Number input pins: " + numberOfInputPins + "\n");
		for (int i = 0; i < sourceIds.length; i++) {
			buffer.append("Source ID index " + i + ": " + sourceIds[i] + "\n");
		}
		// Controls are printed only for 2.0, but the string index is printed for every version.
		if (adcVersion == 0x200) {
			buffer.append("Controls: " + controls + "\n");
		}
		buffer.append("Selector string descriptor: " + selectorStringIndex + "\n");
		out.println(buffer.toString());
	}

	@Override
	public final int getType() {
		return 5;
	}

	@Override
	public final int getUnitId() {
		return unitId;
	}

	@Override
	public final int[] getSourceIds() {
		// Widens the IDs into a fresh int array so the stored shorts stay unchanged.
		final int[] result = new int[sourceIds.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = sourceIds[i];
		}
		return result;
	}

	@Override
	public final int getClockId() {
		return -1;
	}

	@Override
	public final int[] getInputIds() {
		return new int[0];
	}

	@Override
	public final String getDescription() {
		return "Selector unit ID=" + unitId;
	}

	/**
	 * Returns the unsigned byte at index, or 0 for a negative or out-of-range index.
	 */
	private static int byteAt(byte[] data, int index) {
		return index >= 0 && index < data.length ? data[index] & 0xff : 0;
	}
}
