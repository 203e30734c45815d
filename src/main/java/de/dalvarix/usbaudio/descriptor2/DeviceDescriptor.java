package de.dalvarix.usbaudio.descriptor2;

import de.dalvarix.usbaudio.descriptor.Descriptor;

/**
 * Parses the fixed 18-byte standard device descriptor; the string fields start empty and are
 * filled later through setString.
 */
public final class DeviceDescriptor extends Descriptor {
    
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
    
    /** The id vendor. */
    private final int idVendor;
    
    /** The id product. */
    private final int idProduct;
    
    /** The bcd device. */
    private final int bcdDevice;
    
    /** The manufacturer index. */
    private final short manufacturerIndex;
    
    /** The product index. */
    private final short productIndex;
    
    /** The serial index. */
    private final short serialIndex;
    
    /** The num configurations. */
    private final short numConfigurations;
    
    /** The manufacturer string. */
    private String manufacturerString;
    
    /** The product string. */
    private String productString;
    
    /** The serial string. */
    private String serialString;

    /**
     * Expects at least 18 bytes; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public DeviceDescriptor(byte[] raw){
    	System.out.println("Device descriptor length=" + raw.length);
        this.length=(short)(raw[0]&0xff);
        this.descriptorType=(short)(raw[1]&0xff);
        // The 16-bit fields are little-endian: bytes 0x00, 0x02 give bcdUSB 0x0200.
        this.bcdUsb=((raw[3]<<8)&0xff00)|(raw[2]&0xff);
        this.deviceClass=(short)(raw[4]&0xff);
        this.deviceSubClass=(short)(raw[5]&0xff);
        this.deviceProtocol=(short)(raw[6]&0xff);
        this.maxPacketSize0=(short)(raw[7]&0xff);
        this.idVendor=((raw[9]<<8)&0xff00)|(raw[8]&0xff);
        this.idProduct=((raw[11]<<8)&0xff00)|(raw[10]&0xff);
        this.bcdDevice=((raw[13]<<8)&0xff00)|(raw[12]&0xff);
        this.manufacturerIndex=(short)(raw[14]&0xff);
        this.productIndex=(short)(raw[15]&0xff);
        this.serialIndex=(short)(raw[16]&0xff);
        this.numConfigurations=(short)(raw[17]&0xff);
        this.manufacturerString="";
        this.productString="";
        this.serialString="";
    }
    
    /**
      * @param number The number
      * @return The result
      */
    public final String getString(short number){
        String s = "";
        switch (number){
            case 0 : {
                s = this.manufacturerString;
            } break;
            case 1 : {
                s = this.productString;
            } break;
            case 2 : {
                s = this.serialString;
            } break;
        }
        return s;
    }
    
    /**
      * @see de.dalvarix.usbaudio.descriptor.Descriptor#print()
      */
    @Override
    public final void print(){
        String s;
        s="Device descriptor:\n";
        s+="------------------\n";
        s+="Length: " + this.length + "\n";
        s+="bcdUSB version: 0x" + Integer.toHexString(this.bcdUsb) + "\n";
        s+="Manufacturer string descriptor index: " + this.manufacturerIndex + "\n";
        s+="Product string descriptor index: " + this.productIndex + "\n";
        s+="Serial string descriptor index: " + this.serialIndex + "\n";
        System.out.println(s);
    }
    
    /**
     * @param number The number
     * @param s The string
     */
    public final void setString(short number, String s){
        switch (number){
            case 0 : {
                this.manufacturerString=s;
            } break;
            case 1 : {
                this.productString=s;
            } break;
            case 2 : {
                this.serialString=s;
            } break;
        }
    }
    
    /**
     * @return Returns the bcdUsb.
     */
    public final int getBcdUsb() {
        return this.bcdUsb;
    }
    
    /**
     * @param number The number
     * @return The result
     */
    public final short getStringIndex(short number){
        short n = 0;
        switch (number){
            case 0 : {
                n = this.manufacturerIndex;
            } break;
            case 1 : {
                n = this.productIndex;
            } break;
            case 2 : {
                n = this.serialIndex;
            } break;
        }
        return n;
    }
    
    /**
	 * @return Returns the deviceClass.
	 */
	public final short getDeviceClass() {
		return this.deviceClass;
	}
	
    /**
	 * @return Returns the deviceProtocol.
	 */
	public final short getDeviceProtocol() {
		return this.deviceProtocol;
	}
	
    /**
	 * @return Returns the deviceSubClass.
	 */
	public final short getDeviceSubClass() {
		return this.deviceSubClass;
	}
	
	/**
     * @return Returns the idVendor.
     */
    public final int getVendorId() {
        return this.idVendor;
    }
    
	/**
	 * @return Returns the idProduct.
	 */
	public final int getProductId() {
		return this.idProduct;
	}
	
	/**
	 * @return Returns the numConfigurations.
	 */
	public final short getNumConfigurations() {
		return this.numConfigurations;
	}
	
}
