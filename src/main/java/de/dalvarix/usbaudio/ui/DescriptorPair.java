package de.dalvarix.usbaudio.ui;

import java.util.ArrayList;

/**
 * Holds the record and the playback request lists; the lists are kept by reference.
 */
public final class DescriptorPair {

	private final ArrayList recordRequests;
	private final ArrayList playbackRequests;

	public DescriptorPair(ArrayList recordRequests, ArrayList playbackRequests) {
		this.recordRequests = recordRequests;
		this.playbackRequests = playbackRequests;
	}
	
	public final ArrayList getFirst() {
		return this.recordRequests;
	}

	public final ArrayList getSecond() {
		return this.playbackRequests;
	}

	
}
