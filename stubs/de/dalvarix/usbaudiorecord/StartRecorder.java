/*
 * The start: runs UsbAudioRecorderActivity under Robolectric, the host here, with the stand-in
 * card attached (none with -Dusbaudio.nocard=true, the demo entry), and writes a picture of its
 * first page to target/screen.png. README: mvn -B test -Dtest=StartRecorder
 */
package de.dalvarix.usbaudiorecord;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import de.dalvarix.usbaudio.library.ShadowUsbHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRecorder {

	@Test
	public void start() throws Exception {
		if (!Boolean.getBoolean("usbaudio.nocard")) {
			ShadowUsbHost.attachCard();
		}
		UsbAudioRecorderActivity activity = Robolectric.setupActivity(UsbAudioRecorderActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + file.getAbsolutePath());
	}
}
