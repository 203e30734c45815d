/*
 * Parses an audio control mixer unit descriptor with a variable layout. Byte 4 gives the input pin
 * count, that many source IDs follow from byte 5, and every later offset is shifted by the
 * declared pin count. adcVersion picks the 1.0 layout (16-bit channel config, name index, control
 * bitmap, string index) or the 2.0 layout (32-bit bitmap, name index, control bitmap, controls
 * byte, string index); other versions leave these zero. Reads past the source list go through
 * byteAt, so a shorter array than the pin count implies yields zeros for the missing fields. The
 * overrides report type 4, the unit ID, a copy of the source IDs, and no clock or input IDs.
 */
package de.dalvarix.usbaudio.descriptor.audio.control;

import java.io.PrintStream;

public final class MixerUnitDescriptor extends ControlDescriptor {
	private final short length;
	private final short descriptorType;
	private final short descriptorSubtype;
	private final short unitId;
	private final short numberOfInputPins;
	private final short sourceIds[];
	private final short numberOfOutputChannels;
	private final int adcVersion;
	private final int channelConfig;
	private final short channelNameIndex;
	private final short[] bitmapMixerControls;
	private final short mixerStringIndex;
	private final long channelConfigBitmap;
	private final short[] bitmapMixerControlsV2;
	private final short controls;

	public MixerUnitDescriptor(byte[] data, int adcVersion) {
		super();
		length = (short) (data[0] & 0xff);
		descriptorType = (short) (data[1] & 0xff);
		descriptorSubtype = (short) (data[2] & 0xff);
		unitId = (short) (data[3] & 0xff);
		numberOfInputPins = (short) (data[4] & 0xff);
		// The source list is capped by the bytes present after offset 5: with 4 pins declared and
		// a 7-byte array it holds 2 IDs, while later offsets still use the declared count of 4.
		sourceIds = new short[Math.max(0,
				Math.min(numberOfInputPins, data.length - 5))];
		for (int i = 0; i < sourceIds.length; i++) {
			sourceIds[i] = (short) (data[i + 5] & 0xff);
		}
		// Uses the declared pin count rather than sourceIds.length, so with 2 pins the output
		// channel count is read from byte 7.
		numberOfOutputChannels = (short) byteAt(data, numberOfInputPins + 5);
		this.adcVersion = adcVersion;

		if (adcVersion == 0x100) {
			channelConfig = ((byteAt(data, numberOfInputPins + 7) << 8) & 0x0000ff00)
			| (byteAt(data, numberOfInputPins + 6) & 0x000000ff);
			channelNameIndex = (short) byteAt(data, numberOfInputPins + 8);
			// The control bitmap runs from pins+9 up to, but not including, the last byte, which
			// holds the string index. With 2 pins and 15 bytes it is 15-1-2-9 = 3 bytes at offsets
			// 11–13.
			bitmapMixerControls = new short[Math.max(0, data.length - 1
			                                - numberOfInputPins - 9)];
			for (int i = 0; i < bitmapMixerControls.length; i++) {
				bitmapMixerControls[i] = (short) (data[numberOfInputPins + 9 + i] & 0xff);
			}
			mixerStringIndex = (short) byteAt(data, data.length - 1);

			channelConfigBitmap = 0;
			bitmapMixerControlsV2 = new short[0];
			controls = 0;
		} else if (adcVersion == 0x200) {
			// Four little-endian bytes at pins+6 through pins+9; the long mask on the top byte
			// keeps the value non-negative.
			channelConfigBitmap = ((byteAt(data, numberOfInputPins + 9) << 24) & 0xff000000L)
			| ((byteAt(data, numberOfInputPins + 8) << 16) & 0x00ff0000)
			| ((byteAt(data, numberOfInputPins + 7) << 8) & 0x0000ff00)
			| ((long) byteAt(data, numberOfInputPins + 6) & 0x000000ffL);
			channelNameIndex = (short) byteAt(data, numberOfInputPins + 10);
			// In 2.0 the bitmap stops two bytes before the end, leaving room for controls and then
			// the string index. With 2 pins and 18 bytes it is 18-2-2-11 = 3 bytes at 13–15, with
			// controls at 16 and the string index at 17.
			bitmapMixerControlsV2 = new short[Math.max(0, data.length - 2
			                                  - numberOfInputPins - 11)];
			for (int i = 0; i < bitmapMixerControlsV2.length; i++) {
				bitmapMixerControlsV2[i] = (short) (data[numberOfInputPins + 11 + i] & 0xff);
			}
			controls = (short) byteAt(data, data.length - 2);
			mixerStringIndex = (short) byteAt(data, data.length - 1);

			channelConfig = 0;
			bitmapMixerControls = new short[0];
		} else {
			channelConfig = 0;
			channelNameIndex = 0;
			bitmapMixerControls = new short[0];
			mixerStringIndex = 0;

			channelConfigBitmap = 0;
			bitmapMixerControlsV2 = new short[0];
			controls = 0;
		}
	}

	@Override
	public final void print() {
		PrintStream out = System.out;
		final StringBuffer buffer = new StringBuffer();
		buffer.append("Audio control interface mixer unit descriptor:\n");
		buffer.append("----------------------------------------------\n");
		buffer.append("Length: " + length + "\n");
		buffer.append("Descriptor subtype: " + descriptorSubtype + "\n");
		buffer.append("Unit ID: " + unitId + "\n");
		buffer.append("Number input pins: " + numberOfInputPins + "\n");
		for (int i = 0; i < sourceIds.length; i++) {
			buffer.append("Source ID index " + i + ": " + sourceIds[i] + "\n");
		}
		buffer.append("Number output channels: " + numberOfOutputChannels + "\n");
		if (adcVersion == 0x100) {
			buffer.append("Channel config: " + channelConfig + "\n");
			buffer.append("Channel name descriptor: " + channelNameIndex + "\n");
			for (int i = 0; i < bitmapMixerControls.length; i++) {
				buffer.append("Bitmap mixer controls index " + i + ": "
						+ bitmapMixerControls[i] + "\n");
			}
		} else if (adcVersion == 0x200) {
			buffer.append("Channel config: " + channelConfigBitmap + "\n");
			buffer.append("Channel name descriptor: " + channelNameIndex + "\n");
			for (int i = 0; i < bitmapMixerControlsV2.length; i++) {
				buffer.append("Bitmap mixer controls index " + i + ": "
						+ bitmapMixerControlsV2[i] + "\n");
			}
			buffer.append("Controls: " + controls + "\n");
		}
		buffer.append("Mixer string descriptor: " + mixerStringIndex + "\n");
		out.println(buffer.toString());
	}

	@Override
	public final int getType() {
		return 4;
	}

	@Override
	public final int getUnitId() {
		return unitId;
	}

	@Override
	public final int[] getSourceIds() {
		// Widens each short into a new int array, so callers cannot alter the stored IDs through
		// the result.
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
		return "Mixer unit ID=" + unitId;
	}

	private static int byteAt(byte[] data, int index) {
		// Returns the unsigned byte at index, or 0 when the index is negative or past the end of
		// the array.
		return index >= 0 && index < data.length ? data[index] & 0xff : 0;
	}
}
