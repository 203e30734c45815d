/*
 * Drives UsbAudioRecorderActivity through Robolectric against the shadowed card: ShadowUsbHost
 * attaches it and ShadowNativeInterface serves its descriptors, controls and a real-time test
 * tone. The tests tap through the card list, format choice, controls, record and stop, sleeping in
 * real time while packets arrive, then check views, the wake lock, toasts and the WAV files under
 * external storage's recordings folder, which javax.sound.sampled reads back. A card edited with
 * DeviceProbeTest.useCard is dropped after each test by clearing usbaudio.card.
 */
package de.dalvarix.usbaudiorecord;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import de.dalvarix.usbaudio.descriptor.DeviceProbeTest;
import de.dalvarix.usbaudio.library.ShadowNativeInterface;
import de.dalvarix.usbaudio.library.ShadowUsbHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbAudioRecorderActivityTest {

	/**
	 * Kept so a test can drive the activity's lifecycle after start.
	 */
	private ActivityController<UsbAudioRecorderActivity> controller;

	@After
	public void defaultCard() {
		System.clearProperty("usbaudio.card");
	}

	private static void idle() {
		// Handlers post their work to the main looper; idling runs what is queued so the views
		// show the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private UsbAudioRecorderActivity start(boolean attached) {
		// The card must be attached before setup, which already fills the sound card list; without
		// it the list holds only the demo entry.
		if (attached) {
			ShadowUsbHost.attachCard();
		}
		controller = Robolectric.buildActivity(UsbAudioRecorderActivity.class).setup();
		return controller.get();
	}

	/** starts with the card attached and taps it; the host grants the permission */
	private UsbAudioRecorderActivity chooseCard() {
		UsbAudioRecorderActivity activity = start(true);
		shadowOf((ListView) activity.findViewById(R.id.listViewSoundCardList)).performItemClick(0);
		idle();
		return activity;
	}

	private static String text(UsbAudioRecorderActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Shadow.extract gives the shadow behind the activity's own interface, so the test sees
	 * control values and the open flag the activity set.
	 */
	private static ShadowNativeInterface card(UsbAudioRecorderActivity activity) {
		return (ShadowNativeInterface) Shadow.extract(activity.device);
	}

	private static File[] recordings() {
		// listFiles gives null when the folder does not exist, so callers that index the result
		// need a recording to have been written.
		return new File(Environment.getExternalStorageDirectory(), "recordings").listFiles();
	}

	@Test
	public void startListsTheAttachedCardOrTheDemoEntry() {
		ListView list = start(false).findViewById(R.id.listViewSoundCardList);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("0x0000:0x0000 Dummy card (demo mode)", list.getAdapter().getItem(0).toString());
		list = start(true).findViewById(R.id.listViewSoundCardList);
		assertEquals(1, list.getAdapter().getCount());
		// The path text comes from the shadow's fixed bus 1 and address 2.
		assertEquals("0x1209:0x7001 /dev/bus/usb/001/002", list.getAdapter().getItem(0).toString());
	}

	@Test
	public void pageButtonsFlipThePages() {
		UsbAudioRecorderActivity activity = start(true);
		ViewFlipper flipper = activity.findViewById(R.id.viewFlipper);
		activity.findViewById(R.id.buttonChooseSoundCardRight).performClick();
		// Each Right button moves one page on, so two presses reach page 2 and Left goes back to
		// 1.
		activity.findViewById(R.id.buttonChooseRecordSettingsRight).performClick();
		assertEquals(2, flipper.getDisplayedChild());
		activity.findViewById(R.id.buttonConfigureRecordControlsLeft).performClick();
		assertEquals(1, flipper.getDisplayedChild());
	}

	@Test
	public void tappingTheCardShowsItsNamesFormatsAndControls() {
		UsbAudioRecorderActivity activity = chooseCard();
		assertEquals("Dalvarix Labs", text(activity, R.id.textViewChooseSoundCardManufacturer));
		assertEquals("Test Audio 2x2", text(activity, R.id.textViewChooseSoundCardProduct));
		RadioGroup formats = activity.findViewById(R.id.RadioGroupChooseRecordSettingsList);
		// Three formats: 44100 and 48000 Hz from the 16-bit setting and 48000 Hz from the 24-bit
		// one; the first is checked by default, radio ids matching positions.
		assertEquals(3, formats.getChildCount());
		assertEquals("44100 Hz 2 channels 16 bit", ((RadioButton) formats.getChildAt(0)).getText().toString());
		assertEquals("48000 Hz 2 channels 24 bit", ((RadioButton) formats.getChildAt(2)).getText().toString());
		assertEquals(0, formats.getCheckedRadioButtonId());
		LinearLayout record = activity.findViewById(R.id.linearLayoutConfigureRecordControlsList);
		// The record page holds two views for Mute and Volume and the other page one toggle,
		// matching the controls DeviceProbeTest finds for this card.
		assertEquals(2, record.getChildCount());
		LinearLayout other = activity.findViewById(R.id.linearLayoutConfigureOtherControlsList);
		assertEquals(1, other.getChildCount());
		assertEquals("Automatic Gain", ((ToggleButton) other.getChildAt(0)).getText().toString());
	}

	@Test
	public void deviceThatIsNoSoundCardGivesItsMessageAndNoFormats() throws Exception {
		// The edit must come before chooseCard, since the shadow reads the card file when the
		// activity's interface is created.
		DeviceProbeTest.useCard("device", DeviceProbeTest.NOT_AUDIO);
		UsbAudioRecorderActivity activity = chooseCard();
		assertEquals("Device not a sound card? Otherwise please report.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((RadioGroup) activity.findViewById(R.id.RadioGroupChooseRecordSettingsList)).getChildCount());
		assertFalse(activity.findViewById(R.id.buttonStreamRecord).isEnabled());
	}

	@Test
	public void choosingAFormatEnablesRecord() {
		UsbAudioRecorderActivity activity = start(true);
		Button record = activity.findViewById(R.id.buttonStreamRecord);
		assertFalse(record.isEnabled());
		shadowOf((ListView) activity.findViewById(R.id.listViewSoundCardList)).performItemClick(0);
		idle();
		((RadioGroup) activity.findViewById(R.id.RadioGroupChooseRecordSettingsList)).check(2);
		idle();
		assertTrue(record.isEnabled());
		assertEquals("48000 Hz 2 channels 24 bit", activity.selectedConfig.toString());
	}

	@Test
	public void bufferButtonsChangeTheirLabelsWithinBounds() {
		UsbAudioRecorderActivity activity = start(true);
		idle();
		assertEquals("USB buffers=32", text(activity, R.id.PipelineSizeView));
		assertEquals("ISO packets=4", text(activity, R.id.IsoPacketsView));
		// The loops press more often than needed to reach the bounds, so the labels end clamped at
		// 64 and 1, then at 2 and 8.
		for (int i = 0; i < 40; i++) {
			activity.findViewById(R.id.PipelineSizePlus).performClick();
			activity.findViewById(R.id.IsoPacketsMinus).performClick();
		}
		idle();
		assertEquals("USB buffers=64", text(activity, R.id.PipelineSizeView));
		assertEquals("ISO packets=1", text(activity, R.id.IsoPacketsView));
		for (int i = 0; i < 70; i++) {
			activity.findViewById(R.id.PipelineSizeMinus).performClick();
			activity.findViewById(R.id.IsoPacketsPlus).performClick();
		}
		idle();
		assertEquals("USB buffers=2", text(activity, R.id.PipelineSizeView));
		assertEquals("ISO packets=8", text(activity, R.id.IsoPacketsView));
	}

	@Test
	public void recordThenStopWritesTheChosenFormat() throws Exception {
		UsbAudioRecorderActivity activity = chooseCard();
		((RadioGroup) activity.findViewById(R.id.RadioGroupChooseRecordSettingsList)).check(2);
		idle();
		Button record = activity.findViewById(R.id.buttonStreamRecord);
		Button stop = activity.findViewById(R.id.buttonStreamStop);
		record.performClick();
		assertFalse(record.isEnabled());
		assertTrue(stop.isEnabled());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The shadow completes one packet per millisecond of real time, so the recording needs
		// real sleeps to gather data.
		Thread.sleep(2000);
		idle();
		stop.performClick();
		idle();
		assertTrue(record.isEnabled());
		assertFalse(stop.isEnabled());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// the card's tone at half of full scale: its RMS level is 9.03 dB below full scale
		assertEquals("-09.03", text(activity, R.id.textViewShowAmplitude0));
		assertEquals("-09.03", text(activity, R.id.textViewShowAmplitude1));
		File[] files = recordings();
		assertEquals(1, files.length);
		// reported every 100000 bytes: about 0.58 MB in 2 s
		assertTrue(text(activity, R.id.textViewFileStatus).matches(files[0].getPath() + " 0\\.[4-6]MByte"));
		AudioFileFormat wav = AudioSystem.getAudioFileFormat(files[0]);
		AudioFormat format = wav.getFormat();
		assertEquals(48000, format.getSampleRate(), 0);
		assertEquals(2, format.getChannels());
		assertEquals(24, format.getSampleSizeInBits());
		// 44 header bytes and 6 bytes per frame: the file holds no extra block before its data.
		assertEquals((files[0].length() - 44) / 6, wav.getFrameLength());
		// Between 1.5 and 2.5 seconds of frames, allowing for start and stop delays around the 2 s
		// sleep.
		assertTrue(wav.getFrameLength() > 1.5 * 48000 && wav.getFrameLength() < 2.5 * 48000);
	}

	@Test
	public void controlChangedOnTheControlsPageReachesTheCard() throws Exception {
		UsbAudioRecorderActivity activity = chooseCard();
		LinearLayout controls = activity.findViewById(R.id.linearLayoutConfigureRecordControlsList);
		for (int i = 0; i < controls.getChildCount(); i++) {
			// Clicking each toggle on the page sets selector 1 of unit 2, channel 0, to 1 on the
			// card, the selector the shadow's tone treats as mute.
			if (controls.getChildAt(i) instanceof ToggleButton) {
				controls.getChildAt(i).performClick();
			}
		}
		assertEquals(1, card(activity).getControl(2, 1, 0));
		activity.findViewById(R.id.buttonStreamRecord).performClick();
		Thread.sleep(1000);
		activity.findViewById(R.id.buttonStreamStop).performClick();
		idle();
		assertTrue(text(activity, R.id.textViewShowAmplitude0).startsWith("muted"));
	}

	@Test
	public void feedbackMailCarriesTheDescriptorsAndTheLog() throws Exception {
		DeviceProbeTest.useCard("device", DeviceProbeTest.NOT_AUDIO);
		UsbAudioRecorderActivity activity = chooseCard();
		activity.findViewById(R.id.buttonFeedback).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Feedback starts a chooser whose wrapped intent carries the mail text: the device
		// descriptor as a decimal short array and the log, where the error toast's text appears
		// with an E: prefix.
		String mail = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(mail.contains("descriptor1 = new short[]{18, 1, 16, 1, 255, 0, 0, 64, 9, 18, 1, 112, 0, 1, 1, 2, 3, 1};"));
		assertTrue(mail.contains("E:Device not a sound card? Otherwise please report."));
	}

	@Test
	public void infoOpensTheAboutDialogAndOkClosesIt() {
		UsbAudioRecorderActivity activity = start(true);
		activity.findViewById(R.id.buttonInfo).performClick();
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// The neutral button is OK and dismisses the dialog.
		about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(about.isShowing());
	}

	@Test
	public void closingStopsTheRecordingAndClosesTheDevice() throws Exception {
		UsbAudioRecorderActivity activity = chooseCard();
		activity.findViewById(R.id.buttonStreamRecord).performClick();
		Thread.sleep(500);
		// Pausing, stopping and destroying while recording must end the recording, close the
		// device and leave a WAV with readable frames.
		controller.pause().stop().destroy();
		idle();
		assertFalse(activity.recording);
		assertFalse(card(activity).isOpen());
		assertTrue(AudioSystem.getAudioFileFormat(recordings()[0]).getFrameLength() > 0);
	}

	@Test
	public void tappingTheCardWhileRecordingClosesTheRecording() throws Exception {
		UsbAudioRecorderActivity activity = chooseCard();
		activity.findViewById(R.id.buttonStreamRecord).performClick();
		Thread.sleep(500);
		// Tapping the card again mid-recording ends the recording and leaves a readable WAV with
		// frames.
		shadowOf((ListView) activity.findViewById(R.id.listViewSoundCardList)).performItemClick(0);
		idle();
		assertTrue(AudioSystem.getAudioFileFormat(recordings()[0]).getFrameLength() > 0);
	}
}
