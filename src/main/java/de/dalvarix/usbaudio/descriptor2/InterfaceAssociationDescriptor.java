/*
 * Decodes a USB interface association descriptor, which groups a run of consecutive interfaces
 * into one function. ConfigDescriptor uses the first interface, count, class and subclass only to
 * log which interfaces belong together. The name and string index are stored but not resolved
 * here.
 */
package de.dalvarix.usbaudio.descriptor2;

import de.dalvarix.usbaudio.descriptor.Descriptor;

public final class InterfaceAssociationDescriptor extends Descriptor {
    
    /** The length. */
    private final short length;
    
    /** The descriptor type. */
    private final short descriptorType;
    
    /** The first interface. */
    private final short firstInterface;
    
    /** The interface count. */
    private final short interfaceCount;
    
    /** The function class. */
    private final short functionClass;
    
    /** The function SubClass. */
    private final short functionSubclass;
    
    /** The functionProtocol. */
    private final short functionProtocol;
    
    /** The string index. */
    private final short stringIndex;
    
    /** The name. */
    private String name;

    /**
     * raw needs at least eight bytes; each field is one unsigned byte at a fixed offset.
     */
    public InterfaceAssociationDescriptor(byte[] raw){
        this.length=(short)(raw[0]&0xff);
        this.descriptorType=(short)(raw[1]&0xff);
        this.firstInterface=(short)(raw[2]&0xff);
        // Count of consecutive interfaces starting at firstInterface, so the range ends at first
        // plus count minus one.
        this.interfaceCount=(short)(raw[3]&0xff);
        this.functionClass=(short)(raw[4]&0xff);
        this.functionSubclass=(short)(raw[5]&0xff);
        this.functionProtocol=(short)(raw[6]&0xff);
        this.stringIndex=(short)(raw[7]&0xff);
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
        s="Interface association descriptor:\n";
        s+="---------------------------------\n";
        s+="Length: " + this.length + "\n";
        s+="First interface: " + this.firstInterface + "\n";
        s+="Interface count: " + this.interfaceCount + "\n";
        s+="Function class: " + this.functionClass + "\n";
        s+="Function subclass: " + this.functionSubclass + "\n";
        s+="Function protocol: " + this.functionProtocol + "\n";
        s+="String descriptor index: " + this.stringIndex + "\n";
        System.out.println(s);
    }
    
    /**
	 * @return The first interface
	 */
	public final short getFirstInterface(){
		// Start of the associated interface range.
		return this.firstInterface;
	}
    
    /**
     * @return The Interface count
     */
    public final short getInterfaceCount(){
    	// Together with the first interface, gives the last one as first plus count minus one.
    	return this.interfaceCount;
    }
    
    /**
     * @return The function class
     */
    public final short getFunctionClass(){
    	return this.functionClass;
    }
    
    /**
     * @return The function subclass
     */
    public final short getFunctionSubclass(){
    	return this.functionSubclass;
    }
    
    
}
