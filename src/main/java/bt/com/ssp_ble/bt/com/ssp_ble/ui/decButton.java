/*
 * A custom Android View that draws one of two image pairs, chosen by an integer XML attribute, and
 * shows that pair's pressed image while it is touched. On release it passes cmd1 to a registered
 * OnPressed callback with code 0, shows the pressed image, and restarts the delay Timer, whose
 * task puts back the released image. Measuring takes the height from its spec and sets the width
 * to 210/150 of it. init must run from every constructor before drawing, because onDraw uses
 * nowDraw and setColor uses both paints.
 */
package bt.com.ssp_ble.bt.com.ssp_ble.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import bt.com.ssp_ble.R;
import bt.com.ssp_ble.Timer;

public class decButton  extends View
{

    /**
     * Ring width in dip; init converts it to pixels with the display metrics, and the third
     * styleable attribute can override it.
     */
    private static final int DEFAULT_PRESSED_RING_WIDTH_DIP = 4;
    /**
     * Amount added to each RGB channel to get pressedColor.
     */
    private static final int PRESSED_COLOR_LIGHTUP = 10;
    private static final int PRESSED_RING_ALPHA = 75;
    private static final int ANIMATION_TIME_ID =
            android.R.integer.config_shortAnimTime;

    private int defaultColor = Color.BLACK;
    private int pressedColor;
    private Paint circlePaint;
    private Paint focusPaint;
    private int pressedRingRadius;
    private ObjectAnimator pressedAnimator;
    private float animationProgress;
    private int centerY;
    /**
     * init gives this four slots but fills only 0 (released image) and 1 (pressed image).
     */
    private Drawable[] mbackg = null;
    private int centerX;
    private int outerRadius;
    private int pressedRingWidth;

    /**
     * Null until setonpress is called, and onTouchEvent checks for null before calling it.
     */
    OnPressed callback = null;
    public interface OnPressed {
        void onimgPressed(int v, byte[] value);
    }
    public void setonpress(OnPressed cb){
        this.callback = cb;
    }


    public boolean isLock = false;
    public boolean candouble = true;
    public byte[] cmd1 = null;
    public byte[] cmd2 = null;
    private Drawable nowDraw;

    int pictop,picleft,picbot,picright;

    // Restores the released image shortly after a press
    Timer delay = new Timer(100, new Runnable() {
        @Override
        public void run() {
            // Goes back to the released image and stops the timer, so it runs once per restart.
            nowDraw = mbackg[0];
            invalidate();
            delay.stop();

        }
    });

    @Override
    protected void onDraw(Canvas canvas) {

        // Bounds come from onSizeChanged and cover the whole view, so the image is stretched to
        // fill it.
        nowDraw.setBounds(picleft,pictop,picright,picbot);
        nowDraw.draw(canvas);
        super.onDraw(canvas);
    }
    long clickTick;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the height spec is read, through measureWidth: its size under AT_MOST or EXACTLY,
        // otherwise 200.
        int height = measureWidth(heightMeasureSpec);
        // Integer arithmetic; a height of 150 gives a width of 210, and the unspecified 200 gives
        // 280.
        int propWidth = (height*210/150);

        setMeasuredDimension(propWidth,height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
        // Example: w 280, h 200, ring 8 gives outerRadius 100 and pressedRingRadius 100 - 8 - 4 =
        // 88.
        outerRadius = Math.min(w, h) / 2;
        pressedRingRadius = outerRadius - pressedRingWidth - pressedRingWidth / 2;

        int picmargin = pressedRingWidth/2;
        picleft = 0;
        pictop = 0;
        picright = w;
        picbot = h;

    }

    private int measureWidth(int pWidthMeasureSpec) {
        int result = 0;
        int widthMode = MeasureSpec.getMode(pWidthMeasureSpec);
        int widthSize = MeasureSpec.getSize(pWidthMeasureSpec);
        if ((widthMode == MeasureSpec.AT_MOST)
                || (widthMode == MeasureSpec.EXACTLY)) {
            result = widthSize;
        } else {
           result = 200;
        }
        return result;
    }

    public float getAnimationProgress() {
        return animationProgress;
    }

    /**
     * The ObjectAnimator calls this through the property name "animationProgress", and each frame
     * triggers a redraw.
     */
    public void setAnimationProgress(float animationProgress) {
        this.animationProgress = animationProgress;
        invalidate();
    }

    public void setColor(int pColor) {
        defaultColor = pColor;
        // Example: black (255,0,0,0) becomes (255,10,10,10); each channel is clamped at 255.
        pressedColor = getHighlightColor(defaultColor, PRESSED_COLOR_LIGHTUP);
        circlePaint.setColor(defaultColor);
        focusPaint.setColor(defaultColor);
        focusPaint.setAlpha(PRESSED_RING_ALPHA);
        invalidate();
    }

    private void hidePressedRing() {
        // Animates animationProgress from the full ring width down to zero.
        pressedAnimator.setFloatValues(pressedRingWidth, 0f);
        pressedAnimator.start();
    }

    private void showPressedRing() {
        // Starts from the current progress, so a press during a hide animation continues from
        // where it is.
        pressedAnimator.setFloatValues(animationProgress, pressedRingWidth);
        pressedAnimator.start();
    }

    int index =0;
    private void init(Context pContext, AttributeSet pAttrs) {
        setFocusable(true);
        setClickable(true);

        mbackg= new Drawable[4];

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint.setStyle(Paint.Style.STROKE);

        pressedRingWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PRESSED_RING_WIDTH_DIP,
                getResources().getDisplayMetrics());

        // This local shadows the field; setColor writes the field later.
        int defaultColor = Color.BLACK;

        if (pAttrs != null) {

            TypedArray a = pContext.obtainStyledAttributes(pAttrs,
                    R.styleable.CircleButton);
            // Attributes are read by position in the CircleButton styleable: 0 is the color, 1 the
            // image set, 2 the ring width.
            defaultColor = a.getColor(0, Color.BLACK);
            pressedRingWidth = (int) a.getDimension(2, pressedRingWidth);
            index = a.getInteger(1,0);
            a.recycle();
        }



            // Index 0 selects the carbadd images; any other value selects the carbdec pair.
            if (index==0) {
                mbackg[0] = getResources().getDrawable(R.drawable.carbadd2);
                mbackg[1] = getResources().getDrawable(R.drawable.carbadd1);
            }else
            {
                mbackg[0] = getResources().getDrawable(R.drawable.carbdec2);
                mbackg[1] = getResources().getDrawable(R.drawable.carbdec1);

            }
            nowDraw = mbackg[0];

        // Must come after both paints are created, since setColor calls methods on them.
        setColor(defaultColor);
        focusPaint.setStrokeWidth(pressedRingWidth);


        int animationTime = getResources().getInteger(ANIMATION_TIME_ID);
        // The name must match getAnimationProgress and setAnimationProgress, because
        // ObjectAnimator finds them by that name.
        pressedAnimator = ObjectAnimator.ofFloat(decButton.this,
                "animationProgress", 0f, 0f);
        pressedAnimator.setDuration(animationTime);
    }

    private int getHighlightColor(int pColor, int amount) {
        return Color.argb(Math.min(255, Color.alpha(pColor)),
                Math.min(255, Color.red(pColor) + amount),
                Math.min(255, Color.green(pColor) + amount),
                Math.min(255, Color.blue(pColor) + amount));
    }

    public decButton(Context pContext) {

        super(pContext);
        init(pContext, null);
    }

    public decButton(Context pContext, AttributeSet pAttrs) {

        super(pContext, pAttrs);
        init(pContext, pAttrs);
    }

    public decButton(Context pContext, AttributeSet pAttrs, int pDefStyle) {

        super(pContext, pAttrs, pDefStyle);
        init(pContext, pAttrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getRawY();

        switch (action) {
            case MotionEvent.ACTION_UP:

                // Fires on release, before the image changes, with code 0 and cmd1, which may
                // still be null.
                if (callback!=null)
                    callback.onimgPressed(0,cmd1);
                 // The pressed image stays until the restarted delay Timer runs and sets slot 0
                 // again.
                 nowDraw = mbackg[1];
                delay.restart();
                invalidate();
                break;

            case MotionEvent.ACTION_DOWN:
                nowDraw = mbackg[1];
                invalidate();
        }
        // The base class handles the click and pressed state because init made the view clickable.
        return super.onTouchEvent(event);
    }
}
