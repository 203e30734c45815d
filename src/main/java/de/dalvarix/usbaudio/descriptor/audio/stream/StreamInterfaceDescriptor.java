package de.dalvarix.usbaudio.descriptor.audio.stream;

import de.dalvarix.usbaudio.descriptor.audio.AudioDescriptor;

import java.io.PrintStream;

/**
 * A class that represents an audio streaming interface descriptor.
 */
public final class StreamInterfaceDescriptor
                extends AudioDescriptor {

    private final short length;
    private final short descriptorType;
    private final short subtype;
    private final short terminalId;
    private final int audioVersion;
    private final short delay;
    private final int audioDataFormat;
    private final short controls;
    private final short formatType;
    private final long supportedFormats;
    private final short channels;
    private final long channelConfig;
    private final short terminalString;

    /**
     * Creates a new audio streaming interface descriptor from the given descriptor data.
     * @param data the descriptor data to parse.
     * @param audioVersion the audio specification version of the data.
     */
    public StreamInterfaceDescriptor(final byte [] data, final int audioVersion) {

        this.length = (short)(data[0] & 0xFF);
        this.descriptorType = (short)(data[1] & 0xFF);
        this.subtype = (short)(data[2] & 0xFF);
        this.terminalId = (short)(data[3] & 0xFF);
        // Stored so that print can pick the matching field set.
        this.audioVersion = audioVersion;

        // Check whether this is audio class 1.00 or not.
        if (audioVersion == 0x0100) {

            // -- This is audio class 1.00.
            this.delay = (short)(data[4] & 0xFF);
            // The 16-bit format tag is little-endian at offsets 5 and 6.
            this.audioDataFormat = (((int)(data[6]) << 8) & 0xFF00) | ((int)(data[5]) & 0xFF);
            this.controls = 0x00;
            this.formatType = 0x00;
            this.supportedFormats = 0x00;
            this.channels = 0x00;
            this.channelConfig = 0x00;
            this.terminalString = 0x00;
        }
        else if (audioVersion == 0x0200) {

            // -- This is audio class 2.00.
            this.controls = (short)(data[4] & 0xFF);
            this.formatType = (short)(data[5] & 0xFF);
            // Reads a 32-bit little-endian bitmap from offsets 6 to 9; the long mask keeps it
            // unsigned.
            this.supportedFormats = (((int)(data[9]) << 24) & 0xFF000000L) | (((int)(data[8]) << 16) & 0xFF0000) | (((int)(data[7]) << 8) & 0xFF00) | ((int)(data[6]) & 0xFF);
            this.channels = (short)(data[10] & 0xFF);
            // The same 32-bit little-endian read is done at offsets 11 to 14.
            this.channelConfig = (((int)(data[14]) << 24) & 0xFF000000L) | (((int)(data[13]) << 16) & 0xFF0000) | (((int)(data[12]) << 8) & 0xFF00) | ((int)(data[11]) & 0xFF);
            this.terminalString = (short)(data[15] & 0xFF);
            this.delay = 0x00;
            this.audioDataFormat = 0x00;
        }
        else {

            // -- The specification version is unsupported.
            this.delay = 0x00;
            this.audioDataFormat = 0x00;
            this.controls = 0x00;
            this.formatType = 0x00;
            this.supportedFormats = 0x00;
            this.channels = 0x00;
            this.channelConfig = 0x00;
            this.terminalString = 0x00;
        }
    }

    /**
     * Displays this descriptor onto the console.
     */
    @Override
    public final void print() {

        final PrintStream out = System.out;
        final StringBuffer sb = new StringBuffer();

        sb.append("Audio streaming interface descriptor:" + "\n");
        sb.append("-------------------------------------" + "\n");
        sb.append("Length: " + this.length + "\n");
        sb.append("Descriptor subtype: " + this.subtype + "\n");
        sb.append("Terminal ID: " + this.terminalId + "\n");
        if (this.audioVersion == 0x0100) {
            sb.append("Delay in frames: " + this.delay + "\n");
            sb.append("Audio data format: " + this.audioDataFormat + "\n");
        }
        else if (this.audioVersion == 0x0200) {
            sb.append("Controls: " + this.controls + "\n");
            sb.append("Format type: " + this.formatType + "\n");
            sb.append("Supported formats: " + this.supportedFormats + "\n");
            sb.append("Channels: " + this.channels + "\n");
            sb.append("Channel config: " + this.channelConfig + "\n");
            sb.append("Terminal string descriptor: " + this.terminalString + "\n");
        }

        out.println(sb.toString());
    }

    /**
     * Returns the terminal ID of this descriptor.
     * @return the terminal ID.
     */
    public final short getTerminalId() {
        return this.terminalId;
    }
}
