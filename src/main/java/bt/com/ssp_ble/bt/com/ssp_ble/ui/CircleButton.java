/*
 * Draws a round, tappable image that switches among three drawables picked by an integer style
 * attribute, and reports presses to an OnPressed listener along with one of two byte arrays. The
 * platform's setPressed drives it. A press starts an ObjectAnimator that grows a translucent ring
 * through setAnimationProgress. A release shrinks the ring and, depending on the candouble, dif
 * and showam flags, fires callbacks and picks the next drawable. Two Timer instances handle a
 * repeating report and a brief third-image flash. onSizeChanged derives the ring radius and image
 * bounds that onDraw uses, while onMeasure locks the size after the first positive measurement.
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
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import bt.com.ssp_ble.R;
import bt.com.ssp_ble.Timer;

public class CircleButton extends ImageView {
    /**
     * Added to each RGB channel of the default color to make the pressed fill color, capped at 255
     * per channel.
     */
    private static final int PRESSED_COLOR_LIGHTUP = 10;
    /**
     * Alpha out of 255 for the ring paint, so the ring shows the button color at about 29%
     * opacity.
     */
    private static final int PRESSED_RING_ALPHA = 75;
    /**
     * Ring thickness in dip when the layout gives none; init converts it to pixels, so at density
     * 2 it becomes 8 px.
     */
    private static final int DEFAULT_PRESSED_RING_WIDTH_DIP = 4;
    /**
     * A resource id, not a duration; init resolves it with getInteger to get the animator's
     * duration.
     */
    private static final int ANIMATION_TIME_ID = android.R.integer.config_shortAnimTime;

    private int defaultColor = Color.BLACK;
    private Paint circlePaint;
    private Paint focusPaint;
    /**
     * Radius of the ring stroke's centre line at rest; onDraw adds animationProgress, which runs
     * from 0 up to pressedRingWidth.
     */
    private int pressedRingRadius;
    private int pressedColor;
    private int centerX;
    private int centerY;
    private int outerRadius;
    private int pressedRingWidth;
    private ObjectAnimator pressedAnimator;
    /**
     * Current ring growth in pixels, written by pressedAnimator through setAnimationProgress.
     */
    private float animationProgress;


    /**
     * Square bounds for the current drawable, set in onSizeChanged and applied on every onDraw.
     */
    int picleft;
    int picright;
    int pictop;
    int picbot;

    /**
     * Three images per style: slot 0 at rest, 1 while held, 2 for the third state used by double
     * tap, showam, setLongClick and setlock.
     */
    private Drawable[] mbackg=null;
    /**
     * The image onDraw paints; init sets it to slot 0 so it is never null at the first draw.
     */
    private Drawable nowDraw;

    public CircleButton(Context context) {
        super(context);
        init(context, null);
    }
    /**
     * Keeps a single listener; a later call replaces it, and passing null silences every callback.
     */
    public void setonpress(OnPressed callback){
        this.callback=callback;
    }


    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    OnPressed callback=null;

    long lastclick;
    /**
     * Flipped on every release, so in dif mode successive releases alternate between cmd1 and
     * cmd2; setlock can also set it directly.
     */
    public boolean isLock=false;
    /**
     * When set, a release within 500 ms of the previous release also fires type 1 with cmd2.
     */
    public boolean candouble=false;
    /**
     * Toggle mode: no held image, no type 0 report on release, and each release sends type 1 with
     * cmd1 or cmd2 chosen by isLock.
     */
    public boolean dif=false;
    /**
     * Only acts when candouble and dif are both off; a release then briefly shows the third image.
     */
    public  boolean showam=false;
    /**
     * Payloads handed to the listener; each stays null until assigned.
     */
    public byte[]cmd1=null;
    public byte[]cmd2=null;

    /**
     * After the shared release steps, the branches run in the order candouble, dif, showam, so
     * only the first flag that is set takes effect. Example with candouble: releases at 1000 and
     * 1300 ms send type 0 each, and the second also sends type 1 because 300 < 500. clickTick
     * starts at 0, so the first release never counts as a double.
     */
    @Override
    public  void setPressed(boolean ispress){
        super.setPressed(ispress);
        this.ispress=ispress;
        Log.d("button", "press "+ispress);
        if (circlePaint != null) {
            circlePaint.setColor(ispress ? pressedColor : defaultColor);
        }
        if (ispress) {

            // In dif mode the image stays at rest while the button is held.
            if(!dif) {
                nowDraw = mbackg[1];
            }
            showPressedRing();
            lastclick = System.currentTimeMillis();


        }
        else {

            lastclick = 0;
            // Toggled on every release in all modes, so a value set by setlock lasts only until
            // the next release.
            isLock=!isLock;
            // Ends the repeating timer so its reports stop once the press ends.
            longclickt.stop();
            hidePressedRing();
            // Default image after release; the branches below may replace it.
            nowDraw = mbackg[0];
            // Plain and candouble modes report every release as type 0 with cmd1.
            if(!dif) {
                if (callback != null) {
                    callback.onimgPressed(0,cmd1);
                }
            }
            if(candouble) {
                // clickTick holds the previous release time in this mode, so a gap under 500 ms
                // counts as a double tap.
                if (System.currentTimeMillis() - clickTick < 500) {

                    nowDraw = mbackg[2];
                    if (callback != null) {
                        callback.onimgPressed(1,cmd2);
                      }
                }
                // Recorded after the check so each release is compared with the one before it;
                // three quick releases fire type 1 twice.
                clickTick = System.currentTimeMillis();
            }
            else if(dif){
                // isLock was just flipped, so starting from false the first release sends cmd1,
                // the next sends cmd2, and so on.
                if(isLock){
                    nowDraw = mbackg[0];
                    if (callback != null) {
                        callback.onimgPressed(1,cmd1);
                    }

                }
                else{
                    nowDraw = mbackg[0];
                    if (callback != null) {
                        callback.onimgPressed(1,cmd2);
                    }
                }
            }
            else if(showam){
                // Shows the third image now; delay restores the rest image after its interval.
                nowDraw = mbackg[2];
                 delay.restart();
            }
        }

    }
    /**
     * Each tick reports type 0 with cmd1 and restarts itself, so ticks repeat until a release
     * stops the timer.
     */
    Timer longclickt=new Timer(300, new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.onimgPressed(0,cmd1);
            }
            longclickt.restart();
        }
    });

    /**
     * Restores the rest image, redraws, then stops itself, so it acts once per restart.
     */
    Timer delay=new Timer(200, new Runnable() {
        @Override
        public void run() {
            nowDraw=mbackg[0];

                invalidate();
            delay.stop();
        }
    });
    long clickTick;
    boolean ispress=false;

    /**
     * Shows the third image without firing any callback; the next press or release replaces it.
     */
    public void setLongClick(){
            nowDraw=mbackg[2];
            Log.e("circle","longclick");

            invalidate();

    }

    /**
     * Shows the third image when locked and the rest image otherwise, without firing any callback.
     */
    public void setlock(boolean lock){
        isLock=lock;
        if(isLock){
            nowDraw=mbackg[2];
        }
        else{
            nowDraw=mbackg[0];
        }
            invalidate();

    }

    /**
     * Paints the ring first so the drawable covers its inner part, then the drawable, then the
     * ImageView's own content on top. In dif mode the ring is painted again over the image while
     * the button is held, so it stays visible.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if(dif){
        canvas.drawCircle(centerX, centerY, pressedRingRadius + animationProgress, focusPaint);
        nowDraw.setBounds(picleft,pictop,picright,picbot);
        nowDraw.draw(canvas);
        if (ispress) {
            canvas.drawCircle(centerX, centerY, pressedRingRadius + animationProgress, focusPaint);
        }}
        else{
            canvas.drawCircle(centerX, centerY, pressedRingRadius + animationProgress, focusPaint);
            nowDraw.setBounds(picleft,pictop,picright,picbot);
            nowDraw.draw(canvas);
        }

        super.onDraw(canvas);
    }

    /**
     * For a 200 by 200 view with an 8 px ring: outerRadius is 100, pressedRingRadius is 100-8-4 =
     * 88, pic is 92 and the bounds are 8..192. At full progress the stroke centre sits at 96 and
     * the stroke spans 92..100, reaching the view's edge.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2;
        centerY = h / 2;
        outerRadius = Math.min(w, h) / 2;
        pressedRingRadius = outerRadius - pressedRingWidth - pressedRingWidth / 2;
        int pic=pressedRingRadius+pressedRingWidth / 2;
        picleft=centerX-pic;
        pictop=centerY-pic;
        picright=centerX+pic;
        picbot=centerY+pic;

    }
    int width=0;
    int height=0;
    boolean measured=false;
    /**
     * Once a positive size is stored, later passes reuse it and ignore new specs, so the button
     * keeps its first size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(measured&&width>0&&height>0){
            setMeasuredDimension(  width,   height  ) ;
            return;
        }
        // sizes, not specs, whose mode bits would overflow the product and swamp the comparison
        int w=measureWidth(widthMeasureSpec), h=measureWidth(heightMeasureSpec);
        // styles 10 and 11 are wider than tall (220:150)
        if(index==10||index==11){
            // Width follows a 220:150 ratio to the height, truncated: a height of 150 gives 220, a
            // height of 100 gives 146.
            height=h;
            width=h*220/150;
            setMeasuredDimension(  width,   height  ) ;

        }
        else if(h>w) {
            // All other styles are square, sized by the smaller of the two offered sizes.
            height=w;   width=w;
            setMeasuredDimension(  w,   w
            ) ;

        }
        else {
            height=h;   width=h;
            setMeasuredDimension(
                    h,   h
                ) ;
        }
        // Set even when a size came out zero; the cache check also needs positive sizes, so a zero
        // result is measured again.
        measured=true;

    }
    /**
     * Also used for the height. AT_MOST and EXACTLY both return the offered size, so wrap_content
     * fills the available space, and an unspecified spec gives 200 px.
     */
    private int measureWidth(int measureSpec) {
        int preferred = 200 ;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = 0;

        if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = preferred;
        }

        return result;
    }

    public float getAnimationProgress() {
        return animationProgress;
    }

    /**
     * pressedAnimator finds this setter by the property name animationProgress, so renaming it
     * stops the ring animation; each frame forces a redraw.
     */
    public void setAnimationProgress(float animationProgress) {
        this.animationProgress = animationProgress;
        invalidate();
    }

    /**
     * Needs the paints that init creates first. The pressed color adds 10 to each RGB channel, so
     * opaque black becomes ARGB (255,10,10,10); the ring reuses the default color at alpha 75.
     */
    public void setColor(int color) {
        defaultColor = color;
        pressedColor = getHighlightColor(color, PRESSED_COLOR_LIGHTUP);
        circlePaint.setColor(defaultColor);
        focusPaint.setColor(defaultColor);
        focusPaint.setAlpha(PRESSED_RING_ALPHA);

        invalidate();
    }

    /**
     * Always starts from full width rather than the current progress, and shrinks the ring to 0.
     */
    private void hidePressedRing() {
        pressedAnimator.setFloatValues(pressedRingWidth, 0f);
        pressedAnimator.start();
    }

    /**
     * Starts from the current progress, so a press during a shrink continues from where the ring
     * is.
     */
    private void showPressedRing() {
        pressedAnimator.setFloatValues(animationProgress, pressedRingWidth);
        pressedAnimator.start();
    }



    /**
     * Order matters here: the paints must exist before setColor, and the stroke width is set after
     * the attributes are read so a custom width applies. Attributes are read by position in the
     * CircleButton styleable: 0 is the color, 1 the style index, 2 the ring width.
     */
    private void init(Context context, AttributeSet attrs) {
        setFocusable(true);
        setScaleType(ScaleType.CENTER_INSIDE);
        setClickable(true);
        mbackg=new Drawable[3];
        int color = Color.BLACK;

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);

        focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        focusPaint.setStyle(Paint.Style.STROKE);

        // Default ring width, converted from dip to pixels and truncated to an int.
        pressedRingWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_PRESSED_RING_WIDTH_DIP, getResources().getDisplayMetrics());

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleButton);
            color = a.getColor(0, Color.BLACK);
            pressedRingWidth = (int) a.getDimension(2, pressedRingWidth);
            index = a.getInteger(1,0);
            a.recycle();
        }

        // Each style loads three images; any index outside 0..11 falls back to style 1's images.
        switch(index){
            case 0:
                mbackg[0]=getResources().getDrawable(R.drawable.carup1);
                mbackg[1]=getResources().getDrawable(R.drawable.carup2);
                mbackg[2]=getResources().getDrawable(R.drawable.carup3);

                break ;
            case 1:
                mbackg[0]=getResources().getDrawable(R.drawable.carleft1);
                mbackg[1]=getResources().getDrawable(R.drawable.carleft2);
                mbackg[2]=getResources().getDrawable(R.drawable.carleft3);
                break ;
            case 2:
                mbackg[0]=getResources().getDrawable(R.drawable.carst1);
                mbackg[1]=getResources().getDrawable(R.drawable.carst2);
                mbackg[2]=getResources().getDrawable(R.drawable.carst3);
                break ;
            case 3:mbackg[0]=getResources().getDrawable(R.drawable.carr1);
                mbackg[1]=getResources().getDrawable(R.drawable.carr2);
                mbackg[2]=getResources().getDrawable(R.drawable.carr3);
                break ;
            case 4:mbackg[0]=getResources().getDrawable(R.drawable.carcl1);
                mbackg[1]=getResources().getDrawable(R.drawable.carcl2);
                mbackg[2]=getResources().getDrawable(R.drawable.carcl3);
                break ;
            case 5:
                mbackg[0]=getResources().getDrawable(R.drawable.card1);
                mbackg[1]=getResources().getDrawable(R.drawable.card2);
                mbackg[2]=getResources().getDrawable(R.drawable.card3);
                break ;
            case 6:
                mbackg[0]=getResources().getDrawable(R.drawable.carcr1);
                mbackg[1]=getResources().getDrawable(R.drawable.carcr2);
                mbackg[2]=getResources().getDrawable(R.drawable.carcr3);

                break ;
            case 7:
                mbackg[0]=getResources().getDrawable(R.drawable.carask1);
                mbackg[1]=getResources().getDrawable(R.drawable.carask2);
                mbackg[2]=getResources().getDrawable(R.drawable.carask3);

                break ;
            case 8:
                mbackg[0]=getResources().getDrawable(R.drawable.cartb1);
                mbackg[1]=getResources().getDrawable(R.drawable.cartb2);
                mbackg[2]=getResources().getDrawable(R.drawable.cartb3);

                break ;
            case 9:
                mbackg[0]=getResources().getDrawable(R.drawable.carab1);
                mbackg[1]=getResources().getDrawable(R.drawable.carab2);
                mbackg[2]=getResources().getDrawable(R.drawable.carab3);

                break ;

            // Styles 10 and 11 use the same image for the held and third states.
            case 10:
                mbackg[0]=getResources().getDrawable(R.drawable.carbadd2);
                mbackg[1]=getResources().getDrawable(R.drawable.carbadd1);
                mbackg[2]=getResources().getDrawable(R.drawable.carbadd1);

                break ;
            case 11:
                mbackg[0]=getResources().getDrawable(R.drawable.carbdec2);
                mbackg[1]=getResources().getDrawable(R.drawable.carbdec1);
                mbackg[2]=getResources().getDrawable(R.drawable.carbdec1);

                break ;

            default:
                mbackg[0]=getResources().getDrawable(R.drawable.carleft1);
                mbackg[1]=getResources().getDrawable(R.drawable.carleft2);
                mbackg[2]=getResources().getDrawable(R.drawable.carleft3);
                break ;
        }
        nowDraw=mbackg[0];

        setColor(color);

        focusPaint.setStrokeWidth(pressedRingWidth);
        int pressedAnimationTime = getResources().getInteger(ANIMATION_TIME_ID);
        // Start and end are both 0 here; showPressedRing and hidePressedRing set the real range
        // before each start.
        pressedAnimator = ObjectAnimator.ofFloat(this, "animationProgress", 0f, 0f);
        pressedAnimator.setDuration(pressedAnimationTime);

    }
    /**
     * Style selector from attribute 1, also read by onMeasure for the wide styles; its initializer
     * runs before the constructor body, so init sees 0 when the attribute is absent.
     */
    int index=0;
    /**
     * Alpha is kept as is while each RGB channel gains amount, capped at 255, so white stays
     * white.
     */
    private int getHighlightColor(int color, int amount) {
        return Color.argb(Math.min(255, Color.alpha(color)), Math.min(255, Color.red(color) + amount),
                Math.min(255, Color.green(color) + amount), Math.min(255, Color.blue(color) + amount));
    }
    /**
     * Type 0 marks the plain release or repeating report, and type 1 the double tap or toggle
     * report; cmds is the button's cmd1 or cmd2.
     */
    public  interface  OnPressed{
        public void onimgPressed(int type,byte[]cmds);
    }


}
