/*
 * Pairs an ID, a name and a control descriptor with a queue of integers and a counter. addValue
 * appends to the end and removeFirstValue takes from the front, so values come out in the order
 * they were added.
 */
package de.dalvarix.usbaudio.descriptor;

import de.dalvarix.usbaudio.descriptor.audio.control.ControlDescriptor;

import java.util.ArrayList;

/**
 * Holds an ID, a name and a control descriptor together with
 * a list of integer values.
 */
public final class DescriptorEntry {

    private final int id;
    private final String name;
    private final ControlDescriptor descriptor;
    private final ArrayList values;
    private int count;

    public DescriptorEntry(final int id, final String name, final ControlDescriptor descriptor) {
        this.id = id;
        this.name = name;
        this.descriptor = descriptor;
        this.values = new ArrayList();
        this.count = 0;
    }

    public final int getId() {
        return this.id;
    }

    public final void addValue(final int id) {
        this.values.add(Integer.valueOf(id));
    }

    public final String getName() {
        return this.name;
    }

    public final ControlDescriptor getDescriptor() {
        return this.descriptor;
    }

    public final void incrementCount() {
        this.count++;
    }

    /**
     * Throws IndexOutOfBoundsException when no values remain, and each call shifts the remaining
     * values down one slot.
     */
    public final Integer removeFirstValue() {
        return (Integer)(this.values.remove(0));
    }

    /**
     * Returns a new array, so changes to it do not affect the stored values.
     */
    public final Integer [] getValues() {
        return (Integer [])(this.values.toArray(new Integer [0]));
    }
}
