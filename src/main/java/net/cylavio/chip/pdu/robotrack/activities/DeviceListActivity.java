/*
 * Shows a Bluetooth device picker with three tabs (bonded devices, devices found by a live
 * discovery scan, and favorites stored in shared preferences) and returns the chosen address to
 * the caller as a result extra. onCreate builds the tabs, registers one receiver for found and
 * discovery-finished broadcasts, fills the paired list, rebuilds favorites and starts a scan. Scan
 * results accumulate in the deviceNameList and deviceAddressList fields, which doDiscovery
 * replaces at each scan start and the receiver turns into an adapter only when the scan finishes.
 * Favorites are a semicolon-terminated address string under the key myFavorites, rebuilt whenever
 * the shared handler receives message 0.
 */
package net.cylavio.chip.pdu.robotrack.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

import net.cylavio.chip.pdu.robotrack.R;
import net.cylavio.chip.pdu.robotrack.adapters.DevicesAdapter;

public class DeviceListActivity extends Activity {
    /**
     * Intent extra key under which the picked device address is returned together with RESULT_OK.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private DevicesAdapter mPairedDevicesArrayAdapter;
    private DevicesAdapter mNewDevicesArrayAdapter;
    private DevicesAdapter mFavoriteArrayAdapter;
    private ListView mFavoriteListView;

    /**
     * Preferences file main_settings holds the favorites string and the target device entries; the
     * editor below is used for the favorites write.
     */
    private SharedPreferences preferencesDatabase;
    private SharedPreferences.Editor editor;
    private BluetoothAdapter mBtAdapter;
    /**
     * Name and address lists of the current discovery scan, kept index-aligned; doDiscovery
     * replaces both at each scan start.
     */
    ArrayList<String> deviceNameList;
    ArrayList<String> deviceAddressList;
    ListView newDevicesListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferencesDatabase = getSharedPreferences("main_settings",
                MODE_PRIVATE);
        editor = preferencesDatabase.edit();

        // Must be requested before setContentView, which would otherwise make this call throw; it
        // enables the title progress spinner toggled during scans.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.device_list);

        // setup() is required before adding tabs because this TabHost is found by id rather than
        // hosted by a TabActivity.
        TabHost tabHost = (TabHost) findViewById(android.R.id.tabcontent);
        tabHost.setup();
        // Tab order is paired (tab0), other (tab1), favorites (tab2), and the paired tab is shown
        // first.
        TabHost.TabSpec spec = tabHost.newTabSpec("tag1");
        spec.setContent(R.id.tab0);
        spec.setIndicator(createTabIndicator(getResources().getString(R.string.title_paired_devices)));
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tag2");
        spec.setContent(R.id.tab1);
        spec.setIndicator(createTabIndicator(getResources().getString(R.string.title_other_devices)));
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("tag3");
        spec.setContent(R.id.tab2);
        spec.setIndicator(createTabIndicator(getResources().getString(R.string.title_favorite_devices)));
        tabHost.addTab(spec);
        tabHost.setCurrentTab(0);


        deviceNameList = new ArrayList<String>();
        deviceAddressList = new ArrayList<String>();

        // Preset so that leaving through any back control or the system back returns
        // RESULT_CANCELED; only a list row click replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        Button scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the discovery-finished broadcast re-enables it,
                // so it cannot restart a running scan.
                doDiscovery();
                v.setEnabled(false);
            }
        });

        // All five back controls just finish with the preset canceled result.
        findViewById(R.id.button_back_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.button_back_two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.button_back_three).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.layoutForArrowBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.imageViewArrowBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.button_clear_favorite_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores an empty list, which setMyFavoritesAddressesList writes as an empty
                // string, then shows the empty-state text directly instead of calling
                // notifyFavoriteListView.
                findViewById(R.id.button_clear_favorite_list).setEnabled(false);
                ArrayList<String> myFavorites = new ArrayList<String>();
                setMyFavoritesAddressesList(myFavorites);
                mFavoriteArrayAdapter.clear();
                ((TextView) findViewById(R.id.textSystemFavoriteMessage)).setText(getResources().getText(R.string.none_paired).toString());
                findViewById(R.id.listViewFavoriteDevices).setVisibility(View.GONE);
                findViewById(R.id.textSystemFavoriteMessage).setVisibility(View.VISIBLE);
            }
        });


        // Registering a BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(mReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        // Getting the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // These locals shadow the fields, so the paired tab keeps its own lists and later
        // reassignment of the fields by discovery never touches it.
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        ArrayList<String> deviceNameList = new ArrayList<String>();
        ArrayList<String> deviceAddressList = new ArrayList<String>();
        // With no bonded devices the adapter field stays null, so the paired list view is given no
        // adapter and shows nothing.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                deviceNameList.add(device.getName());
                deviceAddressList.add(device.getAddress());
            }
            mPairedDevicesArrayAdapter = new DevicesAdapter(
                    DeviceListActivity.this, deviceNameList, deviceAddressList, false,
                    preferencesDatabase, mHandler);
        }

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        notifyFavoriteListView();
        setTitle(R.string.select_device);

        // The scan starts right away; the button is disabled here because this path bypasses the
        // click handler that normally does it.
        doDiscovery();
        findViewById(R.id.button_scan).setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a scan still running so no more broadcasts arrive, then removes the receiver for
        // both filters registered in onCreate.
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        this.unregisterReceiver(mReceiver);
    }

    private void doDiscovery() {
        // New lists start this scan's results empty; found devices are added to them until the
        // finished broadcast builds an adapter from them.
        deviceNameList = new ArrayList<String>();
        deviceAddressList = new ArrayList<String>();
        ((TextView) findViewById(R.id.textSystemMessage)).setText(R.string.scanning);
        findViewById(R.id.listViewNewDevices).setVisibility(View.GONE);
        findViewById(R.id.textSystemMessage).setVisibility(View.VISIBLE);
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);

        // A running scan is cancelled first so that startDiscovery begins a new one.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        mBtAdapter.startDiscovery();
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The same handler is passed to every DevicesAdapter; what 0 rebuilds the favorites
            // tab from preferences, and other codes are ignored.
            if (msg.what == 0) {
                notifyFavoriteListView();
            }
        }
    };

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
            // Discovery is stopped so it does not keep running after the picker closes.
            mBtAdapter.cancelDiscovery();
            // The address is read from the row's textViewInfo view, so the row layout must show
            // the address there.
            String address = ((TextView) v.findViewById(R.id.textViewInfo)).getText().toString();
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Same behaviour as mDeviceClickListener, kept as a separate listener for the favorites list.
     */
    private AdapterView.OnItemClickListener mFavoriteDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            mBtAdapter.cancelDiscovery();
            String address = ((TextView) view.findViewById(R.id.textViewInfo)).getText().toString();
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each found device is appended with no duplicate check, so a device reported twice
            // appears twice; the list view is made visible now but gets a new adapter only when
            // the scan finishes.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                findViewById(R.id.listViewNewDevices).setVisibility(View.VISIBLE);
                findViewById(R.id.textSystemMessage).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.textSystemMessage)).setText("");
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                deviceNameList.add(device.getName());
                deviceAddressList.add(device.getAddress());
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // An empty scan shows none_found; otherwise a new adapter is built over this
                // scan's lists, replacing any previous one.
                if (deviceNameList.size() == 0) {
                    ((TextView) findViewById(R.id.textSystemMessage)).setText(R.string.none_found);
                    findViewById(R.id.listViewNewDevices).setVisibility(View.GONE);
                    findViewById(R.id.textSystemMessage).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.listViewNewDevices).setVisibility(View.VISIBLE);
                    findViewById(R.id.textSystemMessage).setVisibility(View.GONE);
                    newDevicesListView = (ListView) findViewById(R.id.listViewNewDevices);
                    newDevicesListView.setOnItemClickListener(mDeviceClickListener);
                    mNewDevicesArrayAdapter = new DevicesAdapter(
                            DeviceListActivity.this, deviceNameList, deviceAddressList, false,
                            preferencesDatabase, mHandler);
                    newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
                }
                // Runs in both branches: stop the spinner, restore the title and re-enable
                // scanning.
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);
                findViewById(R.id.button_scan).setEnabled(true);
            }
        }
    };

    /**
     * Parses the stored string one character at a time: spaces and newlines are skipped, ';'
     * closes an entry, and any other character is appended. Example: "A1;B 2;C3" gives [A1, B2],
     * and C3 is dropped because it has no terminating ';'. Consecutive ";;" yield an empty-string
     * entry.
     */
    private ArrayList<String> getMyFavoritesAddressesList() {
        String myFavoriteString = preferencesDatabase.getString("myFavorites", "");
        ArrayList<String> myFavoritesList = new ArrayList<String>();
        if (!myFavoriteString.equals("")) {
            String macAddressString = "";
            for (int i = 0; i < myFavoriteString.length(); i++) {
                String buffer = myFavoriteString.substring(i, i + 1);
                if (!buffer.equals(" ") && !buffer.equals("\n")) {
                    if (buffer.equals(";")) {
                        myFavoritesList.add(macAddressString);
                        macAddressString = "";
                    } else {
                        macAddressString = macAddressString + buffer;
                    }
                }
            }
        }
        return myFavoritesList;
    }

    /**
     * Writes each address followed by ';', so [A1, B2] becomes "A1;B2;" and an empty list becomes
     * an empty string; apply() updates memory at once and saves to disk asynchronously.
     */
    private void setMyFavoritesAddressesList(ArrayList<String> myFavoritesAddressesList) {
        String myFavoriteString = "";
        for (int i = 0; i < myFavoritesAddressesList.size(); i++) {
            myFavoriteString = myFavoriteString + myFavoritesAddressesList.get(i) + ";";
        }
        editor.putString("myFavorites", myFavoriteString);
        editor.apply();
    }

    /**
     * Rebuilds the favorites tab from preferences. Its lists are locals, so the discovery
     * receiver's list fields are left alone.
     */
    private void notifyFavoriteListView() {
            ArrayList<String> deviceNameList = new ArrayList<String>();
            ArrayList<String> deviceAddressList = new ArrayList<String>();
            ArrayList<String> myFavoriteDevices = getMyFavoritesAddressesList();
            for (String deviceAddress : myFavoriteDevices) {
                // getRemoteDevice throws IllegalArgumentException for a string that is not a valid
                // Bluetooth address, so stored entries must be well formed; getName may be null
                // for a device without a known name.
                BluetoothDevice device = mBtAdapter.getRemoteDevice(deviceAddress);
                deviceNameList.add(device.getName());
                deviceAddressList.add(device.getAddress());
            }
            // The true flag sets this adapter apart from the paired and scan adapters, which pass
            // false.
            mFavoriteArrayAdapter = new DevicesAdapter(
                    DeviceListActivity.this, deviceNameList, deviceAddressList, true,
                    preferencesDatabase, mHandler);
            mFavoriteListView = (ListView) findViewById(R.id.listViewFavoriteDevices);
            mFavoriteListView.setAdapter(mFavoriteArrayAdapter);
            mFavoriteListView.setOnItemClickListener(mFavoriteDeviceClickListener);
            // Tested on the stored address count, which equals the row count because each address
            // yields exactly one row.
            if (myFavoriteDevices.size() == 0) {
                ((TextView) findViewById(R.id.textSystemFavoriteMessage)).setText(getResources().getText(R.string.none_paired).toString());
                findViewById(R.id.listViewFavoriteDevices).setVisibility(View.GONE);
                findViewById(R.id.textSystemFavoriteMessage).setVisibility(View.VISIBLE);
                findViewById(R.id.button_clear_favorite_list).setEnabled(false);
            } else {
                findViewById(R.id.listViewFavoriteDevices).setVisibility(View.VISIBLE);
                findViewById(R.id.textSystemFavoriteMessage).setVisibility(View.GONE);
                findViewById(R.id.button_clear_favorite_list).setEnabled(true);
            }

    }

    /**
     * Re-reads and re-parses preferences on each call, and reads the target address again on every
     * iteration.
     */
    private boolean canFindTargetAddressInFavoritesList() {
        ArrayList<String> myFavoriteAddresses = getMyFavoritesAddressesList();
        for (int i = 0; i < myFavoriteAddresses.size(); i++) {
            if (myFavoriteAddresses.get(i).equals(getTargetDeviceAddress()))
                return true;
        }

        return false;
    }

    /**
     * Falls back to the literal "Device Name" when the key is absent.
     */
    private String getTargetDeviceName() {
        return preferencesDatabase.getString("targetDeviceName",
                "Device Name");
    }

    /**
     * Falls back to the literal "Address" when the key is absent.
     */
    private String getTargetDeviceAddress() {
        return preferencesDatabase.getString("targetDeviceAddress",
                "Address");
    }

    /**
     * Inflated with no parent, so the tab widget supplies layout params when the tab is added; the
     * text colour follows the selector for the selected and unselected states.
     */
    private View createTabIndicator(String label) {
        View tabIndicator = getLayoutInflater().inflate(R.layout.tab_indicator_layout, null);
        TextView tv = (TextView)tabIndicator.findViewById(R.id.label);
        tv.setTextColor(getResources().getColorStateList(R.color.tab_text_color_selector));
        tv.setText(label);
        return tabIndicator;
    }
}
