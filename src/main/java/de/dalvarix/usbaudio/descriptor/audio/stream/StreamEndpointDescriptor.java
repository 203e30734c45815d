package de.dalvarix.usbaudio.descriptor.audio.stream;

import de.dalvarix.usbaudio.descriptor.Descriptor;

import java.io.PrintStream;

/**
 * A class for audio class-specific endpoint descriptors.
 */
public final class StreamEndpointDescriptor
                extends Descriptor {

    private final short length;
    private final short descriptorType;
    private final short subtype;
    private final short attributes;
    private final int audioVersion;
    private final short lockDelayUnits;
    private final int lockDelay;
    private final short controls;

    /**
     * Creates a new audio endpoint descriptor from the given descriptor data.
     * @param data the descriptor data to parse.
     * @param audioVersion the audio specification version of the data.
     */
    public StreamEndpointDescriptor(final byte [] data, final int audioVersion) {

        // Every byte is masked with 0xFF so that values from 128 to 255 come out positive instead
        // of negative.
        this.length = (short)(data[0] & 0xFF);
        this.descriptorType = (short)(data[1] & 0xFF);
        this.subtype = (short)(data[2] & 0xFF);
        this.attributes = (short)(data[3] & 0xFF);
        // The audio version is stored here so that print can choose which version-specific fields
        // to show.
        this.audioVersion = audioVersion;

        // Check whether this is audio class 1.00 or not.
        if (audioVersion == 0x0100) {

            // -- This is audio class 1.00.
            this.lockDelayUnits = (short)(data[4] & 0xFF);
            // Reads a little-endian 16-bit value from bytes 5 and 6. For example, data[5]=0x02 and
            // data[6]=0x01 give 0x0102, which is 258.
            this.lockDelay = (((int)(data[6]) << 8) & 0xFF00) | ((int)(data[5]) & 0xFF);
            this.controls = 0x00;
        }
        else if (audioVersion == 0x0200) {

            // -- This is audio class 2.00.
            this.controls = (short)((data[4]) & 0xFF);
            // In version 2.00 the controls byte sits at offset 4, so the lock fields move one byte
            // later than in version 1.00.
            this.lockDelayUnits = (short)(data[5] & 0xFF);
            this.lockDelay = (((int)(data[7]) << 8) & 0xFF00) | ((int)(data[6]) & 0xFF);
        }
        else {

            // -- The specification version is unsupported.
            this.lockDelayUnits = 0x00;
            this.lockDelay = 0x00;
            this.controls = 0x00;
        }
    }

    /**
     * Displays this descriptor onto the console.
     */
    @Override
    public final void print() {

        final PrintStream out = System.out;
        final StringBuffer sb = new StringBuffer();

        sb.append("Audio streaming endpoint descriptor:" + "\n");
        sb.append("------------------------------------" + "\n");
        sb.append("Length: " + this.length + "\n");
        sb.append("Descriptor subtype: " + this.subtype + "\n");
        sb.append("Attributes: " + this.attributes + "\n");
        if (this.audioVersion == 0x0200) {
            sb.append("Controls: " + this.controls + "\n");
        }
        sb.append("Lock delay units: " + this.lockDelayUnits + "\n");
        sb.append("Lock delay: " + this.lockDelay + "\n");

        out.println(sb.toString());
    }

    /**
     * Returns the attributes bitmap of this descriptor.
     * @return the attributes of this descriptor.
     */
    public final short getAttributes() {
        return this.attributes;
    }
}
