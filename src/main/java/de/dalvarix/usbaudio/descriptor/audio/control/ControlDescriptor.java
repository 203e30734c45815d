package de.dalvarix.usbaudio.descriptor.audio.control;

import de.dalvarix.usbaudio.descriptor.audio.AudioDescriptor;

/**
 * An abstract base class for all audio class-specific
 * controller descriptors.
 */
public abstract class ControlDescriptor
                extends AudioDescriptor {

    /**
     * Returns the type of this controller descriptor.
     * @return the type of this controller descriptor.
     */
    public abstract int getType();

    /**
     * Returns the audio control unit ID of this controller
     * descriptor.
     * @return the audio control unit ID.
     */
    public abstract int getUnitId();

    /**
     * Returns the audio control source IDs of this controller
     * descriptor.
     * @return the audio control source IDs as array.
     */
    public abstract int [] getSourceIds();

    /**
     * Returns the clock ID of this audio class-specific
     * descriptor or <code>-1</code> in case it is not a clock descriptor.
     * @return the clock ID or <code>-1</code>.
     */
    public abstract int getClockId();

    /**
     * Returns the input pin IDs of this audio class-specific
     * descriptor, or an empty array if it has none.
     * @return the input pin IDs.
     */
    public abstract int [] getInputIds();

    /**
     * Returns a typical name of this controller descriptor.
     * @return a name-like description of this controller descriptor.
     */
    public abstract String getDescription();
}
