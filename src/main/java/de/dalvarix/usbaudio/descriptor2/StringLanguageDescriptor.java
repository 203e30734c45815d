/*
 * Decodes a USB string descriptor zero, which lists the language IDs the device supports as 16-bit
 * little-endian values after the two header bytes. The IDs are kept as ints in the order they
 * appear.
 */
package de.dalvarix.usbaudio.descriptor2;

import de.dalvarix.usbaudio.descriptor.Descriptor;

public final class StringLanguageDescriptor extends Descriptor {
    
    /** The length. */
    private final short length;
    
    /** The descriptor type. */
    private final short descriptorType;
    
    /** The language ids. */
    private final int languageIds[];

    public StringLanguageDescriptor(byte[] raw){
        this.length=(short)(raw[0]&0xff);
        this.descriptorType=(short)(raw[1]&0xff);

        int i;
        // Each ID takes two bytes after the header, and a trailing odd byte is ignored: raw.length
        // 7 gives (7-2)/2 = 2 IDs.
        this.languageIds=new int[(raw.length-2)/2];
        for(i=0 ; i<this.languageIds.length ; i++){
            // ID i is read from bytes 2i+2 (low) and 2i+3 (high): bytes 0x34 and 0x12 give 0x1234.
            this.languageIds[i] = ((raw[i*2+3]<<8)&0xff00)|(raw[i*2+2]&0xff);
        }
    }
    
    /**
      * @see de.dalvarix.usbaudio.descriptor.Descriptor#print()
      */
    @Override
    public final void print(){
        StringBuffer b = new StringBuffer();
        b.append("String descriptor language descriptor:\n");
        b.append("--------------------------------------\n");
        b.append("Length: " + this.length + "\n");
        int i;
        for(i=0 ; i<this.languageIds.length ; i++){
            // IDs are printed in decimal, not hex.
            b.append("Supported language index " + i + ": " + this.languageIds[i] + "\n");
        }
        System.out.println(b.toString());
    }
    
	/**
	 * @return Returns the languageIds.
	 */
	public final int[] getLanguageIds() {
		// Returns the array itself, so changes by the caller change this descriptor.
		return this.languageIds;
	}	
}
