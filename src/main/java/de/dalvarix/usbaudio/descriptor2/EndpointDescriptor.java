/*
 * Decodes a USB endpoint descriptor from its raw bytes, accepting the 7-byte form as well as
 * longer forms that add refresh and sync address bytes. ConfigDescriptor builds one for each
 * type-5 descriptor it meets.
 */
package de.dalvarix.usbaudio.descriptor2;

import de.dalvarix.usbaudio.descriptor.Descriptor;

public final class EndpointDescriptor extends Descriptor {
    
    /** The length. */
    private final short length;
    
    /** The descriptor type. */
    private final short descriptorType;
    
    /** The endpoint address. */
    private final short endpointAddress;
    
    /** The attributes. */
    private final short attributes;
    
    /** The max packet size. */
    private final int maxPacketSize;
    
    /** The poll interval. */
    private final short pollInterval;
    
    /** The refresh. */
    private final short refresh;
    
    /** The sync address. */
    private final short syncAddress;

    /**
     * raw needs at least seven bytes; bytes 7 and 8 are optional.
     */
    public EndpointDescriptor(byte[] raw){
        this.length=(short)(raw[0]&0xff);
        this.descriptorType=(short)(raw[1]&0xff);
        this.endpointAddress = (short)(raw[2]&0xff);
        this.attributes=(short)(raw[3]&0xff);
        // wMaxPacketSize is little-endian: raw[4]=0xC0 and raw[5]=0x00 give 192.
        this.maxPacketSize=((raw[5]<<8)&0xff00)|(raw[4]&0xff);
        this.pollInterval=(short)(raw[6]&0xff);
        // Masked bytes range from 0 to 255, so -1 marks an absent refresh or sync address
        // unambiguously; a 7-byte descriptor gets -1 for both.
        if(raw.length>7){
            this.refresh=(short)(raw[7]&0xff);
            if(raw.length>8){
                this.syncAddress=(short)(raw[8]&0xff);
            } else {
                this.syncAddress=-1;
            }
        } else {
            this.refresh=-1;
            this.syncAddress=-1;
        }
    }
    
    /**
      * @see de.dalvarix.usbaudio.descriptor.Descriptor#print()
      */
    @Override
    public final void print(){
        // Absent optional fields are printed as -1.
        String s;
        s="Endpoint descriptor:\n";
        s+="--------------------\n";
        s+="Length: " + this.length + "\n";
        s+="Endpoint address: " + this.endpointAddress + "\n";
        s+="Attributes: " + this.attributes + "\n";
        s+="Max packet size: " + this.maxPacketSize + "\n";
        s+="Polling interval: " + this.pollInterval + "\n";
        s+="Refresh: " + this.refresh + "\n";
        s+="Synch address: " + this.syncAddress + "\n";
        System.out.println(s);
    }
    
    /**
     * @return Returns the endpointAddress.
     */
    public final short getEndpointAddress() {
        return this.endpointAddress;
    }
    
    /**
	 * @return Returns the maxPacketSize.
	 */
	public final int getMaxPacketSize() {
		// Read from bytes 4 and 5 as an unsigned 16-bit value.
		return this.maxPacketSize;
	}
}
