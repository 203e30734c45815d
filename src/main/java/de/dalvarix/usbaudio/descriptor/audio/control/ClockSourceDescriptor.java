package de.dalvarix.usbaudio.descriptor.audio.control;

import java.util.ArrayList;

/**
 * A class that represents an audio control interface
 * clock source descriptor.
 */
public final class ClockSourceDescriptor
                extends ControlDescriptor {

    /**
     * The layout is fixed: data must hold at least 8 bytes.
     */
    private final short length;
    private final short descriptorType;
    private final short subtype;
    private final short clockId;
    private final short attributes;
    private final short controls;
    private final short associatedTerminalId;
    private final short sourceString;
    private final ArrayList items;

    /**
     * Creates a new audio control interface clock source
     * descriptor from the given descriptor data.
     * @param data the descriptor data to parse.
     */
    public ClockSourceDescriptor(final byte [] data) {

        this.length = (short)(data[0] & 0xFF);
        this.descriptorType = (short)(data[1] & 0xFF);
        this.subtype = (short)(data[2] & 0xFF);
        this.clockId = (short)(data[3] & 0xFF);
        this.attributes = (short)(data[4] & 0xFF);
        this.controls = (short)(data[5] & 0xFF);
        this.associatedTerminalId = (short)(data[6] & 0xFF);
        this.sourceString = (short)(data[7] & 0xFF);

        this.items = null;
    }

    /**
     * Displays this descriptor onto the console.
     */
    @Override
    public final void print() {
        System.out.println("Audio control interface clock source descriptor:" + "\n" +
                           "------------------------------------------------" + "\n" +
                           "Length: " + this.length + "\n" +
                           "Descriptor subtype: " + this.subtype + "\n" +
                           "Clock ID: " + this.clockId + "\n" +
                           "Attributes: " + this.attributes + "\n" +
                           "Controls: " + this.controls + "\n" +
                           "Associated terminal ID: " + this.associatedTerminalId + "\n" +
                           "Clock source string descriptor: " + this.sourceString + "\n");
    }

    /**
     * Returns the type of this controller descriptor.
     * @return the type of this controller descriptor.
     */
    @Override
    public final int getType() {
        // A fixed tag that identifies this subclass through ControlDescriptor.getType.
        return 10;
    }

    /**
     * Returns the audio control unit ID of this controller
     * descriptor, which is always <code>0</code> here.
     * @return the audio control unit ID.
     */
    @Override
    public final int getUnitId() {
        return 0;
    }

    /**
     * Returns the audio control source IDs of this controller
     * descriptor, which is the associated terminal ID.
     * @return the audio control source IDs as array.
     */
    @Override
    public final int [] getSourceIds() {
        // Clock sources report their associated terminal as the source, and they have no input
        // pins.
        return new int [] { this.associatedTerminalId };
    }

    /**
     * Returns the clock ID of this descriptor.
     * @return the clock ID.
     */
    @Override
    public final int getClockId() {
        return this.clockId;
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
        return "Clock source ID=" + this.clockId;
    }

}
