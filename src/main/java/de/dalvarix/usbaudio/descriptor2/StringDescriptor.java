/*
 * Decodes a USB string descriptor, whose text follows the two header bytes as UTF-16LE. print()
 * outputs nothing, so the text is reached only through getString().
 */
package de.dalvarix.usbaudio.descriptor2;

import de.dalvarix.usbaudio.descriptor.Descriptor;

import java.io.UnsupportedEncodingException;

public final class StringDescriptor extends Descriptor {
    
    /** The length. */
    private final short length;
    
    /** The descriptor type. */
    private final short descriptorType;
    
    /** The string. */
    private final String string;

    public StringDescriptor(byte[] raw){
        this.length=(short)(raw[0]&0xff);
        this.descriptorType=(short)(raw[1]&0xff);
        String s;
        try {
            // Decodes all bytes after the length and type; the declared length in byte 0 is not
            // used to limit the text.
            s = new String(raw, 2, raw.length-2, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            s = null;
        }
        // On an encoding exception the fixed text "INVALID UTF-16LE" is stored, so the field is
        // never null.
        if(s != null){
	        this.string = s;
        } else {
        	this.string = "INVALID UTF-16LE";
        }
    }
    
    /**
      * Prints nothing for string descriptors.
      *
      * @see de.dalvarix.usbaudio.descriptor.Descriptor#print()
      */
    @Override
    public final void print(){
    }
    
	/**
	 * @return Returns the string.
	 */
	public final String getString() {
		// Returns the decoded text or the fallback text.
		return this.string;
	}
}
