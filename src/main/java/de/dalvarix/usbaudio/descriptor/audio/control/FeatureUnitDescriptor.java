package de.dalvarix.usbaudio.descriptor.audio.control;

import de.dalvarix.usbaudio.control.FeatureControl;

import java.io.PrintStream;
import java.util.ArrayList;

/**
 * A class that represents an audio control interface
 * feature unit descriptor.
 */
public final class FeatureUnitDescriptor
                extends ControlDescriptor {

    /**
     * The index of a name is the bit position in a 1.00 control bitmap. The control selector
     * passed on is that index plus 1.
     */
    public static final String [] basicControlNames = {"Mute",
                                                      "Volume",
                                                      "Bass",
                                                      "Mid",
                                                      "Treble",
                                                      "Graphic Equalizer",
                                                      "Automatic Gain",
                                                      "Delay",
                                                      "Bass Boost",
                                                      "Loudness"};

    /**
     * In 2.00, each control takes two bits, so control k is read from bits 2k and 2k+1.
     */
    public static final String [] extendedControlNames = {"Mute",
                                                         "Volume",
                                                         "Bass",
                                                         "Mid",
                                                         "Treble",
                                                         "Graphic Equalizer",
                                                         "Automatic Gain",
                                                         "Delay",
                                                         "Bass Boost",
                                                         "Loudness",
                                                         "Input Gain",
                                                         "Input Gain Pad",
                                                         "Phase Inverter",
                                                         "Underflow",
                                                         "Overflow"};

    private final short length;
    private final short descriptorType;
    private final short subtype;
    private final short unitId;
    private final short sourceId;
    private final int audioVersion;
    private final short bmaControlSize;
    private final long [] bmaControls;
    private final ArrayList features;
    private final short selectorString;

    /**
     * Creates a new audio controller interface feature unit
     * descriptor from the given descriptor data.
     * @param data the descriptor data to parse.
     * @param interfaceNum the interface number of this device.
     * @param audioVersion the audio specification version of the data.
     */
    public FeatureUnitDescriptor(final byte [] data,
                                 final short interfaceNum,
                                 final int audioVersion) {

        this.length = (short)(data[0] & 0xFF);
        this.descriptorType = (short)(data[1] & 0xFF);
        this.subtype = (short)(data[2] & 0xFF);
        this.unitId = (short)(data[3] & 0xFF);
        this.sourceId = (short)(data[4] & 0xFF);
        this.audioVersion = audioVersion;

        short i;
        int j;

        // Check whether this is audio class 1.00 or not.
        if (audioVersion == 0x0100) {

            // -- This is audio class 1.00.
            this.bmaControlSize = (short)(data[5] & 0xFF);
            // One bitmap per channel, including the master channel at index 0. The 7 bytes not
            // counted are the 6 header bytes plus the trailing string index. A bmaControlSize of 0
            // throws ArithmeticException.
            this.bmaControls = new long [(data.length - 7) / this.bmaControlSize];
            this.features = new ArrayList();
            int offset = 6;
            for (i = 0; i < this.bmaControls.length; i++) {
                for (j = 0; j < this.bmaControlSize; j++, offset++) {
                    // Bytes are combined little-endian into the channel's bitmap, which starts at
                    // 0 because new long arrays are zero-filled.
                    this.bmaControls[i] |= ((long)(data[offset] & 0xFF) << (j * 8));
                }

                // Create new feature controllers as needed.
                for (j = 0; j < basicControlNames.length; j++) {
                    // Only bits 0 to 9 are checked, one for each basic control name. Higher set
                    // bits produce no FeatureControl.
                    if ((this.bmaControls[i] & (1 << j)) != 0x00) {
                        this.features.add(new FeatureControl(basicControlNames[j],
                                                             (short)(j + 1),
                                                             i,
                                                             this.unitId,
                                                             interfaceNum,
                                                             false));
                    }
                }
            }

            // The bitmaps must use up everything except the final string byte. A length that
            // leaves a remainder throws here.
            if (offset != data.length - 1) {
                throw new UnsupportedOperationException("Internal error paring feature unit descriptor!");
            }

            this.selectorString = (short)(data[offset] & 0xFF);
        }
        else if (audioVersion == 0x0200) {

            // -- This is audio class 2.00.
            this.bmaControlSize = 4;
            // Version 2.00 always uses 4-byte bitmaps starting at offset 5. The 6 bytes not
            // counted are the 5 header bytes plus the string index.
            this.bmaControls = new long [(data.length - 6) / this.bmaControlSize];
            this.features = new ArrayList();
            int offset = 5;
            for (i = 0; i < this.bmaControls.length; i++) {
                for (j = 0; j < this.bmaControlSize; j++, offset++) {
                    this.bmaControls[i] |= ((long)(data[offset] & 0xFF) << (j * 8));
                }
                // Create new feature controllers as needed.
                for (j = 0; j < 2 * extendedControlNames.length; j += 2) {
                    // 0 means the control is absent, 1 read-only and anything else read-write.
                    // FeatureControl receives true only for the read-only case.
                    final int status = (int)((this.bmaControls[i] >> j) & 0x03);
                    if (status != 0x00) {
                        this.features.add(new FeatureControl(extendedControlNames[j / 2],
                                                             (short)(j / 2 + 1),
                                                             i, 
                                                             this.unitId,
                                                             interfaceNum,
                                                             (status == 0x01)));
                    }
                }
            }

            // As in 1.00, a length that is not header plus whole bitmaps plus one byte is
            // rejected.
            if (offset != data.length - 1) {
                throw new UnsupportedOperationException("Internal error paring feature unit descriptor!");
            }

            this.selectorString = (short)(data[offset] & 0xFF);
        }
        else {

            // -- The specification version is unsupported.
            this.bmaControlSize = 0x00;
            this.bmaControls = new long [0];
            this.features = new ArrayList();
            this.selectorString = 0x00;
        }
    }

    /**
     * Displays this descriptor onto the console.
     */
    @Override
    public final void print() {

        final PrintStream out = System.out;
        final StringBuffer sb = new StringBuffer();

        sb.append("Audio control interface feature unit descriptor:" + "\n");
        sb.append("------------------------------------------------" + "\n");
        sb.append("Length: " + this.length + "\n");
        sb.append("Descriptor subtype: " + this.subtype + "\n");
        sb.append("Unit ID: " + this.unitId + "\n");
        sb.append("Source ID: " + this.sourceId + "\n");
        sb.append("Size of bmaControl: " + this.bmaControlSize + "\n");
        if (this.audioVersion == 0x0100) {
            for (int i = 0; i < this.bmaControls.length; i++) {
                sb.append("BMA control index " + i + ": " + this.bmaControls[i] + "\n");
                for (int j = 0; j < basicControlNames.length; j++) {
                    if ((this.bmaControls[i] & (1 << j)) != 0x00) {
                        sb.append("  " + basicControlNames[j] + "\n");
                    }
                }
            }
        }
        else if (this.audioVersion == 0x0200) {
            for (int i = 0; i < this.bmaControls.length; i++) {
                sb.append("BMA control index " + i + ": " + this.bmaControls[i] + "\n");
                for (int j = 0; j < 2 * extendedControlNames.length; j += 2) {
                    final int status = (int)((this.bmaControls[i] >> j) & 0x03);
                    if (status != 0x00) {
                        sb.append("  " + extendedControlNames[j / 2] + ((status == 0x01) ? "(RO)" : "(RW)") + "\n");
                    }
                }
            }
        }
        sb.append("Selector string descriptor: " + this.selectorString + "\n");

        out.println(sb.toString());
    }

    /**
     * Returns the type of this controller descriptor.
     * @return the type of this controller descriptor.
     */
    @Override
    public final int getType() {
        return 6;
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
        return new int [] { this.sourceId };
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
        return "Feature unit ID=" + this.unitId;
    }

    /**
     * Returns the list of features defined by this feature
     * unit descriptor.
     * @return the list of features.
     */
    public final ArrayList getFeatures() {
        // The live internal list is returned. Changes made by the caller affect this descriptor.
        return this.features;
    }
}
