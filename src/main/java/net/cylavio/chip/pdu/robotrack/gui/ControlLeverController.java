/*
 * Handles a touch lever driven by an owning view: customOnSizeChanged sets the geometry, cLOnTouch
 * feeds in touch events, customOnDraw paints it, and the getters report values from -100 to 100.
 * In analog mode the finger position inside the usable area maps linearly onto each axis. In
 * digital mode the finger's direction from the center picks one of four arrows and sets one axis
 * to plus or minus 100. Axes linked to the center snap back to 0 on release, and optional 25 ms
 * vibrations mark direction changes and edge hits.
 */
package net.cylavio.chip.pdu.robotrack.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Vibrator;
import android.view.MotionEvent;

//гуишка джойстика
public class ControlLeverController {
    private int verticalColor, horizontalColor;
    private Context context;
    private int width, height;
    /**
     * Cursor position in pixels, clamped to the usable area; the drawn cursor follows these.
     */
    private float horizontalValue, verticalValue;
    private int w0, h0;
    /**
     * When set, that axis snaps back to the center on finger up or cancel.
     */
    private boolean isConnectedToVerticalCenter, isConnectedToHorizontalCenter;
    private float cursorRadius;
    private boolean canVibrateVertical, canVibrateHorizontal;
    /**
     * Margin of one and a half cursor radii kept from each edge; the usable range of each axis
     * lies inside it.
     */
    private float shift;
    private Path pathUp;
    private Path pathLeft;
    private Path pathRight;
    private Path pathDown;
    private boolean isVisible = true;
    private boolean analogMode;
    /**
     * -1 for none, then 0 up, 1 right, 2 down and 3 left, as the digital branch assigns them.
     */
    private int digitalMode;
    /**
     * Values reported to the caller, -100 to 100, with up and right positive.
     */
    private int horizontalNormalizedValue;
    private int verticalNormalizedValue;
    private boolean canVibrate;
    private Vibrator vibrator;
    private boolean isLeftControlLever;
    private String verticalTitle;
    private String horizontalTitle;
    /**
     * Direction of the last digital touch, starting at 0, used to decide whether a new touch
     * should vibrate.
     */
    private int lastDigitalControlButton;

    //новый контроллер левера
    public ControlLeverController(Context context, int horizontalColor, int verticalColor, String horizontalTitle, String verticalTitle) {
        this.context = context;
        vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        this.horizontalColor = horizontalColor;
        this.verticalColor = verticalColor;
        this.horizontalTitle = horizontalTitle;
        this.verticalTitle = verticalTitle;
        digitalMode = -1;
        // analogMode starts false, so this call switches it on; w0 and height are still 0, so the
        // cursor sits at the origin until customOnSizeChanged runs.
        setAnalogMode(true);
    }

    public void changeControlLeverVisibility(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public boolean isAnalogMode() {
        return analogMode;
    }

    /**
     * Both getters return the integer normalized value widened to float.
     */
    public float getHorizontalValue() {
        return horizontalNormalizedValue;
    }

    public float getVerticalValue() {
        return verticalNormalizedValue;
    }

    public void setCanVibrate(boolean canVibrate) {
        this.canVibrate = canVibrate;
    }

    /**
     * getAction is compared directly, so only DOWN, MOVE, CANCEL and UP match, and
     * secondary-pointer down and up actions fall to default. indexOfSensor selects which pointer's
     * coordinates are read.
     */
    public void cLOnTouch(MotionEvent event, int indexOfSensor, boolean isLeftControlLever) {
        this.isLeftControlLever = isLeftControlLever;
        // While hidden, events are ignored and the values keep whatever they held.
        if (isVisible)   //если гуишка видна обрабатываем события
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onFingerDownOrMove(event, indexOfSensor);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onFingerDownOrMove(event, indexOfSensor);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    returnToCenterIfConnectedToIt();
                    break;
                case MotionEvent.ACTION_UP:
                    digitalMode = -1;
                    returnToCenterIfConnectedToIt();
                    break;
                default:
                    break;
            }
    }

    /**
     * Axes not linked to the center keep their last position and value, so a released lever stays
     * put on them; digitalMode is cleared either way.
     */
    public void returnToCenterIfConnectedToIt() {
        returnToCenter();
    }

    private void returnToCenter() {
        if (isConnectedToHorizontalCenter) {
            horizontalValue = w0;
            horizontalNormalizedValue = 0;
        }
        if (isConnectedToVerticalCenter) {
            verticalValue = h0;
            verticalNormalizedValue = 0;
        }
        digitalMode = -1;
    }

    /**
     * Turning the link on snaps that axis to the center at once.
     */
    public void setConnectedToHorizontalCenter(boolean connectedToHorizontalCenter) {
        isConnectedToHorizontalCenter = connectedToHorizontalCenter;
        if (isConnectedToHorizontalCenter) {
            horizontalValue = w0;
            horizontalNormalizedValue = 0;
        }
    }

    public void setConnectedToVerticalCenter(boolean connectedToVerticalCenter) {
        isConnectedToVerticalCenter = connectedToVerticalCenter;
        if (isConnectedToVerticalCenter) {
            verticalValue = h0;
            verticalNormalizedValue = 0;
        }
    }

    public void setAnalogMode(boolean analogMode) {
        if (this.analogMode != analogMode) {
            // Runs only when the mode changes, so the XOR acts as assigning the new mode; the
            // cursor moves to the horizontal center and half the height, and both values become 0.
            this.analogMode ^= true;//сохраняем аналоговый или цифровой режим
            horizontalValue = w0;
            verticalValue = height / 2;
            horizontalNormalizedValue = 0;
            verticalNormalizedValue = 0;
            digitalMode = -1;
        }
    }

    private void onFingerDownOrMove(MotionEvent event, int indexOfSensor) {
        float x = event.getX(indexOfSensor);//получаем Х пальца
        // Touches outside the lever's horizontal span are dropped entirely; y is not range-checked
        // here, only clamped further down.
        if (x >= w0 - width / 2 && x <= w0 + width / 2) {//если он в пределах джойстика принимаем его данные
            float y = event.getY(indexOfSensor);//получаем Y пальца
            if (!analogMode) {//если не в аналоговом режиме
                //переключаем режим джойстика
                float work_x = x - w0;
                float work_y = y - h0;
                // Picks the direction whose axis dominates; screen y grows downward, so a negative
                // work_y means up. With center (300, 300) and a finger at (350, 200), work is (50,
                // -100), and -100 < -50 gives up with values 0 and 100. A point exactly on a
                // diagonal or at the center matches no case and stays -1.
                digitalMode = -1;
                if (work_y < -Math.abs(work_x))
                    digitalMode = 0;
                if (work_x > Math.abs(work_y))
                    digitalMode = 1;
                if (work_y > Math.abs(work_x))
                    digitalMode = 2;
                if (work_x < -Math.abs(work_y))
                    digitalMode = 3;

                switch (digitalMode) {
                    case 0://вверх
                        // Vibrates only for a single pointer, and only when the direction differs
                        // from the last one or the event is not a MOVE, so sliding within one
                        // sector gives a single pulse.
                        if (event.getPointerCount() < 2 && ((lastDigitalControlButton == digitalMode && event.getAction() != MotionEvent.ACTION_MOVE)
                                || (lastDigitalControlButton != digitalMode)))
                            if (canVibrate)
                                vibrator.vibrate(25);
                        horizontalNormalizedValue = 0;
                        verticalNormalizedValue = 100;
                        lastDigitalControlButton = 0;
                        break;
                    case 1://вправо
                        if (event.getPointerCount() < 2 && ((lastDigitalControlButton == digitalMode && event.getAction() != MotionEvent.ACTION_MOVE)
                                || (lastDigitalControlButton != digitalMode)))
                            if (canVibrate)
                                vibrator.vibrate(25);
                        horizontalNormalizedValue = 100;
                        verticalNormalizedValue = 0;
                        lastDigitalControlButton = 1;
                        break;
                    case 2://вниз
                        if (event.getPointerCount() < 2 && ((lastDigitalControlButton == digitalMode && event.getAction() != MotionEvent.ACTION_MOVE)
                                || (lastDigitalControlButton != digitalMode)))
                            if (canVibrate)
                                vibrator.vibrate(25);
                        horizontalNormalizedValue = 0;
                        verticalNormalizedValue = -100;
                        lastDigitalControlButton = 2;
                        break;
                    case 3://влево
                        if (event.getPointerCount() < 2 && ((lastDigitalControlButton == digitalMode && event.getAction() != MotionEvent.ACTION_MOVE)
                                || (lastDigitalControlButton != digitalMode)))
                            if (canVibrate)
                                vibrator.vibrate(25);
                        horizontalNormalizedValue = -100;
                        verticalNormalizedValue = 0;
                        lastDigitalControlButton = 3;
                        break;
                    // analogMode is false in this branch, so the mode stays digital and both
                    // values keep their previous numbers.
                    case -1:
                        setAnalogMode(false);
                        break;
                    default:
                        break;
                }

            }
            // Runs in both modes so the cursor follows the finger, but the value changes only in
            // analog mode. With width 600 and w0 300, the usable range is 99 to 501 over 402 px.
            // There x 300 gives int(201*201/402) - 100 = 0, and x just below 501 gives 200 - 100 =
            // 100.
            if (x > w0 - width / 2 + shift && x < w0 + width / 2 - shift) {
                canVibrateHorizontal = true;
                horizontalValue = x;
                if (analogMode)
                    horizontalNormalizedValue = (int) ((x - (w0 - width / 2 + shift)) * 201 / (width - 2 * shift)) - 100;
            } else {
                if (x <= w0 - width / 2 + shift) {
                    horizontalValue = w0 - width / 2 + shift;
                    if (analogMode)
                        horizontalNormalizedValue = -100;
                } else if (x >= w0 + width / 2 - shift) {
                    horizontalValue = w0 + width / 2 - shift;
                    if (analogMode)
                        horizontalNormalizedValue = 100;
                }
                // Pulses once when the finger first reaches an edge; the flag rearms only after
                // the finger comes back inside, and no pulse fires in digital mode.
                if (canVibrateHorizontal) {
                    if (canVibrate && analogMode)
                        vibrator.vibrate(25);
                    canVibrateHorizontal = false;
                }
            }


            // Same mapping as the horizontal one, but measured from the top and inverted because
            // screen y grows downward: with height 600 and shift 99, y 300 gives 100 - 100 = 0.
            if (y > shift && y < height - shift) {
                canVibrateVertical = true;
                verticalValue = y;
                if (analogMode)
                    verticalNormalizedValue = 100 - (int) ((y - shift) * 201 / (height - 2 * shift));
            } else {
                if (y <= shift) {
                    verticalValue = shift;
                    if (analogMode)
                        verticalNormalizedValue = 100;
                } else if (y >= height - shift) {
                    verticalValue = height - shift;
                    if (analogMode)
                        verticalNormalizedValue = -100;
                }
                if (canVibrateVertical) {
                    if (canVibrate && analogMode)
                        vibrator.vibrate(25);
                    canVibrateVertical = false;
                }
            }
        }
    }

    /**
     * Sets the geometry that touch handling and drawing read, so it has to run first; the arrow
     * paths are null until then. w0 is the center x chosen by the caller, h0 comes from the width
     * (w/2), and cursorRadius uses integer division, so w 600 gives radius 66 and shift 99. The
     * normalized values are not reset here.
     */
    public void customOnSizeChanged(int w, int h, int w0) {
        width = w;
        height = h;
        this.w0 = w0;
        h0 = w / 2;
        horizontalValue = w0;
        verticalValue = h0;
        cursorRadius = w / 9;
        shift = cursorRadius * 3 / 2;
        //подготовление к отрисовке
        pathUp = new Path();
        // Each path is a pentagon two radii wide that runs from the margin toward the center and
        // ends in a point; for w 600, pathUp spans y 77 to 179 with its tip at 245.
        pathUp.moveTo(w0 - cursorRadius, shift - cursorRadius / 3);
        pathUp.lineTo(w0 + cursorRadius, shift - cursorRadius / 3);
        pathUp.lineTo(w0 + cursorRadius, h0 - (shift + cursorRadius / 3));
        pathUp.lineTo(w0, h0 - (cursorRadius / 2 + cursorRadius / 3));
        pathUp.lineTo(w0 - cursorRadius, h0 - (shift + cursorRadius / 3));
        pathUp.lineTo(w0 - cursorRadius, shift - cursorRadius / 3);
        pathUp.close();

        pathLeft = new Path();
        pathLeft.moveTo(w0 - w / 2 + shift - cursorRadius / 3, h0 - cursorRadius);
        pathLeft.lineTo(w0 - w / 2 + shift - cursorRadius / 3, h0 + cursorRadius);
        pathLeft.lineTo(w0 - (shift + cursorRadius / 3), h0 + cursorRadius);
        pathLeft.lineTo(w0 - (cursorRadius / 2 + cursorRadius / 3), h0);
        pathLeft.lineTo(w0 - (shift + cursorRadius / 3), h0 - cursorRadius);
        pathLeft.lineTo(w0 - w / 2 + shift - cursorRadius / 3, h0 - cursorRadius);
        pathLeft.close();

        pathDown = new Path();
        pathDown.moveTo(w0 - cursorRadius, h - (shift - cursorRadius / 3));
        pathDown.lineTo(w0 + cursorRadius, h - (shift - cursorRadius / 3));
        pathDown.lineTo(w0 + cursorRadius, h0 + (shift + cursorRadius / 3));
        pathDown.lineTo(w0, h0 + cursorRadius / 2 + cursorRadius / 3);
        pathDown.lineTo(w0 - cursorRadius, h0 + (shift + cursorRadius / 3));
        pathDown.lineTo(w0 - cursorRadius, h - (shift - cursorRadius / 3));
        pathDown.close();

        pathRight = new Path();
        pathRight.moveTo(w / 2 + w0 - (shift - cursorRadius / 3), h0 - cursorRadius);
        pathRight.lineTo(w / 2 + w0 - (shift - cursorRadius / 3), h0 + cursorRadius);
        pathRight.lineTo(w0 + (shift + cursorRadius / 3), h0 + cursorRadius);
        pathRight.lineTo(w0 + (cursorRadius / 2 + cursorRadius / 3), h0);
        pathRight.lineTo(w0 + (shift + cursorRadius / 3), h0 - cursorRadius);
        pathRight.lineTo(w / 2 + w0 - (shift - cursorRadius / 3), h0 - cursorRadius);
        pathRight.close();
    }

    /**
     * Repaints the chosen arrow dark gray and outlines it in black, leaving the passed paint in
     * stroke style and black.
     */
    private void drawCustomPath(Canvas canvas, Path path, Paint paint) {
        paint.setColor(Color.DKGRAY);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawPath(path, paint);
    }

    public void customOnDraw(Canvas canvas) {
        if (isVisible) {//отрисовка
            Paint paint = new Paint();
            paint.setColor(Color.LTGRAY);
            // The background covers exactly the usable range the touch mapping uses.
            canvas.drawRect(w0 - width / 2 + shift, shift, w0 + width / 2 - shift, height - shift, paint);//фон

            // Guides, arrowheads and text all scale with shift through line_width.
            float line_width = shift / 4;
            paint = new Paint();
            paint.setStrokeWidth(3);
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, -5));
            paint.setColor(horizontalColor);
            canvas.drawLine(w0 - width / 2 + line_width, h0, w0 + width / 2 - line_width, h0, paint);
            paint.setColor(verticalColor);
            canvas.drawLine(w0, line_width, w0, height - line_width, paint);//направляющие

            paint = new Paint();
            paint.setStrokeWidth(3);
            paint.setColor(horizontalColor);
            canvas.drawLine(w0 + width / 2 - line_width, h0, w0 + width / 2 - 2 * line_width, h0 - line_width / 3, paint);
            canvas.drawLine(w0 + width / 2 - line_width, h0, w0 + width / 2 - 2 * line_width, h0 + line_width / 3, paint);
            paint.setColor(verticalColor);
            canvas.drawLine(w0, line_width, w0 - line_width / 3, 2 * line_width, paint);
            canvas.drawLine(w0, line_width, w0 + line_width / 3, 2 * line_width, paint);//стрелочки

            //курсор
            paint = new Paint();
            int filling_color = Color.GRAY;
            int stroke_color = Color.BLACK;
            int digital_default_color = Color.GRAY;
            if (analogMode) {
                paint.setColor(stroke_color);
                // A black circle 5 px larger than the gray one gives the cursor its outline.
                canvas.drawCircle(horizontalValue, verticalValue, 5 + cursorRadius, paint);
                paint.setColor(filling_color);
                canvas.drawCircle(horizontalValue, verticalValue, cursorRadius, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(3);
                paint.setColor(digital_default_color);
                // All four arrows are drawn gray, then the active one is drawn again on top.
                canvas.drawPath(pathUp, paint);
                canvas.drawPath(pathRight, paint);
                canvas.drawPath(pathDown, paint);
                canvas.drawPath(pathLeft, paint);
                switch (digitalMode) {
                    case 0:
                        drawCustomPath(canvas, pathUp, paint);
                        break;
                    case 1:
                        drawCustomPath(canvas, pathRight, paint);
                        break;
                    case 2:
                        drawCustomPath(canvas, pathDown, paint);
                        break;
                    case 3:
                        drawCustomPath(canvas, pathLeft, paint);
                        break;
                    default:
                        break;
                }
            }

            paint = new Paint();

            paint.setTextSize(2 * line_width);
            paint.setColor(horizontalColor);
            canvas.drawText(horizontalTitle, w0 + width / 2 - 2 * line_width, h0 - line_width, paint);
            paint.setColor(verticalColor);
            canvas.drawText(verticalTitle, w0 - 5 * line_width / 2, 3 * line_width / 2, paint);

            paint.setTextSize(3 * line_width / 2);
            paint.setColor(horizontalColor);
            // The horizontal value text is shifted left by half its width as measured by
            // getTextWidth.
            int text_width = getTextWidth("" + horizontalNormalizedValue, 2 * line_width);
            canvas.drawText("" + horizontalNormalizedValue, w0 + width / 2 - text_width / 2 - 3 * line_width / 2, h0 + 2 * line_width, paint);
            paint.setColor(verticalColor);
            canvas.drawText("" + verticalNormalizedValue, w0 + line_width, 3 * line_width / 2, paint);//вертикальное значение
        }
    }

    /**
     * Returns the pixel width of the tight bounds of text at the given size, using a fresh Paint.
     */
    private int getTextWidth(String text, float size) {
        Paint paintTextValue = new Paint();
        Rect bounds = new Rect();
        paintTextValue.setTextSize(size);
        paintTextValue.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }
}
