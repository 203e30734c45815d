package de.dalvarix.usbaudio.descriptor2;

import de.dalvarix.usbaudio.descriptor.Descriptor;

/**
 * A descriptor of unknown type, kept as raw data.
 */
public final class UnknownDescriptor extends Descriptor {
    
    /** The length. */
    private final short length;
    
    /** The descriptor type. */
    private final short descriptorType;
    
    /** The payload. */
    private final byte payload[];
    
    /**
     * Instantiates a new unknown descriptor.
     * 
     * @param raw the raw
     */
    public UnknownDescriptor(byte[] raw){
        // The stored length is the length byte as sent; the payload size follows from the array
        // size instead.
        this.length=(short)(raw[0]&0xff);
        this.descriptorType=(short)(raw[1]&0xff);
        // Everything after the length and type bytes is kept; an array shorter than 2 throws.
        this.payload=new byte[raw.length-2];
        
        System.arraycopy(raw, 2, this.payload, 0, this.payload.length);
    }
    
    /**
      * @see de.dalvarix.usbaudio.descriptor.Descriptor#print()
      */
    @Override
    public final void print(){
        StringBuffer b = new StringBuffer();
        b.append("Unknown descriptor:\n");
        b.append("-------------------\n" );
        b.append("Descriptor type: " + this.descriptorType + "\n");
        b.append("Length: " + this.length + "\n");
        b.append("Payload: ");
        int i;
        for(i=0 ; i<this.payload.length ; i++){
            // Bytes are printed as unsigned hex without padding, so 0x05 shows as 5.
            b.append(Integer.toHexString(payload[i]&0xff) + " ");
        }
        b.append("\n");
        System.out.println(b.toString());
    }
}
