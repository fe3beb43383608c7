package bt.com.ssp_ble.bt.com.ssp_ble.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import bt.com.ssp_ble.R;

/**
 * One button in two halves: the upper half shows the add image and reports cmd1, the lower half
 * shows the dec image and reports cmd2, each on release.
 */
public class addButton extends View
{
    OnPressed callback = null;
    public interface OnPressed {
        void onimgPressed(int v, byte[] value);
    }
    public void setonpress(OnPressed cb){
        this.callback = cb;
    }

    public byte[] cmd1 = null;
    public byte[] cmd2 = null;
    private Drawable addDraw;
    private Drawable decDraw;

    private void init() {
        setFocusable(true);
        setClickable(true);
        addDraw = getResources().getDrawable(R.drawable.carbadd2);
        decDraw = getResources().getDrawable(R.drawable.carbdec2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int half = getHeight() / 2;
        addDraw.setBounds(0, 0, getWidth(), half);
        addDraw.draw(canvas);
        decDraw.setBounds(0, half, getWidth(), getHeight());
        decDraw.draw(canvas);
        super.onDraw(canvas);
    }

    public addButton(Context pContext) {
        super(pContext);
        init();
    }

    public addButton(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
        init();
    }

    public addButton(Context pContext, AttributeSet pAttrs, int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The half under the finger at release picks the command.
        if (event.getAction() == MotionEvent.ACTION_UP && callback != null)
            callback.onimgPressed(0, event.getY() < getHeight() / 2 ? cmd1 : cmd2);
        return super.onTouchEvent(event);
    }
}
