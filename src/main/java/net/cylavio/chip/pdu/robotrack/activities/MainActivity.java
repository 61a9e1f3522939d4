/*
 * Drives a remote-control screen that talks to a device over Bluetooth through
 * BluetoothDemoService and hands UI state to MainActivityController. onCreate builds the service
 * and the controller. It then either asks for Bluetooth to be turned on or connects to the saved
 * device, and the answers from the picker and the enable prompt arrive in onActivityResult. The
 * service reports connection states and received bytes through mHandler. On connect, a background
 * thread sends a control packet every deltaTime ms until the link drops, and onStop arms a 60 s
 * timer that stops the service unless onResume cancels it first.
 */
package net.cylavio.chip.pdu.robotrack.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.cylavio.chip.pdu.robotrack.Constants;
import net.cylavio.chip.pdu.robotrack.R;
import net.cylavio.chip.pdu.robotrack.adapters.SettingsAdapter;
import net.cylavio.chip.pdu.robotrack.bluetooth.BluetoothDemoService;
import net.cylavio.chip.pdu.robotrack.gui.MainActivityController;
import net.cylavio.chip.pdu.robotrack.log.LogsManager;

public class MainActivity extends Activity {
	/**
	 * Pause in milliseconds between control packets in the sending loop; 100 gives about ten
	 * packets a second.
	 */
	private int deltaTime = 100;

    /**
	 * Title text view showing the connection state
	 */
	private TextView mTitle;

    /**
     * 60 * 1000 = 60000 ms is how long the activity may stay stopped before the timer task shuts
     * down the Bluetooth service and the accelerometer.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 60 * 1000;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
	/**
	 * Set to true by the timer task when the timeout fires while stopped, and cleared by
	 * stopActivityTransitionTimer.
	 */
	public boolean wasInBackground;

    private boolean theMessageIsNotCompleted = true;
    private byte[] receivedAnswer;
    /**
     * Loop condition of the sending thread. The thread sets it false itself when the link drops
     * and back to true as it exits, so the next connection can loop again.
     */
    private volatile boolean canSendMessage = true;
    /**
     * Keeps a second sending thread from starting when STATE_CONNECTED is reported again; the UI
     * thread sets it and the sending thread clears it at its end.
     */
    private volatile boolean sendingMessagesThreadIsRunning;
    private boolean deviceWasDisconnected;
    private boolean lastGreenState;
    private boolean lastRedState;
    private boolean bitrateError;
    /**
     * bitrate is seconds per received message, measured over the last 100 reads; bitrateSumm and
     * bitrateCount add up the samples so that bitrateMiddleSized is their running mean.
     */
    private float bitrate;
    private float bitrateMiddleSized;
    private float oldBitrateCount, bitrateSumm, bitrateCount, oldSystemTime;

    /**
     * Number of MESSAGE_READ events since the last timestamp, from 0 to 100.
     */
    private int count = 0;
    private SharedPreferences preferences;
    /**
     * Reused packet buffer filled by the sending thread: bytes 0-3 hold coordinates, 4-6
     * accelerometer values, 7 the function bits and 9-11 the potentiometers; byte 8 is not written
     * here and keeps its value.
     */
    private byte[] commandToSend = new byte[12];
    private MainActivityController main;
    private boolean debug = false;
    /**
     * Becomes true 3 s after each connection, so the first packets are held back; a helper thread
     * sets it and the sending thread reads it.
     */
    private volatile boolean canStartSendingMessages = false;
    /**
     * True while a request to turn Bluetooth on is pending, so that onStart does not ask again;
     * cleared when Bluetooth comes on or auto-connect is tried.
     */
    private boolean bluetoothIsON = false;

    // Message types sent from the BluetoothDemoService Handler
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_READ = 2;
    private static final int MESSAGE_WRITE = 3;
    private static final int MESSAGE_DEVICE_ADDRESS = 4;
    private static final int MESSAGE_TOAST = 5;

    // Key names received from the BluetoothDemoService Handler
    public static final String DEVICE_ADDRESS = "device_address";
    public static final String TOAST = "toast";

    // Connection states reported by the BluetoothDemoService Handler
    private static final int STATE_NONE = 0;       // we're doing nothing
    private static final int STATE_LISTEN = 1;     // now listening for incoming connections
    private static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    private static final int STATE_CONNECTED = 3;  // now connected to a remote device
	/**
	 * Member object for the chat services
	 */
	private BluetoothDemoService mChatService = null;

    /**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (debug) Log.d("RPDU", "onCreate");

		// Set up the window layout
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
        preferences = getSharedPreferences("main_settings", Activity.MODE_PRIVATE);

        // The service gets mHandler so that its state changes and received data come back to this
        // activity's message loop; it must exist before the controller, which receives it.
        mChatService = new BluetoothDemoService(this, mHandler);
        main = new MainActivityController(this, preferences, mChatService);

		LogsManager.write(getClass().getSimpleName(),
                StartActivity.canUseLog(),
                "mChatService was created");

        // Allows onStop to arm the background timeout unless a later step, such as a Bluetooth-on
        // request, clears this.
        main.setCanStartActivityTransitionTimer(true);
		// Set up the custom title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		mTitle = (TextView) findViewById(R.id.title_left_text);
		String text = getResources().getString(R.string.app_name);
        text += " 2.2.6";
		mTitle.setText(text);
		// mTitle is reassigned to the right-hand title view, which mHandler then updates with the
		// connection state.
		mTitle = (TextView) findViewById(R.id.title_right_text);
		mTitle.setText(R.string.title_not_connected);

        // With Bluetooth off this asks to turn it on; otherwise it may connect straight away to
        // the saved device.
        tryToConnectToDeviceOrTurnBTOnIfNeeded();
	}

    /**
     * If the adapter is off, marks a turn-on request as pending and blocks the stop timeout so
     * that leaving for the system prompt does not start it. The answer returns as
     * REQUEST_ENABLE_BLUETOOTH. If the adapter is on and auto-connect is set, connects to the
     * saved address. getRemoteDevice throws IllegalArgumentException on a malformed address, and
     * getDefaultAdapter returns null where there is no Bluetooth; both cases are only logged.
     */
    private void tryToConnectToDeviceOrTurnBTOnIfNeeded() {
        try {
			if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
                bluetoothIsON = true;
                main.setCanStartActivityTransitionTimer(false);
                main.turnBTOn();
            } else {
                if (main.getConnectToTheLastDeviceAutomatically()) {
                    bluetoothIsON = false;
                    try {
						BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
								.getRemoteDevice(main.getTargetDeviceAddress());
						// Attempt to connect to the device
						mChatService.connect(device);
						main.changeBTMainPageState();
					}catch (IllegalArgumentException e) {
						LogsManager.write(getClass().getSimpleName(),
                                StartActivity.canUseLog(),
                                e.toString());
					}
                }
            }
		} catch (NullPointerException e) {
			LogsManager.write(getClass().getSimpleName(),
                    StartActivity.canUseLog(),
                    e.toString());
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case MainActivityController.REQUEST_CONNECT_DEVICE:
            // Back from the picker: cancel any timeout armed when this activity stopped, and allow
            // arming again.
            stopActivityTransitionTimer();
            main.setCanStartActivityTransitionTimer(true);
			// When BluetoothDialogActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
                // Compares the saved address before and after storing the picked one. It
                // reconnects when the address changed, or when it is the same but the service is
                // not connected, so picking the current device again does not drop a live link.
                String oldAddress = main.getTargetDeviceAddress();
                main.uploadConnectedDeviceAddressAndName(data.getExtras()
						.getString(BluetoothDialogActivity.EXTRA_DEVICE_ADDRESS));
				String newAddress = main.getTargetDeviceAddress();
				boolean canReconnect = true;
				if (oldAddress.equals(newAddress)) {
					canReconnect = false;
					if (mChatService.getState() != STATE_CONNECTED) {
						canReconnect = true;
					}
				}
				if (canReconnect){
					// Get the BluetoothDevice object
					BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
							.getRemoteDevice(main.getTargetDeviceAddress());
					// Attempt to connect to the device
					mChatService.connect(device);
				}

                main.changeBTMainPageState();
				main.activateOrDeactivateFavoriteStar();
			}
			break;
		case MainActivityController.REQUEST_ENABLE_BLUETOOTH:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
                // The pending turn-on request is over.
                bluetoothIsON = false;
				// Bluetooth is now enabled

				LogsManager.write(getClass().getSimpleName(),
                        StartActivity.canUseLog(),
                        "Bluetooth is ready now");

                main.changeBTMainPageState();

                if (main.getConnectToTheLastDeviceAutomatically()) {
                    // With auto-connect on, the device picker opens at once, and its result comes
                    // back as REQUEST_CONNECT_DEVICE.
                    main.startBTSettingsActivity();
                }
			} else {
				// User did not enable Bluetooth or an error occurred
                LogsManager.write(getClass().getSimpleName(),
                        StartActivity.canUseLog(),
                        "Bluetooth is disconnected");
                // Refused or failed: mark a request as pending again and ask once more, keeping
                // the timeout disarmed.
                bluetoothIsON = true;
                main.setCanStartActivityTransitionTimer(false);
                main.turnBTOn();
			}
			break;
		}
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();

		LogsManager.write(getClass().getSimpleName(),
                StartActivity.canUseLog(),
                "onDestroy");
        main.onDestroy();
        // Cancels a pending timeout so that its task does not stop the service after the activity
        // is gone.
        stopActivityTransitionTimer();
		// Stop the Bluetooth chat services
		if (mChatService != null)
			mChatService.stop();

    }

	/**
	 * Created on the UI thread, so each message from the service is handled there and may touch
	 * views. STATE_CONNECTED starts the sending thread, the other states only update the title and
	 * the page, and MESSAGE_READ updates the read-rate figures.
	 */
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    switch (msg.arg1) {
                        case STATE_CONNECTED:
                            mTitle.setText(R.string.title_connected_to);
                            mTitle.append(" " + main.getTargetDeviceName());
                            main.changeBTMainPageState();
                            // start sending package of data
                            if (!sendingMessagesThreadIsRunning) {
                                sendingMessagesThreadIsRunning = true;
                                // Closes the gate on each new connection so that packets wait for
                                // the 3 s delay below.
                                canStartSendingMessages = false;
                                // Waits 3 s and then opens canStartSendingMessages for the sending
                                // loop.
                                Thread sendingDelayThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(3000);
                                            canStartSendingMessages = true;
                                        } catch(InterruptedException e){
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                sendingDelayThread.start();
                                // Wakes every deltaTime ms and, once the gate is open, builds a
                                // packet from the controller's current inputs and sends it; it
                                // ends when the service leaves STATE_CONNECTED.
                                Thread sendingMessagesThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        while (canSendMessage) {
                                            if (mChatService.getState() != STATE_CONNECTED) {
                                                // Setting the flag and continuing re-tests the while
                                                // condition, which now fails and ends the loop.
                                                canSendMessage = false;
                                                continue;
                                            }
                                            try {
                                                Thread.sleep(deltaTime);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            if (canStartSendingMessages) {
                                                float[] coordinates = main.getCoordinates();
                                                int[] accelerometerValues = main.getAccelerometerValues();
                                                // A cast to byte keeps only the low 8 bits of the
                                                // whole part, so 3.7 becomes 3 and 200 becomes -56.
                                                for (int i = 0; i < 4; i++) {
                                                    commandToSend[i] = (byte) coordinates[i];
                                                }
                                                for (int i = 4; i < 7; i++) {
                                                    commandToSend[i] = (byte) accelerometerValues[i - 4];
                                                }
                                                // Each of F1 to F6 sets one bit, from bit 1 to bit
                                                // 6, and bit 0 stays clear; with F1 and F3 on, 2 + 8
                                                // = 10.
                                                int function = 0;
                                                if (main.getF1()) {
                                                    function += 2;
                                                }
                                                if (main.getF2()) {
                                                    function += 4;
                                                }
                                                if (main.getF3()) {
                                                    function += 8;
                                                }
                                                if (main.getF4()) {
                                                    function += 16;
                                                }
                                                if (main.getF5()) {
                                                    function += 32;
                                                }
                                                if (main.getF6()) {
                                                    function += 64;
                                                }
                                                commandToSend[7] = (byte) function;
                                                commandToSend[9] = (byte) main.getPot1Value();
                                                commandToSend[10] = (byte) main.getPot2Value();
                                                commandToSend[11] = (byte) main.getPot3Value();
                                                // With potentiometers, the whole 12-byte buffer goes
                                                // out.
                                                if (Constants.hasPot) {
                                                    sendData(commandToSend);
                                                } else {
                                                    // without potentiometers only the first 9 bytes are sent
                                                    byte[] cts = new byte[9];
                                                    for (int i = 0; i < cts.length; i++) {
                                                        cts[i] = commandToSend[i];
                                                    }
                                                    sendData(cts);
                                                }
                                            }
                                        }
                                        // Resets for the next connection: the loop condition is
                                        // restored, and a new STATE_CONNECTED may start another
                                        // thread.
                                        canSendMessage = true;
                                        sendingMessagesThreadIsRunning = false;
                                    }
                                });
                                sendingMessagesThread.start();
                            }
                            break;
                        case STATE_CONNECTING:
                            mTitle.setText(R.string.title_connecting);
                            LogsManager.write("MainActivity",
                                    StartActivity.canUseLog(),
                                    getResources().getString(R.string.title_connecting));
                            main.changeBTMainPageState();
                            break;
                        case STATE_LISTEN:
                        case STATE_NONE:
                            mTitle.setText(R.string.title_not_connected);
                            LogsManager.write("MainActivity",
                                    StartActivity.canUseLog(),
                                    getResources().getString(R.string.title_not_connected));
                            main.changeBTMainPageState();
                            break;
                        default:
                            break;
                    }
                    break;
                case MESSAGE_WRITE:
                    break;
                case MESSAGE_READ:
                    deviceWasDisconnected = false;
                    float newSystemTime;
                    SimpleDateFormat date;
                    // Every 100 reads, the time taken since count was 0, divided by 100, gives
                    // seconds per message. The time is the seconds-of-minute field read back as a
                    // float, so it wraps: going from 12.500 to 14.500 gives 0.02, but going from
                    // 59.000 to 1.000 gives -0.58, which is flagged as an error, and the previous
                    // bitrate is kept.
                    if (count == 100) {
                        count = 0;
                        bitrateCount++;
                        date = new SimpleDateFormat("ss.SSS");
                        newSystemTime = Float.parseFloat(date.format(new Date()));
                        float oldBitrate = bitrate;
                        bitrate = (newSystemTime - oldSystemTime) / 100;
                        bitrateError = false;
                        if (bitrate < 0) {
                            bitrateError = true;
                            bitrate = oldBitrate;
                        }
                        // An error on the first sample undoes the count, so the mean starts from a
                        // valid sample. Otherwise the bitrate, or the kept one, is added, and
                        // bitrateMiddleSized becomes the mean over bitrateCount samples.
                        if (bitrateError && bitrateCount == 1) {
                            bitrateCount = 0;
                        } else {
                            oldBitrateCount = bitrateCount;
                            bitrateSumm += bitrate;
                            bitrateMiddleSized = bitrateSumm / bitrateCount;
                        }
                    }
                    // Runs on the first read and right after the reset above, so the next 100
                    // reads are timed from here.
                    if (count == 0) {
                        date = new SimpleDateFormat("ss.SSS");
                        oldSystemTime = Float.parseFloat(date.format(new Date()));
                    }

                    byte[] readBuf = (byte[]) msg.obj;
                    TextView text = (TextView) findViewById(R.id.title_center_text);
                    // Copies the bytes, so receivedAnswer does not share the array the service
                    // passed.
                    receivedAnswer = new byte[readBuf.length];
                    for (int i = 0; i < receivedAnswer.length; i++) {
                        receivedAnswer[i] = readBuf[i];
                    }
                    count++;
                    deviceWasDisconnected = true;
                    break;
                case MESSAGE_DEVICE_ADDRESS:
                    break;
                case MESSAGE_TOAST:
                    // The text comes from the message bundle under the TOAST key.
                    Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
	};

    /*
	 * Sends data to the target device if it is connected
	 */
	private void sendData(byte[] send) {
		 //Check that we're actually connected before trying anything
		 if (mChatService.getState() != STATE_CONNECTED) {
			 // Called from the sending thread; while not connected, packets are dropped rather
			 // than queued.
			 return;
		 }

		 // Check that there's actually something to send
		 if (send.length > 0) {
			 mChatService.write(send);
		 }
	}

	@Override
	public void onBackPressed() {
		LogsManager.write(getClass().getSimpleName(),
                StartActivity.canUseLog(),
                "onBackPressed");
        // Back first closes the settings screen, then the return-to-center settings screen, and
        // leaves the activity only from the main page. Leaving disarms the timeout so that onStop
        // does not start it.
        if (main.getIsSettingsScreen()) {
            main.onBackPressedForSettingsScreen();
        } else {
            if (main.getIsSettingsReturnToCenterScreen()) {
                main.onBackPressedForSettingsReturnToCenterScreen();
            } else {
                super.onBackPressed();
                main.setCanStartActivityTransitionTimer(false);
            }
        }
	}

	@Override
	public void onStart() {
		LogsManager.write(getClass().getSimpleName(),
                StartActivity.canUseLog(),
                "onStart");
		super.onStart();

        main.changeBTMainPageState();

        main.activateOrDeactivateFavoriteStar();

        // Skips the check while a turn-on request is already pending, so returning from that
        // prompt does not open a second one.
        if (!bluetoothIsON) {
            try {
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    main.setCanStartActivityTransitionTimer(false);
                    main.turnBTOn();
                } else {
                    // mChatService is built in onCreate, so setupChat runs only if it is null
                    // here.
                    if (mChatService == null)
                        setupChat();
                }
            } catch (NullPointerException e) {
                LogsManager.write(getClass().getSimpleName(),
                        StartActivity.canUseLog(),
                        e.toString());
            }
        }
	}

	private void setupChat() {
		// Initialize the BluetoothDemoService to perform bluetooth connections
		LogsManager.write(getClass().getSimpleName(),
                StartActivity.canUseLog(),
                "mChatService: setupChat");
        mChatService = new BluetoothDemoService(this, mHandler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogsManager.write(getClass().getSimpleName(),
                StartActivity.canUseLog(),
                "onResume");
        // startActivityTransitionTimer leaves this flag false, so coming back within the 60 s
        // cancels the timeout. Once the task has fired, it has set the flag to true, and nothing
        // is cancelled.
        if (!main.getCanStartActivityTransitionTimer()) {
            stopActivityTransitionTimer();
        }
		if (mChatService != null) {
			// Only if the state is STATE_NONE, do we know that we haven't started
			// already
			if (mChatService.getState() == STATE_NONE) {
				// Start the Bluetooth chat services
				mChatService.start();
			}
		}
        main.onResume();

        // The settings list is rebuilt on each resume from the controller's current titles, info
        // and checkbox states.
        ListView listViewSettings = (ListView) findViewById(R.id.listViewSettings);
        SettingsAdapter mainSettingsAdapter = new
                SettingsAdapter(this, main.getSettingsTitles(),
                main.getSettingsInfo(), main.getSettingsIsChecked(),
                true);
        listViewSettings.setAdapter(mainSettingsAdapter);
        listViewSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBoxSetting);
                // The blank rows are bare views without a checkbox: a tap on them does nothing.
                if (checkBox == null) return;
                // Rows with a visible checkbox toggle it and store the new value by position. Rows
                // without one act as commands: 1 opens the return-to-center screen and 6 closes
                // the activity. Other positions do nothing.
                if (checkBox.getVisibility() == View.VISIBLE) {
                    checkBox.setChecked(!checkBox.isChecked());
                    switch (i) {
                        case 2:
                            main.setBackgroundVoiceRecognition(checkBox.isChecked());
                            break;
                        case 3:
                            main.setKeepScreenOn(checkBox.isChecked());
                            break;
                        case 4:
                            main.setConnectToTheLastDeviceAutomatically(checkBox.isChecked());
                            break;
                        case 5:
                            main.setCanVibrate(checkBox.isChecked());
                            break;
                    }
                } else {
                    switch (i) {
                        case 1:
                            main.showReturnToCenterSettingsScreen();
                            break;
                        case 6:
                            finish();
                            break;
                    }
                }
            }
        });
	}

    @Override
    protected void onPause() {
        super.onPause();
        LogsManager.write(getClass().getSimpleName(),
                StartActivity.canUseLog(),
                "onPause");
        main.onPause();
    }

    @Override
	protected void onStop() {
		super.onStop();
		LogsManager.write(getClass().getSimpleName(),
                StartActivity.canUseLog(),
                "onStop");
        // Arms the 60 s timeout only when nothing has cleared the flag, as leaving for the
        // Bluetooth prompt or pressing back do.
        if (main.getCanStartActivityTransitionTimer()) {
            startActivityTransitionTimer();
        }
	}

	/** Starts activity transition timer. */
	public void startActivityTransitionTimer() {
        LogsManager.write(getClass().getSimpleName(),
                StartActivity.canUseLog(),
                "Services timeout was started");
        // Clearing the flag marks the timer as armed, which onResume reads in order to cancel it.
        main.setCanStartActivityTransitionTimer(false);
        this.mActivityTransitionTimer = new Timer();
		this.mActivityTransitionTimerTask = new TimerTask() {
			@Override
			public void run() {
                // Runs on the Timer thread 60 s after onStop if the user has not returned. It
                // stops the Bluetooth service and the accelerometer, sets wasInBackground and
                // ends its Timer's thread.
                mActivityTransitionTimer.cancel();
                // Lets the next onStop arm the timeout again.
                main.setCanStartActivityTransitionTimer(true);
				LogsManager.write("MainActivity",
                        StartActivity.canUseLog(),
                        "Services timeout was finished");
				wasInBackground = true;
                mChatService.stop();
                main.stopAccelerometer();
			}
		};
		this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
				MAX_ACTIVITY_TRANSITION_TIME_MS);
	}

	/** Stops activity transition timer. */
	public void stopActivityTransitionTimer() {
		LogsManager.write(getClass().getSimpleName(),
                StartActivity.canUseLog(),
                "Services timeout was disabled");
		// The null checks let this run before any timer exists, as it can from onActivityResult or
		// onDestroy.
		if (this.mActivityTransitionTimerTask != null) {
			this.mActivityTransitionTimerTask.cancel();
		}

		if (this.mActivityTransitionTimer != null) {
			this.mActivityTransitionTimer.cancel();
		}

		this.wasInBackground = false;
        // Re-enables arming, so the next onStop starts a fresh timeout.
        main.setCanStartActivityTransitionTimer(true);
	}
}
