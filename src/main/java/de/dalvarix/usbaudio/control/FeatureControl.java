package de.dalvarix.usbaudio.control;

/**
 * Identifies one interface(channel which is a number/position of an interface) and a control
 * identifier(unit descriptor ID + feature descriptor ID).
 */
public final class FeatureControl extends Control
{
	private final String name;

	private int minimum;
	private int maximum;
	private int current;
	private int resolution;
	private final short selector;
	private final short channel;
	private final short unitId;
	private final short interfaceNumber;
	private final boolean readonly;

	/**
	 * Limits and the current value start at zero and are filled in later through the setters.
	 * Selector, channel, unit ID and interface number stay fixed.
	 */
	public FeatureControl(String name, short selector, short channel, short unitId, short interfaceNumber, boolean readonly)
	{
		super();
		this.name = name;
		this.selector = selector;
		this.channel = channel;
		this.unitId = unitId;
		this.interfaceNumber = interfaceNumber;
		this.readonly = readonly;
	}

	public final String getName()
	{
		return name;
	}

	public final void setMinimum(int minimum)
	{
		this.minimum = minimum;
	}

	public final short getSelector()
	{
		return selector;
	}

	public final void setMaximum(int maximum)
	{
		this.maximum = maximum;
	}

	public final short getChannel()
	{
		return channel;
	}

	public final void setResolution(int resolution)
	{
		this.resolution = resolution;
	}

	public final short getUnitId()
	{
		return unitId;
	}

	public final void setCurrent(int current)
	{
		this.current = current;
	}

	/**
	 * Packs selector into bits 16-23, channel into bits 8-15 and unit ID into bits 0-7, each masked
	 * to one byte. Example: selector 1, channel 2, unit ID 3 gives 0x010203.
	 */
	public final int getPacked()
	{
		return (selector << 16 & 0xff0000) | (channel << 8 & 0xff00) | (unitId & 0xff);
	}

	public final short getInterfaceNumber()
	{
		return interfaceNumber;
	}

	public final int getMinimum()
	{
		return minimum;
	}

	public final int getMaximum()
	{
		return maximum;
	}

	public final int getCurrent()
	{
		return current;
	}

	/**
	 * Prints to standard output only. Resolution is kept just for this printout and has no getter.
	 */
	public final void print()
	{
		System.out.println("Control: " + name);
		System.out.println("Minimum: " + minimum);
		System.out.println("Maximum: " + maximum);
		System.out.println("Current: " + current);
		System.out.println("Resolution: " + resolution);
		System.out.println("Readonly: " + readonly);
	}
}
