/*
 * Probes a USB device through the UsbDeviceBase interface and turns its descriptors into what an
 * audio driver needs. probe reads the device, qualifier, other-speed, string and configuration
 * descriptors and logs each raw block. For a device with audio control and streaming interfaces,
 * it then builds feature control maps, clock chains and streaming configs from the first such
 * configuration. Quirks for certain vendor and product IDs then amend or replace those results,
 * and for two devices they build an identifier block from the serial string. readControl sends
 * class requests that fill in a FeatureControl's current, minimum, maximum and resolution values.
 * The getters expose what the latest probe left behind, so probe has to run first.
 */
package de.dalvarix.usbaudio.descriptor;

import de.dalvarix.usbaudio.control.FeatureControl;
import de.dalvarix.usbaudio.control.StreamingRequest;
import de.dalvarix.usbaudio.descriptor.audio.control.ControlDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.control.FeatureUnitDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.control.InputTerminalDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.control.OutputTerminalDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.stream.StreamEndpointDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.stream.StreamFormatDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.stream.StreamInterfaceDescriptor;
import de.dalvarix.usbaudio.descriptor2.ConfigDescriptor;
import de.dalvarix.usbaudio.descriptor2.DeviceDescriptor;
import de.dalvarix.usbaudio.descriptor2.DeviceQualifierDescriptor;
import de.dalvarix.usbaudio.descriptor2.EndpointDescriptor;
import de.dalvarix.usbaudio.descriptor2.InterfaceDescriptor;
import de.dalvarix.usbaudio.descriptor2.StringDescriptor;
import de.dalvarix.usbaudio.descriptor2.StringLanguageDescriptor;
import de.dalvarix.usbaudio.library.UsbDeviceBase;
import de.dalvarix.usbaudio.meter.EmuClockSetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Reads the descriptors of a connected USB device and collects the audio control and
 * streaming information needed to use it as a sound card.<p>
 * 
 * Some devices need special handling, which is applied after parsing.<p>
 */

public final class DeviceProbe
{
    
    /**
     * Candidate rates in ascending order, used only by ratesInRange to turn a continuous sampling
     * range from a format descriptor into a discrete list. A rate that is missing from this table,
     * such as 96000, is never reported from a range.
     */
    private static final int[] sampleRates = new int[]{8000, 16000, 24000, 32000, 44100, 48000};
   
    /**
     * Raw descriptor data read from the device<p>
     */
    private final ArrayList descriptorLog;
    
    /**
     * The connected USB library<p>
     */
    private final UsbDeviceBase usbLibrary;
    
    /**
     * true when the device was detected as a sound card<p>
     */
    private boolean soundCard;
    
    /**
     * the speed of the device<p>
     */
    private int deviceSpeed;
    
    /**
     * The configuration value that contains the audio control interfaces<p>
     */
    private short configurationValue;
    
    /**
     * Record control options - keys=packed control key, values=FeatureControl records<p>
     */
    private HashMap recordControls;
    
    /**
     * Play control options - keys=packed control key, values=FeatureControl records<p>
     */
    private HashMap playControls;
    
    /**
     * Other control options - keys=packed control key, values=FeatureControl records<p>
     */
    private HashMap otherControls;
    
    /**
     * Clock chain - keys=Clock source IDs, values=Array of DescriptorList objects<p>
     */
    private HashMap clockChains;
    
    /**
     * Playback streaming configs<p>
     */
    private ArrayList playConfigs;
    
    /**
     * Recording streaming configs<p>
     */
    private ArrayList recordConfigs;
    
    /**
     * List of all used interface numbers<p>
     */
    private Integer[] interfaceIds;
    
    /**
     * Device descriptor - needed to read strings<p>
     */
    private DeviceDescriptor deviceDescriptor;

    /**
     * Identify block - built from the serial number for some devices<p>
     */
    private byte[] identifierBlock = null;
    
    /**
     * Create new instance and store the passed in reference for later use<p>
     * 
     * @param usbLibrary The usb library interface implementation
     */
    
    public DeviceProbe(UsbDeviceBase usbLibrary)
    {
        this.usbLibrary = usbLibrary;
        // The log is created once here and never cleared, so repeated probe calls on one instance
        // keep appending raw blocks behind those of earlier calls.
        descriptorLog = new ArrayList();
    } // DeviceProbe - constructor
    
    /**
     * Check for special quirks here<p>
     * 
     * @param vendorId the vendor ID of the device
     * @param productId the product ID of the device
     * @param recordConfigs parsed record configs, may be amended
     * @param playConfigs parsed play configs, may be amended
     */
    
    private void applyQuirks(int vendorId, int productId, ArrayList recordConfigs,
    ArrayList playConfigs)
    {
        
        // Only filled for the two devices handled at the end of this method, where it holds the
        // prefix plus the serial string before that is copied into identifierBlock.
        StringBuffer blockString;
        
        // add 96000 rate support
        
        if(vendorId == 2342 && productId == 520) {
            // Appends one extra entry per direction instead of replacing the parsed ones, so the
            // device's own configs stay in the lists with this 96000 entry after them. Both
            // entries use interface 1, alternate setting 3, 24-bit subframes and resolution, 2
            // channels and a packet size of 294. Only the direction flag and the endpoint differ:
            // 133 has bit 7 set, which USB uses for IN endpoints, and 6 does not. No rate setter
            // is passed.
            recordConfigs.add(new StreamingRequest(
                    true,
                    (short)1,
                    (short)3,
                    (short)24,
                    (short)24,
                    (short)2,
                    new int[] {96000},
                    (short)133,
                    294,
                    true,
                    true, null));
            
            playConfigs.add(new StreamingRequest(
                    false,
                    (short)1,
                    (short)3,
                    (short)24,
                    (short)24,
                    (short)2,
                    new int[] {96000},
                    (short)6,
                    294,
                    true,
                    true, null));
        } // if(vendorId == 2342 && productId == 520)
        
        // The three product branches below are identical. Each one discards every parsed streaming
        // config and control, including the play list, so these devices end up with four record
        // configs and no play configs or feature controls. The clear calls rely on probe having
        // created the three control maps before it calls this method.
        if(vendorId == 1054) {

            // replace the parsed configs and controls with custom streaming configs
            
            if(productId == 16130) {
                
                // Clearing works in place, and probe passes its own fields as these parameters, so
                // the caller's lists are emptied too.
                recordConfigs.clear();
                playConfigs.clear();
                recordControls.clear();
                playControls.clear();
                otherControls.clear();
                
                
                // One setter instance is shared by all four configs of the device, so any state it
                // keeps is common to every rate.
                EmuClockSetter clockSetter = new EmuClockSetter();
                
                    // The four entries differ only in alternate setting and rate: 1 for 44100, 3
                    // for 48000, 7 for 96000 and 10 for 192000. All are on interface 2 with
                    // endpoint 130, 24-bit subframes and 2 channels. Packet sizes are written as 2
                    // times a base, giving 270, 294, 582 and 586 bytes.
                    recordConfigs.add(new StreamingRequest(
                            true,
                            (short)2,
                            (short)1,
                            (short)24,
                            (short)24,
                            (short)2,
                            new int[] {44100},
                            (short)130,
                            2 * 135,
                            true,
                            true, clockSetter));

                    recordConfigs.add(new StreamingRequest(
                            true,
                            (short)2,
                            (short)3,
                            (short)24,
                            (short)24,
                            (short)2,
                            new int[] {48000},
                            (short)130,
                            2 * 147,
                            true,
                            true, clockSetter));

                    recordConfigs.add(new StreamingRequest(
                            true,
                            (short)2,
                            (short)7,
                            (short)24,
                            (short)24,
                            (short)2,
                            new int[] {96000},
                            (short)130,
                            2 * 291,
                            true,
                            true, clockSetter));

                    recordConfigs.add(new StreamingRequest(
                            true,
                            (short)2,
                            (short)10,
                            (short)24,
                            (short)24,
                            (short)2,
                            new int[] {192000},
                            (short)130,
                            2 * 293,
                            true,
                            true, clockSetter));
            } // if(productId == 16130)

            // Same replacement as the branch above, for the second product ID.
            if(productId == 16132) {
                
                recordConfigs.clear();
                playConfigs.clear();
                recordControls.clear();
                playControls.clear();
                otherControls.clear();
                
                
                EmuClockSetter clockSetter = new EmuClockSetter();
                
                    recordConfigs.add(new StreamingRequest(
                            true,
                            (short)2,
                            (short)1,
                            (short)24,
                            (short)24,
                            (short)2,
                            new int[] {44100},
                            (short)130,
                            2 * 135,
                            true,
                            true, clockSetter));

                    recordConfigs.add(new StreamingRequest(
                            true,
                            (short)2,
                            (short)3,
                            (short)24,
                            (short)24,
                            (short)2,
                            new int[] {48000},
                            (short)130,
                            2 * 147,
                            true,
                            true, clockSetter));

                    recordConfigs.add(new StreamingRequest(
                            true,
                            (short)2,
                            (short)7,
                            (short)24,
                            (short)24,
                            (short)2,
                            new int[] {96000},
                            (short)130,
                            2 * 291,
                            true,
                            true, clockSetter));

                    recordConfigs.add(new StreamingRequest(
                            true,
                            (short)2,
                            (short)10,
                            (short)24,
                            (short)24,
                            (short)2,
                            new int[] {192000},
                            (short)130,
                            2 * 293,
                            true,
                            true, clockSetter));
            } // if(productId == 16132)

            // Same replacement again, for the third product ID. A change to this config set has to
            // be made in all three branches, and the product IDs must keep matching the interface
            // block flag that probe computes for the same devices.
            if(productId == 16153) {
                
                recordConfigs.clear();
                playConfigs.clear();
                recordControls.clear();
                playControls.clear();
                otherControls.clear();
                
                
                EmuClockSetter clockSetter = new EmuClockSetter();
                
                    recordConfigs.add(new StreamingRequest(
                            true,
                            (short)2,
                            (short)1,
                            (short)24,
                            (short)24,
                            (short)2,
                            new int[] {44100},
                            (short)130,
                            2 * 135,
                            true,
                            true, clockSetter));

                    recordConfigs.add(new StreamingRequest(
                            true,
                            (short)2,
                            (short)3,
                            (short)24,
                            (short)24,
                            (short)2,
                            new int[] {48000},
                            (short)130,
                            2 * 147,
                            true,
                            true, clockSetter));

                    recordConfigs.add(new StreamingRequest(
                            true,
                            (short)2,
                            (short)7,
                            (short)24,
                            (short)24,
                            (short)2,
                            new int[] {96000},
                            (short)130,
                            2 * 291,
                            true,
                            true, clockSetter));

                    recordConfigs.add(new StreamingRequest(
                            true,
                            (short)2,
                            (short)10,
                            (short)24,
                            (short)24,
                            (short)2,
                            new int[] {192000},
                            (short)130,
                            2 * 293,
                            true,
                            true, clockSetter));
            } // if(productId == 16153)
        } // if(vendorId == 1054)

        // For this device each parsed record config is copied field by field into a new request,
        // using the longer constructor with a trailing true argument. Play configs are left as
        // parsed. None of the vendor checks above can match this vendor ID, so only
        // device-reported configs are rebuilt.
        if(vendorId == 1266 && productId == 46059) {
            
            // rebuild the record configs with the additional flag set
            
            ArrayList newList = new ArrayList();
            // The rebuilt entries are collected in a separate list rather than replaced during
            // iteration. They are then copied back into the same list object, so the caller's
            // reference still sees them.
            for(Iterator iterator = recordConfigs.iterator(); iterator.hasNext();) {
                StreamingRequest request =
                (StreamingRequest)iterator.next();
                
                newList.add(new StreamingRequest(
                request.isRecord(),
                request.getInterfaceNumber(),
                request.getAltSetting(),
                request.getFrameSize(),
                request.getBits(),
                request.getChannels(),
                request.getSampleRates(),
                request.getEndpoint(),
                request.getMaxPacketSize(),
                request.isShortPackets(),
                request.isSamplingFreqSet(), request.getRateControl(), true));
            } // for
            
            recordConfigs.clear();
            for(Iterator iterator = newList.iterator(); iterator.hasNext();) {
                recordConfigs.add(iterator.next());
            } // for
        }
        
        // build an identifier block from the serial number

        if(vendorId == 10714 && productId == 7 ||
        vendorId == 3468 && productId == 358) {
            
            blockString = new StringBuffer(getSerialNumber());
            
            // An empty serial string builds no block, and identifierBlock stays null as reset at
            // the start of probe.
            if(blockString.length() > 0) {
                
                // Each prefix is exactly eight characters, including two trailing spaces. The
                // serial therefore starts at offset 8 of the string and at offset 16 of the final
                // byte block.
                if(vendorId == 10714) blockString.insert(0, "333D01  ");
                
                if(vendorId == 3468) blockString.insert(0, "ATD-4S  ");
                
                // make it 4 byte aligned
                
                while(blockString.length() % 4 != 0) blockString.append(' ');
                
                // now create a byte buffer
                
                identifierBlock = new byte[blockString.length() + 8];
                // The block holds the four ASCII bytes C, A, L, 1, then the padded string length
                // as a 32-bit little-endian count, then the characters. Example: a 5-character
                // serial plus the 8-character prefix makes 13, padded with spaces to 16. The array
                // is then 24 bytes long, and bytes 4 to 7 are 16, 0, 0, 0.
                identifierBlock[0] = (byte)'C';
                identifierBlock[1] = (byte)'A';
                identifierBlock[2] = (byte)'L';
                identifierBlock[3] = (byte)'1';
                identifierBlock[4] = (byte)(blockString.length() & 0x000000ff);
                identifierBlock[5] = (byte)((blockString.length() >> 8) & 0x000000ff);
                identifierBlock[6] = (byte)((blockString.length() >> 16) & 0x000000ff);
                identifierBlock[7] = (byte)((blockString.length() >> 24) & 0x000000ff);
                
                // Each char is cast to a byte, which keeps only its low 8 bits, so only characters
                // up to 255 are stored unchanged.
                for(int i = 0; i < blockString.length(); i++) {
                    identifierBlock[i + 8] = (byte)blockString.charAt(i);
                }
            }
        } // if(vendorId == 10714 && productId == 7 ...) 
        
        return;
        
    } // applyQuirks
    
    /**
     * Return an array with the known sample rates within the given range
     * 
     * @param start start value
     * @param end end value
     */
    
    private static int[] ratesInRange(int start, int end)
    {
        
        // A boxed list is used because the number of matches is unknown until the scan ends. The
        // result is then copied into a primitive array of exact size.
        ArrayList list = new ArrayList();
        
        // Both bounds are inclusive. Example: start 16000 and end 44100 give {16000, 24000, 32000,
        // 44100}. A range that contains no table rate, or one whose start lies above its end,
        // gives an empty array.
        for(int i = 0; i < sampleRates.length; i++) {
            if(sampleRates[i] >= start && sampleRates[i] <= end) list.add(new Integer(sampleRates[i]));
        } // for
        
        int[] ret = new int[list.size()];
        for(int i = 0; i < ret.length; i++) ret[i] = ((Integer)list.get(i)).intValue();
        
        return ret;
        
    } // ratesInRange
    
    /**
     * Allow external observation of the detected device type<p>
     * 
     * @return   true if this is a sound card with streaming support, false otherwise
     */
    
    public final boolean isSoundCard() { return soundCard; } // isSoundCard
    
    /**
     * Reads and parses the descriptors of the device.<p>
     * 
     * The input information will be collected and stored for later access.<p>
     * 
     * @param cacheKey key passed on for the cached configuration descriptor lookup
     * @return    true when the device descriptor could be read, false otherwise
     */
    
    public final boolean probe(int cacheKey)
    {
        
        // Only these two results are reset on each call. The control maps, config lists, interface
        // IDs and configuration value keep their earlier values unless this call finds a sound
        // card and overwrites them.
        soundCard = false;
        identifierBlock = null;
        
        // Any exception while reading or parsing ends the probe with false after its stack trace
        // is printed, and this includes the explicit one for a missing device descriptor. State
        // set before the failure remains in the fields.
        try {
            
            // get the device speed
            
            deviceSpeed = usbLibrary.getDeviceSpeed();
            
            // Descriptor type 1 is the USB device descriptor. The three unnamed size-like
            // arguments are passed to the library unchanged.
            byte[] source = usbLibrary.getDescriptor(
                1, // descrType
                0, // descrIndex
                18,
                22,
                2);
            
            if(source == null) {
                // fall back to the cached device descriptor
                source = usbLibrary.getCachedDeviceDescriptor();
            } // if
            
            // The block is logged before the null check, so when both reads fail the log receives
            // a null entry.
            descriptorLog.add(source);
            
            // now parse the descriptor
            
            deviceDescriptor = null;
            
            // The throw is caught by this method's own catch, so an unreadable device descriptor
            // ends in false with deviceDescriptor left null.
            if(source != null) {
                deviceDescriptor = new DeviceDescriptor(source);
            } else throw new UnsupportedOperationException("Could not read device descriptor!");
            
            deviceDescriptor.print();
            
            System.out.println("Vendor ID: 0x" + Integer.toHexString(
                    deviceDescriptor.getVendorId()));
            System.out.println("Product ID: 0x" + Integer.toHexString(
                    deviceDescriptor.getProductId()));

            /**
             * In case we have a descriptor with a BCD >= 2.00 and device speed 3,
             * retrieve the configurations of the other device speed
             */
            
            if(deviceSpeed == 3 && deviceDescriptor.getBcdUsb() >= 0x0200) {
                // Type 6 is the USB device qualifier descriptor, read only for this speed value
                // and a USB release of 2.00 or later. The other-speed configurations it announces
                // are read and logged but never parsed, so they add nothing to configList.
                source = usbLibrary.getDescriptor(
                    6, // descrType
                    0, // descrIndex
                    10,
                    20,
                    10);
                
                // Logged even when null, like the device descriptor above.
                descriptorLog.add(source);
                
                if(source != null) {
                    
                    DeviceQualifierDescriptor d = new DeviceQualifierDescriptor(source);
                    d.print();
                    
                    // if the device supports other speed, loop through each config and retrieve it
                    
                    if(d.getNumOtherSpeedConfigurations() > 0) {
                        
                        // Each other-speed configuration uses descriptor type 7 and the same
                        // two-step read as the normal configurations below: first a 4-byte header,
                        // then the full block.
                        for(int i = 0; i < d.getNumOtherSpeedConfigurations(); i++) {
                            
                            // first, we get the header info and then full descriptor like normal
                            
                            source = usbLibrary.getDescriptor(
                                7, // descrType
                                i, // descrIndex
                                4,
                                4,
                                0);
                            
                            // second, we simply read the full descriptor specified by header's wTotalLength
                            
                            if(source != null) {
                                
                                descriptorLog.add(source);
                                
                                // wTotalLength sits in header bytes 2 and 3, low byte first.
                                // Masking each byte before combining removes Java's sign
                                // extension. Example: bytes 0x2C and 0x01 give 0x012C, a total of
                                // 300 bytes.
                                final int length = (source[2] & 0x000000ff) | ((source[3] << 8) & 0x0000ff00);
                                
                                source = usbLibrary.getDescriptor(
                                    7, // descrType
                                    i, // descrIndex
                                    length,
                                    length + 1000,
                                    100);
                                
                                if(source != null) {
                                    System.out.println("Found config at other speed!");
                                    descriptorLog.add(source);
                                }
                            } // if
                        } // for
                    } else System.out.println("No configurations at other speed!");
                } else {
                    System.out.println("Device qualifier descriptor could not be read/is not supported!");
                } // if
            } // if(...
            
            /**
             * Read the string descriptors of the device
             */
            
            // first try to get the list of supported language identifiers preview
            
            StringLanguageDescriptor languageDescriptor = null;
            
            // Type 3 with index 0 returns the list of supported language IDs rather than a text
            // string. Its first byte is the block length, which decides below whether a second,
            // longer read is needed.
            source = usbLibrary.getDescriptor(
                3, // descrType
                0, // descrIndex
                10,
                100,
                10);
            
            if(source != null) {
                
                descriptorLog.add(source);
                
                // bLength is unsigned: a block longer than the first read is fetched again whole.
                if((source[0] & 0xff) > source.length) {
                    
                    // fetch the whole block in one transfer
                    
                    final int length = source[0] & 0xff;
                    
                    // The second read is sized from the first byte, masked to an unsigned value
                    // from 0 to 255; for example, 0x0C requests 12 bytes. If this read fails,
                    // languageDescriptor stays null and every device string is skipped.
                    source = usbLibrary.getDescriptor(
                        3, // descrType
                        0, // descrIndex
                        length,
                        length * 2,
                        length);
                    
                    if(source != null) {
                        descriptorLog.add(source);
                        languageDescriptor = new StringLanguageDescriptor(source);
                        languageDescriptor.print();
                    } else {
                        System.out.println("String descriptor language descriptor could not be successfully read!");
                    } // if
                    
                } else {
                    // The first read already held the whole block, so it is parsed directly
                    // without another transfer.
                    languageDescriptor = new StringLanguageDescriptor(source);
                    languageDescriptor.print();
                } // if
            } // if(source != null
            
            // Stays null when no language list could be read. The string loop below then never
            // runs, and no manufacturer, product or serial string is set here.
            int[] languageIds = null;
            
            if(languageDescriptor != null) {
                languageIds = languageDescriptor.getLanguageIds();
                
                // get string descriptors, when we have at least one language ID
                
                if(languageIds.length > 0) {
                    
                    // we will use the first one
                    
                    final int languageId = languageIds[0];
                    
                    // String slots 0, 1 and 2 are the ones the getters below read as manufacturer,
                    // product and serial number. The first language ID is used for all three.
                    for(short i = 0; i < 3; i++) {
                        
                        // A string index of 0 means the device names no string for that slot, so
                        // no request is sent.
                        if(deviceDescriptor.getStringIndex(i) == 0) {
                            System.out.println("No string descriptor present for device descriptor, index "  +
                            i + ".");
                            continue;
                        }
                        
                        // The first request uses fixed sizes passed straight to the library. Its
                        // result is logged whether or not it turns out to be complete.
                        source = usbLibrary.getStringDescriptor(
                            deviceDescriptor.getStringIndex(i), // descrIndex
                            languageId, // langId
                            50,
                            400,
                            50);
                        
                        if(source != null) {
                            descriptorLog.add(source);
                            // The same length check as for the language list. If the first byte
                            // announces more bytes than came back, the string is read again with
                            // exactly that length before parsing.
                            if((source[0] & 0xff) > source.length) {
                                System.out.println("String descriptor longer than initial length! Total length=" +
                                (source[0] & 0xff));
                                
                                final int length = source[0] & 0xff;
                                
                                // If this second read fails, nothing is stored for the slot,
                                // although the truncated first read was already logged.
                                source = usbLibrary.getStringDescriptor(
                                    deviceDescriptor.getStringIndex(i), // descrIndex
                                    languageId, // langId
                                    length,
                                    length * 2,
                                    length);
                                
                                if(source != null) {
                                    String string = new StringDescriptor(source).getString();
                                    System.out.println("Found string: " + string);
                                    deviceDescriptor.setString(i, string);
                                } else {
                                    System.out.println("String descriptor at index " + i + " could not be properly read!");
                                } // if
                            } else {
                                String string = new StringDescriptor(source).getString();
                                System.out.println("Found string: " + string);
                                deviceDescriptor.setString(i, string);
                            } // if
                        } else {
                            System.out.println("String descriptor at index " + i + " not found!");
                        } // if
                    } // for
                } // if
            } // if(languageDescriptor != null)
            
            // now check for quirks that have to be compensated
            
            boolean quirkHandleInterfaceBlockBug = (deviceDescriptor.getVendorId() == 1054 && (
                deviceDescriptor.getProductId() == 16130 ||
            deviceDescriptor.getProductId() == 16132 ||
            deviceDescriptor.getProductId() == 16153));
            
            // read the configs
            
            System.out.println("Number configurations=" + deviceDescriptor.getNumConfigurations());
            
            // Holds one parsed ConfigDescriptor per configuration that could be read directly or
            // from the cache. An index that fails both ways is simply absent, so list positions
            // need not match configuration indexes.
            ArrayList configList = new ArrayList();
            
            // The interface block flag computed above goes to every ConfigDescriptor. It covers
            // exactly the three product IDs whose results applyQuirks later replaces wholesale.
            for(int i = 0; i < deviceDescriptor.getNumConfigurations(); i++) {
                
                // Type 2 is the configuration descriptor. Only its 4-byte header is read first,
                // because the total length of the configuration, with all its interface, endpoint
                // and class descriptors, is only known from that header.
                source = usbLibrary.getDescriptor(
                    2, // descrType
                    i, // descrIndex
                    4,
                    4,
                    0);
                
                ConfigDescriptor configDescriptor = null;
                
                if(source != null) {
                    
                    descriptorLog.add(source);
                    
                    // fetch the whole block in one transfer
                    
                    final int length = (source[2] & 0x000000ff) | ((source[3] << 8) & 0x0000ff00);
                    
                    // The full read asks for exactly the total length from the header. The other
                    // two numbers are passed to the library unchanged.
                    source = usbLibrary.getDescriptor(
                        2, // descrType
                        i, // descrIndex
                        length,
                        length + 1000,
                        100);
                    
                    if(source != null) {
                        descriptorLog.add(source);
                        // The same quirk flag is passed for the cached copy below, so both sources
                        // are parsed the same way.
                        configDescriptor = new ConfigDescriptor(source, quirkHandleInterfaceBlockBug);
                        configList.add(configDescriptor);
                    }
                } // if
                
                /**
                 * Now try to get the cached configuration descriptor
                 */
                
                if(configDescriptor == null) {
                    // Fallback used when either direct read fails, with cacheKey passed through. A
                    // null or empty cached array also leaves this configuration out.
                    byte[] sourceCached = usbLibrary.getCachedConfigurationDescriptor(i, cacheKey);
                    
                    System.out.println("Cached config descriptor object=" + sourceCached);
                    
                    if(sourceCached != null && sourceCached.length > 0) {
                        
                        descriptorLog.add(sourceCached);
                        
                        configDescriptor = new ConfigDescriptor(sourceCached, quirkHandleInterfaceBlockBug);
                        configList.add(configDescriptor);
                    } // if(sourceCached...
                } // if(configDescriptor == null...
            } // for
            
            // a sound card candidate has class/subclass/protocol 239/2/1 or 0/0/0
            
            boolean isSoundCard = false;
            
            // Class 239 with subclass 2 and protocol 1 is the USB code triple for devices that use
            // interface association descriptors, and 0/0/0 leaves the class to each interface. Any
            // other triple ends the probe with true and soundCard false.
            if(deviceDescriptor.getDeviceClass() == 239 &&
            deviceDescriptor.getDeviceSubClass() == 2 &&
            deviceDescriptor.getDeviceProtocol() == 1) {
                isSoundCard = true;
            } else if(deviceDescriptor.getDeviceClass() == 0x00 &&
            deviceDescriptor.getDeviceSubClass() == 0x00 &&
            deviceDescriptor.getDeviceProtocol() == 0x00) {
                isSoundCard = true;
            }
            
            if(isSoundCard) {
                
                ArrayList soundCardConfigs = new ArrayList();
                
                for(Iterator iterator = configList.iterator(); iterator.hasNext();) {
                    ConfigDescriptor d = (ConfigDescriptor)iterator.next();
                    // A configuration qualifies only if ConfigDescriptor found at least one audio
                    // control and one audio streaming entry in it. Only the first qualifying
                    // configuration is used below, and its value is what getConfigurationValue
                    // returns.
                    if(d.getAudioControlInterfaces().size() > 0 && d.getAudioStreamingInterfaces().size() > 0) {
                        soundCardConfigs.add(d);
                    } // if
                } // for
                
                if(soundCardConfigs.size() > 0) {
                    
                    soundCard = true;
                    
                    // first, we make a list of connection chains and scan through the possible source and control settings of each unit
                    
                    ConfigDescriptor d = (ConfigDescriptor)soundCardConfigs.get(0);
                    
                    configurationValue = d.getConfigurationValue();
                    
                    // get the control descriptors
                    
                    ArrayList prepareList = new ArrayList();
                    
                    // Keeps only unit and terminal descriptors. Interface headers and other
                    // entries of the audio control interface are left out of every search below.
                    for(Iterator iterator = d.getAudioControlInterfaces().iterator(); iterator.hasNext();) {
                        Descriptor someDescriptor = (Descriptor)iterator.next();
                        if(someDescriptor instanceof ControlDescriptor) {
                            prepareList.add(someDescriptor);
                        } // if
                    } // for
                    
                    // map of unit IDs to entries linking each unit to the units it feeds
                    
                    HashMap unitMap = new HashMap();
                    
                    // The first pass creates one graph node per unit ID. Units with the same ID
                    // overwrite each other in the map, so only the last one with a given ID stays
                    // reachable.
                    for(Iterator iterator = prepareList.iterator(); iterator.hasNext();) {
                        ControlDescriptor ctlDesc = (ControlDescriptor)iterator.next();
                        
                        unitMap.put(new Integer(ctlDesc.getUnitId()),
                        new DescriptorEntry(ctlDesc.getUnitId(), ctlDesc.getDescription(), ctlDesc));
                        
                    } // for
                    
                    // The second pass adds the edges. For unit A and each unit B whose source IDs
                    // include A's ID, B becomes a next value of A and B's incoming count rises by
                    // one. Example: if feature unit 5 lists source 2 and output terminal 7 lists
                    // source 5, then 2 links to 5 and 5 links to 7.
                    for(Iterator iterator = prepareList.iterator(); iterator.hasNext();) {
                        ControlDescriptor ctlDesc = (ControlDescriptor)iterator.next();
                        DescriptorEntry entry = (DescriptorEntry)unitMap.get(new Integer(ctlDesc.getUnitId()));
                        for(Iterator iterator2 = prepareList.iterator(); iterator2.hasNext();) {
                            ControlDescriptor ctlDesc2 = (ControlDescriptor)iterator2.next();
                            int[] sources = ctlDesc2.getSourceIds();
                            for(int j = 0; j < sources.length; j++) {
                                if(sources[j] == entry.getId()) {
                                    entry.addValue(ctlDesc2.getUnitId());
                                    ((DescriptorEntry)unitMap.get(new Integer(ctlDesc2.getUnitId()))).incrementCount();
                                    // The break stops after the first matching source, so a unit
                                    // that lists the same source twice gets only one edge from it.
                                    break;
                                } // if
                            } // for
                        } // for
                    } // for
                    
                    // New maps are built on every successful sound card probe. This also
                    // guarantees they exist before applyQuirks clears them.
                    playControls = new HashMap();
                    recordControls = new HashMap();
                    otherControls = new HashMap();
                    
                    // start at each input terminal and follow the chain to its end
                    
                    ArrayList inputClocks = new ArrayList();
                    
                    // Walks every path that starts at an input terminal. Each walk ends either at
                    // an output terminal or at a dead end, and the feature controls met on the way
                    // are classified by the streaming flags of the two ends.
                    for(Iterator iterator = prepareList.iterator(); iterator.hasNext();) {
                        final ControlDescriptor wanted = (ControlDescriptor)iterator.next();
                        
                        if(!(wanted instanceof InputTerminalDescriptor)) continue;
                        
                        final InputTerminalDescriptor wantedInput = (InputTerminalDescriptor)wanted;
                        
                        // Created once per input terminal and not cleared between walks. When a
                        // terminal has several branches, each later walk therefore also classifies
                        // the features gathered by earlier walks from the same terminal.
                        ArrayList features = new ArrayList();
                        
                        // remember the first input ID as clock source ID
                        
                        if(wanted.getInputIds().length > 0) {
                            // The first input ID of each input terminal, and below of each output
                            // terminal reached, is collected once as a clock source ID for the
                            // clock chain search that follows.
                            final int id = wanted.getInputIds()[0];
                            if(!inputClocks.contains(id)) inputClocks.add(id);
                        } // if
                        
                        final DescriptorEntry entry = (DescriptorEntry)unitMap.get(new Integer(wanted.getUnitId()));
                        
                        System.out.println("==================================");
                        
                        OutputTerminalDescriptor outputFound = null;

                        // Set whenever a walk consumes one of several branches. Another walk from
                        // the same input terminal then runs and takes the next branch, because the
                        // consumed value was removed from the node.
                        boolean again = false;
                        
                        do {
                            again = false;
                            outputFound = null;
                            
                            System.out.println(entry.getName());
                            
                            DescriptorEntry aEntry = entry;
                            
                            // follow the value chain
                            
                            Integer[] values;
                            
                            // Follows edges until a node has no next value. Every feature unit
                            // visited adds its controls, so a path through two feature units
                            // collects both sets.
                            do {
                                
                                values = aEntry.getValues();
                                if(values.length > 0) {
                                    if(values.length > 1) {
                                        
                                        System.out.println("This entry has more than 1 next entry, consuming one!");

                                        // removeFirstValue changes the shared node permanently. A
                                        // later input terminal whose path passes this node sees
                                        // only the branches that are left.
                                        aEntry = (DescriptorEntry)unitMap.get(aEntry.removeFirstValue());
                                        again = true;
                                        
                                    } else {
                                        System.out.println("This entry has exactly 1 next entry!");
                                        // With exactly one next value, the edge is followed
                                        // without being removed, so it stays available for every
                                        // later walk.
                                        aEntry = (DescriptorEntry)unitMap.get(values[0]);
                                    }
                                    
                                    System.out.println(aEntry.getName());
                                    
                                    if(aEntry.getDescriptor() instanceof FeatureUnitDescriptor) {
                                        features.addAll(((FeatureUnitDescriptor)aEntry.getDescriptor()).getFeatures());
                                    }
                                    
                                } else {
                                    System.out.println("This entry does not refer to a next entry.");
                                }
                            } while(values.length > 0);

                            // now check outcome to allocate features
                            
                            System.out.println("******************************");
                            
                            // Only a walk that ends at an output terminal counts as a complete
                            // path. Its first input ID is collected as a clock ID, like that of
                            // the input terminal.
                            if(aEntry.getDescriptor() instanceof OutputTerminalDescriptor) {
                                final OutputTerminalDescriptor ott = (OutputTerminalDescriptor)aEntry.getDescriptor();
                                outputFound = ott;
                                
                                if(ott.getInputIds().length > 0) {
                                    final int id = ott.getInputIds()[0];
                                    if(!inputClocks.contains(id)) inputClocks.add(id);
                                } // if
                            }
                            
                            // A path without feature units leaves no trace in the maps. With
                            // features and no output terminal, they go to other. A streaming input
                            // with a non-streaming output means play, a non-streaming input with a
                            // streaming output means record, and anything else falls back to
                            // other.
                            if(features.size() > 0) {
                                
                                if(outputFound == null) { // dead end
                                    System.out.println("Dead end found, assigning feature controls to other.");
                                    for(Iterator iterator2 = features.iterator(); iterator2.hasNext();) {
                                        FeatureControl fCtl = (FeatureControl)iterator2.next();
                                        System.out.println("Other control name=" + fCtl.getName() + ",unit ID=" + fCtl.getUnitId());
                                        otherControls.put(fCtl.getPacked(), fCtl);
                                    } // for
                                } else { // streaming destination found?
                                    if(wantedInput.isStreamingTerminal() && !outputFound.isStreamingTerminal()) {
                                        System.out.println("Play feature controls found.");
                                        for(Iterator iterator2 = features.iterator(); iterator2.hasNext();) {
                                            FeatureControl fCtl = (FeatureControl)iterator2.next();
                                            System.out.println("Play control name=" + fCtl.getName() + ",unit ID=" + fCtl.getUnitId());
                                            playControls.put(fCtl.getPacked(), fCtl);
                                        } // for
                                    } else if(!wantedInput.isStreamingTerminal() && outputFound.isStreamingTerminal()) {
                                        System.out.println("Record feature controls found.");
                                        for(Iterator iterator2 = features.iterator(); iterator2.hasNext();) {
                                            FeatureControl fCtl = (FeatureControl)iterator2.next();
                                            System.out.println("Record control name=" + fCtl.getName() + ",unit ID=" + fCtl.getUnitId());
                                            recordControls.put(fCtl.getPacked(), fCtl);
                                        } // for
                                    } else {
                                        System.out.println("No clear roles found, assigning feature controls to other.");
                                        for(Iterator iterator2 = features.iterator(); iterator2.hasNext();) {
                                            FeatureControl fCtl = (FeatureControl)iterator2.next();
                                            System.out.println("Other control name=" + fCtl.getName() + ",unit ID=" + fCtl.getUnitId());
                                            otherControls.put(fCtl.getPacked(), fCtl);
                                        } // for
                                    } // if
                                } // if
                            } // if(features...
                        } while(again);
                    } // for
                    
                    // now remove all play and record units from other map
                    
                    for(Iterator iterator = playControls.keySet().iterator(); iterator.hasNext();) {
                        // A feature control reached by several paths can land in other from one
                        // walk and in play or record from another. These removals let play and
                        // record win over other for the same packed key.
                        otherControls.remove(iterator.next());
                    }
                    
                    for(Iterator iterator = recordControls.keySet().iterator(); iterator.hasNext();) {
                        otherControls.remove(iterator.next());
                    }
                    
                    // Maps each clock ID to a list of chains. Each chain is a DescriptorList whose
                    // first element is the unit with that clock ID, followed by the elements
                    // pushed while following its input IDs.
                    clockChains = new HashMap();
                    
                    // now generate the clock chains linked to the single clock sources
                    
                    for(Iterator iterator = inputClocks.iterator(); iterator.hasNext();) {
                        
                        final int id = ((Integer)iterator.next()).intValue();
                        
                        if(id < 0) continue;
                        
                        // all chains starting at this clock source
                        
                        ArrayList chains = new ArrayList();
                        
                        // start element to identify the tree
                        
                        DescriptorList startCtlDescriptors = new DescriptorList(id);
                        
                        ControlDescriptor elementStart = null;
                        
                        // find the root to start from and add it to new chains list
                        
                        for(Iterator iterator2 = prepareList.iterator(); iterator2.hasNext();) {
                            // The start is the first control descriptor whose clock ID equals the
                            // collected ID. If none has it, that ID gets no entry in clockChains
                            // at all.
                            final ControlDescriptor ctlD = (ControlDescriptor)iterator2.next();
                            if(ctlD.getClockId() == id) {
                                elementStart = ctlD;
                                break;
                            } // if
                        } // for
                        
                        if(elementStart != null) {
                            System.out.println("Clock source ID=" + id + " start element found!");
                            startCtlDescriptors.push(elementStart);
                            chains.add(startCtlDescriptors);
                            clockChains.put(id, chains);
                        } else continue;
                        
                        // now loop through all chains and expand them
                        
                        boolean matchingComplete = false;
                        
                        int loop = 0;
                        
                        // Repeats whole passes over all chains until every chain's top element has
                        // type 10 or 100 passes have run. Chains appended during a pass are
                        // visited in that same pass, because the loop re-reads chains.size().
                        do {
                            matchingComplete = true;
 
                            for(int i = 0; i < chains.size(); i++) {
                                DescriptorList chain = (DescriptorList)chains.get(i);
                                
                                // peek looks at the most recently pushed element, so each pass
                                // extends a chain from its current end.
                                ControlDescriptor startElem = chain.peek();
                                
                                // type 10 ends a chain
                                
                                if(startElem.getType() == 10) continue;
                                
                                // Any chain still open forces another pass. A chain whose top has
                                // no input IDs, or whose next ID matches no descriptor, gets
                                // nothing pushed and stays open, so it keeps the loop running
                                // until the 100-pass limit.
                                matchingComplete = false;
                                
                                int[] srcs = startElem.getInputIds();

                                // make a copy of the chain
                                
                                DescriptorList changeModuleIds = chain.copy();
    
                                // add next item to all complete connection stacks
    
                                for(int j = 0; j < srcs.length; j++) {
                                    System.out.println("Next required clock source ID=" + srcs[j]);
                                    
                                    // follow the chain
                                    
                                    DescriptorList moduleIds;
                                    
                                    // The first input ID extends the existing chain, the last one
                                    // extends the snapshot taken before any push, and each middle
                                    // one extends a fresh copy of that snapshot. Each new chain is
                                    // appended to the list. Example: a top element with inputs 5,
                                    // 6 and 7 leaves three chains with the same prefix, ending in
                                    // the units for 5, 6 and 7.
                                    if(j == 0) moduleIds = chain;
                                    else {
                                        if(j == srcs.length - 1) { // last
                                            moduleIds = changeModuleIds;
                                            chains.add(changeModuleIds);
                                        } else {
                                            moduleIds = changeModuleIds.copy();
                                            chains.add(moduleIds);
                                        }
                                    }; // if
                                    
                                    // Only the first descriptor with the wanted clock ID is
                                    // pushed, in the same way the start element was chosen.
                                    for(Iterator iterator2 = prepareList.iterator(); iterator2.hasNext();) {
                                        final ControlDescriptor ctlD = (ControlDescriptor)iterator2.next();
                                        if(ctlD.getClockId() == srcs[j]) {

                                            moduleIds.push(ctlD);
                                            
                                            break;
                                        } // if
                                    } // for                                    
                                } // for
                            }; // for
                            
                            loop++;
                        } while(!matchingComplete && loop < 100);
                        // loop reaches 100 only when the limit stopped the search with chains
                        // still open. The chains built so far stay in clockChains either way.
                        if(loop == 100) System.err.println("Maxloop reached while parsing clock entities --> something is wrong!");
                    } // for
                    
                    System.out.println("Clock entity chain overview:");
                    System.out.println("############################");
                    
                    for(Iterator iterator = clockChains.keySet().iterator(); iterator.hasNext();) {
                        Integer i = (Integer)iterator.next();
                        System.out.println("Clock source ID: " + i);
                        System.out.println("$$$$$$$$$$$$$$$$");
                        for(Iterator iterator2 = ((ArrayList)clockChains.get(i)).iterator(); iterator2.hasNext();) {
                            DescriptorList list = (DescriptorList)iterator2.next();
                            System.out.println("Next chain:");
                            System.out.println("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                            // Logging only. rewind resets each list's read position, so next
                            // returns its elements from the start and then null.
                            list.rewind();
                            while(true) {
                                ControlDescriptor extracted = list.next();
                                if(extracted == null) break;
                                extracted.print();
                            }; // while
                            System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                        } // for
                    } // for
                    
                    System.out.println("############################");
                    
                    // now process the streaming information
                    
                    playConfigs = new ArrayList();
                    // Like the control maps, fresh lists are created on each sound card probe.
                    recordConfigs = new ArrayList();
                    
                    // the variables we need to collect
                    
                    short newInterface = (short)-1;
                    // These locals hold the fields of the current alternate setting while the
                    // streaming descriptors are scanned in stored order. A request is emitted only
                    // when the next interface descriptor, or the end of the list, closes the
                    // setting.
                    short newAlternative = (short)-1;
                    boolean isInput = false;
                    short subframeSize = (short)-1;
                    short bitResolution = (short)-1;
                    short numChannels = (short)-1;
                    int[] samplingFrequencies = null;
                    
                    short endpointAddress = (short)-1;
                    int maxPacketSize = -1;
                    
                    boolean endpointShortPacket = false;
                    boolean samplingFrequencyControlRequired = false;
                    
                    // Becomes true only when a class-specific endpoint descriptor has been seen
                    // for the current alternate setting. A setting without one produces no
                    // request.
                    boolean interfaceStarted = false;
                    
                    // Only the first qualifying configuration's streaming descriptors are read, in
                    // the order ConfigDescriptor stored them.
                    for(Iterator iterator = d.getAudioStreamingInterfaces().iterator(); iterator.hasNext();) {
                        Descriptor descriptor = (Descriptor)iterator.next();
                        
                        if(descriptor instanceof InterfaceDescriptor) { // new interface
                            
                            InterfaceDescriptor id = (InterfaceDescriptor)descriptor;
                            System.out.println("New streaming interface - try to flush previous!");
                            
                            // check if it is necessary to flush a previous one
                            
                            if(interfaceStarted) {
                                
                                // Flushes the previous alternate setting with the values gathered
                                // for it. Format and direction values are not reset afterwards, so
                                // a setting that lacks its own descriptors inherits those of the
                                // setting before it.
                                StreamingRequest newRequest = new StreamingRequest(
                                        isInput,
                                        newInterface,
                                        newAlternative,
                                        subframeSize,
                                        bitResolution,
                                        numChannels,
                                        samplingFrequencies,
                                        endpointAddress,
                                        maxPacketSize,
                                        endpointShortPacket,
                                        samplingFrequencyControlRequired, null);
                                
                                newRequest.printSummary();
                                
                                // Only the endpoint address is reset, so the next setting takes
                                // its own first endpoint instead of treating it as an extra one.
                                endpointAddress = (short)-1;
                                
                                if(isInput) {
                                    System.out.println("Add new record stream config!");
                                    recordConfigs.add(newRequest);
                                } else {
                                    System.out.println("Add new play stream config!");
                                    playConfigs.add(newRequest);
                                } // if
                                
                            } // if
                            
                            newInterface = id.getInterfaceNumber();
                            newAlternative = id.getAlternateSetting();
                            // Cleared so the new setting is emitted only after its own class
                            // endpoint descriptor.
                            interfaceStarted = false;
                            
                        } else if(descriptor instanceof StreamInterfaceDescriptor) {
                            System.out.println("AS Interface descriptor found");
                            StreamInterfaceDescriptor sid =
                                (StreamInterfaceDescriptor)descriptor;
                            
                            final short terminalId = sid.getTerminalId();
                            
                            // identify endpoint direction
                            
                            isInput = false;
                            
                            // The terminal linked to the streaming interface decides the
                            // direction. If that ID belongs to an output terminal, the config is
                            // filed as record; every other case, including no match, is filed as
                            // play.
                            for(Iterator iterator2 = prepareList.iterator(); iterator2.hasNext();) {
                                ControlDescriptor d1 = (ControlDescriptor)iterator2.next();
                                if(d1.getUnitId() == terminalId) {
                                    if(d1 instanceof OutputTerminalDescriptor) {
                                        isInput = true;
                                    }
                                }
                            } // for
                            
                        } else if(descriptor instanceof StreamFormatDescriptor) {
                            System.out.println("AS Format type descriptor found");
                            StreamFormatDescriptor sfd = (StreamFormatDescriptor)descriptor;
                            // The subframe size is stored in bits, so a 3-byte subframe becomes
                            // 24. A frequency count of 0 marks a continuous range, which
                            // ratesInRange maps onto the fixed rate table; otherwise the discrete
                            // list is taken as given.
                            subframeSize = (short)(sfd.getSubframeSize() * 8);
                            bitResolution = sfd.getBitResolution();
                            numChannels = sfd.getNumChannels();
                            if(sfd.getSamplingFrequencyCount() == 0) {
                                samplingFrequencies = ratesInRange(sfd.getLowestSamplingFrequency(),
                                sfd.getHighestSamplingFrequency());
                            } else samplingFrequencies = sfd.getSamplingFrequencies();
                        } else if(descriptor instanceof EndpointDescriptor) {
                            System.out.println("Endpoint descriptor found");
                            EndpointDescriptor ed = (EndpointDescriptor)descriptor;
                            // we only want just one endpoint (the first discovered!)
                            if(endpointAddress == -1) {
                                // Only the first endpoint of each setting is kept, together with
                                // its max packet size. Later endpoints are logged and ignored.
                                endpointAddress = ed.getEndpointAddress();
                                maxPacketSize = ed.getMaxPacketSize();
                            } else {
                                System.out.println("Ignoring additional endpoint descriptor (synch endpoint).");
                            } // if
                        } else if(descriptor instanceof StreamEndpointDescriptor) {
                            System.out.println(
                                    "AS Endpoint descriptor found, attributes field=" +
                                    ((StreamEndpointDescriptor)descriptor).getAttributes());
                            // Bit 7 of the attributes decides the short packet flag: clear sets
                            // it, set clears it. Bit 0 sets samplingFrequencyControlRequired.
                            // Example: attributes 0x01 give true and true, and 0x81 give false and
                            // true.
                            if((((StreamEndpointDescriptor)descriptor).getAttributes() & 0x80) == 0)
                                endpointShortPacket = true;
                            else endpointShortPacket = false;
                            samplingFrequencyControlRequired =
                                (((StreamEndpointDescriptor)descriptor).getAttributes() & 0x01) != 0;
                            
                            interfaceStarted = true;
                            
                        } else {
                            System.out.println("Ignoring unknown descriptor " + descriptor);
                        } // if
                    } // for
                    
                    // flush the last detected interface
                    
                    if(interfaceStarted) {
                        
                        // The loop flushes only on the next interface descriptor, so the last
                        // setting is emitted here. Unlike the flush inside the loop, the endpoint
                        // address is not reset, because the scan is over.
                        StreamingRequest newRequest = new StreamingRequest(
                                isInput,
                                newInterface,
                                newAlternative,
                                subframeSize,
                                bitResolution,
                                numChannels,
                                samplingFrequencies,
                                endpointAddress,
                                maxPacketSize,
                                endpointShortPacket,
                                samplingFrequencyControlRequired, null);
                        
                        newRequest.printSummary();
                        
                        if(isInput) {
                            System.out.println("Add new record stream config!");
                            recordConfigs.add(newRequest);
                        } else {
                            System.out.println("Add new play stream config!");
                            playConfigs.add(newRequest);
                        } // if
                    } // if(interfaceStarted)
                    
                    // remember all detected interfaces
                    
                    ArrayList interfaceIdList = new ArrayList();
                    // Interface numbers from the non-audio, audio control and audio streaming
                    // parts are collected in that order. Each interface descriptor adds its
                    // number, so an interface with several alternate settings appears once per
                    // setting.
                    for(Iterator iterator = d.getOtherInterfaces().iterator(); iterator.hasNext();) {
                        Descriptor descriptor = (Descriptor)iterator.next();
                        if(descriptor instanceof InterfaceDescriptor) {
                            interfaceIdList.add(new Integer(((InterfaceDescriptor)descriptor).
                                    getInterfaceNumber()));
                        } // if
                    } // for
                    
                    for(Iterator iterator = d.getAudioControlInterfaces().iterator(); iterator.hasNext();) {
                        Descriptor descriptor = (Descriptor)iterator.next();
                        if(descriptor instanceof InterfaceDescriptor) {
                            interfaceIdList.add(new Integer(((InterfaceDescriptor)descriptor).
                                    getInterfaceNumber()));
                        } // if
                    } // for
                    
                    for(Iterator iterator = d.getAudioStreamingInterfaces().iterator(); iterator.hasNext();) {
                        Descriptor descriptor = (Descriptor)iterator.next();
                        if(descriptor instanceof InterfaceDescriptor) {
                            interfaceIdList.add(new Integer(((InterfaceDescriptor)descriptor).
                                    getInterfaceNumber()));
                        } // if
                    } // for
                    
                    // Quirks are applied after every map and list has been built, because they
                    // clear or extend those finished results.
                    interfaceIds = (Integer[])interfaceIdList.toArray(new Integer[0]);
                   
                    /**
                     * Now apply quirks, if necessary.
                     */
                    
                    applyQuirks(deviceDescriptor.getVendorId(),
                    deviceDescriptor.getProductId(),
                    recordConfigs, playConfigs);
                } else {
                    System.out.println("No audio control and streaming info found, this device is not a sound card!");
                }
            } else {
                System.out.println("Device class=" + deviceDescriptor.getDeviceClass() + ", subclass=" +
                deviceDescriptor.getDeviceSubClass() + ", protocol=" + deviceDescriptor.getDeviceProtocol());
                System.out.println("This device is probably not a sound card!");
            }
            
            // True only means the device descriptor was read and parsing finished; isSoundCard
            // tells whether usable audio data was found.
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    } // probe 
    
    /**
     * Read the current settings of the given control from the device<p>
     * 
     * @param control the control entity to read
     * @return    true on success, false otherwise
     */
    
    public final boolean readControl(FeatureControl control)
    {
        
        // ret starts true and is cleared by any failed transfer. A failed transfer still stores a
        // fallback value, so the control is always given a value.
        boolean ret = true;
        
        System.out.println("Selector: " + control.getSelector());
        
        // Only selector values 1 and 7 (one-byte reply) and 2 (two-byte replies for current,
        // minimum, maximum and resolution) are handled. Any other value is only logged and still
        // returns true.
        switch(control.getSelector()) {
        // Both selectors read a single byte with GET_CUR and no minimum, maximum or resolution.
        // The byte is stored as a signed value, so a reply of 0xFF gives -1 and 0x01 gives 1.
        case 1:
        case 7: {
            
            // Request type 161 is 0xA1, the standard USB encoding for a device-to-host class
            // request addressed to an interface. Example: selector 2, channel 1, unit 5 and
            // interface 0 give value 0x0201 and index 0x0500.
            final byte[] buf = new byte[1];
            
            // The wValue field packs the selector into the high byte and the channel into the low
            // byte. The wIndex field packs the unit ID into the high byte and the interface into
            // the low byte. Both are masked to 8 bits, so higher bits are lost.
            int status = usbLibrary.syncControlTransfer(
                (short)161, // requestType
            (short)129, // requestId: GET_CUR
            (control.getSelector() << 8) & 0xff00 | (control.getChannel()) & 0x00ff, // value
            (control.getUnitId() << 8) & 0xff00 | control.getInterfaceNumber() & 0x00ff, // index
            buf, // bytes
            1, // size
            500); // timeout
            if(status < 0) {
                ret = false;
                System.out.println("Synchronous control transfer problem, status=" + status);
                control.setCurrent(0); // let's set it to something useful
            } else
                control.setCurrent(buf[0]);
            
            break;
        } // case
        // Reads four 16-bit values in turn (GET_CUR, GET_MIN, GET_MAX, GET_RES), reusing one
        // two-byte buffer. Each failing request gets its own fallback value, and the remaining
        // requests still run.
        case 2: {
            
            final byte[] buf = new byte[2];
            
            // get the current state
            
            int status = usbLibrary.syncControlTransfer(
                (short)161, // requestType
            (short)129, // requestId: GET_CUR
            (control.getSelector() << 8) & 0xff00 | (control.getChannel()) & 0x00ff, // value
            (control.getUnitId() << 8) & 0xff00 | control.getInterfaceNumber() & 0x00ff, // index
            buf, // bytes
            2, // size
            500); // timeout
            
            if(status < 0) {
                System.out.println("Synchronous control transfer problem, status=" + status);
                control.setCurrent(0); // let's set it to something useful
                ret = false;
            } else {
                // The reply is little-endian, with buf[0] as the low byte. Values above 32767
                // become their negative two's complement value: 0xFF00 gives 32512 - 32768 = -256,
                // and 0x8000 gives -32768.
                final int x = (buf[1] << 8) & 0xff00 | buf[0] & 0x00ff;
                control.setCurrent(x > 32767 ? (x & 0x00007fff) - 32768 : x);
            } // if
            
            // get the minimum state
            
            status = usbLibrary.syncControlTransfer(
                (short)161, // requestType
            (short)130, // requestId: GET_MIN
            (control.getSelector() << 8) & 0xff00 | (control.getChannel()) & 0x00ff, // value
            (control.getUnitId() << 8) & 0xff00 | control.getInterfaceNumber() & 0x00ff, // index
            buf, // bytes
            2, // size
            500); // timeout
            
            // The fallbacks cover the full signed 16-bit range: minimum -32768, maximum 32767,
            // current 0 and resolution 1.
            if(status < 0) {
                ret = false;
                System.out.println("Synchronous control transfer problem, status=" + status);
                control.setMinimum(-32768); // let's set it to something useful
            } else {
                final int x = (buf[1] << 8) & 0xff00 | buf[0] & 0x00ff;
                control.setMinimum(x > 32767 ? (x & 0x00007fff) - 32768 : x);
            } // if
            
            // get the maximum state
            
            status = usbLibrary.syncControlTransfer(
                (short)161, // requestType
            (short)131, // requestId: GET_MAX
            (control.getSelector() << 8) & 0xff00 | (control.getChannel()) & 0x00ff, // value
            (control.getUnitId() << 8) & 0xff00 | control.getInterfaceNumber() & 0x00ff, // index
            buf, // bytes
            2, // size
            500); // timeout
            
            if(status < 0) {
                ret = false;
                System.out.println("Synchronous control transfer problem, status=" + status);
                control.setMaximum(32767); // let's set it to something useful
            } else {
                final int x = (buf[1] << 8) & 0xff00 | buf[0] & 0x00ff;
                control.setMaximum(x > 32767 ? (x & 0x00007fff) - 32768 : x);
            } // if
            
            // get the resolution state
            
            status = usbLibrary.syncControlTransfer(
                (short)161, // requestType
            (short)132, // requestId: GET_RES
            (control.getSelector() << 8) & 0xff00 | (control.getChannel()) & 0x00ff, // value
            (control.getUnitId() << 8) & 0xff00 | control.getInterfaceNumber() & 0x00ff, // index
            buf, // bytes
            2, // size
            500); // timeout
            
            if(status < 0) {
                ret = false;
                System.out.println("Synchronous control transfer problem, status=" + status);
                control.setResolution(1); // let's set it to something useful
            } else {
                final int x = (buf[1] << 8) & 0xff00 | buf[0] & 0x00ff;
                // Resolution only drops bit 15 and does not subtract, so 0x8000 gives 0 and 0x8001
                // gives 1, unlike the signed conversion of the other three values.
                control.setResolution(x > 32767 ? (x & 0x00007fff) : x);
            } // if
            
            break;
        } // case
        // Other selectors send no request, leave the control untouched and still return true.
        default:
            System.out.println("Unsupported control!");
            break;
        } // switch
        
        control.print();
        
        return ret;
        
    } // readControl
    
    /**
     *  Get the device speed<p>
     * 
     * @return    the deviceSpeed value
     */
    
    public final int getDeviceSpeed()
    {
        return deviceSpeed;
    } // getDeviceSpeed
    
    /**
     *  Get the configurationValue<p>
     * 
     * @return    the configurationValue value
     */
    
    public final short getConfigurationValue()
    {
        return configurationValue;
    } // getConfigurationValue
    
    /**
     *  Return the descriptors via ArrayList - array of byte[] arrays<p>
     * 
     * @return    the descriptors array list
     */
    
    public final ArrayList getDescriptors()
    {
        // Returns the live log, not a copy. It holds one byte array per logged read, in read
        // order, across all probe calls on this instance, and may contain null entries.
        return descriptorLog;
    } // getDescriptors
    
    /**
     * Return the dictionary with the feature record controls<p>
     * 
     * @return recordControls map
     */
    
    public final HashMap getRecordControls()
    {
        // Null until a probe finds a sound card. The returned map is the object this class fills,
        // so caller changes show in later reads. Keys are FeatureControl.getPacked values.
        return recordControls;
    } // getRecordControls()
    
    /**
     * Return the dictionary with the feature play controls<p>
     * 
     * @return playControls map
     */
    
    public final HashMap getPlayControls()
    {
        // The same rules as for the record map apply.
        return playControls;
    } // getPlayControls()
    
    /**
     * Return the dictionary with the feature other controls<p>
     * 
     * @return otherControls map
     */
    
    public final HashMap getOtherControls()
    {
        // Holds only controls that are in neither the play nor the record map, unless applyQuirks
        // emptied all three.
        return otherControls;
    } // getOtherControls()
    
    /**
     * Return the settings for the streaming playback interfaces/alternate settings<p>
     * 
     * @return playConfigs list
     */
    
    public final ArrayList getPlayConfigs()
    {
        // Null until a probe finds a sound card. For the three product IDs replaced in
        // applyQuirks, this list is empty.
        return playConfigs;
    } // getPlayConfigs()
    
    /**
     * Return the settings for the streaming recording interfaces/alternate settings<p>
     * 
     * @return recordConfigs list
     */
    
    public final ArrayList getRecordConfigs()
    {
        // Entries follow the order of the streaming descriptors, with quirk entries appended or
        // the whole list replaced, as applyQuirks decides.
        return recordConfigs;
    } // getRecordConfigs()
    
    /**
     * Return the detected interface IDs<p>
     * 
     * @return        the ID array
     */
    
    public final Integer[] getInterfaceIds()
    {
        // May contain repeated numbers, one per alternate setting. Null until a probe finds a
        // sound card.
        return interfaceIds;
    } // getInterfaceIds
    
    /**
     * Returns the manufacturer name<p>
     * 
     * @return the String from the device descriptor, an empty String if no descriptor was read
     */
    
    public final String getManufacturer()
    {
        // Reads string slot 0. The empty string is returned only when no device descriptor exists,
        // which holds before any probe and after a probe that could not read one.
        return deviceDescriptor == null ? "" :
        deviceDescriptor.getString((short)0);
    } // getManufacturer
    
    /**
     * Returns the product name<p>
     * 
     * @return the String from the device descriptor, an empty String if no descriptor was read
     */
    
    public final String getProduct()
    {
        return deviceDescriptor == null ? "" :
        deviceDescriptor.getString((short)1);
    } // getProduct
    
    /**
     * Returns the serial number<p>
     * 
     * @return the String from the device descriptor, an empty String if no descriptor was read
     */
    
    public final String getSerialNumber()
    {
        // Reads string slot 2, the same value applyQuirks uses to build the identifier block.
        return deviceDescriptor == null ? "" :
        deviceDescriptor.getString((short)2);
    } // getSerialNumber
    
    /**
     * Returns the identifier block built during probing for some devices<p>
     * 
     * @return the identifying byte sequence; null if none was built
     */
    
    public final byte[] getIdentifierBlock()
    {
        // Non-null only after probing one of the two devices handled at the end of applyQuirks
        // with a non-empty serial, and reset to null at the start of every probe. The array itself
        // is returned, not a copy.
        return identifierBlock;
    } // getIdentifierBlock

} // DeviceProbe
