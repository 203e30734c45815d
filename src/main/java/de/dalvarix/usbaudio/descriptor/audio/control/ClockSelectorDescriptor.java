package de.dalvarix.usbaudio.descriptor.audio.control;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * A class that represents an audio control interface
 * clock selector descriptor.
 */
public final class ClockSelectorDescriptor
                extends ControlDescriptor {

    /**
     * The layout has a variable length: data needs 7 + numInputPins bytes.
     */
    private final short length;
    private final short descriptorType;
    private final short subtype;
    private final short clockId;
    private final short numInputPins;
    private final short [] inputPins;
    private final short controls;
    private final short selectorString;
    private final ArrayList items;

    /**
     * Creates a new audio control interface clock selector
     * descriptor from the given descriptor data.
     * @param data the descriptor data to parse.
     */
    public ClockSelectorDescriptor(final byte [] data) {

        this.length = (short)(data[0] & 0xFF);
        this.descriptorType = (short)(data[1] & 0xFF);
        this.subtype = (short)(data[2] & 0xFF);
        this.clockId = (short)(data[3] & 0xFF);
        this.numInputPins = (short)(data[4] & 0xFF);
        this.inputPins = new short [this.numInputPins];
        // After the loop, offset points just past the last pin, and controls and the string index
        // follow it there.
        int offset = 5;
        for (int i = 0; i < this.inputPins.length; i++, offset++) {
            this.inputPins[i] = (short)(data[offset] & 0xFF);
        }
        this.controls = (short)(data[offset] & 0xFF);
        this.selectorString = (short)(data[offset + 1] & 0xFF);

        this.items = null;
    }

    /**
     * Displays this descriptor onto the console.
     */
    @Override
    public final void print() {

        final PrintStream out = System.out;
        final StringBuffer sb = new StringBuffer();

        sb.append("Audio control interface clock selector descriptor:" + "\n");
        sb.append("--------------------------------------------------" + "\n");
        sb.append("Length: " + this.length + "\n");
        sb.append("Descriptor subtype: " + this.subtype + "\n");
        sb.append("Clock ID: " + this.clockId + "\n");
        sb.append("Input pins: " + this.numInputPins + "\n");
        for (int i = 0; i < this.inputPins.length; i++) {
            sb.append("Clock input pin " + (i + 1) + " ID: " + this.inputPins[i] + "\n");
        }
        sb.append("Controls: " + this.controls + "\n");
        sb.append("Clock selector string descriptor: " + this.selectorString + "\n");

        out.println(sb.toString());
    }

    /**
     * Returns the type of this controller descriptor.
     * @return the type of this controller descriptor.
     */
    @Override
    public final int getType() {
        // A fixed tag that identifies this subclass through ControlDescriptor.getType.
        return 11;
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
     * descriptor, which is always an empty array here.
     * @return the audio control source IDs as array.
     */
    @Override
    public final int [] getSourceIds() {
        return new int [0];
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
     * Returns the clock input pin IDs of this descriptor.
     * @return the input pin IDs.
     */
    @Override
    public final int [] getInputIds() {

        // The short pin IDs are widened into a new int array, so callers cannot change the stored
        // pins.
        final int [] result = new int [this.inputPins.length];

        for (int i = 0; i < result.length; i++) {
            result[i] = this.inputPins[i];
        }

        return result;
    }

    /**
     * Returns a typical name of this controller descriptor.
     * @return a name-like description of this controller descriptor.
     */
    @Override
    public final String getDescription() {
        return "Clock selector ID=" + this.clockId;
    }

}
