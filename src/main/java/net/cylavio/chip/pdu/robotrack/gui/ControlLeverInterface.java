/*
 * Splits a full-screen view into two touch halves, each driving one ControlLeverController, and
 * exposes their values as four axes: X and Y come from the left lever, and Z and W from the right.
 * On every touch event, each pointer is routed by its x coordinate and forwarded to the matching
 * lever, a lever is recentered on release, and then a redraw is scheduled. Layout has to happen
 * first, because onSizeChanged supplies the width used for routing and each lever's size and
 * placement.
 */
package net.cylavio.chip.pdu.robotrack.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class ControlLeverInterface extends View {
    private ControlLeverController leftControlLever;
    private ControlLeverController rightControlLever;

    private int screenWidth;

    public ControlLeverInterface(Context _context){
        super(_context);
        leftControlLever  = new ControlLeverController(_context, Color.GREEN, Color.BLUE,"X","Y");
        rightControlLever = new ControlLeverController(_context, Color.rgb(255,128,0), Color.rgb(0,255,255),"Z","W");

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Records which side each pointer index was sent to, so the release check below
                // can tell which lever owned the lifted pointer.
                ArrayList<PointInfo> pointInfo = new ArrayList<>();
                for (int i = 0; i < event.getPointerCount(); i++) {
                    // Pointers left of the midpoint go to the left lever; with a width of 1080 the
                    // split is at 540. Before onSizeChanged runs, screenWidth is 0, so any pointer
                    // at a non-negative x goes to the right lever.
                    if(event.getX(i) < screenWidth/2) {
                        pointInfo.add(new PointInfo(i, true));
                        leftControlLever.cLOnTouch(event, i, true);
                    }else{
                        pointInfo.add(new PointInfo(i, false));
                        rightControlLever.cLOnTouch(event, i, false);
                    }
                }

                // A lever whose pointer has just been released springs back to its center
                for(PointInfo pi : pointInfo){
                    // Only up, pointer-up and cancel events recenter a lever, and only the one
                    // whose recorded pointer index matches the lifted one's index.
                    if(((event.getActionMasked() == MotionEvent.ACTION_UP) || (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) || (event.getActionMasked() == MotionEvent.ACTION_CANCEL)) && ((event.getActionIndex()) == (pi.getPointNumber()))){
                        if(pi.getIsLeft()){
                            leftControlLever.returnToCenterIfConnectedToIt();
                        }else{
                            rightControlLever.returnToCenterIfConnectedToIt();
                        }
                    }
                }

                invalidationFunction();

                // Consuming every event keeps the later move and up events of the same gesture
                // coming to this listener.
                return true;
            }
        });
    }

    private void invalidationFunction(){
        // postInvalidate only queues a redraw and may be called from a thread other than the UI
        // thread.
        postInvalidate();
    }

    public float getTargetX(){
        return leftControlLever.getHorizontalValue();
    }

    public float getTargetY(){
        return leftControlLever.getVerticalValue();
    }

    public float getTargetZ(){
        return rightControlLever.getHorizontalValue();
    }

    public float getTargetW(){
        return rightControlLever.getVerticalValue();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        screenWidth = w;
        int shorterSide;
        int halfWidth;
        if      (w < h){shorterSide = w;}
        else            {shorterSide = h;}
        halfWidth = w/2;
        // Both levers get a square of the shorter side, and a third argument placed four sevenths
        // of half the width on either side of the middle. For 1080 by 720, halfWidth is 540 and
        // 540*4/7 truncates to 308, giving 232 for the left lever and 848 for the right.
        leftControlLever.customOnSizeChanged(shorterSide, shorterSide, halfWidth-((halfWidth*4)/7));
        rightControlLever.customOnSizeChanged(shorterSide, shorterSide, halfWidth+((halfWidth*4)/7));
        invalidationFunction();
    }

    public void setControlLeverLeftMode(boolean isAnalog){
        leftControlLever.setAnalogMode(isAnalog);
        invalidationFunction();
    }

    public void setControlLeverRightMode(boolean isAnalog){
        rightControlLever.setAnalogMode(isAnalog);
        invalidationFunction();
    }

    public void changeControlLeverRightVisibility(boolean newValue){
        rightControlLever.changeControlLeverVisibility(newValue);
        invalidationFunction();
    }

    /**
     * Unlike the other setters, this one does not request a redraw.
     */
    public void setCanVibrate(boolean value) {
        leftControlLever.setCanVibrate(value);
        rightControlLever.setCanVibrate(value);
    }

    public void setConnectedToX(boolean value){
        leftControlLever.setConnectedToHorizontalCenter(value);
    }

    public void setConnectedToY(boolean value){
        leftControlLever.setConnectedToVerticalCenter(value);
    }

    public void setConnectedToZ(boolean value){
        rightControlLever.setConnectedToHorizontalCenter(value);
    }

    public void setConnectedToW(boolean value){
        rightControlLever.setConnectedToVerticalCenter(value);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // The canvas is cleared to transparent and then filled white, so each frame starts blank
        // before the left and then the right lever are drawn over it.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawColor(Color.WHITE);

        leftControlLever.customOnDraw(canvas);
        rightControlLever.customOnDraw(canvas);

    }

    /**
     * Pairs a pointer index from the current event with whether it was routed to the left lever; a
     * list of these lives only for one touch callback.
     */
    private class PointInfo {
        private boolean isLeft = false;
        private int pointNumber = -1;

        public PointInfo(int _pointNumber, boolean _left){
            isLeft = _left;
            pointNumber = _pointNumber;
        }

        public boolean getIsLeft(){
            return isLeft;
        }

        public int getPointNumber(){
            return pointNumber;
        }
    }
}
