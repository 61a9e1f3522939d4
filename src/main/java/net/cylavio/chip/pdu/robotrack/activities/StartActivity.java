/*
 * Shows a splash animation and then opens the main screen. onCreate keeps the screen on, adds
 * SplashAnimation to the layout and runs a thread that advances it for about 2 s before starting
 * the main activity by its intent action. When that activity returns a result, this one finishes.
 * canUseLog gives both activities the shared logging switch.
 */
package net.cylavio.chip.pdu.robotrack.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import net.cylavio.chip.pdu.robotrack.R;
import net.cylavio.chip.pdu.robotrack.animation.SplashAnimation;
import net.cylavio.chip.pdu.robotrack.log.LogsManager;

public class StartActivity extends Activity {
    private static boolean debug = true;
    private int requestCode = 3;

    /**
     * Both activities pass this to LogsManager.write, so debug turns their logging on or off
     * together.
     */
    public static boolean canUseLog() {
        return debug;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogsManager.write(getClass().getName(), canUseLog(), "onCreate()");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.robotrack);
        final SplashAnimation splashAnimation = new SplashAnimation(StartActivity.this, 500);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayoutScreenSaver);
        frameLayout.addView(splashAnimation);
        Thread screenSaverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int time = 400;
                int deltaTime= 5;
                // 400 steps of 5 ms give about 2 s. The integer math in (i + 1) * 3 / 4 moves the
                // shift from 0 at i = 0 to 300 at i = 399.
                for(int i = 0; i < time; i++) {
                    try {
                        Thread.sleep(deltaTime);
                    } catch (InterruptedException e) {
                        LogsManager.write(getClass().getName(), canUseLog(),
                                "screenSaverThread: InterruptedException " + e.toString());
                    }
                    splashAnimation.setShift((i + 1) * 3 / 4);
                }
                // Started for a result with requestCode 3, so that onActivityResult below runs
                // when the main screen closes.
                startActivityForResult(new Intent("anton.startMainActivity"), requestCode);
            }
        });
        screenSaverThread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogsManager.write(getClass().getName(), canUseLog(), "finish()");
        super.onActivityResult(requestCode, resultCode, data);
        // Closes the splash once the main screen has returned.
        finish();
    }
}
