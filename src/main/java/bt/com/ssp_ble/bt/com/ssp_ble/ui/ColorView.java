/*
 * Draws a square colour swatch: a rounded square filled with its current colour and, when
 * selected, a check drawable laid across the same square. onMeasure sets the swatch side in ocr,
 * which onDraw reads, so a measure pass must come before drawing can show a visible square.
 * Lifting a finger on the view marks it selected, redraws it, and reports the view and its colour
 * to any registered listener.
 */
package bt.com.ssp_ble.bt.com.ssp_ble.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import bt.com.ssp_ble.R;

public class ColorView extends View {

    int mw, mh;
    /**
     * Colour shown by the swatch, an opaque ARGB value by default; setColor and seticolor replace
     * it.
     */
    int mclocr = 0xFFFF7777;
    /**
     * Only a touch-up or setSelect(true) sets this, and only setSelect(false) clears it.
     */
    boolean isSel = false;
    int green = 100;
    int red = 100;
    boolean RXON = false;
    boolean TXON = false;

    float TXoutd;
    float TXind;
    float ocr;
    float icr;

    Context context;

    Paint buts_p, Linep, lincenP;
    Paint ppoint;
    Paint stextp;
    Paint stextp2;
    Paint stextp3;


    private OnColorSelectedListener onColorSelectedListener;
    private Drawable mCheckico;

    public ColorView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ColorView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        init();
    }

    public ColorView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        this.context = context;
        init();
    }

    private void init() {

        buts_p = new Paint();
        buts_p.setColor(Color.rgb(50, 50, 150));
        buts_p.setStyle(Paint.Style.FILL);
        buts_p.setAntiAlias(true);

        ppoint = new Paint();
        ppoint.setStyle(Paint.Style.FILL);
        ppoint.setAntiAlias(true);


        stextp = new Paint();
        stextp.setAntiAlias(true);
        stextp.setColor(0xff111111);
        stextp.setTextAlign(Paint.Align.CENTER);
        stextp.setTextSize(60);


        stextp2 = new Paint();
        stextp2.setAntiAlias(true);
        stextp2.setColor(0xfff0f0f0);
        stextp2.setTextAlign(Paint.Align.CENTER);
        stextp2.setTextSize(60);


        stextp3 = new Paint();
        stextp3.setAntiAlias(true);
        stextp3.setColor(0xfff0f0f0);
        stextp3.setTextAlign(Paint.Align.CENTER);
        stextp3.setTextSize(60);


        Linep = new Paint();
        Linep.setColor(Color.rgb(153, 153, 160));
        Linep.setStrokeWidth(8);
        Linep.setAntiAlias(true);
        Linep.setStyle(Paint.Style.STROKE);


        lincenP = new Paint();
        lincenP.setColor(Color.rgb(229, 20, 20));
        lincenP.setStrokeWidth(4);
        lincenP.setAntiAlias(true);
        lincenP.setStyle(Paint.Style.STROKE);

        // Loaded once here; onDraw resizes its bounds to the swatch square on every draw.
        mCheckico = getResources().getDrawable(R.drawable.ic_colorpicker_swatch_selected);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int minw = getSuggestedMinimumWidth();
        int minh = getSuggestedMinimumHeight();

        // getDefaultSize returns the spec size for both AT_MOST and EXACTLY, so each side comes
        // from what the parent offers, for example 300 by 200.
        int w = getDefaultSize(minw, widthMeasureSpec);
        int h = getDefaultSize(minh, heightMeasureSpec);

        // keep the view square, using the smaller side
        if (w > h) {
            mw = h;
            mh = h;
        } else {
            mw = w;
            mh = w;
        }

        // With the 300 by 200 example, mw and mh both become 200.
        setMeasuredDimension(mw, mh);

        if (mh > mw) {

            ocr = (float) (((float) mw) * 0.7);
        } else {
            ocr = (float) (((float) mh) * 0.8);
        }


        // The side onDraw uses is the full measured side, for example 200, so the swatch fills the
        // whole square view.
        ocr = 1.0f * mh;

        TXoutd = (float) (((float) mw) * 0.36);
        TXind = (float) (((float) TXoutd) * 0.75);

        icr = (float) (((float) ocr) * 0.8);
    }

    public void setColor(int rgb){

        mclocr = rgb;
        invalidate();

    }

    public int getColor(){
        return  mclocr;
    }



    public void setSelect(boolean select) {
        isSel = select;
        invalidate();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float xx = event.getX();
        float yy = event.getY();

        // Down and move events are consumed by returning true, which keeps the rest of the gesture
        // coming to this view so ACTION_UP arrives.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            isSel = true;
            invalidate();

            // The listener is optional; without one, the selection is still drawn.
            if (onColorSelectedListener != null) {
                onColorSelectedListener.onColorSelected(this, mclocr);
            }

        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The paint is recoloured on every draw, so a colour change made through setColor or
        // seticolor shows at the next invalidate.
        buts_p.setColor(mclocr);

        // The square starts at the view's origin with side ocr and 15-pixel corner radii.
        canvas.drawRoundRect(new RectF(0.0f, 0.0f, ocr, ocr), 15, 15, buts_p);

        // The check is drawn after the fill so it sits on top of it.
        if (isSel) {
            mCheckico.setBounds(0, 0, (int) ocr, (int) ocr);
            mCheckico.draw(canvas);
        }
    }

    /**
     * Has the same effect as setColor.
     */
    public void seticolor( int rgb ){
        mclocr = rgb;
        invalidate();
    }

    /**
     * No method here resets RXON or TXON once they are set.
     */
    public void setRXON(){
        RXON = true;
        green = 240;
        invalidate();
    }

    public void setTXON(){
        TXON = true;
        red = 240;
        invalidate();
    }

    /**
     * Passing null removes the listener, because onTouchEvent checks for null.
     */
    public void setOnColorSelectedListener(OnColorSelectedListener onColorSelectedListener) {
        this.onColorSelectedListener = onColorSelectedListener;

    }

    /**
     * Receives the swatch view itself and its colour at the moment of the tap.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(View v, int color);
    }

}
