package de.dalvarix.usbaudio.descriptor.audio;

import de.dalvarix.usbaudio.descriptor.Descriptor;

/**
 * An abstract base for all descriptor objects that can be parsed
 * from audio class-specific descriptor data.
 */
public abstract class AudioDescriptor
                extends Descriptor {
}
