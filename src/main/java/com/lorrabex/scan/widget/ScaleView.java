/*
 * Hosts a single DrawPicView, added at construction with wrap-content size, and passes the
 * select-point mode and the sampling flag on to it. The container always measures itself as 5000
 * by 5000 pixels, whatever size the parent asks for.
 */
package com.lorrabex.scan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScaleView extends FrameLayout {
    private Context context;
    public DrawPicView drawPicView;


    private boolean selectPointMode;


    public ScaleView(Context context) {
        this(context, null);
    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initScrollView();
        initContainer(context);

    }

    private void initContainer(Context context) {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        drawPicView = new DrawPicView(context);
        addView(drawPicView, layoutParams);
    }

    /**
     * setWillNotDraw(false) lets this layout draw itself, and focus goes to this view only if no
     * child takes it.
     */
    private void initScrollView() {
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setWillNotDraw(false);
    }

    private void initGesture(Context context) {

    }


    /**
     * The flag is stored here and also forwarded to the child.
     */
    public void setSelectPointMode(boolean selectPointMode) {
        this.selectPointMode = selectPointMode;
        getDrawPicView().setSelectePointMode(selectPointMode);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions are forced to 5000 pixels, so a wrap-content child is measured within
        // that bound.
        int size = MeasureSpec.makeMeasureSpec(5000, MeasureSpec.EXACTLY);
        super.onMeasure(size, size);
    }


    public DrawPicView getDrawPicView() {
        return drawPicView;
    }

    public void isInSampleSize(boolean isInsample) {
        drawPicView.isInSampleSize(isInsample);
    }

    public void recycle() {
    }

    public void removeLastPoint() {
    }

}
