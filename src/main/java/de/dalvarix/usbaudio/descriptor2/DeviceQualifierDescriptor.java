/*
 * Decodes the fixed fields of a USB device qualifier descriptor from its raw bytes and exposes the
 * count of configurations at the other speed.
 */
package de.dalvarix.usbaudio.descriptor2;

import de.dalvarix.usbaudio.descriptor.Descriptor;

public final class DeviceQualifierDescriptor extends Descriptor {
    
    /** The length. */
    private final short length;
    
    /** The descriptor type. */
    private final short descriptorType;
    
    /** The bcd usb. */
    private final int bcdUsb;
    
    /** The device class. */
    private final short deviceClass;
    
    /** The device sub class. */
    private final short deviceSubClass;
    
    /** The device protocol. */
    private final short deviceProtocol;
    
    /** The max packet size0. */
    private final short maxPacketSize0;
    
    /** The num other speed configurations. */
    private final short numOtherSpeedConfigurations;

    /**
     * raw must hold at least nine bytes; each field comes from a fixed offset and is masked with
     * 0xff to stay unsigned.
     */
    public DeviceQualifierDescriptor(byte[] raw){
    	System.out.println("Device qualifier descriptor length=" + raw.length);
        this.length=(short)(raw[0]&0xff);
        this.descriptorType=(short)(raw[1]&0xff);
        // bcdUSB is little-endian BCD: bytes 0x00, 0x02 give 0x0200, printed as 0x200.
        this.bcdUsb=((raw[3]<<8)&0xff00)|(raw[2]&0xff);
        this.deviceClass=(short)(raw[4]&0xff);
        this.deviceSubClass=(short)(raw[5]&0xff);
        this.deviceProtocol=(short)(raw[6]&0xff);
        this.maxPacketSize0=(short)(raw[7]&0xff);
        this.numOtherSpeedConfigurations=(short)(raw[8]&0xff);
    }
    
    /**
      * @see de.dalvarix.usbaudio.descriptor.Descriptor#print()
      */
    @Override
    public final void print(){
        // Only the length, the USB version in hex and the other-speed configuration count are
        // printed.
        String s;
        s="Device qualifier descriptor:\n";
        s+="----------------------------\n";
        s+="Length: " + this.length + "\n";
        s+="bcdUSB version: 0x" + Integer.toHexString(this.bcdUsb) + "\n";
        s+="Number configs at other speed: " + this.numOtherSpeedConfigurations + "\n";
        System.out.println(s);
    }
    
    /**
     * @return The result
     */
    public final short getNumOtherSpeedConfigurations() {
        // Taken from byte 8 of the descriptor.
        return this.numOtherSpeedConfigurations;
    }
    
}
