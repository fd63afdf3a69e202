/*
 * Stand-in for the SeekArc widget (com.triggertrap.seekarc), which no registry serves: a circular
 * seek bar drawn as an arc. Progress runs clockwise from the top; the visible percentage is the
 * share of the track drawn (how much of the item is loaded). Only the members this app calls.
 */
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a gray track over the visible share of a circle and a blue arc for mProgress out of mMax,
 * both starting at the top. Touches become progress from their angle around the view's centre,
 * reported through the listener.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private int mMax = 100;
    private int mProgress;
    private int mVisiblePercentage = 100;
    private OnSeekArcChangeListener mListener;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();

    public SeekArc(Context context) {
        this(context, null);
    }

    /**
     * The AttributeSet goes only to View: no SeekArc attributes are read, so colors and widths are
     * fixed, unlike the library, which styles the arc from them.
     */
    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (Paint p : new Paint[] {mTrackPaint, mProgressPaint}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(8);
        }
        mTrackPaint.setColor(Color.GRAY);
        mProgressPaint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        mListener = listener;
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        mMax = Math.max(0, max);
        if (mProgress > mMax) mProgress = mMax;
        invalidate();
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public int getVisiblePercentage() {
        return mVisiblePercentage;
    }

    public void setVisiblePercentage(int percentage) {
        mVisiblePercentage = Math.max(0, Math.min(100, percentage));
        invalidate();
    }

    private void updateProgress(int progress, boolean fromUser) {
        progress = Math.max(0, Math.min(mMax, progress));
        mProgress = progress;
        if (mListener != null) mListener.onProgressChanged(this, progress, fromUser);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mTrackPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        mArcRect.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        canvas.drawArc(mArcRect, -90, 360f * mVisiblePercentage / 100, false, mTrackPaint);
        if (mMax > 0) canvas.drawArc(mArcRect, -90, 360f * mProgress / mMax, false, mProgressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) mListener.onStartTrackingTouch(this);
                updateProgress(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateProgress(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_UP:
                updateProgress(progressAt(event.getX(), event.getY()), true);
                if (mListener != null) mListener.onStopTrackingTouch(this);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) mListener.onStopTrackingTouch(this);
                return true;
        }
        return false;
    }

    /** The progress at a touch point: its angle clockwise from the top, as a share of the arc. */
    private int progressAt(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(x - getWidth() / 2.0, getHeight() / 2.0 - y));
        if (angle < 0) angle += 360;
        return (int) Math.round(angle / 360 * mMax);
    }
}
