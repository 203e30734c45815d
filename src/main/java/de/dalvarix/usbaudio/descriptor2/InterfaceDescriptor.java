/*
 * Decodes a standard USB interface descriptor from its nine raw bytes. ConfigDescriptor relies on
 * its class and subclass to decide which list the interface and its following descriptors belong
 * to, and reads its number for feature unit parsing.
 */
package de.dalvarix.usbaudio.descriptor2;

import de.dalvarix.usbaudio.descriptor.Descriptor;

public final class InterfaceDescriptor extends Descriptor {
    
    /** The length. */
    private final short length;
    
    /** The descriptor type. */
    private final short descriptorType;
    
    /** The interface number. */
    private final short interfaceNumber;
    
    /** The alternate setting. */
    private final short alternateSetting;
    
    /** The num endpoints. */
    private final short numEndpoints;
    
    /** The interface class. */
    private final short interfaceClass;
    
    /** The interface subclass. */
    private final short interfaceSubclass;
    
    /** The interface protocol. */
    private final short interfaceProtocol;
    
    /** The string index. */
    private final short stringIndex;
    
    /** The name. */
    private String name;

    /**
     * raw needs at least nine bytes; each field is one unsigned byte at a fixed offset.
     */
    public InterfaceDescriptor(byte[] raw){
        this.length=(short)(raw[0]&0xff);
        this.descriptorType=(short)(raw[1]&0xff);
        this.interfaceNumber=(short)(raw[2]&0xff);
        // Several descriptors may share an interface number and differ only in this value.
        this.alternateSetting=(short)(raw[3]&0xff);
        this.numEndpoints=(short)(raw[4]&0xff);
        // ConfigDescriptor treats class 1 as audio and subclasses 1, 2 and 3 as audio control,
        // audio streaming and MIDI streaming.
        this.interfaceClass=(short)(raw[5]&0xff);
        this.interfaceSubclass=(short)(raw[6]&0xff);
        this.interfaceProtocol=(short)(raw[7]&0xff);
        this.stringIndex=(short)(raw[8]&0xff);
        // Nothing in this class sets the name after this.
        this.name="";
    }
    
    /**
      * @see de.dalvarix.usbaudio.descriptor.Descriptor#print()
      */
    @Override
    public final void print(){
        // Prints every field except the descriptor type and the name.
        String s;
        s="Interface descriptor:\n";
        s+="---------------------\n";
        s+="Length: " + this.length + "\n";
        s+="Interface number: " + this.interfaceNumber + "\n";
        s+="Alternate setting: " + this.alternateSetting + "\n";
        s+="Number endpoints: " + this.numEndpoints + "\n";
        s+="Interface class: " + this.interfaceClass + "\n";
        s+="Interface subclass: " + this.interfaceSubclass + "\n";
        s+="Interface protocol: " + this.interfaceProtocol + "\n";
        s+="String descriptor index: " + this.stringIndex + "\n";
        System.out.println(s);
    }
    
    /**
     * @return Returns the interfaceNumber.
     */
    public final short getInterfaceNumber() {
        // Passed by ConfigDescriptor to FeatureUnitDescriptor.
        return this.interfaceNumber;
    }

    /**
     * @return the alternate setting ID
     */
    public final short getAlternateSetting() {
    	return this.alternateSetting;
    }
    
    /**
     * @return Returns the interfaceClass.
     */
    public final short getInterfaceClass() {
        return this.interfaceClass;
    }
    
    /**
     * @return Returns the interfaceSubclass.
     */
    public final short getInterfaceSubclass() {
        return this.interfaceSubclass;
    }
}
