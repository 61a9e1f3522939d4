/*
 * Lists the paired Bluetooth devices in a single-tab list and returns the address of the tapped
 * one to the calling activity. onCreate sets RESULT_CANCELED first, so leaving through the back
 * arrow or the system back reports a cancellation. Tapping a row replaces that with RESULT_OK and
 * an intent carrying the address under EXTRA_DEVICE_ADDRESS. Three parallel arrays are filled in
 * the bonded set's iteration order, so a list position also indexes the matching address.
 */
package net.cylavio.chip.pdu.robotrack.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Set;

import net.cylavio.chip.pdu.robotrack.R;

public class BluetoothDialogActivity extends Activity{

	/**
	 * Callers use this key to read the chosen address from the result intent.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	private SharedPreferences preferences;
	
	private ProgressBar progressBar;
	
	private String[] pairedDeviceNames, pairedDeviceAddresses;
	private String[] pairedDeviceInformation;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		preferences = getSharedPreferences("main_settings", MODE_PRIVATE);
		
		setContentView(R.layout.bluetooth_dialog_layout);
		
		// Default result, kept unless a row is tapped before finishing.
		setResult(Activity.RESULT_CANCELED);
		
		findViewById(R.id.layoutForArrowBack).setOnClickListener(new View.OnClickListener() {  
			  @Override
			  public void onClick(View v) {
			    finish();
			  }
			});
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		
		
		// A TabHost found by id needs setup() before addTab, or adding the tab fails.
		TabHost tabs = (TabHost)findViewById(android.R.id.tabcontent);
        tabs.setup();
         
        TabHost.TabSpec spec = tabs.newTabSpec("tag1");
         
        spec.setContent(R.id.tab0);
        spec.setIndicator(createTabIndicator(getResources().getString(R.string.tabAllKnownDevicesTitle)));
        tabs.addTab(spec);
        // Only one tab exists, so index 0 is the paired-devices list.
        tabs.setCurrentTab(0);
       
        //taking list of devices in Tab AllKnownDevices
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only already-bonded devices are listed; no discovery scan is started here.
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        
        pairedDeviceNames = new String[pairedDevices.size()];
        pairedDeviceAddresses = new String[pairedDevices.size()];
        pairedDeviceInformation = new String[pairedDevices.size()];
    	// A shared index keeps the arrays aligned: the second device iterated fills slot 1 in
    	// names, addresses and display strings.
    	int index=0;
    	for(BluetoothDevice device : pairedDevices){
    		pairedDeviceNames[index] = device.getName();
    		pairedDeviceAddresses[index] = device.getAddress();
    		
    		pairedDeviceInformation[index] = "Name: "+device.getName()+", Mac: "+device.getAddress();
    		index++;
    	}
    	ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, pairedDeviceInformation); 
        ListView mListViewAllKnownDevices = (ListView)findViewById(R.id.listViewAllKnownDevices);
        mListViewAllKnownDevices.setAdapter(mArrayAdapter);
        mListViewAllKnownDevices.setOnItemClickListener(
        	new AdapterView.OnItemClickListener() {
        		@Override
        		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        			// Cancel discovery because it's costly and we're about to connect
        			BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        			mBtAdapter.cancelDiscovery();
        			// Create the result Intent and include the MAC address
        			Intent intent = new Intent();
        			// The list was built from pairedDeviceInformation in the same order, so the
        			// clicked position selects the matching address.
        			intent.putExtra(EXTRA_DEVICE_ADDRESS, pairedDeviceAddresses[position]);
        			
        			// Set result and finish this Activity
        			setResult(Activity.RESULT_OK, intent);
        			// Finishing hands the result intent back to the caller's onActivityResult.
        			finish();

        		}
        	}
        );
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
    /**
     * Builds a custom tab header by inflating tab_indicator_layout without a parent and setting
     * its label to the given title.
     */
    private View createTabIndicator(String title)
    {
        View view = getLayoutInflater().inflate(R.layout.tab_indicator_layout, null);
        TextView tv = (TextView)view.findViewById(R.id.label);
        tv.setText(title);
        return view;
    }
}
