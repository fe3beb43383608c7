/*
 * Stands in for WheelView of the wheel picker library (com.zyyoona7.wheel), which no registry
 * here serves: a small stand-in written from the app's calls in IOActivity. It draws its items'
 * text with the selected one in the middle row (between two dividers when asked) and its
 * neighbours above and below; a vertical drag moves the selection by whole items and tells the
 * listener when the drag ends on another item.
 */
package com.zyyoona7.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelView<T> extends View {
    private static final int VISIBLE_ROWS = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<T> data = new ArrayList<>();
    private int selectedPosition;
    private boolean showDivider;
    private OnItemSelectedListener<T> listener;
    private float downY;
    private int downPosition;

    public interface OnItemSelectedListener<T> {
        void onItemSelected(WheelView<T> wheelView, T data, int position);
    }

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16, true);
    }

    public void setData(List<T> data) {
        this.data = data;
        selectedPosition = 0;
        requestLayout();
        invalidate();
    }

    public void setSelectedItemPosition(int position) {
        selectedPosition = position;
        invalidate();
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    /** isSp true: size in sp; false: in pixels. */
    public void setTextSize(float size, boolean isSp) {
        paint.setTextSize(isSp ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()) : size);
        requestLayout();
        invalidate();
    }

    public void setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener<T> listener) {
        this.listener = listener;
    }

    private float itemHeight() {
        return paint.getTextSize() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (T item : data) textWidth = Math.max(textWidth, paint.measureText(String.valueOf(item)));
        int width = (int) (textWidth + paint.getTextSize() * 2) + getPaddingLeft() + getPaddingRight();
        int height = (int) (itemHeight() * VISIBLE_ROWS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = itemHeight();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Moves the text's baseline so each row's text is centred on its row.
        float baseline = -(paint.ascent() + paint.descent()) / 2;
        int rows = (int) Math.ceil(cy / h);
        for (int i = selectedPosition - rows; i <= selectedPosition + rows; i++) {
            if (i < 0 || i >= data.size()) continue;
            paint.setColor(i == selectedPosition ? Color.BLACK : Color.GRAY);
            canvas.drawText(String.valueOf(data.get(i)), cx, cy + (i - selectedPosition) * h + baseline, paint);
        }
        if (showDivider) {
            paint.setColor(Color.BLACK);
            canvas.drawLine(0, cy - h / 2, getWidth(), cy - h / 2, paint);
            canvas.drawLine(0, cy + h / 2, getWidth(), cy + h / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downPosition = selectedPosition;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Dragging down brings earlier items into the middle row.
                int position = downPosition - Math.round((event.getY() - downY) / itemHeight());
                position = Math.max(0, Math.min(data.size() - 1, position));
                if (position != selectedPosition) {
                    selectedPosition = position;
                    invalidate();
                }
                if (event.getAction() == MotionEvent.ACTION_UP && selectedPosition != downPosition) {
                    listener.onItemSelected(this, data.get(selectedPosition), selectedPosition);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
