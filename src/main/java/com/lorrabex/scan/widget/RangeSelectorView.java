/*
 * Draws a horizontal bar with one or two draggable tabs that select integer values between a
 * minimum and a maximum in fixed steps. Values and tab positions are kept side by side. onMeasure
 * derives the pixel geometry and converts the current values into tab offsets. Touch moves the
 * offsets in pixels, and the notify methods turn them back into step values and post changes
 * through a Handler to the listener. In single mode only the right tab is drawn and the left value
 * stays at the minimum; setData and setValue act only in that mode, and setRange only outside it.
 */
package com.lorrabex.scan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.lorrabex.scan.R;

public class RangeSelectorView extends View {

    /**
     * Which tab a drag moves, chosen on ACTION_DOWN.
     */
    private static final int TAB_NONE = 0;
    private static final int TAB_LEFT = 1;
    private static final int TAB_RIGHT = 2;

    private int mWidth;
    private int mHeight;
    private int mSlidingBarLength;
    /**
     * Pixels per step: bar length times interval, divided by the value span.
     */
    private float mSlidingBarInterval;
    private int mSlidingBarStart;
    private int mSlidingBarEnd;
    private int mSlidingBarPosY;
    private int mSlidingBarColor;
    private int mMinValue;
    private int mMaxValue;
    private int mInterval;
    /**
     * Tab offsets are pixels from the bar's start. Each tab is drawn from its offset to its offset
     * plus the tab width, so its centre sits on the bar point at mSlidingBarStart plus offset.
     */
    private int mLeftTabOffset;
    private int mRightTabOffset;
    private int mCurLeftValue;
    private int mCurRightValue;
    private int mDrawableWidth;
    private int mDrawableHeight;
    private boolean mInited;
    private boolean mSingleMode;

    /**
     * Last x seen during a drag, so each move adds only the distance since the previous event.
     */
    private int mDownX;
    private int mMovingTab;

    private Paint mInsidePaint = new Paint();
    private Paint mOutsidePaint = new Paint();
    /**
     * Hit areas are copied from each tab's bounds in onDraw, so touches test the positions of the
     * last draw. The left region stays empty in single mode, and neither tab can be grabbed before
     * the first draw.
     */
    private Region mLeftTabRegion = new Region();
    private Region mRightTabRegion = new Region();

    private Rect mTempRect = new Rect();
    private Handler mHandler;
    private Drawable mTabDrawable;
    private OnValueChangedListener mOnValueChangedListener;
    private Context mContext;

    public RangeSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RangeSelectorView);
        // Attribute defaults are range 0..100, step 1 and two-tab mode.
        mSlidingBarColor = typedArray.getColor(R.styleable.RangeSelectorView_slidingBarColor, Color.parseColor("#FFFD3A40"));
        mTabDrawable = typedArray.getDrawable(R.styleable.RangeSelectorView_tabDrawable);
        if (mTabDrawable == null) {
            mTabDrawable = mContext.getDrawable(R.mipmap.icon_range_selector_tab);
        }
        mMinValue = typedArray.getInt(R.styleable.RangeSelectorView_minValue, 0);
        mMaxValue = typedArray.getInt(R.styleable.RangeSelectorView_maxValue, 100);
        mInterval = typedArray.getInt(R.styleable.RangeSelectorView_interval, 1);
        mSingleMode = typedArray.getBoolean(R.styleable.RangeSelectorView_isSingleMode, false);
        typedArray.recycle();

        // The tabs start at the two ends of the range; their pixel offsets are computed later, in
        // onMeasure.
        mCurLeftValue = mMinValue;
        mCurRightValue = mMaxValue;

        // Created on the constructing thread, the handler calls the listener on that thread's
        // looper after the event that changed the value has returned.
        mHandler = new EventHandler();

        initPaint();
    }

    public RangeSelectorView(Context context) {
        this(context, null);
    }

    public RangeSelectorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initPaint() {
        mInsidePaint.setStyle(Paint.Style.FILL);
        mInsidePaint.setStrokeWidth(1);
        mInsidePaint.setAntiAlias(true);
        mInsidePaint.setColor(mSlidingBarColor);

        mOutsidePaint.setStyle(Paint.Style.FILL);
        mOutsidePaint.setStrokeWidth(1);
        mOutsidePaint.setAntiAlias(true);
        mOutsidePaint.setColor(Color.parseColor("#FFD5D6DC"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bar is drawn as three segments: grey outside the tabs and coloured between them. In
        // single mode the left offset stays 0, so only the right tab splits the bar.
        canvas.drawLine(mSlidingBarStart, mSlidingBarPosY, mSlidingBarStart + mLeftTabOffset, mSlidingBarPosY, mOutsidePaint);
        canvas.drawLine(mSlidingBarStart + mLeftTabOffset, mSlidingBarPosY, mSlidingBarStart + mRightTabOffset, mSlidingBarPosY, mInsidePaint);
        canvas.drawLine(mSlidingBarStart + mRightTabOffset, mSlidingBarPosY, mSlidingBarEnd, mSlidingBarPosY, mOutsidePaint);

        if (!mSingleMode) {
            mTempRect.set(mLeftTabOffset, mSlidingBarPosY - mDrawableHeight / 2, mLeftTabOffset + mDrawableWidth, mSlidingBarPosY + mDrawableHeight / 2);
            mTabDrawable.setBounds(mTempRect);
            mLeftTabRegion.set(mTempRect);
            mTabDrawable.draw(canvas);
        }
        mTempRect.set(mRightTabOffset, mSlidingBarPosY - mDrawableHeight / 2, mRightTabOffset + mDrawableWidth, mSlidingBarPosY + mDrawableHeight / 2);
        mTabDrawable.setBounds(mTempRect);
        mRightTabRegion.set(mTempRect);
        mTabDrawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int newW = getMeasuredWidth();
        int newH = getMeasuredHeight();
        // Skip re-initialisation when the size has not changed
        if (mInited && newW == mWidth && newH == mHeight) {
            return;
        }
        // The tab is a square as tall as the view, and the bar spans the width less one tab. If
        // the view is not wider than it is tall, the tab shrinks to a quarter of the width
        // instead. Example: 400x40 gives a 40-pixel tab and a 360-pixel bar from x 20 to 380 at y
        // 20 with stroke 4. With 0..100 and step 1 that is 3.6 pixels per step.
        mWidth = newW;
        mHeight = newH;
        mDrawableHeight = newH;
        mDrawableWidth = newH;
        mSlidingBarLength = mWidth - mDrawableWidth;
        if (mSlidingBarLength <= 0) {
            mSlidingBarLength = mWidth;
            mDrawableHeight = mSlidingBarLength / 4;
            mDrawableWidth = mSlidingBarLength / 4;
            mSlidingBarLength -= mDrawableWidth;
        }
        mInsidePaint.setStrokeWidth(mDrawableHeight / 10f);
        mOutsidePaint.setStrokeWidth(mDrawableHeight / 10f);
        mSlidingBarStart = mDrawableWidth / 2;
        mSlidingBarEnd = mWidth - mSlidingBarStart;
        // In the fallback case the bar sits at half the tab height, not at the view's vertical
        // centre.
        mSlidingBarPosY = mDrawableHeight / 2;
        mSlidingBarInterval = 1f * mSlidingBarLength * mInterval / (mMaxValue - mMinValue);

        // Integer division truncates to whole steps. Both offsets are derived here, each counted
        // from the minimum (in single mode the left value is the minimum).
        mLeftTabOffset = (int) (mSlidingBarInterval * ((mCurLeftValue - mMinValue) / mInterval));
        mRightTabOffset = (int) (mSlidingBarInterval * ((mCurRightValue - mMinValue) / mInterval));
        mInited = true;

        Log.d("RangeSelectorView", "init done");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) event.getX();
                int downY = (int) event.getY();
                // When the tabs overlap, both regions match. The right tab is taken unless the
                // left value has left the minimum while the right one is at the maximum, so a pair
                // stacked at either end can still be pulled apart.
                boolean left = mLeftTabRegion.contains(mDownX, downY);
                boolean right = mRightTabRegion.contains(mDownX, downY);
                if (left && right) {
                    if (mCurLeftValue == mMinValue) {
                        mMovingTab = TAB_RIGHT;
                    } else if (mCurRightValue == mMaxValue) {
                        mMovingTab = TAB_LEFT;
                    } else {
                        mMovingTab = TAB_RIGHT;
                    }
                } else if (left) {
                    mMovingTab = TAB_LEFT;
                } else if (right) {
                    mMovingTab = TAB_RIGHT;
                } else {
                    mMovingTab = TAB_NONE;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Offsets change by the pixel distance since the last event and are then clamped.
                int intervalX = (int) (event.getX() - mDownX);
                if (mMovingTab == TAB_LEFT) {
                    mLeftTabOffset += intervalX;
                    // The left tab stops at 0 when moving left. When moving right it stops one
                    // step's width in pixels before the right tab.
                    if (intervalX < 0 && mLeftTabOffset < 0) {
                        mLeftTabOffset = 0;
                    } else if (intervalX > 0) {
                        if (mLeftTabOffset > mRightTabOffset - mSlidingBarInterval) {
                            mLeftTabOffset = mRightTabOffset - (int) mSlidingBarInterval;
                        }
                    }
                    invalidate();
                    mDownX = (int) event.getX();
                    notifyLeftTabMoved();
                } else if (mMovingTab == TAB_RIGHT) {
                    mRightTabOffset += intervalX;
                    // The right tab stops at the bar's end when moving right, and returns early
                    // after notifying. When moving left it stays one step's width in pixels after
                    // the left tab.
                    if (intervalX > 0 && mRightTabOffset > mSlidingBarLength) {
                        mRightTabOffset = mSlidingBarLength;
                        invalidate();
                        mDownX = (int) event.getX();
                        notifyRightTabMoved();
                        return true;
                    }
                    if (intervalX < 0 && mRightTabOffset < mLeftTabOffset + mSlidingBarInterval) {
                        mRightTabOffset = mLeftTabOffset + (int) mSlidingBarInterval;
                    }
                    invalidate();
                    mDownX = (int) event.getX();
                    notifyRightTabMoved();
                } else {
                    // With no tab grabbed, a drag only redraws and tracks x.
                    invalidate();
                    mDownX = (int) event.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
                mMovingTab = TAB_NONE;
                break;
        }
        // Every event is consumed so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Called after each left-tab move; the message carries the left value in arg1 and the right in
     * arg2. Example: offset 100 at 3.6 pixels per step with step 1 is 27.7 steps, truncated to min
     * + 27.
     */
    private void notifyLeftTabMoved() {

        // The offset truncates to whole steps, counted from mMinValue. The listener is told only
        // when the value changes.
        int drawableCurValue = mMinValue + (int) (mLeftTabOffset / mSlidingBarInterval) * mInterval;

        if (mCurLeftValue != drawableCurValue) {
            mCurLeftValue = drawableCurValue;
            Message msg = Message.obtain();
            msg.arg1 = mCurLeftValue;
            msg.arg2 = mCurRightValue;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Counterpart for the right tab, posting the same message layout.
     */
    private void notifyRightTabMoved() {

        // The right value is read from the tab's drawn offset on the bar, counted from the
        // minimum: an offset of 100 at 3.5px per step gives min + 28, whatever the left value is.
        // With min 10 it gives 10 + 28 = 38.
        int drawableCurValue = mMinValue + (int) (mRightTabOffset / mSlidingBarInterval) * mInterval;

        if (mCurRightValue != drawableCurValue) {
            mCurRightValue = drawableCurValue;
            Message msg = Message.obtain();
            msg.arg1 = mCurLeftValue;
            msg.arg2 = mCurRightValue;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Single mode only: replaces the range and step, puts the left value at the new minimum and
     * caps the current value at the maximum. The update is posted to run later on the UI thread
     * and does not notify the listener. Example: 0..50 with step 5 on a 360-pixel bar is 36 pixels
     * per step, and value 23 truncates to 4 steps, an offset of 144.
     */
    public void setData(int min, int max, int interval, int curValue) {
        if (!mSingleMode) {
            return;
        }
        post(() -> {
            mMinValue = min;
            mMaxValue = max;
            mInterval = interval;
            mCurLeftValue = min;
            if (curValue > max) {
                mCurRightValue = max;
            } else {
                mCurRightValue = curValue;
            }
            mSlidingBarInterval = 1f * mSlidingBarLength * mInterval / (mMaxValue - mMinValue);
            mRightTabOffset = (int) (mSlidingBarInterval * ((mCurRightValue - mCurLeftValue) / mInterval));
            invalidate();
        });
    }

    /**
     * Two-tab mode only: raises the left value to at least the minimum, lowers the right to at
     * most the maximum, places the tabs by whole steps and always notifies. A stored value keeps
     * its given number even when its tab lands on a lower step: with min 0 and step 5, left 12 is
     * drawn at 2 steps. Before the first measure the step width is 0, so the offsets stay 0 until
     * onMeasure recomputes them from these values.
     */
    public void setRange(int leftValue, int rightValue) {
        if (mSingleMode) {
            return;
        }
        mCurLeftValue = Math.max(leftValue, mMinValue);
        mCurRightValue = Math.min(rightValue, mMaxValue);
        mLeftTabOffset = (int) (((mCurLeftValue - mMinValue) / mInterval) * mSlidingBarInterval);
        mRightTabOffset = (int) (((mCurRightValue - mMinValue) / mInterval) * mSlidingBarInterval);
        invalidate();
        Message msg = Message.obtain();
        msg.arg1 = mCurLeftValue;
        msg.arg2 = mCurRightValue;
        mHandler.sendMessage(msg);
    }

    /**
     * Single mode only: clamps the value into min..max, moves the right tab by whole steps counted
     * from the left value, which is the minimum, and always notifies.
     */
    public void setValue(int value) {
        if (!mSingleMode) {
            return;
        }
        if (value > mMaxValue) {
            mCurRightValue = mMaxValue;
        } else {
            mCurRightValue = Math.max(value, mMinValue);
        }
        mRightTabOffset = (int) (mSlidingBarInterval * ((mCurRightValue - mCurLeftValue) / mInterval));
        invalidate();
        Message msg = Message.obtain();
        msg.arg1 = mCurLeftValue;
        msg.arg2 = mCurRightValue;
        mHandler.sendMessage(msg);
    }

    public int getCurLeftValue() {
        return mCurLeftValue;
    }

    public int getCurRightValue() {
        return mCurRightValue;
    }

    public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
        this.mOnValueChangedListener = onValueChangedListener;
    }

    public interface OnValueChangedListener {
        void onValueChanged(int leftValue, int rightValue);
    }

    /**
     * Forwards each posted pair to the listener if one is set. The listener is read at delivery
     * time, so one set after a message was posted still receives it.
     */
    class EventHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mOnValueChangedListener != null) {
                mOnValueChangedListener.onValueChanged(msg.arg1, msg.arg2);
            }
        }
    }
}
