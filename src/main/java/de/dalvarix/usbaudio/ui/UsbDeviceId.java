/*
 * Immutable USB device identity whose toString gives a label of zero-padded hex vendor and product
 * ids followed by the name.
 */
package de.dalvarix.usbaudio.ui;

/*
 * name, vendor id and product id of a USB device
 */
public final class UsbDeviceId {
	private final String name;
	private final int vendorId;
	private final int productId;
	private final boolean useLong;
	
	public UsbDeviceId(String name, int vendorId, int productId, boolean useLong) {
		this.name = name;
		this.vendorId = vendorId;
		this.productId = productId;
		this.useLong = useLong;
	}
	
	public final int getVendorId() {
		return vendorId;
	}
	
	public final int getProductId() {
		return productId;
	}
	
	@Override
	public final String toString() {
		StringBuffer s = new StringBuffer();
		s.append("0x");
		StringBuffer vid = new StringBuffer();
		vid.append(Integer.toHexString(vendorId));
		// Pads to at least four hex digits; longer values are kept as they are. Vendor 74, product
		// 4660, name "Card" gives "0x004a:0x1234 Card".
		while (vid.length()<4)
			vid.insert(0,"0");
		s.append(vid.toString());
		s.append(":0x");
		StringBuffer pid = new StringBuffer();
		pid.append(Integer.toHexString(productId));
		while (pid.length() < 4)
			pid.insert(0, "0");
		s.append(pid.toString());
		s.append(" ");
		s.append(name);
		return s.toString();
	}
}
