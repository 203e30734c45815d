/*
 * Stand-in for the storage part: StatFs reports the real free space of the disk that holds the
 * path (Robolectric's own StatFs reports none for unknown paths).
 */
package de.dalvarix.usbaudio.library;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@Implements(StatFs.class)
public class ShadowDiskStatFs extends ShadowStatFs {

	private File path;

	@Implementation
	@Override
	protected void __constructor__(String path) {
		this.path = new File(path);
	}

	@Implementation
	@Override
	protected int getAvailableBlocks() {
		return (int) (path.getUsableSpace() / BLOCK_SIZE);
	}
}
