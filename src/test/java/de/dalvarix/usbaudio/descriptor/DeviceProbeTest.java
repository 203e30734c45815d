/*
 * Exercises DeviceProbe against the Robolectric shadow of NativeInterface, which builds its card
 * from stubs/card.txt or from the file named by the usbaudio.card property. Each probe run first
 * writes an edited copy of that file, points the property at it, opens a new interface and calls
 * probe(0); the @After hook clears the property so the next test sees the default card. The last
 * two tests parse unit descriptors straight from byte arrays and read the result from what print
 * writes.
 */
package de.dalvarix.usbaudio.descriptor;

import de.dalvarix.usbaudio.control.FeatureControl;
import de.dalvarix.usbaudio.control.StreamingRequest;
import de.dalvarix.usbaudio.descriptor.audio.control.ExtensionUnitDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.control.FeatureUnitDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.control.MixerUnitDescriptor;
import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.meter.EmuClockSetter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceProbeTest {

	/**
	 * The unedited device line of the default card, used as the prefix that picks the line to
	 * replace; startsWith on the whole line matches only that line.
	 */
	static final String DEVICE = "device 12 01 10 01 00 00 00 40 09 12 01 70 00 01 01 02 03 01";
	/** the card's device descriptor with the vendor specific device class */
	public static final String NOT_AUDIO = "device 12 01 10 01 FF 00 00 40 09 12 01 70 00 01 01 02 03 01";

	/** makes the stand-in card read stubs/card.txt with each line that starts like edits[i] replaced by edits[i + 1] */
	public static void useCard(String... edits) throws IOException {
		// Edits come in pairs, a line prefix and its replacement; every line starting with the
		// prefix is replaced, not only the first, and a prefix that matches nothing fails the test
		// with the prefix as message.
		List<String> lines = Files.readAllLines(new File("stubs/card.txt").toPath());
		for (int i = 0; i < edits.length; i += 2) {
			boolean found = false;
			for (int l = 0; l < lines.size(); l++) {
				if (lines.get(l).startsWith(edits[i])) {
					lines.set(l, edits[i + 1]);
					found = true;
				}
			}
			assertTrue(edits[i], found);
		}
		File card = File.createTempFile("card", ".txt");
		card.deleteOnExit();
		Files.write(card.toPath(), lines);
		// The shadow reads the card file when a NativeInterface is constructed, so this property
		// must be set before the interface is created; interfaces made earlier keep the card they
		// loaded.
		System.setProperty("usbaudio.card", card.getPath());
	}

	@After
	public void defaultCard() {
		System.clearProperty("usbaudio.card");
	}

	/**
	 * Probing must succeed for every edit used here, including a device that is no sound card, so
	 * a true result does not by itself mean a sound card was found.
	 */
	private static DeviceProbe probe(String... edits) throws IOException {
		useCard(edits);
		NativeInterface device = new NativeInterface();
		device.open();
		DeviceProbe probe = new DeviceProbe(device);
		assertTrue(probe.probe(0));
		return probe;
	}

	private static String names(HashMap controls) {
		ArrayList<String> names = new ArrayList<>();
		for (Object control : controls.values()) {
			names.add(((FeatureControl) control).getName());
		}
		names.sort(null);
		return names.toString();
	}

	private static StreamingRequest request(ArrayList requests, int index) {
		return (StreamingRequest) requests.get(index);
	}

	@Test
	public void derivesRequestsAndControlsOfTheCard() throws IOException {
		DeviceProbe probe = probe();
		assertTrue(probe.isSoundCard());
		assertEquals("Dalvarix Labs", probe.getManufacturer());
		assertEquals("Test Audio 2x2", probe.getProduct());
		// The default card has two record alternate settings, 16 bit at 44100 or 48000 Hz and 24
		// bit at 48000 Hz, and one play setting.
		assertEquals(2, probe.getRecordConfigs().size());
		StreamingRequest first = request(probe.getRecordConfigs(), 0);
		assertTrue(first.isRecord());
		assertEquals(1, first.getAltSetting());
		assertEquals(16, first.getBits());
		assertEquals(16, first.getFrameSize());
		assertEquals(2, first.getChannels());
		assertArrayEquals(new int[] { 44100, 48000 }, first.getSampleRates());
		assertEquals(0x81, first.getEndpoint());
		assertEquals(192, first.getMaxPacketSize());
		assertTrue(first.isShortPackets());
		assertTrue(first.isSamplingFreqSet());
		StreamingRequest second = request(probe.getRecordConfigs(), 1);
		assertEquals(2, second.getAltSetting());
		assertEquals(24, second.getBits());
		assertArrayEquals(new int[] { 48000 }, second.getSampleRates());
		assertEquals(1, probe.getPlayConfigs().size());
		assertFalse(request(probe.getPlayConfigs(), 0).isRecord());
		assertEquals("[Mute, Volume]", names(probe.getRecordControls()));
		assertEquals("[]", names(probe.getPlayControls()));
		assertEquals("[Automatic Gain]", names(probe.getOtherControls()));
		assertNull(probe.getIdentifierBlock());
		// the volume's signed 16 bit values as the card reports them
		for (Object control : probe.getRecordControls().values()) {
			FeatureControl volume = (FeatureControl) control;
			if (volume.getName().equals("Volume")) {
				// The range is checked only after readControl fetched it from the card. In 1/256
				// dB steps, as the shadow's tone level treats them, -15360 is -60 dB and 1536 is
				// +6 dB.
				assertTrue(probe.readControl(volume));
				assertEquals(-15360, volume.getMinimum());
				assertEquals(1536, volume.getMaximum());
				assertEquals(0, volume.getCurrent());
			}
		}
	}

	@Test
	public void continuousRangeGivesTheKnownRatesWithin() throws IOException {
		// 22050 to 44100 Hz instead of the list 44100, 48000
		DeviceProbe probe = probe("config 0E 24 02 01 02 02 10 02", "config 0E 24 02 01 02 02 10 00 22 56 00 44 AC 00");
		assertArrayEquals(new int[] { 24000, 32000, 44100 }, request(probe.getRecordConfigs(), 0).getSampleRates());
	}

	@Test
	public void stringsLongerThanTheFirstReadAreReadWhole() throws IOException {
		// 70 characters become 140 bytes of UTF-16LE plus the 2-byte header, 142 in all, so the
		// descriptor is longer than the first read and its length byte exceeds 127.
		String product = "A product name of seventy characters, for a string descriptor of 142 .";
		assertEquals(70, product.length());
		assertEquals(product, probe("string 2", "string 2 " + product).getProduct());
	}

	@Test
	public void deviceThatIsNoAudioDeviceIsNoSoundCard() throws IOException {
		DeviceProbe probe = probe(DEVICE, NOT_AUDIO);
		// The probe still returns true and keeps the raw descriptors, which the activity test's
		// feedback mail relies on.
		assertFalse(probe.isSoundCard());
		assertFalse(probe.getDescriptors().isEmpty());
	}

	@Test
	public void quirksAmendTheParsedConfigs() throws IOException {
		// 2342/520: a 96000 Hz alternate setting in both directions
		DeviceProbe probe = probe(DEVICE, "device 12 01 10 01 00 00 00 40 26 09 08 02 00 01 01 02 03 01");
		assertArrayEquals(new int[] { 96000 }, request(probe.getRecordConfigs(), 2).getSampleRates());
		assertArrayEquals(new int[] { 96000 }, request(probe.getPlayConfigs(), 1).getSampleRates());
		// 1054/16130: four fixed record settings with the clock selector, no controls
		probe = probe(DEVICE, "device 12 01 10 01 00 00 00 40 1E 04 02 3F 00 01 01 02 03 01");
		assertEquals(4, probe.getRecordConfigs().size());
		assertTrue(request(probe.getRecordConfigs(), 3).getRateControl() instanceof EmuClockSetter);
		assertTrue(probe.getPlayConfigs().isEmpty());
		assertTrue(probe.getRecordControls().isEmpty());
		// 1266/46059: the record configs rebuilt with the extended flag, the rest kept
		probe = probe(DEVICE, "device 12 01 10 01 00 00 00 40 F2 04 EB B3 00 01 01 02 03 01");
		// The rebuilt config keeps the 24 bit, 48000 Hz values and endpoint of the card's second
		// record setting; only the extended flag is new.
		StreamingRequest extended = request(probe.getRecordConfigs(), 1);
		assertTrue(extended.isExtended());
		assertEquals(24, extended.getBits());
		assertEquals(0x81, extended.getEndpoint());
		assertArrayEquals(new int[] { 48000 }, extended.getSampleRates());
		// 10714/7: the identifier block from the serial number, 4 byte aligned
		probe = probe(DEVICE, "device 12 01 10 01 00 00 00 40 DA 29 07 00 00 01 01 02 03 01");
		// The block is checked as a 4-byte tag, a length whose low byte at offset 4 is 16, then 16
		// characters from offset 8, the serial text padded with spaces.
		byte[] block = probe.getIdentifierBlock();
		assertEquals("CAL1", new String(block, 0, 4));
		assertEquals(16, block[4]);
		assertEquals("333D01  SN0001  ", new String(block, 8, 16));
	}

	@Test
	public void audioClass2FeatureUnitReadsTwoBitsPerControl() {
		// master channel: mute read-write (bits 0-1), input gain read-only (bits 20-21)
		byte[] data = { 10, 0x24, 6, 2, 1, 0x03, 0x00, 0x10, 0x00, 0 };
		// 0x0200 selects the audio class 2 layout with two bits per control: bit pair k gives
		// selector k + 1, so bits 20-21 are pair 10 and input gain has selector 11.
		ArrayList features = new FeatureUnitDescriptor(data, (short) 0, 0x0200).getFeatures();
		assertEquals(2, features.size());
		assertEquals("Mute", ((FeatureControl) features.get(0)).getName());
		FeatureControl gain = (FeatureControl) features.get(1);
		assertEquals("Input Gain", gain.getName());
		assertEquals(11, gain.getSelector());
	}

	private static String printed(Descriptor descriptor) {
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// print writes to System.out, so the stream is swapped and restored in finally, keeping
		// later output on the console even when print throws.
		System.setOut(new PrintStream(text));
		try {
			descriptor.print();
		} finally {
			System.setOut(out);
		}
		return text.toString();
	}

	@Test
	public void audioClass2UnitsReadTheBytesAfterTheirBitmaps() {
		// extension unit 5 with one source: the controls byte 5, then the string index 7
		String extension = printed(new ExtensionUnitDescriptor(new byte[] { 16, 0x24, 9, 5, 0, 0, 1, 2, 2, 3, 0, 0, 0, 0, 5, 7 }, 0x0200));
		assertTrue(extension.contains("Controls: 5\nExtension string descriptor: 7\n"));
		// mixer unit 6 with two sources: one bitmap byte, then the controls byte and the string index
		String mixer = printed(new MixerUnitDescriptor(new byte[] { 16, 0x24, 4, 6, 2, 1, 2, 2, 3, 0, 0, 0, 0, 0x0F, 1, 9 }, 0x0200));
		assertTrue(mixer.contains("Bitmap mixer controls index 0: 15\nControls: 1\nMixer string descriptor: 9\n"));
	}
}
