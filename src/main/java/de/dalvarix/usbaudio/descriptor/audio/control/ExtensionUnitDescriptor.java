package de.dalvarix.usbaudio.descriptor.audio.control;

import java.io.PrintStream;

/**
 * A class that represents an audio control interface
 * extension unit descriptor.
 */
public final class ExtensionUnitDescriptor
                extends ControlDescriptor {

    private final short length;
    private final short descriptorType;
    private final short subtype;
    private final short unitId;
    private final int extensionCode;
    private final short numInputPins;
    private final short [] sourceIds;
    private final short numChannels;
    private final int audioVersion;
    private final int channelConfig;
    private final short channelNames;
    private final short controlSize;
    private final short [] controls;
    private final short extensionString;
    private final long wideChannelConfig;
    private final short controlBitmap;

    /**
     * Creates a new audio control interface extension unit
     * descriptor from the given descriptor data.
     * @param data the descriptor data to parse.
     * @param audioVersion the audio specification version of the data.
     */
    public ExtensionUnitDescriptor(final byte [] data,
                                   final int audioVersion) {

        this.length = (short)(data[0] & 0xFF);
        this.descriptorType = (short)(data[1] & 0xFF);
        this.subtype = (short)(data[2] & 0xFF);
        this.unitId = (short)(data[3] & 0xFF);
        // A 16-bit little-endian code at offsets 4 and 5.
        this.extensionCode = (((int)(data[5]) << 8) & 0xFF00) | ((int)(data[4]) & 0xFF);
        this.numInputPins = (short)(data[6] & 0xFF);

        // Every later field sits at an offset shifted by numInputPins. For example, with 2 pins
        // the channel count is at offset 9.
        this.sourceIds = new short [this.numInputPins];
        for (int i = 0; i < this.sourceIds.length; i++) {
            this.sourceIds[i] = (short)(data[7 + i] & 0xFF);
        }
        this.numChannels = (short)(data[7 + this.numInputPins] & 0xFF);

        this.audioVersion = audioVersion;

        // Check whether this is audio class 1.00 or not.
        if (audioVersion == 0x0100) {

            // -- This is audio class 1.00.
            this.channelConfig = (((int)(data[9 + this.numInputPins]) << 8) & 0xFF00) | ((int)(data[8 + this.numInputPins]) & 0xFF);
            this.channelNames = (short)(data[10 + this.numInputPins] & 0xFF);
            this.controlSize = (short)(data[11 + this.numInputPins] & 0xFF);
            this.controls = new short [this.controlSize];
            int offset = 12 + this.numInputPins;
            for (int i = 0; i < this.controls.length; i++, offset++) {
                this.controls[i] = (short)(data[offset] & 0xFF);
            }
            this.extensionString = (short)(data[offset] & 0xFF);
            this.wideChannelConfig = 0x00;
            this.controlBitmap = 0x00;
        }
        else if (audioVersion == 0x0200) {

            // -- This is audio class 2.00.
            this.wideChannelConfig = (((long)(data[11 + this.numInputPins]) << 24) & 0xFF000000L) | (((long)(data[10 + this.numInputPins]) << 16) & 0xFF0000) | (((long)(data[9 + this.numInputPins]) << 8) & 0xFF00) | ((long)(data[8 + this.numInputPins]) & 0xFF);
            this.channelNames = (short)(data[12 + this.numInputPins] & 0xFF);
            this.controlBitmap = (short)(data[13 + this.numInputPins] & 0xFF);
            this.extensionString = (short)(data[14 + this.numInputPins] & 0xFF);
            this.channelConfig = 0x00;
            this.controlSize = 0x00;
            this.controls = new short [0];
        }
        else {

            // -- The specification version is unsupported.
            this.channelConfig = 0x00;
            this.channelNames = 0x00;
            this.controlSize = 0x00;
            this.controls = new short [0];
            this.extensionString = 0x00;
            this.wideChannelConfig = 0x00;
            this.controlBitmap = 0x00;
        }
    }

    /**
     * Displays this descriptor onto the console.
     */
    @Override
    public final void print() {

        final PrintStream out = System.out;
        final StringBuffer sb = new StringBuffer();

        sb.append("Audio control interface extension unit descriptor:" + "\n");
        sb.append("--------------------------------------------------" + "\n");
        sb.append("Length: " + this.length + "\n");
        sb.append("Descriptor subtype: " + this.subtype + "\n");
        sb.append("Unit ID: " + this.unitId + "\n");
        sb.append("Extension code: " + this.extensionCode + "\n");
        sb.append("Number input pins: " + this.numInputPins + "\n");
        for (int i = 0; i < this.sourceIds.length; i++) {
            sb.append("Source ID index " + i + ": " + this.sourceIds[i] + "\n");
        }
        sb.append("Number channels: " + this.numChannels + "\n");
        if (this.audioVersion == 0x0100) {
            sb.append("Channel config: " + this.channelConfig + "\n");
            sb.append("Channel names: " + this.channelNames + "\n");
            sb.append("Control size: " + this.controlSize + "\n");
            for (int i = 0; i < this.controls.length; i++) {
                sb.append("Controls " + i + ": " + this.controls[i] + "\n");
            }
            sb.append("Extension string descriptor: " + this.extensionString + "\n");
        }
        else if (this.audioVersion == 0x0200) {
            sb.append("Channel config: " + this.wideChannelConfig + "\n");
            sb.append("Channel names: " + this.channelNames + "\n");
            sb.append("Controls: " + this.controlBitmap + "\n");
            sb.append("Extension string descriptor: " + this.extensionString + "\n");
        }

        out.println(sb.toString());
    }

    /**
     * Returns the type of this controller descriptor.
     * @return the type of this controller descriptor.
     */
    @Override
    public final int getType() {
        // A fixed tag that identifies this subclass through ControlDescriptor.getType.
        return 8;
    }

    /**
     * Returns the audio control unit ID of this controller
     * descriptor.
     * @return the audio control unit ID.
     */
    @Override
    public final int getUnitId() {
        return this.unitId;
    }

    /**
     * Returns the audio control source IDs of this controller
     * descriptor.
     * @return the audio control source IDs as array.
     */
    @Override
    public final int [] getSourceIds() {

        // The values are copied into a new int array, so callers cannot change the stored source
        // IDs.
        final int [] result = new int [this.sourceIds.length];

        for (int i = 0; i < result.length; i++) {
            result[i] = this.sourceIds[i];
        }

        return result;
    }

    /**
     * Returns <code>-1</code>, as this is not a clock descriptor.
     * @return <code>-1</code>.
     */
    @Override
    public final int getClockId() {
        return -1;
    }

    /**
     * Returns the input pin IDs of this descriptor, which is
     * always an empty array here.
     * @return the input pin IDs.
     */
    @Override
    public final int [] getInputIds() {
        return new int [0];
    }

    /**
     * Returns a typical name of this controller descriptor.
     * @return a name-like description of this controller descriptor.
     */
    @Override
    public final String getDescription() {
        return "Extension unit ID=" + this.unitId;
    }
}
