/*
 * Holds the shared state of the USB audio tester: the open device, the stream objects, the
 * selected formats and requests, the UI widgets, and one listener or handler instance per control.
 * Listener and handler classes get this activity and read or write its fields directly, so these
 * fields are the single state they share. Start listeners read the request, config, packet and
 * buffer fields to build a stream pipeline, and the stop listener clears them again. Background
 * work reports back by sending messages to the handler fields, which apply the change on the
 * handler's thread.
 */
package de.dalvarix.usbaudio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.dalvarix.usbaudio.control.StreamingRequest;
import de.dalvarix.usbaudio.library.UsbDeviceBase;
import de.dalvarix.usbaudio.stream.pipeline.BulkStream;
import de.dalvarix.usbaudio.stream.pipeline.FileStream;
import de.dalvarix.usbaudio.stream.pipeline.IsochronousStream;
import de.dalvarix.usbaudio.stream.pipeline.PlaybackStream;
import de.dalvarix.usbaudio.stream.pipeline.RecordingStream;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base activity of the USB audio tester.
 * 
 * Provides
 * - the UI state of the tester
 * - listeners and central task communication handlers
 */
public abstract class AbstractUsbAudioTesterActivity extends Activity
{
	
	/**
	 * Stays -1 until a device is selected; then the position of the selected device in the list.
	 */
	public int deviceId = -1;
	/* -1 means the device is closed with close(), otherwise
	 * it is closed as an existing connection with this id */
	protected int existingDeviceId = -1;
	
	/**
	 * The opened device. The start listeners claim interfaces on it, and the stop listener
	 * releases interface 0, closes it, destroys the device list and exits it, in that order.
	 */
	public UsbDeviceBase device;
	
	/**
	 * USB descriptors and bus speed of each sound card,
	 * reported in the feedback mail
	 */
	protected HashMap descriptorsByDevice = new HashMap<>();
	/**
	 * Uses the same keys as descriptorsByDevice. The feedback mail looks up the speed with each
	 * descriptor key, so a key missing here prints as "null".
	 */
	protected HashMap speedByDevice = new HashMap<>();
	
	/**
	 * Cleared by the stop listener together with all armed and running flags below.
	 */
	public boolean deviceOpen;
	
	/**
	 * true, while recording
	 */
	public boolean recording;
	
	/**
	 * true, while playing back
	 */
	protected boolean playing;
	/**
	 * Like playing, reset to false when the device is stopped.
	 */
	protected boolean looping;
	
	/**
	 * The armed and valid flags are only reset here by the stop listener; their other writers are
	 * outside these files.
	 */
	protected boolean recordArmed;
	protected boolean loopArmed;
	protected boolean playValid;

	protected LinearLayout controlLayout;
	protected LinearLayout featureLayout;
	
	/**
	 * Stream objects are replaced on each start; the start listeners chain a source stream to a
	 * sink stream through setStream before calling start.
	 */
	protected RecordingStream recordingStream;
	protected PlaybackStream playbackStream;
	protected FileStream fileStream;
	protected BulkStream bulkStream;
	protected IsochronousStream isochronousStream;
	/**
	 * Source of interface number, endpoint, alt setting, channels, bits, frame size and packet
	 * size for both record listeners.
	 */
	protected StreamingRequest recordRequest;
	public ArrayList<AudioFormatInfo> recordConfigs;
	/**
	 * Order value shown by orderLabel and changed by the order increment and decrement listeners.
	 */
	protected int order;
	protected RadioGroup recordGroup;
	public ArrayList<StreamingRequest> recordRequests;
	public AudioFormatInfo selectedConfig;
	/**
	 * Passed unchanged into every Endpoint that the record and playback listeners build, together
	 * with bufferCount.
	 */
	protected int isoPacketCount;
	protected int bufferCount;
	/**
	 * Counterpart of recordRequest for the playback listener.
	 */
	protected StreamingRequest playbackRequest;
	protected ArrayList<AudioFormatInfo> playbackConfigs;
	/**
	 * Target path handed to the FileStream when recording with the wake lock.
	 */
	protected String filePath;
	/* identifier block handed to the file stream as the WAV extra header */
	protected byte[] identifierBlock;
	/**
	 * Supplies the sample rate for playback, while channels and bits come from playbackRequest;
	 * set to null on stop.
	 */
	protected AudioFormatInfo playbackConfig;
	protected ArrayList<StreamingRequest> playbackRequests;
	protected RadioGroup playbackGroup;
	
	/*
	 * ui elements, held to be able to change the state
	 */
	public ControlViewHandler featureHandler = new ControlViewHandler();
	public ControlViewHandler sourceHandler = new ControlViewHandler();
	/**
	 * Unlike the other two control handlers it is not created here, and the stop listener sends to
	 * it, so it must be assigned before stop is clicked.
	 */
	public ControlViewHandler outputHandler;

	protected Button recordButton;
	protected Button playbackButton;
	protected Button loopButton;
	protected Button stopButton;
	protected Button feedbackButton;
	protected Button aboutButton;
	protected Button recordStartButton;
	protected Button recordWakeLockButton;
	protected Button playbackStartButton;
	protected Button closeButton;
	/**
	 * fileStatusHandler and amplitudeHandler are handed to the file stream when recording to a
	 * file.
	 */
	protected Handler fileStatusHandler;
	protected Handler amplitudeHandler;

	public ViewFlipper flipper;

	protected ListView soundCardListView;
	public ArrayList devices;
	protected ArrayAdapter listAdapter;
	public HighlightArrayAdapter highlightAdapter;

	protected TextView sampleRateLabel;
	protected TextView bufferCountLabel;

	protected Button lowFrequencyButton;
	protected Button highFrequencyButton;
	protected Button orderDecrementButton;
	protected Button orderIncrementButton;

	protected TextView lowFrequencyLabel;
	protected int lowFrequency;
	protected TextView highFrequencyLabel;
	protected int highFrequency;
	protected TextView orderLabel;

	protected Button loopStartButton;
	protected Button loopStopButton;
	protected TextView primaryStatusLabel;
	protected TextView secondaryStatusLabel;
	/* wake lock acquired when recording to a file */
	protected PowerManager.WakeLock wakeLock = null; 
	protected TextView isoPacketLabel;
	protected Button bufferCountDecrementButton;
	protected Button bufferCountIncrementButton;
	protected Button isoPacketDecrementButton;
	protected Button isoPacketIncrementButton;
	
	/**
	 * Receives an empty message with what 0 whenever a radio group that uses
	 * checkedChangeRefresher changes.
	 */
	protected Handler configSelectionHandler = new ConfigSelectionHandler(this);
	
	protected RadioGroup.OnCheckedChangeListener checkedChangeRefresher = new CheckedChangeRefresher(this);
	
	protected RadioGroup.OnCheckedChangeListener configChangedListener = new ConfigChangedListener(this);
	
	/**
	 * The stop listener sends it a message with no payload to reset the config list.
	 */
	public Handler configListHandler = new ConfigListHandler(this);

	/**
	 * Shows a status message via the status handler.
	 * @param message
	 */
	public final void postStatus(String message) {
		// A pooled message is bound to statusHandler and carries the text in obj; queuing it with
		// sendMessage lets a caller on any thread post, while the text is shown when the handler
		// runs on its looper.
		Message m = Message.obtain(statusHandler);
		m.obj = message;
		statusHandler.sendMessage(m);
	}	
	
	protected View.OnClickListener feedbackListener = new FeedbackMailListener(this);

	protected View.OnClickListener aboutListener = new AboutDialogListener(this);

	protected View.OnClickListener stopListener = new StopClickListener(this);

	protected View.OnClickListener startRecordListener = new StartRecordListener(this);
	
	protected View.OnClickListener startRecordWakeLockListener = new StartRecordWakeLockListener(this);
	
	protected View.OnClickListener startPlaybackListener = new StartPlaybackListener(this);

	protected View.OnClickListener startLoopListener = new StartLoopListener(this);

	protected View.OnClickListener stopLoopListener = new StopLoopListener(this);
	
	/**
	 * Handed to every stream that the start listeners build, so each stream in a pipeline reports
	 * to the same handler.
	 */
	public Handler loopStopHandler = new LoopStopHandler(this);

	/**
	 * Declared after postStatus and the listeners, but only read when a message is posted, by
	 * which time field initialisation has finished.
	 */
	protected Handler statusHandler = new ToastHandler(this);

	protected SeekBar.OnSeekBarChangeListener lowFrequencySeekListener = new LowFrequencySeekListener(this);

	protected SeekBar.OnSeekBarChangeListener highFrequencySeekListener = new HighFrequencySeekListener(this);

	protected View.OnClickListener orderDecrementListener = new OrderDecrementListener(this);

	protected View.OnClickListener orderIncrementListener = new OrderIncrementListener(this);

	protected Handler lowFrequencyLabelHandler = new LowFrequencyLabelHandler(this);

	protected Handler highFrequencyLabelHandler = new HighFrequencyLabelHandler(this);

	protected Handler orderLabelHandler = new OrderLabelHandler(this);

	protected Handler primaryStatusHandler = new PrimaryStatusHandler(this);

	protected Handler secondaryStatusHandler = new SecondaryStatusHandler(this);

	protected View.OnClickListener bufferCountDecrementListener = new BufferCountDecrementListener(this);

	protected View.OnClickListener bufferCountIncrementListener = new BufferCountIncrementListener(this);

	protected Handler bufferCountLabelHandler = new BufferCountLabelHandler(this);

	protected View.OnClickListener isoPacketDecrementListener = new IsoPacketDecrementListener(this);

	protected View.OnClickListener isoPacketIncrementListener = new IsoPacketIncrementListener(this);

	protected Handler isoPacketLabelHandler = new IsoPacketLabelHandler(this);
	
	protected Handler dataHandler = new DataHandler(this);

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 1:
				// Get app info
				String app = "USB audio";
				String about = app + " app";
				try {
					// The version is appended only when versionName is non-null; a lookup failure
					// logs the trace and keeps the text without a version.
					String version = this.getPackageManager().getPackageInfo(
							getPackageName(), 0).versionName;
					if (version != null)
						about += " v" + version;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				about += "\n©";
				about += " Sample Studio\n";
				about += "http://www.sample-studio.example/\n";
				about += "Uses libusb (http://www.libusb.org) for USB access";

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Not cancelable, so only the OK button, via DialogCancelListener, closes the
				// dialog.
				builder.setMessage(about).setCancelable(false).setNeutralButton(
						"OK", new DialogCancelListener(this));
				dialog = builder.create();
				break;
		}
		return dialog;

	}
}
