package com.lorrabex.scan.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lorrabex.scan.greendao.entity.PictureLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows the working picture fitted to the view with its labels. A label being added or moved follows
 * the finger until it is confirmed or cancelled; a tap on a label reports it. Label positions are
 * percentages of the picture's width and height.
 */
public class PictureOperationView extends View {

    public static final int LABEL_ADDED = 0;
    public static final int LABEL_MOVED = 1;
    public static final int LABEL_REMOVED = 2;

    public interface OnLabelChangedListener {
        /**
         * @param change LABEL_ADDED, LABEL_MOVED or LABEL_REMOVED
         */
        void onLabelChanged(PictureLabel label, int change);
    }

    public interface OnLabelClickedListener {
        void onLabelClicked(PictureLabel label);
    }

    private Bitmap mPicture;
    private final List<PictureLabel> mLabels = new ArrayList<>();
    private Map<String, Bitmap> mLabelImages = new HashMap<>();
    private OnLabelChangedListener mLabelChangedListener;
    private OnLabelClickedListener mLabelClickedListener;

    // The label under operation: a new one (not yet in mLabels) or a placed one being moved.
    private PictureLabel mOperatingLabel;
    private boolean mOperatingIsNew;
    private boolean mJustForGetPosition;
    private float mOldXPct;
    private float mOldYPct;

    // The picture's placement: scaled by mScale, its top left corner at (mLeft, mTop).
    private float mScale;
    private float mLeft;
    private float mTop;

    private float mLastX;
    private float mLastY;
    private float mDownX;
    private float mDownY;
    private final int mTouchSlop;
    private final float mDefaultRadius;
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public PictureOperationView(Context context) {
        this(context, null);
    }

    public PictureOperationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mDefaultRadius = 12 * getResources().getDisplayMetrics().density;
        mLabelPaint.setColor(Color.RED);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mFramePaint.setColor(Color.YELLOW);
    }

    /**
     * The image drawn for each label type.
     */
    public void initLabelImagesMap(Map<String, Bitmap> labelImages) {
        mLabelImages = labelImages;
        invalidate();
    }

    public void setLabelChangedListener(OnLabelChangedListener listener) {
        mLabelChangedListener = listener;
    }

    public void setLabelClickedListener(OnLabelClickedListener listener) {
        mLabelClickedListener = listener;
    }

    /**
     * Shows the picture (null for none) with its labels. An operation in progress is dropped and
     * the previous picture is recycled.
     */
    public void setWorkingPicture(Bitmap picture, List<PictureLabel> labels) {
        if (mPicture != null && mPicture != picture) {
            mPicture.recycle();
        }
        mPicture = picture;
        mLabels.clear();
        mLabels.addAll(labels);
        mOperatingLabel = null;
        invalidate();
    }

    /**
     * Puts a label of the type in the middle of the picture for the finger to drag. With
     * justForGetPosition it only gets a position and is not kept as a label.
     *
     * @return false when there is no picture
     */
    public boolean addLabelStart(String markType, boolean justForGetPosition) {
        if (mPicture == null) {
            return false;
        }
        operationCancel();
        PictureLabel label = new PictureLabel();
        label.setLabelType(markType);
        label.setXPct(50);
        label.setYPct(50);
        mOperatingLabel = label;
        mOperatingIsNew = true;
        mJustForGetPosition = justForGetPosition;
        invalidate();
        return true;
    }

    /**
     * Makes a placed label the one the finger drags, until it is confirmed or cancelled.
     */
    public void selectLabel(PictureLabel label) {
        operationCancel();
        mOperatingLabel = label;
        mOperatingIsNew = false;
        mJustForGetPosition = false;
        mOldXPct = label.getXPct();
        mOldYPct = label.getYPct();
        invalidate();
    }

    public boolean getIsJustForGetPosition() {
        return mOperatingLabel != null && mJustForGetPosition;
    }

    /**
     * The position of the label under operation as percentages of the picture's width and height
     * (outside 0..100 when it lies outside the picture), or null when there is none.
     */
    public String[] getSelectedLabelPosInPicAsPct() {
        if (mOperatingLabel == null) {
            return null;
        }
        return new String[]{String.format(Locale.US, "%.2f", mOperatingLabel.getXPct()),
                String.format(Locale.US, "%.2f", mOperatingLabel.getYPct())};
    }

    /**
     * Ends the operation: a position is taken, a new label inside the picture is placed, a moved
     * label is kept where it is, or removed when it was dragged out of the picture.
     *
     * @return true when the operation ended; false when there is none or a new label lies outside
     */
    public boolean operationConfirm() {
        PictureLabel label = mOperatingLabel;
        if (label == null) {
            return false;
        }
        boolean inside = label.getXPct() >= 0 && label.getXPct() <= 100
                && label.getYPct() >= 0 && label.getYPct() <= 100;
        if (mJustForGetPosition) {
            mOperatingLabel = null;
        } else if (mOperatingIsNew) {
            if (!inside) {
                return false;
            }
            mOperatingLabel = null;
            mLabels.add(label);
            notifyChanged(label, LABEL_ADDED);
        } else {
            mOperatingLabel = null;
            if (inside) {
                notifyChanged(label, LABEL_MOVED);
            } else {
                mLabels.remove(label);
                notifyChanged(label, LABEL_REMOVED);
            }
        }
        invalidate();
        return true;
    }

    /**
     * Drops a new label, or puts a moved one back where it was.
     */
    public void operationCancel() {
        if (mOperatingLabel != null && !mOperatingIsNew) {
            mOperatingLabel.setXPct(mOldXPct);
            mOperatingLabel.setYPct(mOldYPct);
        }
        mOperatingLabel = null;
        invalidate();
    }

    /**
     * Frees the picture and the label images.
     */
    public void recycle() {
        if (mPicture != null) {
            mPicture.recycle();
            mPicture = null;
        }
        for (Bitmap bitmap : mLabelImages.values()) {
            bitmap.recycle();
        }
        mLabelImages.clear();
        mLabels.clear();
        mOperatingLabel = null;
    }

    private void notifyChanged(PictureLabel label, int change) {
        if (mLabelChangedListener != null) {
            mLabelChangedListener.onLabelChanged(label, change);
        }
    }

    private boolean updatePlacement() {
        if (mPicture == null || mPicture.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        mScale = Math.min((float) getWidth() / mPicture.getWidth(), (float) getHeight() / mPicture.getHeight());
        mLeft = (getWidth() - mPicture.getWidth() * mScale) / 2;
        mTop = (getHeight() - mPicture.getHeight() * mScale) / 2;
        return true;
    }

    private float viewX(PictureLabel label) {
        return mLeft + label.getXPct() / 100 * mPicture.getWidth() * mScale;
    }

    private float viewY(PictureLabel label) {
        return mTop + label.getYPct() / 100 * mPicture.getHeight() * mScale;
    }

    /**
     * The label's drawn bounds into mRect, centred on its position.
     */
    private void labelRect(PictureLabel label) {
        Bitmap image = mLabelImages.get(label.getLabelType());
        float halfW = image != null ? image.getWidth() / 2f : mDefaultRadius;
        float halfH = image != null ? image.getHeight() / 2f : mDefaultRadius;
        mRect.set(viewX(label) - halfW, viewY(label) - halfH, viewX(label) + halfW, viewY(label) + halfH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!updatePlacement()) {
            return;
        }
        canvas.save();
        canvas.translate(mLeft, mTop);
        canvas.scale(mScale, mScale);
        canvas.drawBitmap(mPicture, 0, 0, mBitmapPaint);
        canvas.restore();
        for (PictureLabel label : mLabels) {
            drawLabel(canvas, label);
        }
        if (mOperatingLabel != null) {
            if (mOperatingIsNew) {
                drawLabel(canvas, mOperatingLabel);
            }
            labelRect(mOperatingLabel);
            canvas.drawRect(mRect, mFramePaint);
        }
    }

    private void drawLabel(Canvas canvas, PictureLabel label) {
        Bitmap image = mLabelImages.get(label.getLabelType());
        labelRect(label);
        if (image != null && !image.isRecycled()) {
            canvas.drawBitmap(image, mRect.left, mRect.top, mBitmapPaint);
        } else {
            canvas.drawCircle(mRect.centerX(), mRect.centerY(), mDefaultRadius, mLabelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!updatePlacement()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mOperatingLabel != null) {
                    mOperatingLabel.setXPct(mOperatingLabel.getXPct()
                            + (event.getX() - mLastX) / (mPicture.getWidth() * mScale) * 100);
                    mOperatingLabel.setYPct(mOperatingLabel.getYPct()
                            + (event.getY() - mLastY) / (mPicture.getHeight() * mScale) * 100);
                    invalidate();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (mOperatingLabel == null && Math.abs(event.getX() - mDownX) < mTouchSlop
                        && Math.abs(event.getY() - mDownY) < mTouchSlop) {
                    performClick();
                    // The topmost label under the finger is the one tapped.
                    for (int i = mLabels.size() - 1; i >= 0; i--) {
                        labelRect(mLabels.get(i));
                        if (mRect.contains(event.getX(), event.getY())) {
                            if (mLabelClickedListener != null) {
                                mLabelClickedListener.onLabelClicked(mLabels.get(i));
                            }
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }
}
