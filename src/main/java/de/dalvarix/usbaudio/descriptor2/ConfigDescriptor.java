/*
 * Splits a raw USB configuration descriptor block into typed descriptor objects and files them
 * into four lists according to the interface each one follows. The constructor reads the 9-byte
 * configuration header, then walks the remaining bytes one length-prefixed descriptor at a time.
 * It first dispatches on the generic descriptor type, then re-parses descriptors that follow an
 * interface with the class-specific parser picked by that interface's class and subclass. Two
 * values carry across iterations: the most recent interface descriptor, which decides where later
 * descriptors go, and the audio class release from the audio control header, which is passed to
 * most later audio parsers.
 */
package de.dalvarix.usbaudio.descriptor2;

import de.dalvarix.usbaudio.descriptor.Descriptor;
import de.dalvarix.usbaudio.descriptor.audio.control.AudioControlHeaderDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.control.ClockMultiplierDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.control.ClockSelectorDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.control.ClockSourceDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.control.ExtensionUnitDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.control.FeatureUnitDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.control.InputTerminalDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.control.MixerUnitDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.control.OutputTerminalDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.control.SelectorUnitDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.stream.StreamEndpointDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.stream.StreamFormatDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.stream.StreamInterfaceDescriptor;

import java.util.ArrayList;

/**
 * Each list keeps its entries in the order they occur in the raw block, with an interface
 * descriptor followed by the descriptors filed after it.
 */
public final class ConfigDescriptor extends Descriptor {
    
    /** The length of the record. */
    private final short length;
    
    /** The descriptor type. */
    private final short descriptorType;
    
    /** The total length. */
    private final int totalLength;
    
    /** The number interfaces. */
    private final short numInterfaces;
    
    /** The configuration value. */
    private final short configurationValue;
    
    /** The configuration index. */
    private final short configurationIndex;
    
    /** The attributes. */
    private final short attributes;
    
    /** The max power. */
    private final short maxPower;
    
    /** The name. */
    private String name;
    
    /** The audio control interfaces. */
    private final ArrayList  audioControlInterfaces;
    
    /** The audio streaming interfaces. */
    private final ArrayList  audioStreamingInterfaces;
    
    /** The midi streaming interfaces. */
    private final ArrayList  midiStreamingInterfaces;
    
    /** The other interfaces. */
    private final ArrayList  otherInterfaces;
    
    
    /**
     * Instantiates a new config descriptor.
     * 
     * @param raw the raw
     * @param includeNonAudioInterfaces whether interfaces of non-audio classes are parsed as well
     */
    public ConfigDescriptor(byte[] raw, boolean includeNonAudioInterfaces){
        // The first nine bytes are the fixed configuration header, so raw must hold at least nine
        // bytes or these reads throw ArrayIndexOutOfBoundsException.
        this.length=(short)(raw[0]&0xff);
        this.descriptorType=(short)(raw[1]&0xff);
        // wTotalLength is little-endian, and masking with 0xff undoes byte sign extension:
        // raw[2]=0x64 and raw[3]=0x01 give 0x0164 = 356.
        this.totalLength=((raw[3]<<8)&0xff00)|(raw[2]&0xff);
        // A mismatch is only logged; parsing goes on, bounded by the smaller of the two lengths.
        if(this.totalLength!=raw.length){
            System.out.println("!!!!!!!!!!!! Configuration descriptor length mismatch !!!!!!!!!!!!");
            System.out.println("Received " + raw.length + " bytes but should have received " + this.totalLength + " bytes!");
        }
        this.numInterfaces=(short)(raw[4]&0xff);
        this.configurationValue=(short)(raw[5]&0xff);
        this.configurationIndex=(short)(raw[6]&0xff);
        this.attributes=(short)(raw[7]&0xff);
        this.maxPower=(short)(raw[8]&0xff);
        // Nothing in this class sets the name after this.
        this.name="";
        
        System.out.println("This configuration has " + this.numInterfaces + " interfaces.");
        
        // The lists are raw ArrayLists holding mixed Descriptor subtypes.
        this.audioControlInterfaces = new ArrayList();
        this.audioStreamingInterfaces = new ArrayList();
        this.midiStreamingInterfaces = new ArrayList();
        this.otherInterfaces = new ArrayList();
        
        // The walk stops at whichever length is smaller: with totalLength 356 but only 300 bytes
        // received, parsing ends at offset 300.
        int totLength = this.totalLength;
        if(raw.length<totLength){
            totLength=raw.length;
        }
        
        // Holds the last interface descriptor seen, whatever its class, and decides where each
        // following non-interface descriptor is filed until the next interface descriptor replaces
        // it; it is null before the first interface.
        InterfaceDescriptor currentAudioInterface = null;

        // Release read from the audio control header; descriptors parsed before any header get 0.
        int cdVersion = 0;
        
        // Sub-descriptors start right after the 9-byte configuration header.
        int cofs = 9;
        int clen = 0;
        byte ctype = 0;
        while(cofs<totLength){
            // clen is the step taken at the end of the iteration; every branch leaves it equal to
            // the current descriptor's length.
            clen = raw[cofs]&0xff;
            // Extract length and descriptor type of current descriptor
            int cdlen = raw[cofs];
            cdlen&=0xff;
            // A length under 2 cannot hold the length and type bytes and would stall the offset,
            // and a length past the bound would overread. For example, at offset 350 with a bound
            // of 356, a length of 9 is rejected and the rest of the block is dropped.
            if(cdlen<2 || cdlen>totLength-cofs){
                System.out.println("Stopping to parse this config because descriptor length " + cdlen + " at offset " + cofs + " is invalid!");
                break;
            }
            int cdtype = raw[cofs+1];
            cdtype&=0xff;
            // copy the current descriptor
            byte cd[]=new byte[cdlen];
            // Each parser gets its own copy, so its offsets count from the descriptor's first
            // byte.
            System.arraycopy(raw, cofs, cd, 0, cd.length);
            // Instantiate
            Descriptor desc = null;
            // First-pass dispatch by generic type: 4 interface, 5 endpoint, 11 interface
            // association; anything else, including class-specific types, is kept raw for now.
            switch(cdtype){
                case 4 : {
                    desc = new InterfaceDescriptor(cd);
                } break;
                case 5 : {
                    desc = new EndpointDescriptor(cd);
                } break;
                case 11 : {
                    desc = new InterfaceAssociationDescriptor(cd);
                } break;
                default : {
                    desc = new UnknownDescriptor(cd);
                } break;
            }
            
            // Interface association descriptors are only logged; they go into no list and leave
            // the current interface unchanged.
            if(desc instanceof InterfaceAssociationDescriptor){
                System.out.println("Found interface association descriptor, just FYI.");
                InterfaceAssociationDescriptor ifassociationdesc = (InterfaceAssociationDescriptor) desc;
                // The last associated interface is first plus count minus one, e.g. first 2 with
                // count 3 covers interfaces 2 to 4.
                System.out.println("Interfaces from nr. " + ifassociationdesc.getFirstInterface() + " to nr. " + (ifassociationdesc.getFirstInterface()+ifassociationdesc.getInterfaceCount()-1) + " are associated to one function.");
                System.out.println("Function class is: " + ifassociationdesc.getFunctionClass());
                System.out.println("Function subclass is: " + ifassociationdesc.getFunctionSubclass());
            } else
            if(desc instanceof InterfaceDescriptor){
                // Every interface descriptor becomes the current one, even when it is then filed
                // as other.
                currentAudioInterface = (InterfaceDescriptor) desc;
                currentAudioInterface.print();
                // Class 1 is audio; with includeNonAudioInterfaces set, interfaces of any class
                // are sorted by subclass alone, so a non-audio interface with subclass 1, 2 or 3
                // lands in an audio list.
                if(currentAudioInterface.getInterfaceClass() == 1 || includeNonAudioInterfaces){
                    if(currentAudioInterface.getInterfaceSubclass()==1){
                        // Audio control interface
                        System.out.println("Found new audio control interface descriptor!");
                        this.audioControlInterfaces.add(currentAudioInterface);
                    } else 
                    if(currentAudioInterface.getInterfaceSubclass()==2){
                        /* Audio streaming interface */
                        System.out.println("Found new audio streaming interface descriptor!");
                        this.audioStreamingInterfaces.add(currentAudioInterface);
                    } else 
                    if(currentAudioInterface.getInterfaceSubclass()==3){
                        /* MidiStreaming interface */
                        System.out.println("Found new midi streaming interface descriptor!");
                        this.midiStreamingInterfaces.add(currentAudioInterface);
                    } else {
                        // The descriptors that follow this interface also end up in
                        // otherInterfaces.
                        System.out.println("Skipping audio interface with subclass: " + currentAudioInterface.getInterfaceSubclass());
                        // Throw into others as I can't handle this
                        this.otherInterfaces.add(desc);
                    }
                } else {
                    System.out.println("Skipping non-audio interface");
                    this.otherInterfaces.add(desc);
                }
            } else {
                // Descriptors before the first interface descriptor cannot be attributed to any
                // interface.
                if(currentAudioInterface==null){
                    // Skip
                    System.err.println("Skipping unexpected descriptor: " + desc);
                    desc.print();
                    this.otherInterfaces.add(desc);
                } else {
                    // Uses the same class test as the interface itself, so each descriptor follows
                    // its interface into the same list.
                    if(currentAudioInterface.getInterfaceClass() == 1 || includeNonAudioInterfaces){
                        if(currentAudioInterface.getInterfaceSubclass()==1){
                            // Cool, audio control
                            System.out.println("Parsing audio control descriptor:");
                            // FeatureUnitDescriptor also needs the number of the owning interface.
                            short currentInterface = currentAudioInterface.getInterfaceNumber();
                            clen = raw[cofs];
                            clen &= 0xff;
                            ctype = raw[cofs+1];
                            ctype&=0xff;
                            int csubtype = raw[cofs+2];
                            csubtype&=0xff;
                            cd=new byte[clen];
                            System.arraycopy(raw, cofs, cd, 0, cd.length);
                            // Instantiate 
                            desc = null;
                            // Second pass re-parses the same bytes; type 36 is the class-specific
                            // interface type, and its subtype picks the terminal, unit or clock
                            // parser.
                            switch(ctype){
                                case 5 : {
                                    desc = new EndpointDescriptor(cd);
                                } break;
                                case 36 : {
                                    switch(csubtype){
                                        case 1 : {
                                            desc = new AudioControlHeaderDescriptor(cd);
                                        } break;
                                        case 2 : {
                                            desc = new InputTerminalDescriptor(cd, cdVersion);
                                        } break;
                                        case 3 : {
                                            desc = new OutputTerminalDescriptor(cd, cdVersion);
                                        } break;
                                        case 4 : {
                                            desc = new MixerUnitDescriptor(cd, cdVersion);
                                        } break;
                                        case 5 : {
                                            desc = new SelectorUnitDescriptor(cd, cdVersion);
                                        } break;
                                        case 6 : {
                                            desc = new FeatureUnitDescriptor(cd, currentInterface, cdVersion);
                                        } break;
                                        case 8 : {
                                            desc = new ExtensionUnitDescriptor(cd, cdVersion);
                                        } break;
                                        case 10 : {
                                            desc = new ClockSourceDescriptor(cd);
                                        } break;
                                        case 11 : {
                                            desc = new ClockSelectorDescriptor(cd);
                                        } break;
                                        case 12 : {
                                            desc = new ClockMultiplierDescriptor(cd);
                                        } break;
                                        default : {
                                            desc = new UnknownDescriptor(cd);
                                        } break;
                                    }
                                } break;
                                default : {
                                    desc = new UnknownDescriptor(cd);
                                } break;
                            }
                            desc.print();
                            // Only releases 256 (0x0100) and 512 (0x0200) are accepted. On any
                            // other release the constructor returns at once: the header is not
                            // stored, later descriptors are never read, and the lists keep only
                            // what was already added.
                            if(desc instanceof AudioControlHeaderDescriptor){
                                AudioControlHeaderDescriptor headerdesc = (AudioControlHeaderDescriptor) desc;
                                if(headerdesc.getSpecificationRelease() == 256 || headerdesc.getSpecificationRelease() == 512){
                                    cdVersion = headerdesc.getSpecificationRelease();
                                } else {
                                    System.out.println("Stopping to parse this config because release version is not supported!");
                                    return;
                                }
                            }
                            this.audioControlInterfaces.add(desc);
                        } else if(currentAudioInterface.getInterfaceSubclass()==2){
                            // Cool, audio streaming
                            System.out.println("Parsing audio streaming descriptor:");
                            clen = raw[cofs];
                            clen &= 0xff;
                            ctype = raw[cofs+1];
                            ctype&=0xff;
                            int csubtype = raw[cofs+2];
                            csubtype&=0xff;
                            // Byte 3 counts only for format descriptors (type 36, subtype 2).
                            int cformat = raw[cofs+3];
                            cformat&=0xff;
                            cd=new byte[clen];
                            System.arraycopy(raw, cofs, cd, 0, cd.length);
                            // Instantiate 
                            desc = null;
                            // Type 37 is the class-specific endpoint; under type 36, subtype 1 is
                            // the streaming interface header and subtype 2 a format descriptor,
                            // which is parsed only for format type 1.
                            switch(ctype){
                                case 4 : {
                                    desc = new InterfaceDescriptor(cd);
                                } break;
                                case 5 : {
                                    desc = new EndpointDescriptor(cd);
                                } break;
                                case 37 : {
                                    desc = new StreamEndpointDescriptor(cd, cdVersion);
                                } break;
                                case 36 : {
                                    switch(csubtype){
                                        case 1 : {
                                            desc = new StreamInterfaceDescriptor(cd, cdVersion);
                                        } break;
                                        case 2 : {
                                            switch(cformat){
                                                case 1 : {
                                                    desc = new StreamFormatDescriptor(cd, cdVersion);
                                                } break;
                                                default : {
                                                    desc = new UnknownDescriptor(cd);
                                                } break;    
                                            }
                                        } break;
                                        default : {
                                            desc = new UnknownDescriptor(cd);
                                        } break;
                                    }
                                } break;
                                default : {
                                    desc = new UnknownDescriptor(cd);
                                } break;
                            }
                            desc.print();
                            this.audioStreamingInterfaces.add(desc);
                        } else if(currentAudioInterface.getInterfaceSubclass()==3){
                            // MIDI streaming interface
                            System.out.println("Parsing midi streaming descriptor:");
                            // MIDI streaming descriptors are copied and stored unparsed.
                            clen = raw[cofs];
                            clen &= 0xff;
                            cd = new byte[clen];
                            System.arraycopy(raw, cofs, cd, 0, cd.length);
                            // Not parsed, kept as raw data
                            desc = new UnknownDescriptor(cd);
                            desc.print();
                            this.midiStreamingInterfaces.add(desc);
                        } else {
                            // desc is still the first-pass object, an EndpointDescriptor or
                            // UnknownDescriptor.
                            System.out.println("Skipping audio interface with subclass: " + currentAudioInterface.getInterfaceSubclass());
                            // Throw as other
                            desc.print();
                            this.otherInterfaces.add(desc);
                        }
                    } else {
                        System.out.println("Skipping interface with class: " + currentAudioInterface.getInterfaceClass());
                        desc.print();
                        this.otherInterfaces.add(desc);
                    }
                }
            }
            // The length check guarantees a step of at least 2, so the loop always advances.
            cofs += clen;
        }
    }
    
    /**
     * Prints the descriptor.
     * 
     * @see de.dalvarix.usbaudio.descriptor.Descriptor#print()
     */
    @Override
    public final void print(){
        // Prints only the heading and the record length, not the parsed interfaces.
        String s;
        s="Configuration descriptor:\n";
        s+="-------------------------\n";
        s+="Length: " + this.length;
        System.out.println(s);
    }
    
    /**
	 * @return Returns the configuration value.
	 */
	public final short getConfigurationValue() {
		return configurationValue;
	}	
    
	/**
     * @return The result
     */
    public final ArrayList getAudioControlInterfaces() {
        // Returns the live list, not a copy, so changes by the caller affect this object.
        return audioControlInterfaces;
    }

    
    /**
     * @return The result
     */
    public final ArrayList getAudioStreamingInterfaces() {
        return audioStreamingInterfaces;
    }

    
    /**
     * @return The result
     */
    public final ArrayList getOtherInterfaces() {
        // Holds skipped interfaces, their descriptors and any descriptors found before the first
        // interface.
        return otherInterfaces;
    }

}
