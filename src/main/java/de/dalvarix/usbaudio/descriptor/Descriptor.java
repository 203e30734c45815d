package de.dalvarix.usbaudio.descriptor;

/**
 * An abstract type for all descriptor objects that can be parsed
 * from configuration descriptor data.
 */
public abstract class Descriptor {

    /**
     * Displays this descriptor onto the console.
     */
    public abstract void print();
}
