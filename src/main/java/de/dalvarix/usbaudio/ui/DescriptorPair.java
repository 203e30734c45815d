package de.dalvarix.usbaudio.ui;

import java.util.ArrayList;

/**
 * Holds a config list and an interface list; the lists are kept by reference.
 */
public final class DescriptorPair {

	private final ArrayList config;
	private final ArrayList interfaces;

	public DescriptorPair(ArrayList config, ArrayList interfaces) {
		this.config = config;
		this.interfaces = interfaces;
	}
	
	public final ArrayList getFirst() {
		return this.config;
	}

	public final ArrayList getSecond() {
		return this.interfaces;
	}

	
}
