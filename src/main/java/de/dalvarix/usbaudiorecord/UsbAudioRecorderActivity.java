/*
 * Activity that lists the attached USB devices, lets the user pick one, and then pages through
 * record settings, record controls, other controls and streaming. Picking a card goes through
 * SoundCardItemClickListener, which requests USB permission with permissionIntent.
 * UsbPermissionReceiver then opens and probes the card and posts the results to the handlers wired
 * up in onCreate. The package-private fields are shared with those helper classes, which read and
 * write them directly. onDestroy tears things down in the same order as the click listener: stop
 * the loop, release the native device if busy, close the connection, then unregister the receiver.
 */
package de.dalvarix.usbaudiorecord;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.ui.AbstractUsbAudioTesterActivity;
import de.dalvarix.usbaudio.ui.HighlightArrayAdapter;
import de.dalvarix.usbaudio.ui.UsbDeviceId;
import de.dalvarix.usbaudio.util.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * a USB Audio recording activity
 * */
public class UsbAudioRecorderActivity extends AbstractUsbAudioTesterActivity {
	/**
	 * Five labels, indexed 0..4 by the what field of AmplitudeHandler messages.
	 */
	TextView[] amplitudeViews;

	/**
	 * Written by FileStatusHandler when it receives String messages.
	 */
	TextView fileStatusView;

	/**
	 * Registered in onCreate and unregistered in onDestroy. It must stay registered between those
	 * calls so permission results are delivered.
	 */
	private UsbPermissionReceiver usbReceiver;

	/**
	 * Passed to closeExisting when the click listener or onDestroy shuts the device down.
	 */
	int deviceNumber;

	/**
	 * Used here to list the attached devices, by the click listener to request permission, and by
	 * the receiver to open the granted device.
	 */
	UsbManager usbManager;

	/* the open connection whose file descriptor the device uses; closed with the device */
	UsbDeviceConnection connection;

	/**
	 * The system broadcasts the permission result with this intent; its action matches the filter
	 * the receiver is registered under.
	 */
	PendingIntent permissionIntent;

	/**
	 * Each page has a left and a right button, wired to the previous-page and next-page listeners.
	 */
	Button chooseSoundCardLeftButton;
	Button chooseSoundCardRightButton;
	Button chooseRecordSettingsLeftButton;
	Button chooseRecordSettingsRightButton;
	Button configureRecordControlsLeftButton;
	Button configureRecordControlsRightButton;
	Button configureOtherControlsLeftButton;
	Button configureOtherControlsRightButton;
	Button streamLeftButton;
	Button streamRightButton;

	/**
	 * SoundCardItemClickListener calls the three clear helpers when a new card is chosen; onCreate
	 * sets the same fields directly.
	 */
	static void clearCurrentSettings(final UsbAudioRecorderActivity activity) {
		activity.selectedConfig = null;
	}

	static void clearStreaming(final UsbAudioRecorderActivity activity) {
		activity.deviceOpen = false;
	}

	static void clearRecording(final UsbAudioRecorderActivity activity) {
		activity.recording = false;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The status handler is passed as the receiver's error handler and the data handler as its
		// identifier handler.
		usbReceiver = new UsbPermissionReceiver(this, outputHandler, sourceHandler,
				featureHandler, primaryStatusHandler, secondaryStatusHandler, statusHandler, configListHandler,
				descriptorsByDevice, speedByDevice, dataHandler);
		
		// The intent carries only the action. The system adds the device and grant extras when it
		// delivers the result.
		permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
				UsbPermissionReceiver.ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(
				UsbPermissionReceiver.ACTION_USB_PERMISSION);
		// Registered before any list click can request permission, so no result broadcast is
		// missed.
		registerReceiver(usbReceiver, filter);

		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		// Must be assigned before sourceHandler.setLayout and featureHandler.setLayout further
		// down, which both receive it.
		device = new NativeInterface();
		final PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen is off. It is only created
		// here; nothing in this method acquires it.
		wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"Stay awake during recording");
		setContentView(R.layout.small_main);


		// find the viewFlipper
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		
		// this listview shows all USB devices
		soundCardListView = (ListView) findViewById(R.id.listViewSoundCardList);
		
		// make a list of the available USB devices - need to keep track of their
		// VID and PID.
		devices = new ArrayList();
		// List positions become deviceId in the click listener, so the order here decides the key
		// under which openSoundCard stores descriptors and speed.
		final Iterator<UsbDevice> it = usbManager.getDeviceList().values()
				.iterator();
		System.out.println("Iterate over devices...");
		UsbDevice dev;
		while (it.hasNext()) {
			dev = it.next();
			System.out.println("Device name=" + dev.getDeviceName());
			System.out.println("Device vid=" + dev.getVendorId());
			System.out.println("Device pid=" + dev.getProductId());
			if (dev != null) {
				devices.add(new UsbDeviceId(dev.getDeviceName(), dev.getVendorId(),
						dev.getProductId(), false));
			}
		}
		// With nothing attached, a single placeholder entry keeps the list from being empty. It
		// has vendor and product 0 and the last flag set to true.
		if (devices.size() == 0) {
			// add a dummy device for UI demo purposes
			devices.add(new UsbDeviceId("Dummy card (demo mode)", 0, 0, true));
		}
		// The same adapter object serves as listAdapter; the click listener calls setHighlighted
		// on it.
		highlightAdapter = new HighlightArrayAdapter(this, devices);
		listAdapter = highlightAdapter;
		soundCardListView.setAdapter(listAdapter);
		soundCardListView.setOnItemClickListener(soundCardClickListener);

		// Every page shares the same two listener objects, created by the field initializers after
		// this method.
		chooseSoundCardLeftButton = (Button) findViewById(R.id.buttonChooseSoundCardLeft);
		chooseSoundCardLeftButton.setOnClickListener(previousPageListener);
		chooseSoundCardRightButton = (Button) findViewById(R.id.buttonChooseSoundCardRight);
		chooseSoundCardRightButton.setOnClickListener(nextPageListener);

		feedbackButton = (Button) findViewById(R.id.buttonFeedback);
		feedbackButton.setOnClickListener(feedbackListener);

		primaryStatusLabel = (TextView) findViewById(R.id.textViewChooseSoundCardManufacturer);
		secondaryStatusLabel = (TextView) findViewById(R.id.textViewChooseSoundCardProduct);

		aboutButton = (Button) findViewById(R.id.buttonInfo);
		aboutButton.setOnClickListener(aboutListener);

		chooseRecordSettingsLeftButton = (Button) findViewById(R.id.buttonChooseRecordSettingsLeft);
		chooseRecordSettingsLeftButton.setOnClickListener(previousPageListener);
		chooseRecordSettingsRightButton = (Button) findViewById(R.id.buttonChooseRecordSettingsRight);
		chooseRecordSettingsRightButton.setOnClickListener(nextPageListener);

		configureRecordControlsLeftButton = (Button) findViewById(R.id.buttonConfigureRecordControlsLeft);
		configureRecordControlsLeftButton.setOnClickListener(previousPageListener);
		configureRecordControlsRightButton = (Button) findViewById(R.id.buttonConfigureRecordControlsRight);
		configureRecordControlsRightButton.setOnClickListener(nextPageListener);

		configureOtherControlsLeftButton = (Button) findViewById(R.id.buttonConfigureOtherControlsLeft);
		configureOtherControlsLeftButton.setOnClickListener(previousPageListener);
		configureOtherControlsRightButton = (Button) findViewById(R.id.buttonConfigureOtherControlsRight);
		configureOtherControlsRightButton.setOnClickListener(nextPageListener);

		streamLeftButton = (Button) findViewById(R.id.buttonStreamLeft);
		streamLeftButton.setOnClickListener(previousPageListener);
		streamRightButton = (Button) findViewById(R.id.buttonStreamRight);
		streamRightButton.setOnClickListener(nextPageListener);

		recordButton = (Button) findViewById(R.id.buttonStreamRecord);
		recordButton.setOnClickListener(startRecordWakeLockListener);

		stopButton = (Button) findViewById(R.id.buttonStreamStop);
		stopButton.setOnClickListener(stopLoopListener);

		controlLayout = (LinearLayout) findViewById(R.id.linearLayoutConfigureRecordControlsList);
		featureLayout = (LinearLayout) findViewById(R.id.linearLayoutConfigureOtherControlsList);
		// The record-controls layout goes to sourceHandler and the other-controls layout to
		// featureHandler. These match the record and other handlers the receiver was given.
		sourceHandler.setLayout(controlLayout, device);
		featureHandler.setLayout(featureLayout, device);
		recordGroup = (RadioGroup) findViewById(R.id.RadioGroupChooseRecordSettingsList);
		recordGroup.setOnCheckedChangeListener(configChangedListener);

		recordConfigs = new ArrayList();

		// The array size of 5 is the bound that AmplitudeHandler checks against.
		amplitudeViews = new TextView[5];
		amplitudeViews[0] = (TextView) findViewById(R.id.textViewShowAmplitude0);
		amplitudeViews[1] = (TextView) findViewById(R.id.textViewShowAmplitude1);
		amplitudeViews[2] = (TextView) findViewById(R.id.textViewShowAmplitude2);
		amplitudeViews[3] = (TextView) findViewById(R.id.textViewShowAmplitude3);
		amplitudeViews[4] = (TextView) findViewById(R.id.textViewShowAmplitude4);

		fileStatusView = (TextView) findViewById(R.id.textViewFileStatus);

		bufferCountDecrementButton = (Button) findViewById(R.id.PipelineSizeMinus);
		bufferCountDecrementButton.setOnClickListener(bufferCountDecrementListener);
		bufferCountIncrementButton = (Button) findViewById(R.id.PipelineSizePlus);
		bufferCountIncrementButton.setOnClickListener(bufferCountIncrementListener);
		bufferCountLabel = (TextView) findViewById(R.id.PipelineSizeView);

		isoPacketDecrementButton = (Button) findViewById(R.id.IsoPacketsMinus);
		isoPacketDecrementButton.setOnClickListener(isoPacketDecrementListener);
		isoPacketIncrementButton = (Button) findViewById(R.id.IsoPacketsPlus);
		isoPacketIncrementButton.setOnClickListener(isoPacketIncrementListener);
		isoPacketLabel = (TextView) findViewById(R.id.IsoPacketsView);

		// This is the state the clear helpers restore. The native device is also marked not busy,
		// so onDestroy skips the native shutdown until a card is set up.
		selectedConfig = null;
		deviceOpen = false;
		recording = false;
		device.setBusy(false);
		// Starting values are 32 and 4; the empty messages make the label handlers display them.
		bufferCount = 32;
		isoPacketCount = 4;
		bufferCountLabelHandler.sendEmptyMessage(0);
		isoPacketLabelHandler.sendEmptyMessage(0);

		// Recordings go to a recordings folder under the external storage root.
		filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + "recordings";

		// Clears the shared singleton log, so each newly created activity starts with an empty
		// log.
		final AppLog log = AppLog.getInstance();
		log.clear();
		// Created last, after the views they write to have been looked up. They touch those views
		// only when a message arrives.
		amplitudeHandler = new AmplitudeHandler(this);
		fileStatusHandler = new FileStatusHandler(this);
	}
	
	/**
	 * Field initializers run while the activity is constructed, before onCreate. The listeners
	 * keep only the reference and read the fields when clicked.
	 */
	protected View.OnClickListener nextPageListener = new NextPageClickListener(this);
	protected View.OnClickListener previousPageListener = new PreviousPageClickListener(this);	
	
	AdapterView.OnItemClickListener soundCardClickListener = new SoundCardItemClickListener(this);
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("====>ON DESTROY<====");
		final Message msg = loopStopHandler.obtainMessage();
		msg.obj = null;
		// sendMessage queues the stop, unlike dispatchMessage in the click listener, so the stop
		// is handled after the device below has already been shut down.
		loopStopHandler.sendMessage(msg);
		if (device.isBusy()) {
			device.releaseInterface(0);
			device.closeExisting(deviceNumber);
			device.destroyDeviceList();
			device.exit();
		}
		// Closed after the native close, because the native layer used its file descriptor. Unlike
		// the click listener, this leaves the field set.
		if (connection != null) {
			connection.close();
		}
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(usbReceiver);
	}
}
