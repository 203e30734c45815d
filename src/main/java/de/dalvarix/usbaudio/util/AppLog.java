package de.dalvarix.usbaudio.util;

import java.util.ArrayList;

/**
 * at the momemnt, this is just a static container for logging output. The
 * most recent lines are kept and also printed to System.out.
 */
public final class AppLog {
	/**
	 * Lazy creation without synchronization, so it is meant for one thread.
	 */
	private static AppLog INSTANCE = null;

	private static int MAX_ENTRIES = 500;

	private final ArrayList entries = new ArrayList(MAX_ENTRIES);

	private AppLog() {

	}

	public static AppLog getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new AppLog();
		}
		return INSTANCE;
	}

	private void log(final String msg) {
		// The check runs before adding, so the list can hold MAX_ENTRIES + 1 lines.
		if (entries.size() > MAX_ENTRIES) {
			entries.remove(0);
		}
		entries.add(msg);
		System.out.println(msg);
	}

	public final void info(final String msg) {
		log("I:" + msg);
	}

	public final void clear() {
		entries.clear();
	}

	public final void warn(final String msg) {
		log("W:" + msg);
	}

	public final void error(final String msg) {
		log("E:" + msg);
	}

	/**
	 * @return the current log messages as array
	 */
	public final String[] getLines() {
		// An array of MAX_ENTRIES is passed; when it is big enough toArray fills it, and the slot
		// right after the last entry is set to null.
		final String[] result = new String[MAX_ENTRIES];
		return (String[]) entries.toArray(result);
	}
}
