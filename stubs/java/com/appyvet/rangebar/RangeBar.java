/*
 * Stand-in for the material range bar (com.appyvet:materialrangebar, not served here): a small
 * working View. Its ticks run from tickStart to tickEnd by tickInterval (layout attributes); two
 * pins sit on tick indices, or one right pin when rangeBar is false. setRangePinsByIndices and a
 * touch both move the pins and call the OnRangeBarChangeListener.
 */
package com.appyvet.rangebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private float tickStart = 0;
    private float tickEnd = 5;
    private float tickInterval = 1;
    private boolean isRangeBar = true;
    private int leftIndex = 0;
    private int rightIndex;
    private OnRangeBarChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        tickStart = readFloat(context, attrs, "tickStart", tickStart);
        tickEnd = readFloat(context, attrs, "tickEnd", tickEnd);
        tickInterval = readFloat(context, attrs, "tickInterval", tickInterval);
        int id = context.getResources().getIdentifier("rangeBar", "attr", context.getPackageName());
        if (id != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{id});
            isRangeBar = a.getBoolean(0, true);
            a.recycle();
        }
        rightIndex = getTickCount() - 1;
    }

    private static float readFloat(Context context, AttributeSet attrs, String name, float defValue) {
        int id = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        if (id == 0) return defValue;
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{id});
        float value = a.getFloat(0, defValue);
        a.recycle();
        return value;
    }

    public int getTickCount() {
        return (int) ((tickEnd - tickStart) / tickInterval) + 1;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    /** Indices outside the ticks are pulled to the nearest end, and the left pin never passes the right. */
    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        int last = getTickCount() - 1;
        rightIndex = Math.max(0, Math.min(last, rightPinIndex));
        leftIndex = isRangeBar ? Math.max(0, Math.min(rightIndex, leftPinIndex)) : 0;
        invalidate();
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, pinValue(leftIndex), pinValue(rightIndex));
        }
    }

    private String pinValue(int index) {
        float value = tickStart + index * tickInterval;
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    private float xOf(int index) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + width * index / Math.max(1, getTickCount() - 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return false;
        }
        float width = Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
        int index = Math.round((event.getX() - getPaddingLeft()) / width * (getTickCount() - 1));
        index = Math.max(0, Math.min(getTickCount() - 1, index));
        boolean moveLeft = isRangeBar && Math.abs(index - leftIndex) < Math.abs(index - rightIndex);
        if (moveLeft || (isRangeBar && index < leftIndex)) {
            setRangePinsByIndices(index, rightIndex);
        } else {
            setRangePinsByIndices(leftIndex, Math.max(index, leftIndex));
        }
        return true;
    }

    /**
     * Draws only a grey track, the selected span and round pins, with no tick marks or value
     * labels, whereas the library's bar draws ticks and labelled pins.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(4);
        paint.setColor(0xFFBDBDBD);
        canvas.drawLine(xOf(0), y, xOf(getTickCount() - 1), y, paint);
        paint.setColor(0xFFE8552B);
        canvas.drawLine(xOf(leftIndex), y, xOf(rightIndex), y, paint);
        if (isRangeBar) canvas.drawCircle(xOf(leftIndex), y, 16, paint);
        canvas.drawCircle(xOf(rightIndex), y, 16, paint);
    }
}
