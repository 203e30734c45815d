/*
 * Keeps control descriptors newest-first. push inserts at the front and peek reads it, while next
 * walks from front to back with a cursor that rewind resets to zero.
 */
package de.dalvarix.usbaudio.descriptor;

import de.dalvarix.usbaudio.descriptor.audio.control.ControlDescriptor;

import java.util.ArrayList;

/**
 * Holds a list of control descriptors together with a read cursor.
 */
public final class DescriptorList {

    private final int id;
    private final ArrayList items;
    private int cursor;

    public DescriptorList(final int id) {
        this.id = id;
        this.items = new ArrayList();
        this.cursor = 0;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list.
     */
    public final ControlDescriptor peek() {
        return (ControlDescriptor)(this.items.get(0));
    }

    /**
     * Does not move the cursor, so a push in the middle of a walk makes next return the previously
     * returned item again.
     */
    public final void push(final ControlDescriptor descriptor) {
        this.items.add(0, descriptor);
    }

    public final DescriptorList copy() {

        final DescriptorList result = new DescriptorList(this.id);

        // Push items in reverse, so result is in the same order.
        for (int i = this.items.size() - 1; i >= 0; i--) {
            result.push((ControlDescriptor)(this.items.get(i)));
        }

        return result;
    }

    public final void rewind() {
        this.cursor = 0;
    }

    public final ControlDescriptor next() {
        // Returns null once every item has been read, until rewind is called.
        return (this.cursor >= this.items.size()) ? null : (ControlDescriptor)(this.items.get(this.cursor++));
    }
}
