package net.cylavio.chip.pdu.robotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import net.cylavio.chip.pdu.robotrack.activities.DeviceListActivity;
import net.cylavio.chip.pdu.robotrack.activities.MainActivity;
import net.cylavio.chip.pdu.robotrack.gui.ControlLeverInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** The control screen: Bluetooth request, levers, buttons, tilt, settings and the back key. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ControlScreenTest {
    private SharedPreferences preferences;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ControlLeverInterface lever;
    private Vibrator vibrator;
    // lever geometry, as ControlLeverInterface lays it out
    private int side, leftCenter, rightCenter;

    @Before
    public void setUp() {
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    private void start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        preferences.edit().putBoolean("connectToTheLastDeviceAutomatically", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup frame = activity.findViewById(R.id.frameLayoutForControlLevers);
        lever = (ControlLeverInterface) frame.getChildAt(frame.getChildCount() - 1);
        side = Math.min(lever.getWidth(), lever.getHeight());
        int half = lever.getWidth() / 2;
        leftCenter = half - half * 4 / 7;
        rightCenter = half + half * 4 / 7;
    }

    private void touch(int action, float x, float y) {
        touches(action, 0, new int[] {0}, x, y);
    }

    /** Sends one event with pointer ids[i] at (xy[2i], xy[2i+1]); the action is on pointer index. */
    private void touches(int action, int index, int[] ids, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        lever.dispatchTouchEvent(event);
        event.recycle();
    }

    private boolean vibratedAndStopped() {
        boolean vibrated = shadowOf(vibrator).isVibrating();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return vibrated;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void tapRow(int listId, int position) {
        ListView list = activity.findViewById(listId);
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private int drawableOf(View view) {
        return shadowOf(view instanceof ImageView && ((ImageView) view).getDrawable() != null
                ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    /** Bluetooth off asks to enable it, asks again after a refusal; OK opens the list. */
    @Test
    public void asksToEnableBluetooth() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);

        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        request = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        request = shadow.getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(2, request.requestCode);
    }

    /** Analog levers stop at the edges, vibrate there and return to center on release. */
    @Test
    public void analogLeversFollowTheFinger() {
        start();
        touch(MotionEvent.ACTION_DOWN, leftCenter + side / 4, side / 2);
        assertEquals(75, lever.getTargetX(), 1);
        assertEquals(0, lever.getTargetY(), 1);
        assertFalse("no stop, no vibration", vibratedAndStopped());
        touch(MotionEvent.ACTION_MOVE, leftCenter - side / 2 + 1, 1);
        assertEquals(-100, lever.getTargetX(), 0);
        assertEquals(100, lever.getTargetY(), 0);
        assertTrue("a stop vibrates", vibratedAndStopped());
        touch(MotionEvent.ACTION_UP, leftCenter - side / 2 + 1, 1);
        assertEquals(0, lever.getTargetX(), 0);
        assertEquals(0, lever.getTargetY(), 0);

        touch(MotionEvent.ACTION_DOWN, rightCenter + side / 2 - 1, side - 1);
        assertEquals(100, lever.getTargetZ(), 0);
        assertEquals(-100, lever.getTargetW(), 0);
        assertEquals(0, lever.getTargetX(), 0);

        controller.pause().resume();
        assertEquals("a resume leaves one lever view", 1, ((ViewGroup) view(R.id.frameLayoutForControlLevers)).getChildCount());
    }

    /** With two levers held, lifting one finger recenters that finger's lever only. */
    @Test
    public void liftedFingerRecentersItsOwnLever() {
        start();
        float left = leftCenter + side / 4, right = rightCenter + side / 4, y = side / 2;
        // The first finger (id 0) has been lifted, so ids 1 and 2 sit at indexes 0 and 1.
        touches(MotionEvent.ACTION_POINTER_UP, 0, new int[] {0, 1, 2}, right, y, left, y, right, y);
        touches(MotionEvent.ACTION_MOVE, 0, new int[] {1, 2}, left, y, right, y);
        touches(MotionEvent.ACTION_POINTER_UP, 0, new int[] {1, 2}, left, y, right, y);
        assertEquals("left finger lifted", 0, lever.getTargetX(), 0);
        assertEquals("right finger still down", 75, lever.getTargetZ(), 1);

        touches(MotionEvent.ACTION_MOVE, 0, new int[] {1, 2}, left, y, right, y);
        touches(MotionEvent.ACTION_CANCEL, 0, new int[] {1, 2}, left, y, right, y);
        assertEquals(0, lever.getTargetX(), 0);
        assertEquals(0, lever.getTargetZ(), 0);
    }

    /** Digital mode gives one direction at full scale, vibrating on a new one only. */
    @Test
    public void digitalLeverPicksOneDirection() {
        preferences.edit().putBoolean("toggleButtonRight", false).commit();
        start();
        touch(MotionEvent.ACTION_DOWN, rightCenter + 5, side / 2 - 40);
        assertEquals(0, lever.getTargetZ(), 0);
        assertEquals(100, lever.getTargetW(), 0);
        assertTrue(vibratedAndStopped());
        touch(MotionEvent.ACTION_MOVE, rightCenter + 3, side / 2 - 60);
        assertFalse("same direction, no vibration", vibratedAndStopped());
        touch(MotionEvent.ACTION_MOVE, rightCenter - 40, side / 2 + 5);
        assertEquals(-100, lever.getTargetZ(), 0);
        assertEquals(0, lever.getTargetW(), 0);
        assertTrue(vibratedAndStopped());
        touch(MotionEvent.ACTION_MOVE, rightCenter + 5, side / 2 + 40);
        assertEquals(-100, lever.getTargetW(), 0);
        touch(MotionEvent.ACTION_MOVE, rightCenter + 40, side / 2);
        assertEquals(100, lever.getTargetZ(), 0);
    }

    /** The toggles switch a lever between analog and digital, stored, with its image. */
    @Test
    public void togglesSwitchLeverModes() {
        start();
        assertEquals(R.drawable.tb, drawableOf(view(R.id.toggleButtonLeft)));
        view(R.id.toggleButtonLeft).performClick();
        assertFalse(preferences.getBoolean("toggleButtonLeft", true));
        assertEquals(R.drawable.tb_reverce, drawableOf(view(R.id.toggleButtonLeft)));
        touch(MotionEvent.ACTION_DOWN, leftCenter + side / 4, side / 2 + 5);
        assertEquals("digital: full scale", 100, lever.getTargetX(), 0);
        touch(MotionEvent.ACTION_UP, leftCenter + side / 4, side / 2 + 5);
        view(R.id.leftSwitchLayout).performClick();
        assertEquals(R.drawable.tb, drawableOf(view(R.id.toggleButtonLeft)));
        touch(MotionEvent.ACTION_DOWN, leftCenter + side / 4, side / 2 + 5);
        assertEquals("analog again", 75, lever.getTargetX(), 1);

        view(R.id.rightSwitchLayout).performClick();
        assertFalse(preferences.getBoolean("toggleButtonRight", true));
        assertEquals(R.drawable.tb_reverce, drawableOf(view(R.id.toggleButtonRight)));
        view(R.id.toggleButtonRight).performClick();
        assertTrue(preferences.getBoolean("toggleButtonRight", false));
    }

    /** The right side swaps to three sliders, whose values are saved and come back. */
    @Test
    public void rightSideSwapsToSliders() {
        start();
        view(R.id.buttonChangeController).performClick();
        assertFalse(preferences.getBoolean("isControlLever", true));
        assertEquals(View.INVISIBLE, view(R.id.rightSwitchLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.frameLayoutForPotentiometers).getVisibility());
        touch(MotionEvent.ACTION_DOWN, rightCenter + side / 2 - 1, side - 1);
        assertEquals("right lever is off", 0, lever.getTargetZ(), 0);

        ((SeekBar) view(R.id.pot_3_seekBar)).setProgress(30);
        assertEquals("3: 30", ((TextView) view(R.id.pot_3_text)).getText().toString());
        controller.pause();
        assertEquals(30, preferences.getInt("pot3", 0));
        controller.destroy();

        start();
        assertEquals(View.VISIBLE, view(R.id.frameLayoutForPotentiometers).getVisibility());
        assertEquals(30, ((SeekBar) view(R.id.pot_3_seekBar)).getProgress());
        assertEquals("3: 30", ((TextView) view(R.id.pot_3_text)).getText().toString());
    }

    /** Without potentiometers the swap button is hidden. */
    @Test
    public void noSwapButtonWithoutPots() {
        Constants.hasPot = false;
        try {
            start();
            assertEquals(View.GONE, view(R.id.buttonChangeController).getVisibility());
        } finally {
            Constants.hasPot = true;
        }
    }

    /** F1-F3 are on while held, F4-F6 toggle; the style shows the state. */
    @Test
    public void functionButtons() {
        start();
        View f1 = view(R.id.buttonF1);
        long now = SystemClock.uptimeMillis();
        f1.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(preferences.getBoolean("F1", false));
        assertEquals(R.drawable.black_button, drawableOf(f1));
        f1.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(preferences.getBoolean("F1", true));
        assertEquals(R.drawable.grey_button, drawableOf(f1));

        View f6 = view(R.id.buttonF6);
        f6.performClick();
        assertTrue(preferences.getBoolean("F6", false));
        assertEquals(R.drawable.black_button, drawableOf(f6));
        f6.performClick();
        assertFalse(preferences.getBoolean("F6", true));
        assertEquals(R.drawable.grey_button, drawableOf(f6));
    }

    private void tilt(float x, float y, float z) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, z}).build());
    }

    private String tiltText() {
        return ((TextView) view(R.id.textViewAccelerometerData)).getText().toString();
    }

    /** Tilt becomes AX/AY/AZ; the zero button takes it as zero, saved on pause. */
    @Test
    public void tiltIsShownAndZeroed() {
        start();
        double a = Math.toRadians(20);
        tilt((float) (9.81 * Math.sin(a)), 0, (float) (9.81 * Math.cos(a)));
        assertEquals("AX =    3\nAY =   25\nAZ =  -79", tiltText());
        view(R.id.buttonZeroAccelerometerData).performClick();
        assertEquals("AX =    0\nAY =    0\nAZ =  -79", tiltText());
        controller.pause();
        assertEquals(109, preferences.getInt("zeroValues1", 0));
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        controller.destroy();
        controller = null;
        assertTrue("sensor released", shadowOf(sensors).getListeners().isEmpty());

        start();
        tilt((float) (9.81 * Math.sin(a)), 0, (float) (9.81 * Math.cos(a)));
        assertEquals("the saved zero is kept", "AX =    0\nAY =    0\nAZ =  -79", tiltText());
    }

    /** Past a full turn the axis stays latched at full scale until it comes back. */
    @Test
    public void tiltLatchesAtFullTurn() {
        start();
        tilt(-1f, 0f, -0.05f);
        assertTrue(tiltText(), tiltText().contains("AY = -100"));
        tilt(-0.9f, 0f, -0.05f);
        assertTrue("still latched: " + tiltText(), tiltText().contains("AY = -100"));
        tilt(0f, 0f, 1f);
        assertTrue("released: " + tiltText(), tiltText().contains("AY =    2"));
    }

    /** The settings list: toggles are stored and applied; return to center; exit. */
    @Test
    public void settingsList() {
        start();
        view(R.id.imageViewSettingsCancel).performClick();
        assertEquals(View.VISIBLE, view(R.id.listViewSettings).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.linearLayoutMainContent).getVisibility());
        assertEquals(R.drawable.cancel, drawableOf(view(R.id.imageViewSettingsCancel)));

        tapRow(R.id.listViewSettings, 3);
        assertFalse(preferences.getBoolean("keepScreenOn", true));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tapRow(R.id.listViewSettings, 4);
        assertTrue(preferences.getBoolean("connectToTheLastDeviceAutomatically", false));
        tapRow(R.id.listViewSettings, 5);
        assertFalse(preferences.getBoolean("canVibrate", true));

        tapRow(R.id.listViewSettings, 1);
        assertEquals(View.VISIBLE, view(R.id.listViewReturnToCenterSettings).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.frameLayoutHeader).getVisibility());
        tapRow(R.id.listViewReturnToCenterSettings, 0);
        assertFalse(preferences.getBoolean("returnToCenterX", true));
        view(R.id.layoutForArrowBack).performClick();
        assertEquals(View.VISIBLE, view(R.id.listViewSettings).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.listViewReturnToCenterSettings).getVisibility());

        view(R.id.imageViewSettingsCancel).performClick();
        assertEquals(View.VISIBLE, view(R.id.linearLayoutMainContent).getVisibility());
        assertEquals(R.drawable.settings, drawableOf(view(R.id.imageViewSettingsCancel)));
        touch(MotionEvent.ACTION_DOWN, leftCenter, side / 2);
        touch(MotionEvent.ACTION_MOVE, leftCenter + side / 2 - 1, side / 2);
        assertFalse("vibration is off", vibratedAndStopped());
        touch(MotionEvent.ACTION_UP, leftCenter + side / 2 - 1, side / 2);
        assertEquals("X keeps its value", 100, lever.getTargetX(), 0);

        view(R.id.imageViewSettingsCancel).performClick();
        tapRow(R.id.listViewSettings, 6);
        assertTrue(activity.isFinishing());

        // The next start shows the controls, and the icon opens the settings at once.
        controller.destroy();
        start();
        view(R.id.imageViewSettingsCancel).performClick();
        assertEquals(View.VISIBLE, view(R.id.listViewSettings).getVisibility());
    }

    /** The blank rows 0 and 2 do nothing when tapped. */
    @Test
    public void blankSettingsRowsDoNothing() {
        start();
        view(R.id.imageViewSettingsCancel).performClick();
        tapRow(R.id.listViewSettings, 0);
        tapRow(R.id.listViewSettings, 2);
        assertEquals(View.VISIBLE, view(R.id.listViewSettings).getVisibility());
        assertFalse(activity.isFinishing());
    }

    /** Back goes from return to center to settings, to the controls, then closes. */
    @Test
    public void backKeyStepsOut() {
        start();
        view(R.id.imageViewSettingsCancel).performClick();
        tapRow(R.id.listViewSettings, 1);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.listViewSettings).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.frameLayoutHeader).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.listViewSettings).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.frameLayoutToggleAndFunctionalButtons).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
