/*
 * Builds numbered recording file names in one directory and reports the free space there;
 * ensureDirectory creates the directory when it is missing.
 */
package de.dalvarix.usbaudio.storage;

import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Coordinates file creation for recording
 */
public final class RecordingFiles
{
	private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

	private final String directory;
	private final String prefix;
	private final String extension;
	private int sequence;

	public RecordingFiles(String directory, String prefix, String extension)
	{
		super();
		this.directory = directory;
		this.prefix = prefix;
		this.extension = extension;
	}

	public final boolean ensureDirectory()
	{
		File dir = new File(directory + File.separator);
		return dir.exists() || dir.mkdirs();
	}

	/**
	 * The name is the directory, the prefix, two underscores, the current time as yyyyMMdd_HHmmss,
	 * an underscore, the four-digit sequence and the extension. The counter starts at 0 and rises
	 * on each call, so names made within the same second still differ.
	 */
	public final String nextFileName()
	{
		String sequenceStr = new DecimalFormat("0000").format(sequence);
		String fileName = directory + File.separator + prefix + "__" + TIMESTAMP_FORMAT.format(new Date()) + "_"
						+ sequenceStr + "." + extension;
		sequence++;
		return fileName;
	}

	public final long availableBytes()
	{
		StatFs statFs = new StatFs(directory);
		// The long cast makes the multiplication 64-bit, so large volumes do not overflow an int.
		return statFs.getAvailableBlocks() * ((long) statFs.getBlockSize());
	}
}
