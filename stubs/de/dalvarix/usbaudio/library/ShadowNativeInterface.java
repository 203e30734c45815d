/*
 * Stand-in for the USB sound card behind NativeInterface: the native library usbaudio109 is not
 * part of the project, and no card is attached here. This Robolectric shadow models one USB Audio
 * Class 1.0 card from a text file (stubs/card.txt, or the file named by the system property
 * usbaudio.card): its descriptors and strings, its feature unit controls, the sampling frequency
 * of its endpoints, and isochronous transfers in real time, one packet a millisecond. IN
 * endpoints deliver a test tone whose level follows the card's mute and volume; OUT data is
 * dropped.
 */
package de.dalvarix.usbaudio.library;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@Implements(NativeInterface.class)
public class ShadowNativeInterface {

	/* libusb's pipe error: the card stalls a request it does not know */
	private static final int STALL = -9;

	byte[] device;
	private byte[] config = new byte[0];
	final HashMap<Integer, String> strings = new HashMap<>();
	/* current, minimum, maximum and resolution, keyed by unit << 16 | selector << 8 | channel */
	private final HashMap<Integer, int[]> controls = new HashMap<>();
	/* interface, alternate setting, endpoint, channels, subframe bytes, then the rates */
	private final ArrayList<int[]> alternates = new ArrayList<>();
	private final HashMap<Integer, Integer> altSettings = new HashMap<>();
	private final HashMap<Integer, Integer> rates = new HashMap<>();
	private final HashMap<Integer, Transfer> transfers = new HashMap<>();
	private final HashMap<Integer, Long> endpointBusyUntil = new HashMap<>();
	private int speed;
	private int toneUnit;
	private int toneHz;
	private long packetsDelivered;
	private boolean open;
	private byte[] controlData;
	private int controlStatus;

	private static final class Transfer {
		int endpoint;
		int[] lengths;
		byte[] data;
		long due;
		boolean submitted;
	}

	@Implementation
	protected void __constructor__() {
		load();
	}

	void load() {
		try {
			for (String line : Files.readAllLines(Paths.get(System.getProperty("usbaudio.card", "stubs/card.txt")))) {
				String[] w = line.trim().split("\\s+", 3);
				if (w[0].equals("device")) {
					device = hex(line);
				} else if (w[0].equals("config")) {
					byte[] more = hex(line);
					config = Arrays.copyOf(config, config.length + more.length);
					System.arraycopy(more, 0, config, config.length - more.length, more.length);
				} else if (w[0].equals("string")) {
					strings.put(Integer.parseInt(w[1]), w[2]);
				} else if (w[0].equals("control")) {
					int[] v = Arrays.stream(line.trim().split("\\s+")).skip(1).mapToInt(Integer::parseInt).toArray();
					controls.put(v[0] << 16 | v[1] << 8 | v[2], Arrays.copyOfRange(v, 3, 7));
				} else if (w[0].equals("tone")) {
					toneUnit = Integer.parseInt(w[1]);
					toneHz = Integer.parseInt(w[2]);
				} else if (w[0].equals("speed")) {
					speed = Integer.parseInt(w[1]);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("No sound card data: " + e);
		}
		// the streaming alternate settings, from the interface, format type and endpoint descriptors
		int[] alternate = null;
		for (int o = 0; o < config.length; o += config[o] & 0xff) {
			int type = config[o + 1] & 0xff;
			if (type == 4) {
				alternate = config[o + 6] == 2 ? new int[] { config[o + 2], config[o + 3], -1 } : null;
			} else if (alternate != null && type == 0x24 && config[o + 2] == 2) {
				alternate = Arrays.copyOf(alternate, 5 + config[o + 7]);
				alternate[3] = config[o + 4];
				alternate[4] = config[o + 5];
				for (int i = 5; i < alternate.length; i++) {
					alternate[i] = (int) little(config, o + 8 + 3 * (i - 5), 3, false);
				}
				alternates.add(alternate);
			} else if (alternate != null && type == 5 && alternate[2] == -1) {
				alternate[2] = config[o + 2] & 0xff;
				rates.putIfAbsent(alternate[2], alternate.length > 5 ? alternate[5] : 0);
			}
		}
	}

	private static byte[] hex(String line) {
		String[] w = line.trim().split("\\s+");
		byte[] b = new byte[w.length - 1];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(w[i + 1], 16);
		}
		return b;
	}

	private static long little(byte[] data, int offset, int length, boolean signed) {
		long v = 0;
		for (int i = length - 1; i >= 0; i--) {
			v = v << 8 | (data[offset + i] & 0xff);
		}
		return signed && length < 8 && (v >> (8 * length - 1)) != 0 ? v - (1L << (8 * length)) : v;
	}

	private static void putLittle(byte[] data, int offset, int length, long value) {
		for (int i = 0; i < length; i++) {
			data[offset + i] = (byte) (value >> (8 * i));
		}
	}

	/** the alternate setting in force on the interface of this endpoint, or null */
	private int[] format(int endpoint) {
		for (int[] a : alternates) {
			if (a[2] == endpoint && altSettings.getOrDefault(a[0], 0) == a[1]) {
				return a;
			}
		}
		return null;
	}

	/** one class request; returns the bytes transferred, or STALL */
	private int control(int requestType, int request, int value, int index, byte[] data, int offset, int length) {
		if ((requestType & 0x1f) == 2 && value == 0x0100) {
			// sampling frequency of endpoint index
			int[] format = format(index);
			if (request == 0x81 && format != null) {
				putLittle(data, offset, 3, rates.get(index));
				return length;
			}
			int rate = (int) little(data, offset, 3, false);
			if (request != 0x01 || format == null || Arrays.stream(format, 5, format.length).noneMatch(r -> r == rate)) {
				return STALL;
			}
			rates.put(index, rate);
			return length;
		}
		int[] control = controls.get((index >> 8 & 0xff) << 16 | value & 0xffff);
		if (control == null || !(request == 0x01 || request >= 0x81 && request <= 0x84)) {
			return STALL;
		}
		if (request == 0x01) {
			control[0] = (int) little(data, offset, length, true);
		} else {
			putLittle(data, offset, length, control[request - 0x81]);
		}
		return length;
	}

	/** the current value of a feature unit control */
	public int getControl(int unit, int selector, int channel) {
		return controls.get(unit << 16 | selector << 8 | channel)[0];
	}

	public boolean isOpen() {
		return open;
	}

	private byte[] string(int index) {
		if (index == 0) {
			return new byte[] { 4, 3, 0x09, 0x04 };
		}
		String s = strings.get(index);
		if (s == null) {
			return null;
		}
		byte[] text = s.getBytes(StandardCharsets.UTF_16LE);
		byte[] d = new byte[text.length + 2];
		d[0] = (byte) d.length;
		d[1] = 3;
		System.arraycopy(text, 0, d, 2, text.length);
		return d;
	}

	/* a control transfer gives no more than was asked for */
	private static byte[] cut(byte[] d, int length) {
		return d == null ? null : Arrays.copyOf(d, Math.min(length, d.length));
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static long now() {
		return System.nanoTime() / 1000000;
	}

	/** a completed IN transfer's packets: the tone at the rate in force, in the alternate setting's format */
	private void fill(Transfer t) {
		int[] format = format(t.endpoint);
		int rate = rates.get(t.endpoint);
		int frameSize = format[3] * format[4];
		int[] mute = controls.get(toneUnit << 16 | 1 << 8);
		int[] volume = controls.get(toneUnit << 16 | 2 << 8);
		double amplitude = (mute != null && mute[0] != 0) ? 0 : 0.5 * ((1L << (8 * format[4] - 1)) - 1)
				* (volume == null ? 1 : Math.pow(10, volume[0] / 256.0 / 20));
		int packetSize = t.data.length / t.lengths.length;
		for (int p = 0; p < t.lengths.length; p++, packetsDelivered++) {
			long first = packetsDelivered * rate / 1000;
			int frames = (int) Math.min((packetsDelivered + 1) * rate / 1000 - first, packetSize / frameSize);
			for (int f = 0; f < frames; f++) {
				long sample = Math.round(amplitude * Math.sin(2 * Math.PI * toneHz * (first + f) / rate));
				for (int c = 0; c < format[3]; c++) {
					putLittle(t.data, p * packetSize + f * frameSize + c * format[4], format[4], sample);
				}
			}
			t.lengths[p] = frames * frameSize;
		}
	}

	@Implementation
	protected int init(int logLevel) {
		return 0;
	}

	@Implementation
	protected void destroyDeviceList() {
	}

	@Implementation
	protected int createDeviceList() {
		return 1;
	}

	@Implementation
	protected void closeExisting(int pos) {
		open = false;
	}

	@Implementation
	protected int openExisting(int pos) {
		open = true;
		return 0;
	}

	@Implementation
	protected int setDeviceByPosition(int pos) {
		return 0;
	}

	@Implementation
	protected int open() {
		open = true;
		return 0;
	}

	@Implementation
	protected int claimInterface(int ifNum) {
		return 0;
	}

	@Implementation
	protected int getDeviceAddress() {
		// A fixed address 2 on bus 1, whatever device is asked for; a real host assigns the
		// address when the device is enumerated.
		return 2;
	}

	@Implementation
	protected int getDeviceBusNumber() {
		return 1;
	}

	@Implementation
	protected int getDeviceSpeed() {
		return speed;
	}

	@Implementation
	protected byte[] getDescriptorFlexible(int type, int index, int length) {
		return cut(type == 1 ? device : type == 2 && index == 0 ? config : type == 3 ? string(index) : null, length);
	}

	@Implementation
	protected byte[] getStringDescriptorFlexible(int index, int langId, int length) {
		return cut(string(index), length);
	}

	@Implementation
	protected byte[] getCachedDeviceDescriptor() {
		return device;
	}

	@Implementation
	protected byte[] getCachedConfigurationDescriptor(int i, int key) {
		return i == 0 ? config : null;
	}

	@Implementation
	protected int setConfiguration(int c) {
		return 0;
	}

	@Implementation
	protected int detachKernelDriver(int ifNum) {
		return 0;
	}

	@Implementation
	protected int setAlternateInterface(int ifNum, int alt) {
		altSettings.put(ifNum, alt);
		return 0;
	}

	@Implementation
	protected int releaseInterface(int ifNum) {
		return 0;
	}

	@Implementation
	protected int allocateControlTransferBuffer(int reqLen) {
		return 0;
	}

	/** data holds the 8 setup bytes, then the payload */
	@Implementation
	protected int scheduleControlTransfer(short requestType, short request, int value, int index, int dataSize, byte[] data, int timeout) {
		if (!open) {
			return -4;
		}
		controlData = data;
		controlStatus = control(requestType, request, value, index, data, 8, dataSize) < 0 ? 4 : 0;
		return 0;
	}

	@Implementation
	protected int waitControlTransferComplete(int timeout) {
		return controlStatus == 0 ? 0 : -1;
	}

	@Implementation
	protected int getControlTransferStatus() {
		return controlStatus;
	}

	@Implementation
	protected void finalizeControlTransfer(byte[] buffer) {
		System.arraycopy(controlData, 0, buffer, 0, Math.min(buffer.length, controlData.length));
	}

	@Implementation
	protected int freeControlTransferBuffer() {
		return 0;
	}

	@Implementation
	protected int cancelControlTransfer() {
		return 0;
	}

	/** the 6th argument is the length and the 7th the timeout, as every caller passes them */
	@Implementation
	protected int syncControlTransfer(short requestType, short request, int value, int index, byte[] data, int length, int timeout) {
		return open ? control(requestType, request, value, index, data, 0, length) : -4;
	}

	@Implementation
	protected int getConfiguration() {
		return 1;
	}

	@Implementation
	protected int allocateIsoTransfer(int id, int bytes, int packets) {
		Transfer t = new Transfer();
		t.data = new byte[bytes];
		t.lengths = new int[packets];
		transfers.put(id, t);
		return 0;
	}

	@Implementation
	protected int populateIsoTransfer(int id, byte[] buffer, int[] packetSizes, int endpoint, int timeout) {
		Transfer t = transfers.get(id);
		t.endpoint = endpoint;
		t.lengths = packetSizes.clone();
		return 0;
	}

	@Implementation
	protected int submitIsoTransfer(int id) {
		Transfer t = transfers.get(id);
		if (!open || t == null) {
			return -4;
		}
		// Every packet is timed as one millisecond, whatever getDeviceSpeed reports; on a
		// high-speed bus an isochronous endpoint can be serviced every 125 µs microframe.
		t.due = Math.max(now(), endpointBusyUntil.getOrDefault(t.endpoint, 0L)) + t.lengths.length;
		endpointBusyUntil.put(t.endpoint, t.due);
		t.submitted = true;
		return 0;
	}

	@Implementation
	protected int waitIsoTransferComplete(int id, int timeout) {
		Transfer t = transfers.get(id);
		if (!open || t == null) {
			return -1;
		}
		long left = t.due - now();
		if (t.submitted && left > timeout) {
			sleep(timeout);
			return -1;
		}
		if (t.submitted) {
			sleep(Math.max(0, left));
			t.submitted = false;
			if ((t.endpoint & 0x80) != 0) {
				fill(t);
			}
		}
		return 0;
	}

	@Implementation
	protected int getIsoTransferStatus(int id) {
		Transfer t = transfers.get(id);
		return !open || t == null ? 5 : t.submitted ? 7 : 0;
	}

	@Implementation
	protected int getIsoBufferStatus(int id, int index) {
		// Every packet reports status 0 here, while packets on a real bus can fail one by one.
		return 0;
	}

	@Implementation
	protected int getIsoBufferLength(int id, int index) {
		return transfers.get(id).lengths[index];
	}

	@Implementation
	protected void flushIsoTransfer(int id, byte[] buffer) {
		byte[] data = transfers.get(id).data;
		System.arraycopy(data, 0, buffer, 0, Math.min(buffer.length, data.length));
	}

	@Implementation
	protected int cancelIsoTransfer(int id) {
		transfers.get(id).due = now();
		return 0;
	}

	@Implementation
	protected void freeIsoTransfer(int id) {
		transfers.remove(id);
	}

	@Implementation
	protected void close() {
		open = false;
	}

	@Implementation
	protected void exit() {
		open = false;
	}
}
