package net.cylavio.chip.pdu.robotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import net.cylavio.chip.pdu.robotrack.activities.BluetoothDialogActivity;
import net.cylavio.chip.pdu.robotrack.activities.DeviceListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device list and the paired-device dialog. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    static final String ROBOT = "00:11:22:33:44:55";
    static final String OTHER = "66:77:88:99:AA:BB";

    private BluetoothAdapter adapter;
    private SharedPreferences preferences;
    private Activity activity;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter.getRemoteDevice(ROBOT)).setName("Robot");
        shadowOf(adapter.getRemoteDevice(OTHER)).setName("Other");
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(ROBOT)));
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("main_settings", Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int listId, int position) {
        ListView list = activity.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    private void tap(int listId, int position) {
        ListView list = activity.findViewById(listId);
        list.performItemClick(row(listId, position), position, position);
    }

    private void assertPicked(String address) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(address, shadowOf(activity).getResultIntent().getStringExtra("device_address"));
    }

    private void assertCancelled() {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The paired tab lists bonded devices, name over address; a tap returns the address. */
    @Test
    public void pairedDeviceIsPicked() {
        activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        assertEquals(1, ((ListView) activity.findViewById(R.id.paired_devices)).getCount());
        View row = row(R.id.paired_devices, 0);
        assertEquals("Robot", ((TextView) row.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals(ROBOT, ((TextView) row.findViewById(R.id.textViewInfo)).getText().toString());
        tap(R.id.paired_devices, 0);
        assertPicked(ROBOT);
    }

    /** Discovery starts at once; found devices are listed when it ends, else "none found". */
    @Test
    public void discoveryListsFoundDevices() {
        activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        assertTrue(adapter.isDiscovering());
        assertEquals(activity.getString(R.string.scanning), activity.getTitle().toString());
        assertEquals(activity.getString(R.string.scanning), text(R.id.textSystemMessage));
        assertFalse(activity.findViewById(R.id.button_scan).isEnabled());

        broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(OTHER)));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ListView found = activity.findViewById(R.id.listViewNewDevices);
        assertEquals(View.VISIBLE, found.getVisibility());
        assertEquals(1, found.getCount());
        assertEquals(activity.getString(R.string.select_device), activity.getTitle().toString());
        assertTrue(activity.findViewById(R.id.button_scan).isEnabled());

        activity.findViewById(R.id.button_scan).performClick();
        assertFalse(activity.findViewById(R.id.button_scan).isEnabled());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(activity.getString(R.string.none_found), text(R.id.textSystemMessage));
        assertEquals(View.GONE, found.getVisibility());

        broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(OTHER)));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        tap(R.id.listViewNewDevices, 0);
        assertPicked(OTHER);
    }

    /** Favourites are listed, deleted one by one, cleared, and picked. */
    @Test
    public void favouritesAreDeletedClearedAndPicked() {
        // Entries end with ';', spaces and newlines are dropped, text after the last ';' too.
        preferences.edit().putString("myFavorites", " " + ROBOT + ";\n" + OTHER + " ; rest").commit();
        activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView favourites = activity.findViewById(R.id.listViewFavoriteDevices);
        assertEquals(2, favourites.getCount());
        View delete = row(R.id.listViewFavoriteDevices, 0).findViewById(R.id.imageButtonDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // A device found while the scan runs stays in the found list across the deletion.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(ROBOT)));
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(ROBOT, ((TextView) row(R.id.listViewNewDevices, 0).findViewById(R.id.textViewInfo)).getText().toString());
        assertEquals(OTHER + ";", preferences.getString("myFavorites", null));
        favourites = activity.findViewById(R.id.listViewFavoriteDevices);
        assertEquals(1, favourites.getCount());
        assertEquals("Other", ((TextView) row(R.id.listViewFavoriteDevices, 0).findViewById(R.id.textViewTitle)).getText().toString());

        activity.findViewById(R.id.button_clear_favorite_list).performClick();
        assertEquals("", preferences.getString("myFavorites", null));
        assertEquals(activity.getString(R.string.none_paired), text(R.id.textSystemFavoriteMessage));
        assertEquals(View.GONE, favourites.getVisibility());

        preferences.edit().putString("myFavorites", OTHER + ";").commit();
        activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        tap(R.id.listViewFavoriteDevices, 0);
        assertPicked(OTHER);
    }

    /** The back buttons and the arrow return no device. */
    @Test
    public void backButtonsCancel() {
        for (int id : new int[] {R.id.button_back_one, R.id.button_back_two, R.id.button_back_three, R.id.imageViewArrowBack}) {
            activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
            activity.findViewById(id).performClick();
            assertCancelled();
        }
    }

    /** The dialog lists paired devices as "Name: N, Mac: A"; tap picks, arrow cancels. */
    @Test
    public void pairedDeviceDialog() {
        activity = Robolectric.buildActivity(BluetoothDialogActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewAllKnownDevices);
        assertEquals("Name: Robot, Mac: " + ROBOT, list.getAdapter().getItem(0));
        tap(R.id.listViewAllKnownDevices, 0);
        assertPicked(ROBOT);

        activity = Robolectric.buildActivity(BluetoothDialogActivity.class).setup().get();
        activity.findViewById(R.id.layoutForArrowBack).performClick();
        assertCancelled();
    }
}
