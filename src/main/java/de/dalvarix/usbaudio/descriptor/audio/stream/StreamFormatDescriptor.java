package de.dalvarix.usbaudio.descriptor.audio.stream;

import de.dalvarix.usbaudio.descriptor.audio.AudioDescriptor;

import java.io.PrintStream;

/**
 * A class that represents an audio streaming format type descriptor.
 */
public final class StreamFormatDescriptor
                extends AudioDescriptor {

    private final short length;
    private final short descriptorType;
    private final short subtype;
    private final short formatType;
    private final int audioVersion;
    private final short numChannels;
    private final short subframeSize;
    private final short bitResolution;
    private final short samplingFrequencyCount;
    private final int lowestSamplingFrequency;
    private final int highestSamplingFrequency;
    private final int [] samplingFrequencies;
    private final short subslotSize;

    /**
     * Creates a new audio streaming format type descriptor from the given descriptor data.
     * @param data the descriptor data to parse.
     * @param audioVersion the audio specification version of the data.
     */
    public StreamFormatDescriptor(final byte [] data, final int audioVersion) {

        // Bytes 0 to 3 have the same layout in every version. The fields after them depend on
        // audioVersion.
        this.length = (short)(data[0] & 0xFF);
        this.descriptorType = (short)(data[1] & 0xFF);
        this.subtype = (short)(data[2] & 0xFF);
        this.formatType = (short)(data[3] & 0xFF);
        this.audioVersion = audioVersion;

        // Check whether this is audio class 1.00 or not.
        if (audioVersion == 0x0100) {

            // -- This is audio class 1.00.
            this.numChannels = (short)(data[4] & 0xFF);
            this.subframeSize = (short)(data[5] & 0xFF);
            this.bitResolution = (short)(data[6] & 0xFF);
            this.samplingFrequencyCount = (short)(data[7] & 0xFF);
            // A count of zero means the descriptor holds a range made of two 3-byte frequencies,
            // not a list.
            if (this.samplingFrequencyCount == 0x00) {

                // -- The device supports a continuous range of frequencies.
                this.lowestSamplingFrequency = (((int)(data[10]) << 16) & 0xFF0000) | (((int)(data[9]) << 8) & 0xFF00) | ((int)(data[8]) & 0xFF);
                this.highestSamplingFrequency = (((int)(data[13]) << 16) & 0xFF0000) | (((int)(data[12]) << 8) & 0xFF00) | ((int)(data[11]) & 0xFF);
                this.samplingFrequencies = new int [0];
            }
            else {

                // -- The device supports several discrete frequencies.
                this.lowestSamplingFrequency = -1;
                this.highestSamplingFrequency = -1;
                this.samplingFrequencies = new int [this.samplingFrequencyCount];
                for (int i = 0; i < this.samplingFrequencies.length; i++) {
                    // Each frequency takes 3 bytes starting at offset 8. Entry i reads offsets
                    // 8+3i to 10+3i, so entry 1 uses bytes 11 to 13.
                    this.samplingFrequencies[i] = (((int)(data[(3 * i) + 10]) << 16) & 0xFF0000) | (((int)(data[(3 * i) + 9]) << 8) & 0xFF00) | ((int)(data[(3 * i) + 8]) & 0xFF);
                }
            }
            this.subslotSize = 0x00;
        }
        else {

            // -- Any other version is parsed as audio class 2.00.
            this.subslotSize = (short)(data[4] & 0xFF);
            this.bitResolution = (short)(data[5] & 0xFF);
            this.numChannels = 0x00;
            this.subframeSize = 0x00;
            this.samplingFrequencyCount = 0x00;
            this.lowestSamplingFrequency = 0x00;
            this.highestSamplingFrequency = 0x00;
            this.samplingFrequencies = new int [0];
        }
    }

    /**
     * Displays this descriptor onto the console.
     */
    @Override
    public final void print() {

        final PrintStream out = System.out;
        final StringBuffer sb = new StringBuffer();

        sb.append("Audio streaming format type descriptor:" + "\n");
        sb.append("---------------------------------------" + "\n");
        sb.append("Length: " + this.length + "\n");
        sb.append("Descriptor subtype: " + this.subtype + "\n");
        sb.append("Format type: " + this.formatType + "\n");
        // Matching on exact values means a version that was parsed with the 2.00 layout but is not
        // exactly 0x0200 prints only the common fields.
        if (this.audioVersion == 0x0100) {
            sb.append("Number channels: " + this.numChannels + "\n");
            sb.append("Subframe size: " + this.subframeSize + "\n");
            sb.append("Bit resolution: " + this.bitResolution + "\n");
            sb.append("Number sampling frequencies: " + this.samplingFrequencyCount + "\n");
            if (this.samplingFrequencyCount == 0x00) {
                sb.append("Lowest sampling frequency: " + this.lowestSamplingFrequency + "\n");
                sb.append("Highest sampling frequency: " + this.highestSamplingFrequency + "\n");
            }
            else {
                for (int i = 0; i < this.samplingFrequencies.length; i++) {
                    sb.append("Sampling frequency index " + i + ": " + this.samplingFrequencies[i] + "\n");
                }
            }
        }
        else if (this.audioVersion == 0x0200) {
            sb.append("Subslot size: " + this.subslotSize + "\n");
            sb.append("Bit resolution: " + this.bitResolution + "\n");
        }

        out.println(sb.toString());
    }

    /**
     * Returns the number of physical channels in the audio data stream.
     * @return the number of physical channels.
     */
    public final short getNumChannels() {
        return this.numChannels;
    }

    /**
     * Returns the number of bytes occupied by one audio subframe.
     * @return the subframe size in bytes.
     */
    public final short getSubframeSize() {
        return this.subframeSize;
    }

    /**
     * Returns the number of effectively used bits from the available
     * bits in an audio subframe.
     * @return the number of effectively used bits in an audio subframe.
     */
    public final short getBitResolution() {
        return this.bitResolution;
    }

    /**
     * Returns the number of discrete sampling frequencies supported by
     * the format described by this type I format type descriptor.
     * @return the number of discrete sampling frequencies of this device.
     */
    public final short getSamplingFrequencyCount() {
        return this.samplingFrequencyCount;
    }

    /**
     * Returns the lowest sampling frequency in Hz supported by
     * this device in case that it supports sampling frequencies
     * within contiguous ranges. This value is only valid if
     * {@link #getSamplingFrequencyCount()} returns zero.
     * @return the lowest sampling frequency in Hz supported by
     * this device.
     */
    public final int getLowestSamplingFrequency() {
        return this.lowestSamplingFrequency;
    }

    /**
     * Returns the highest sampling frequency in Hz supported by
     * this device in case that it supports sampling frequencies
     * within contiguous ranges. This value is only valid if
     * {@link #getSamplingFrequencyCount()} returns zero.
     * @return the highest sampling frequency in Hz supported by
     * this device.
     */
    public final int getHighestSamplingFrequency() {
        return this.highestSamplingFrequency;
    }

    /**
     * Returns the sampling frequencies in Hz defined by this descriptor
     * in case that it supports discrete sampling frequencies. In case
     * of continuous supported sampling frequency ranges the length
     * of this array is zero.
     * @return the sampling frequencies in Hz defined by this descriptor.
     */
    public final int [] getSamplingFrequencies() {
        // The internal array itself is returned, so a caller that changes it also changes this
        // descriptor.
        return this.samplingFrequencies;
    }
}
