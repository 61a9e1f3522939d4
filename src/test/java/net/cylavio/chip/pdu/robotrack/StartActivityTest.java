package net.cylavio.chip.pdu.robotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.cylavio.chip.pdu.robotrack.activities.MainActivity;
import net.cylavio.chip.pdu.robotrack.activities.StartActivity;
import net.cylavio.chip.pdu.robotrack.animation.SplashAnimation;
import net.cylavio.chip.pdu.robotrack.gui.ControlLeverInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /** The splash leads by its action to the control screen, which ends it again. */
    @Test
    public void splashOpensControlScreen() throws Exception {
        long begin = System.currentTimeMillis();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(((ViewGroup) start.findViewById(R.id.frameLayoutScreenSaver))
                .getChildAt(0) instanceof SplashAnimation);
        ShadowActivity shadow = shadowOf(start);
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadow.getNextStartedActivityForResult();
        }
        assertNotNull("no control screen after the splash", started);
        assertEquals("anton.startMainActivity", started.intent.getAction());
        assertTrue("the splash runs about 2 s", System.currentTimeMillis() - begin >= 2000);

        ResolveInfo info = start.getPackageManager().resolveActivity(started.intent, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(started.intent)).setup();
        MainActivity activity = main.get();
        assertEquals("Robotrack 2.2.6", ((TextView) activity.findViewById(R.id.title_left_text)).getText().toString());
        assertEquals(activity.getString(R.string.title_not_connected),
                ((TextView) activity.findViewById(R.id.title_right_text)).getText().toString());
        TextView caption = activity.findViewById(R.id.textViewTargetConnectedDevice);
        assertEquals(activity.getString(R.string.button_connect_to_bt_device), caption.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.titleDisconnectedColor), caption.getCurrentTextColor());
        assertEquals(android.R.drawable.star_big_off,
                shadowOf(((ImageView) activity.findViewById(R.id.imageViewStar)).getDrawable()).getCreatedFromResId());
        ViewGroup levers = activity.findViewById(R.id.frameLayoutForControlLevers);
        assertTrue(levers.getChildAt(0) instanceof ControlLeverInterface);
        assertEquals("AX =    0\nAY =    0\nAZ = -100",
                ((TextView) activity.findViewById(R.id.textViewAccelerometerData)).getText().toString());

        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(start.isFinishing());
    }

    /** With logging on, each line goes to RobotrackLogs/log.txt as "date class message". */
    @Test
    public void logLinesGoToTheLogFile() throws Exception {
        Robolectric.buildActivity(StartActivity.class).create();
        File log = new File(Environment.getExternalStorageDirectory(), "RobotrackLogs/log.txt");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text, text.matches("(?s).*\\d\\d:\\d\\d:\\d\\d\\.\\d{3} " + StartActivity.class.getName() + " onCreate\\(\\)\n.*"));
    }
}
