/*
 * Draws a horizontal loading bar near the bottom of the view: a faint orange track and a solid
 * orange segment that slides right as setShift steps from 0 to time. A white block from the track
 * end to the right edge covers the segment once it runs past the track.
 */
package net.cylavio.chip.pdu.robotrack.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class SplashAnimation extends View {

    private int width;
    private int height;
    private int time;
    private int trackXShift;
    private int trackYShift;
    private int trackWidth;
    private int trackHeight;
    private float shift;
    private float lenght;
    private float delta;

    public SplashAnimation(Context context, int time) {
        super(context);
        this.time = time;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        // With w 1200, h 1920 and time 100, the segment is 400 wide and the track runs from x 300
        // to 900 at y 1760, 32 tall, for a travel of 1000 and 10 px per step.
        trackWidth = w/3;
        trackXShift = w/4;
        trackHeight = h/60;
        trackYShift = h - h/12;
        lenght = w/2 + trackWidth;
        delta = lenght/time;
    }

    /**
     * Until onSizeChanged runs, delta is 0 and the segment stays at the track start;
     * postInvalidate lets this be called from a non-UI thread.
     */
    public void setShift(int shift) {
        this.shift = shift*delta;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(Color.argb(100, 255, 102, 0));
        canvas.drawRect(trackXShift, trackYShift, width - trackXShift, trackYShift + trackHeight, paint);
        paint.setColor(Color.argb(255, 255, 102, 0));
        canvas.drawRect(trackXShift+shift, trackYShift, trackXShift+trackWidth+shift, trackYShift + trackHeight, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(width - trackXShift, trackYShift, width, trackYShift + trackHeight, paint);
    }
}
