/*
 * Shows a set of pictures under one pan-and-zoom matrix, with marker bitmaps and red connecting
 * lines drawn on top, and turns touches into marker taps, long presses, new placements and drags.
 * Content positions are in the space that scaleTransMatrix maps to the screen; touches are mapped
 * back through its inverse, and marker sizes are divided by allScale so they keep a constant
 * screen size. In browsing mode a down on a marker arms GestureHandler, which the following move,
 * up or long-press timeout resolves into nothing, a bounce followed by onPointViewClick, or
 * onPointViewLongClick. In select-point mode one finger drags currentStandingEntity and two
 * fingers pan and zoom while the marker stays under the same screen spot. pointListCopy holds
 * every marker, pointList the visible subset, and workerStands groups them by uploader for
 * numbering. setWorkers, setUser and the listener must be set before pictures are loaded or
 * markers are added, because those paths read them without null checks.
 */
package com.lorrabex.scan.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.lorrabex.scan.base.Constant;
import com.lorrabex.scan.custom.NewSiteGestureDetector;
import com.lorrabex.scan.custom.OnGestureListener;
import com.lorrabex.scan.greendao.entity.Line;
import com.lorrabex.scan.greendao.entity.StandingEntity;
import com.lorrabex.scan.greendao.entity.UserColor;
import com.lorrabex.scan.manager.LineManager;
import com.lorrabex.scan.mvp.model.entity.PictureMatrixBitmap;
import com.jess.arms.utils.ImageDispose;
import com.socks.library.KLog;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.zhy.autolayout.utils.ScreenUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.Vector;

/**
 * Implements OnGestureListener so that NewSiteGestureDetector, fed from onTouchEvent, calls back
 * into onDrag and onScale.
 */
public class CrossPicDrawPicView extends View implements OnGestureListener {

    private static final String TAG = "DrawPicView";
    private Paint pathPaint;
    /**
     * Refreshed from MSCALE_X after every matrix change; screen distances are divided by it to get
     * content distances, and 1/allScale sizes markers, text and strokes.
     */
    private float allScale;//总的缩放比例大小
    public OnPointViewListener mOnPointViewListener;
    /**
     * Reused for each picture in onDraw so that drawing allocates no matrices.
     */
    Matrix tempScaleMatrix = new Matrix();
    /**
     * Each entry carries a bitmap, a leftTopMatrix placing it in content space, a reverseMatrix
     * from content into that picture's own coordinates, a region for hit tests and a path whose
     * bounds calculateXY fits to the screen.
     */
    private List<PictureMatrixBitmap> pictureMatrixBitmapList = new ArrayList<>();//所有的bitmap
    /**
     * Selects the branch of onTouchEvent; while true, onDrag and onScale only act during a
     * two-finger gesture, so that a single finger moves the marker instead of the view.
     */
    private boolean selectPointMode = false;//点位是否选中
    /**
     * True while the bounce or drop animation runs; onTouchEvent returns false for every event
     * until the animation's end listener clears it.
     */
    boolean animatorIng;
    private GestureHandler mHandler;
    private List<UserColor> workerColors;
    private Constant mConstant;
    /**
     * When true, onDraw pre-scales every bitmap by 5 before applying its placement matrix.
     */
    private boolean isSampleSize;//图片监测太大导致自动缩小比例
    /**
     * What-code 4 for GestureHandler, distinct from the codes 0, 1 and 2 that onTouchEvent sends.
     */
    public static final int LONG_PRESS = 0x4;
    /**
     * Copy of the down event that landed on a marker; its down time schedules the long press, and
     * the previous copy is recycled before it is replaced.
     */
    private MotionEvent mCurrentDownEvent;
    /**
     * Label baseline offset in screen pixels; onDraw multiplies it by 1/allScale, so the label
     * sits 45 screen pixels above the marker point at any zoom.
     */
    private int textHeight = -45;

    /**
     * Piecewise sine easing: sin(πx)/2 up to 0.5, then (2 − sin(πx))/2, meeting at 0.5 when x =
     * 0.5 and reaching 1 at x = 1. It moves fast at both ends and flattens in the middle; for
     * example input 0.25 gives sin(π/4)/2 ≈ 0.354.
     */
    public class DecelerateAccelerateInterpolator implements TimeInterpolator {

        @Override
        public float getInterpolation(float input) {
            float result;
            if (input <= 0.5) {
                result = (float) Math.sin(Math.PI * input);
            } else {
                result = (float) (2 - Math.sin(Math.PI * input));
            }
            return result / 2;
        }
    }

    /**
     * Writes the interpolated Y straight into currentStandingEntity and returns null, so the
     * animator's own value is unused and the update listener only needs to invalidate. Start and
     * end are carrier entities with only transPointY set; for a start 100 units above the end,
     * fraction 0.5 places the marker 50 units above its final Y.
     */
    public class StandEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            StandingEntity start = (StandingEntity) startValue;
            StandingEntity end = (StandingEntity) endValue;

            currentStandingEntity.setTransPointY(start.getTransPointY() + fraction * (end.getTransPointY() - start.getTransPointY()));
            return null;
        }
    }

    /**
     * Below fraction 0.5 it moves from end toward start, from 0.5 upward from start back to end.
     * With start = y − 80/k and end = y, fraction 0 gives y, 0.5 gives y − 40/k and 1 gives y
     * again, so the marker rises by at most half the given offset and lands back where it began.
     */
    public class StandEvaluator2 implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            //如果fraction小于0.5
            float start = (Float) startValue;
            float end = (Float) endValue;
            if (fraction < 0.5) {
                return end + fraction * (start - end);
            } else {
                return start + fraction * (end - start);
            }
        }
    }

    //点击standing动画
    public class GestureHandler extends Handler {
        /**
         * The armed marker; null means no tap or long press is pending.
         */
        StandingEntity standingEntity;

        GestureHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    standingEntity = (StandingEntity) msg.obj;
                    break;
                case 1:
                    // An up that did not start on a marker arrives here with nothing armed and is
                    // ignored.
                    if (standingEntity == null) {
                        return;
                    }
                    if (animatorIng) {
                        return;
                    }

                    // Cancels the scheduled long press so that a completed tap does not also
                    // report a long click.
                    mHandler.removeMessages(LONG_PRESS);
                    // 80 screen pixels expressed in content units; at a scale of 2 the bounce
                    // offset is 40 content units, so the marker lifts by about 20 of them.
                    float startY = standingEntity.getTransPointY() - 80 / scaleTransValues[0];
                    float endY = standingEntity.getTransPointY();
                    ValueAnimator animator = ValueAnimator.ofObject(new StandEvaluator2(), startY, endY);
                    animator.addUpdateListener(animation -> {
                        // Checked on each frame because the field is also cleared by other
                        // messages and by the end listener.
                        if (standingEntity != null) {
                            standingEntity.setTransPointY((Float) animation.getAnimatedValue());
                        }
                        invalidate();
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Requires mOnPointViewListener to be set; the click is reported only
                            // after the bounce ends, then the handler is disarmed and touches are
                            // accepted again.
                            mOnPointViewListener.onPointViewClick(standingEntity);
                            standingEntity = null;
                            animatorIng = false;
                        }
                    });
                    animator.setInterpolator(new DecelerateAccelerateInterpolator());
                    animator.setDuration(300);
                    animator.start();
                    // Set after start; onTouchEvent drops every event until onAnimationEnd clears
                    // it.
                    animatorIng = true;
                    break;
                case 2:
                    // A move beyond the slop or a cancel drops both the pending long press and the
                    // armed marker.
                    mHandler.removeMessages(LONG_PRESS);
                    standingEntity = null;
                    break;
                case LONG_PRESS:
                    // Reaching this message means no up, move or cancel disarmed the marker within
                    // the long-press window.
                    if (standingEntity == null) {
                        return;
                    }
                    mOnPointViewListener.onPointViewLongClick(standingEntity);
                    standingEntity = null;
                    break;
            }

        }
    }

    /**
     * Called from the constructor on the thread that builds the view, so the handler uses that
     * thread's looper.
     */
    private void initGestureHandler() {
        mHandler = new GestureHandler();
    }

    /**
     * System timeouts read once when the class loads; together they set when a held marker counts
     * as long-pressed and how soon a second down counts as a double tap.
     */
    private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

    /**
     * Edge length in pixels that the marker bitmap is resized to in initArrowView.
     */
    private int standSize = 96;

    /**
     * Centre of the union of all picture bounds, computed by calculateXY.
     */
    float midX;
    float midY;

    /**
     * Pixel distance on either axis that a browsing-mode finger may move before the armed marker
     * is released.
     */
    private static final int TOUCH_SLOP = 8;

    /**
     * Resolves the theme's action bar height in pixels, 0 if the theme defines none; the
     * TypedArray is recycled even if the lookup throws.
     */
    protected int getActionBarSize(Context context) {
        int[] v = new int[]{android.R.attr.actionBarSize};
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(v);
        try {
            return typedArray.getDimensionPixelSize(0, 0);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Maps content to the screen; onDraw concatenates it, and touch code inverts it to bring
     * screen points back into content.
     */
    private Matrix scaleTransMatrix = new Matrix();
    /**
     * Scratch target for scaleTransMatrix.invert; every use writes the inverse into it before
     * reading.
     */
    private Matrix scaleTransInverseMatrix = new Matrix();
    /**
     * Receives the same translations and scales as scaleTransMatrix, but the constructor starts it
     * shifted right by the screen width.
     */
    private Matrix scaleRightTopMatrix = new Matrix();
    /**
     * Screen position of the browsing-mode down, used for the slop test on moves.
     */
    private float originStartX;
    private float originStartY;
    /**
     * In browsing mode the down point mapped into content; in select mode the raw screen down
     * point, from which drag deltas are measured.
     */
    private float startX;
    private float startY;
    /**
     * Content position of the marker being placed or dragged.
     */
    private float endX = -100;
    private float endY = -100;
    /**
     * Snapshot of arrowMatrix at the down; each move rebuilds from it plus the total delta, so the
     * marker follows the finger without accumulating error.
     */
    private Matrix tempMatrix = new Matrix();
    /**
     * Lines drawn in red between their two endpoint markers; their endpoints are also drawn with
     * the highlight bitmap.
     */
    List<Line> mCrossPicLineList = new ArrayList<>();


    /**
     * Markers drawn and hit-tested; a Vector so single calls are synchronized.
     */
    private Vector<StandingEntity> pointList = new Vector<>();//点列表
    /**
     * The marker being added or moved; onDraw gives it the highlight bitmap and, during two-finger
     * gestures, pins it to a screen point.
     */
    private StandingEntity currentStandingEntity = new StandingEntity(); //当前点
    private long projectId;//项目id
    private long floorPlanPictureId;
    /**
     * -1 until a picture is known; addStandingEntity only maps a new marker into picture
     * coordinates when this is set.
     */
    private long currentPictureId = -1;
    /**
     * Every loaded marker; pointList is rebuilt from it when visibility filters change or after a
     * removal.
     */
    private Vector<StandingEntity> pointListCopy = new Vector<>();

    /**
     * Scratch for reading matrix entries; mapping code applies x' = a·x + b·y + c with its a, b,
     * c.
     */
    private float[] values = new float[9];
    /**
     * Cached entries of scaleTransMatrix; index 0 is the scale used to turn screen offsets into
     * content offsets.
     */
    float[] scaleTransValues = new float[9];
    float[] centerPointValues = new float[9];

    /**
     * Screen width and usable height, the height already reduced by the action bar in the
     * constructor.
     */
    private int[] screenSize;

    /**
     * When true, marker labels come from the file name instead of viewId.
     */
    boolean isShowFileName;

    /**
     * Variant of the marker bitmap made by ImageDispose.handleImage; drawn for the current marker
     * and for line endpoints.
     */
    private Bitmap currentPointBitmap;
    private Paint circleBluePaint;

    private boolean isInitData = false;

    /**
     * Uploader id to that user's markers in creation order; the list positions give the automatic
     * viewId numbers.
     */
    private LongSparseArray<List<StandingEntity>> workerStands = new LongSparseArray<>();
    /**
     * When true, each new marker after the first is passed to LineManager together with the one
     * before it.
     */
    private boolean autoMode; //划点模式 默认手动

    /**
     * Zero selects automatic numbering; a nonzero value makes the next added marker take
     * standAddLess + 1 as a user-set id and advances the counter.
     */
    private int standAddLess;
    /**
     * While true, drags keep the marker on its original picture and each up rebuilds its hit path
     * at the new position.
     */
    private boolean isChangeStandingPositionMode;
    /**
     * Copy of the moved marker's positions and picture id, taken when moving starts, so
     * cancelChangeStandingPosition can put them back.
     */
    StandingEntity unChangeStandingEntity;

    private NewSiteGestureDetector mScaleDragDetector;

//处理双击放大、缩小
    MotionEvent firstUpEvent;
    long firstClickTime;


    /**
     * Cleared by changeStandingPosition(StandingEntity) so the moves of the gesture already in
     * progress do not drag the marker; the next select-mode up sets it again.
     */
    private boolean isChangUp = true;

    /**
     * Must be set before removeStandingEntity, which composes it into its stream.
     */
    private LifecycleTransformer life;

    /**
     * Reused for every marker in onDraw to avoid per-frame allocation.
     */
    private Matrix standMatrix = new Matrix();
    private RectF standRectF = new RectF();
    private Path standPath = new Path();
    /**
     * Marker image resized to standSize; it is tinted per user, and its size also defines the hit
     * rectangle in generatePath.
     */
    private Bitmap arrowFlagBitmap;

    public void setLife(LifecycleTransformer life) {
        this.life = life;
    }

    public CrossPicDrawPicView(Context context) {
        this(context, null);
    }

    /**
     * Decodes the asset, resizes it to 96 by 96 and derives the highlight bitmap; on an
     * IOException both bitmaps stay null. The stream is closed by try-with-resources.
     */
    private void initArrowView(Context context) {
        try (InputStream asset = context.getAssets().open("add_location_img.png")) {
            arrowFlagBitmap = BitmapFactory.decodeStream(asset);
            // 等比例缩放
            arrowFlagBitmap = ImageDispose.changeBitmapSize(arrowFlagBitmap, standSize, standSize);
            currentPointBitmap = ImageDispose.handleImage(arrowFlagBitmap, 0, 0, 255);


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initPaint() {
        circleBluePaint = new Paint();
        circleBluePaint.setStyle(Paint.Style.STROKE);
        circleBluePaint.setStrokeWidth(6);
        circleBluePaint.setAntiAlias(true);
        circleBluePaint.setColor(0xff0505f9);

        pathPaint = new Paint();
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(3);
        pathPaint.setAntiAlias(true);
        pathPaint.setColor(0xff44ff44);

        // linePaint is created by its field initializer, which runs before the constructor body
        // calls this method, so it is not null here.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Sets the same field as setOnPointViewClickListener.
     */
    public void setPointListener(OnPointViewListener onPointViewListener) {
        this.mOnPointViewListener = onPointViewListener;
    }

    public void setWorkers(List<UserColor> workers) {
        this.workerColors = workers;
    }

    public void setUser(Constant user) {
        mConstant = user;
    }

    public GestureHandler getGestureHandler() {
        return mHandler;
    }

    /**
     * Counts the current user's markers; throws if workerStands has no entry for mConstant.userId,
     * since LongSparseArray.get then returns null.
     */
    public int getWorkerStandSzie() {
        return workerStands.get(mConstant.userId).size();
    }

    /**
     * Pans in screen pixels when browsing, or in select mode only while two fingers are down;
     * one-finger select-mode drags move the marker instead.
     */
    @Override
    public void onDrag(float dx, float dy) {
        if (!selectPointMode || twoFinger) {
            scaleTransMatrix.postTranslate(dx, dy);
            scaleRightTopMatrix.postTranslate(dx, dy);
            scaleTransMatrix.getValues(scaleTransValues);
            allScale = scaleTransValues[Matrix.MSCALE_X];
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
    }

    /**
     * Zooms about the gesture focus, so the content under the fingers stays put, under the same
     * condition as onDrag; allScale follows the new scale.
     */
    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        if (!selectPointMode || twoFinger) {
            scaleTransMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            scaleRightTopMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            //照片缩放比例
            scaleTransMatrix.getValues(scaleTransValues);
            allScale = scaleTransValues[Matrix.MSCALE_X];
        }
    }

    // ----------------------选点--------------------------
    private Matrix arrowMatrix = new Matrix();
    /**
     * Set on a second finger in select mode and cleared on the final up; while true, onTouchEvent
     * skips marker dragging and onDraw pins the marker to screenPointX/Y.
     */
    boolean twoFinger = false;

    /**
     * Screen position of the marker when the second finger went down; onDraw maps it back through
     * the inverse matrix every frame, so the marker stays under that screen spot while the content
     * pans and zooms.
     */
    float screenPointX;
    float screenPointY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for the down means the view receives no further events of that gesture.
        if (animatorIng) {
            return false;
        }
        if (!selectPointMode) {
            // The detector sees every browsing event first, so panning and zooming run alongside
            // the tap logic.
            mScaleDragDetector.onTouchEvent(event);
            int action = event.getAction();
            action = action & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                // firstClickTime holds the previous gesture's down time; with a 300 ms timeout and
                // a previous down at 1000 ms, a new down before 1300 ms counts as a double tap.
                if (event.getEventTime() - firstClickTime < DOUBLE_TAP_TIMEOUT) {
                    doDoubleClick(event);
                }
                // Maps the down point into content through the inverse; with scale 2 and
                // translation 100, the inverse has scale 0.5 and translation −50, so screen x 300
                // becomes content x 100.
                scaleTransMatrix.getValues(scaleTransValues);
                Matrix scaleMarix = new Matrix();
                scaleTransMatrix.invert(scaleMarix);
                scaleMarix.getValues(values);
                originStartX = event.getX();
                originStartY = event.getY();
                //更新坐标
                startX = values[Matrix.MSCALE_X] * originStartX + values[Matrix.MSKEW_X] * originStartY + values[Matrix.MTRANS_X];
                startY = values[Matrix.MSKEW_Y] * originStartX + values[Matrix.MSCALE_Y] * originStartY + values[Matrix.MTRANS_Y];
                //选择所有点
                for (Iterator<StandingEntity> iterator = pointList.iterator(); iterator.hasNext(); ) {
                    StandingEntity standingEntity = iterator.next();
                    //如果落点在点上
                    if (standingEntity.matrixRegion.contains((int) startX, (int) startY)) {
                        if (mCurrentDownEvent != null) {
                            mCurrentDownEvent.recycle();
                        }
                        // Arms the handler through the queue so that it is ordered before any
                        // later up or move message.
                        Message message = Message.obtain();
                        message.obj = standingEntity;
                        message.what = 0;
                        mHandler.sendMessage(message);
                        mCurrentDownEvent = MotionEvent.obtain(event);
                        mHandler.removeMessages(LONG_PRESS);
                        // Message times and MotionEvent down times share the uptime clock, so the
                        // long press fires the tap timeout plus the long-press timeout after the
                        // finger went down.
                        mHandler.sendEmptyMessageAtTime(LONG_PRESS, mCurrentDownEvent.getDownTime() + TAP_TIMEOUT + LONGPRESS_TIMEOUT);
                        break;
                    }
                }
                invalidate();
            } else if (action == MotionEvent.ACTION_MOVE) {
                float xDistance = event.getX() - originStartX;
                float yDistance = event.getY() - originStartY;
                // Staying within 8 pixels on both axes keeps the tap alive; moving farther on
                // either axis disarms it.
                if (Math.abs(xDistance) < TOUCH_SLOP && Math.abs(yDistance) < TOUCH_SLOP) {
                } else {
                    mHandler.sendEmptyMessage(2);
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // Sent for every up; the handler ignores it when nothing is armed.
                mHandler.sendEmptyMessage(1);
                firstUpEvent = MotionEvent.obtain(event);
                firstClickTime = event.getDownTime();

            } else if (action == MotionEvent.ACTION_CANCEL) {
                mHandler.sendEmptyMessage(2); // a cancelled gesture is no tap
                firstUpEvent = MotionEvent.obtain(event);
                firstClickTime = event.getDownTime();

            }
        } else {
            int action = event.getAction();
            action = action & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_UP:
                    // After a two-finger gesture the marker's position was updated by onDraw, so
                    // arrowMatrix is re-based there for the next one-finger drag.
                    if (twoFinger) {
                        arrowMatrix.reset();
                        arrowMatrix.postTranslate(currentStandingEntity.getTransPointX(), currentStandingEntity.getTransPointY());
                    }
                    firstClickTime = event.getDownTime();
                    firstUpEvent = MotionEvent.obtain(event);
                    twoFinger = false;
                    break;
                case MotionEvent.ACTION_DOWN:
                    if (event.getEventTime() - firstClickTime < DOUBLE_TAP_TIMEOUT) {
                        doDoubleClick(event);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:// 双指
                    twoFinger = true;
                    // Records where the marker is on screen so it can be held there while two
                    // fingers pan and zoom.
                    scaleTransMatrix.getValues(centerPointValues);
                    screenPointX = centerPointValues[Matrix.MSCALE_X] * endX + centerPointValues[Matrix.MSKEW_X] * endY + centerPointValues[Matrix.MTRANS_X];
                    screenPointY = centerPointValues[Matrix.MSKEW_Y] * endX + centerPointValues[Matrix.MSCALE_Y] * endY + centerPointValues[Matrix.MTRANS_Y];
                    break;
            }
            //限制多指操作
            mScaleDragDetector.onTouchEvent(event);
            // During a two-finger gesture only the view moves; the marker-drag code below is
            // skipped.
            if (twoFinger) {
                invalidate();
                return true;
            }
            action = event.getAction();
            action = action & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_UP:
                    if (!isChangUp) {
                        isChangUp = true;
                    }
                    // Maps the marker into each picture's own coordinates, but only the picture
                    // matching currentPictureId supplies the stored pointX and pointY.
                    for (PictureMatrixBitmap pictureMatrixBitmap : pictureMatrixBitmapList) {
                        pictureMatrixBitmap.reverseMatrix.getValues(values);
                        float x = values[Matrix.MSCALE_X] * endX + values[Matrix.MSKEW_X] * endY + values[Matrix.MTRANS_X];
                        float y = values[Matrix.MSKEW_Y] * endX + values[Matrix.MSCALE_Y] * endY + values[Matrix.MTRANS_Y];
                        if (currentPictureId == pictureMatrixBitmap.floorPlanPictureId.longValue()) {
                            currentStandingEntity.setPointX(x);
                            currentStandingEntity.setPointY(y);
                        }

                    }
                    // Only a moved existing marker needs its hit path rebuilt here; new markers
                    // get theirs in getLastStandingEntity.
                    if (isChangeStandingPositionMode) {
                        RectF rectF = new RectF();
                        currentStandingEntity.pointPath = generatePath(currentStandingEntity.getTransPointX(), currentStandingEntity.getTransPointY());
                        currentStandingEntity.pointPath.computeBounds(rectF, true);
                        currentStandingEntity.pointRegion.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    startY = event.getY();
                    tempMatrix.set(arrowMatrix);
                    arrowMatrix.set(tempMatrix);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves belong to the gesture that started moving, so they are ignored until
                    // an up arrives.
                    if (!isChangUp) {
                        return false;
                    }
                    float distanceX = event.getX() - startX;
                    float distanceY = event.getY() - startY;

                    arrowMatrix.set(tempMatrix);
                    // Screen delta divided by the scale gives the content delta; a 60-pixel move
                    // at scale 2 moves the marker 30 content units.
                    arrowMatrix.postTranslate(distanceX / allScale, distanceY / allScale);
                    arrowMatrix.getValues(values);
                    endX = values[Matrix.MTRANS_X];
                    endY = values[Matrix.MTRANS_Y];
                    //判断点位置
                    for (PictureMatrixBitmap pictureMatrixBitmap : pictureMatrixBitmapList) {
                        if (pictureMatrixBitmap.region.contains((int) endX, (int) endY)) {
                            Log.v(TAG, "onTouchEvent:点落到 " + pictureMatrixBitmap.floorPlanPictureId);
                            currentPictureId = pictureMatrixBitmap.floorPlanPictureId;
                        }
                    }
                    // Overrides the hit test so a moved marker keeps its original picture.
                    if (isChangeStandingPositionMode) {
                        currentPictureId = unChangeStandingEntity.getFloorPlanPictureId();
                    }
                    currentStandingEntity.setTransPointX(endX);
                    currentStandingEntity.setTransPointY(endY);
                    currentStandingEntity.setFloorPlanPictureId(currentPictureId);
                    break;
                case MotionEvent.ACTION_POINTER_UP:// 松开一个辅助手指
                    break;
            }
        }
        invalidate();
        return true;
    }

    Path recyclePath = new Path();
    Paint linePaint = new Paint();

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // Everything after this point is drawn in content coordinates.
        canvas.concat(scaleTransMatrix);
        //绘制背景照片
        for (PictureMatrixBitmap pictureMatrixBitmap : pictureMatrixBitmapList) {
            //bitmap大小
            tempScaleMatrix.set(pictureMatrixBitmap.leftTopMatrix);
            if (isSampleSize) {
                // preScale applies before the placement matrix, so the 5x acts on the bitmap's own
                // pixels.
                tempScaleMatrix.preScale(5f, 5f);
            }
            //绘制图片
            if (pictureMatrixBitmap.bitmap != null) {
                canvas.drawBitmap(pictureMatrixBitmap.bitmap, tempScaleMatrix, null);
            }
        }
        //绘制当前箭头
        List<Line> tempLineList;
        Line tempLine;
        if (true) {
            // Counter-scales marker elements; at allScale 4 this is 0.25, so a 96-pixel bitmap
            // spans 24 content units and still shows as 96 screen pixels.
            float currentScale = 1 / allScale;
            for (final StandingEntity standingEntity : pointList) {

                float x = standingEntity.getTransPointX();
                float y = standingEntity.getTransPointY();
                Bitmap isSeletedBit = standingEntity.colorBit;
                // Markers without a tinted bitmap are neither drawn nor given a fresh
                // matrixRegion, so browsing taps cannot hit them.
                if (isSeletedBit == null) {
                    continue;
                }
                standingEntity.textPaint.setTextSize(currentScale * 33);
                circleBluePaint.setStrokeWidth(6 * currentScale);

                if (standingEntity == currentStandingEntity) {
                    x = currentStandingEntity.getTransPointX();
                    y = currentStandingEntity.getTransPointY();
                    isSeletedBit = currentPointBitmap;
                    // Recomputes the marker's content position from its pinned screen point and
                    // writes it back, so the drag after the two-finger gesture starts from where
                    // the marker now is.
                    if (twoFinger) {
                        scaleTransMatrix.invert(scaleTransInverseMatrix);
                        scaleTransInverseMatrix.getValues(centerPointValues);
                        x = centerPointValues[Matrix.MSCALE_X] * screenPointX + centerPointValues[Matrix.MSKEW_X] * screenPointY + centerPointValues[Matrix.MTRANS_X];
                        y = centerPointValues[Matrix.MSKEW_Y] * screenPointX + centerPointValues[Matrix.MSCALE_Y] * screenPointY + centerPointValues[Matrix.MTRANS_Y];
                        endX = x;
                        endY = y;
                        standingEntity.setTransPointX(x);
                        standingEntity.setTransPointY(y);
                    }
                }

                tempLineList = LineManager.getInstance().getTempLineList();
                tempLine = LineManager.getInstance().getTempLine();
                // A marker that is an endpoint of a temporary line, a cross-picture line or the
                // current temporary line is drawn with the highlight bitmap.
                for (Line line : tempLineList) {
                    if (standingEntity.getStandingPositionUUID().equals(line.getFromUUID())) {
                        isSeletedBit = currentPointBitmap;
                    } else if (standingEntity.getStandingPositionUUID().equals(line.getToUUID())) {
                        isSeletedBit = currentPointBitmap;
                    }
                }

                for (Line line : mCrossPicLineList) {
                    if (standingEntity.getStandingPositionUUID().equals(line.getFromUUID())) {
                        isSeletedBit = currentPointBitmap;
                        break;
                    } else if (standingEntity.getStandingPositionUUID().equals(line.getToUUID())) {
                        isSeletedBit = currentPointBitmap;
                        break;
                    }
                }
                // Requires LineManager to return a non-null temporary line.
                if (standingEntity.getStandingPositionUUID().equals(tempLine.getFromUUID())) {
                    isSeletedBit = currentPointBitmap;
                } else if (standingEntity.getStandingPositionUUID().equals(tempLine.getToUUID())) {
                    isSeletedBit = currentPointBitmap;
                }


                standMatrix.reset();
                standMatrix.postScale(currentScale, currentScale);
                // Centres the bitmap horizontally on x and puts its bottom 8 scaled pixels below
                // y; with a scale of 0.5, a 96-pixel bitmap and point (100, 200), the left edge is
                // 76 and the top is 156.
                standMatrix.postTranslate(x - isSeletedBit.getWidth() / 2 * currentScale, y - isSeletedBit.getHeight() * currentScale + 8 * currentScale);
                canvas.drawBitmap(isSeletedBit, standMatrix, null);
                // Builds the same rectangle the bitmap covers; its bounds become the matrixRegion
                // that the next browsing down tests, so hit areas always follow the last frame's
                // zoom.
                standPath.reset();
                standPath.moveTo(x - isSeletedBit.getWidth() / 2 * currentScale, y - isSeletedBit.getHeight() * currentScale + 8 * currentScale);
                standPath.lineTo(x - isSeletedBit.getWidth() / 2 * currentScale + isSeletedBit.getWidth() * currentScale, y - isSeletedBit.getHeight() * currentScale + 8 * currentScale);
                standPath.lineTo(x - isSeletedBit.getWidth() / 2 * currentScale + isSeletedBit.getWidth() * currentScale, y - isSeletedBit.getHeight() * currentScale + 8 * currentScale + isSeletedBit.getHeight() * currentScale);
                standPath.lineTo(x - isSeletedBit.getWidth() / 2 * currentScale, y - isSeletedBit.getHeight() * currentScale + 8 * currentScale + isSeletedBit.getHeight() * currentScale);
                standPath.close();
                standPath.computeBounds(standRectF, true);
                standingEntity.matrixRegion.set((int) standRectF.left, (int) standRectF.top, (int) standRectF.right,
                        (int) standRectF.bottom);
                standingEntity.textPaint.setColor(Color.WHITE);

                String viewIdStr = "" + standingEntity.viewId;
                String originalFileName = standingEntity.originalFileName;
                // Names of 8 or more characters show the four characters before the last four, so
                // "IMG_0123.jpg" shows "0123"; shorter names show whole and the label shrinks to
                // 26.
                if (isShowFileName && !TextUtils.isEmpty(originalFileName)) {
                    if (originalFileName.length() >= 8) {
                        viewIdStr = originalFileName.substring(originalFileName.length() - 8, originalFileName.length() - 4);
                    } else {
                        viewIdStr = originalFileName;
                    }
                    standingEntity.textPaint.setTextSize(currentScale * 26);

                }
                // Centres the label on x using its measured width, with the baseline above the
                // point.
                canvas.drawText(viewIdStr, x - standingEntity.textPaint.measureText(viewIdStr) / 2, y + textHeight * currentScale, standingEntity.textPaint);
            }

            for (Line line : mCrossPicLineList) {
                StandingEntity fromStandingEntity = line.getFromStandingEntity();
                StandingEntity toStandingEntity = line.getToStandingEntity();
                // Lines whose endpoint entities are not attached are skipped.
                if (fromStandingEntity != null && toStandingEntity != null) {
                    float fx = fromStandingEntity.getTransPointX();
                    float fy = fromStandingEntity.getTransPointY();
                    float tx = toStandingEntity.getTransPointX();
                    float ty = toStandingEntity.getTransPointY();
                    linePaint.setColor(0xaaff0000);
                    // 12 screen pixels wide at any zoom because of the counter-scale.
                    linePaint.setStrokeWidth(12 * currentScale);
                    recyclePath.reset();
                    recyclePath.moveTo(fx, fy);
                    recyclePath.lineTo(tx, ty);
                    canvas.drawPath(recyclePath, linePaint);
                }
            }
        }


    }

    /**
     * Always measures 10000 by 10000 pixels, whatever the parent allows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int commonSize = MeasureSpec.makeMeasureSpec(10000, MeasureSpec.EXACTLY);
        super.onMeasure(commonSize, commonSize);
    }

    /**
     * Restores the fitted matrix saved by calculateXY, unless the second down is more than 46
     * pixels from the previous up on either axis. A null firstUpEvent skips that distance test.
     */
    private void doDoubleClick(MotionEvent e) {
        if (firstUpEvent != null) {
            float xDistance = firstUpEvent.getX() - e.getX();
            float yDistance = firstUpEvent.getY() - e.getY();
            if (Math.abs(xDistance) > 46 || Math.abs(yDistance) > 46) {
                KLog.e(TAG, "doDoubleClick:DOUBLE_TAB out");
                return;
            }
        }
        scaleTransMatrix.set(stateCenterMatrix);
        scaleRightTopMatrix.set(stateCenterRightTopMatrix);
        scaleTransMatrix.getValues(scaleTransValues);
        allScale = scaleTransValues[Matrix.MSCALE_X];
        firstUpEvent = null;
        invalidate();
    }

    /**
     * Fitted matrices saved by calculateXY; they stay identity until it has run.
     */
    Matrix stateCenterMatrix = new Matrix();
    Matrix stateCenterRightTopMatrix = new Matrix();

    /**
     * Builds the marker's hit rectangle in content units at scale 1, matching onDraw's placement
     * at currentScale 1; for a 96-pixel bitmap at (100, 200) it spans 52 to 148 across and 112 to
     * 208 down.
     */
    private Path generatePath(float x, float y) {
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(arrowFlagBitmap.getWidth() + x, y);
        path.lineTo(arrowFlagBitmap.getWidth() + x, arrowFlagBitmap.getHeight() + y);
        path.lineTo(x, y + arrowFlagBitmap.getHeight());
        path.close();
        path.offset(-arrowFlagBitmap.getWidth() / 2, -arrowFlagBitmap.getHeight() + 8);
        return path;
    }

    private Matrix getReverseMatrix() {
        Matrix reverseMatrix = new Matrix();
        float[] values = new float[9];
        values[0] = scaleTransValues[0];
        values[1] = -scaleTransValues[1];
        values[3] = -scaleTransValues[3];
        values[4] = scaleTransValues[4];

        values[6] = 0;
        values[7] = 0;
        values[8] = 1;

        values[2] = -(scaleTransValues[2] * values[0] + scaleTransValues[5] * values[1]);
        values[5] = -(scaleTransValues[2] * values[3] + scaleTransValues[5] * values[4]);
        reverseMatrix.setValues(values);
        return reverseMatrix;
    }

    public CrossPicDrawPicView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reduces the height by the action bar so that centring and fitting use only the visible area.
     */
    public CrossPicDrawPicView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Every constructor comes here, so a view inflated from a layout gets the bitmaps, paints,
        // handler, gesture detector and screen size too.
        super(context, attrs, defStyleAttr);
        initArrowView(context);
        initPaint();
        initGestureHandler();
        mScaleDragDetector = new NewSiteGestureDetector(context, this);
        screenSize = ScreenUtils.getScreenSize(context, false);
        screenSize[1] = screenSize[1] - getActionBarSize(context);
        // scaleRightTopMatrix starts one screen width to the right; later transforms are applied
        // to it after this offset.
        scaleRightTopMatrix.postTranslate(screenSize[0], 0);
        scaleTransInverseMatrix.postTranslate(screenSize[0] / 2, screenSize[1] / 2);
    }

    public void setSelectePointMode(boolean model) {
        this.selectPointMode = model;
    }


    /**
     * Places a new marker for the current user at the content point under the screen centre,
     * numbers it, registers it in every list and animates it dropping into place.
     */
    public void addStandingEntity() {
        // The entity is built on the main thread, like the lists and matrices that drawing and
        // touches use. The drop animation and the click callback run there too, and touches are
        // ignored until the animation ends.
        Observable.create((ObservableOnSubscribe<StandingEntity[]>) emitter -> {
            arrowMatrix = new Matrix();
            tempMatrix = new Matrix();
            scaleTransMatrix.invert(scaleTransInverseMatrix);
            scaleTransInverseMatrix.getValues(centerPointValues);
            // Maps the screen centre through the inverse; with scale 2, translation (100, 50) and
            // a 1080 by 1800 area, the centre (540, 900) lands at content (220, 425).
            endX = centerPointValues[Matrix.MSCALE_X] * (float) screenSize[0] / 2 + centerPointValues[Matrix.MSKEW_X] * (float) screenSize[1] / 2 + centerPointValues[Matrix.MTRANS_X];
            endY = centerPointValues[Matrix.MSKEW_Y] * (float) screenSize[0] / 2 + centerPointValues[Matrix.MSCALE_Y] * (float) screenSize[1] / 2 + centerPointValues[Matrix.MTRANS_Y];
            arrowMatrix.postTranslate(endX, endY);
            currentStandingEntity = new StandingEntity();
            // A random UUID without dashes, 32 hex characters, used to match the marker against
            // line endpoints.
            currentStandingEntity.setStandingPositionUUID(UUID.randomUUID().toString().replaceAll("-", ""));
            currentStandingEntity.setProjectId(projectId);
            List<StandingEntity> workerStand = new ArrayList<>();
            UserColor userColor = null;
            // The current user must appear in workerColors; otherwise userColor stays null, the
            // next step throws, and the error callback logs it without adding a marker.
            for (int i = 0; i < workerColors.size(); i++) {
                if (mConstant.userId == workerColors.get(i).getUserId()) {
                    userColor = workerColors.get(i);
                    break;
                }
            }
            // workerStand becomes the list stored in workerStands, so adding to it below updates
            // the user's group; without a matching key the marker goes into a list that is not
            // kept.
            for (int i = 0; i < workerStands.size(); i++) {
                long key = workerStands.keyAt(i);
                if (key == userColor.getUserId()) {
                    workerStand = workerStands.get(key);
                    break;
                }
            }
            List<StandingEntity> autoStand = new ArrayList<>();
            List<StandingEntity> lessStand = new ArrayList<>();
            for (StandingEntity standingEntity : workerStand) {
                if (standingEntity.getUserSetViewId() == 0) {
                    autoStand.add(standingEntity);
                } else {
                    lessStand.add(standingEntity);
                }
            }
            // Automatic numbering counts only this user's markers without a user-set id; with 3
            // automatic and 2 user-set markers, the new id is 4. With standAddLess at 10, the new
            // id is 11, and 11 is stored as both its user-set id and the counter.
            if (standAddLess == 0) {
                currentStandingEntity.viewId = autoStand.size() + 1;
            } else {
                currentStandingEntity.viewId = standAddLess + 1;
                standAddLess = currentStandingEntity.viewId;
                currentStandingEntity.setUserSetViewId(currentStandingEntity.viewId);
                currentStandingEntity.setStandAddIdNum(standAddLess);
            }
            currentStandingEntity.setTransPointX(endX);
            currentStandingEntity.setTransPointY(endY);

            // Tints a copy of the marker image with the user's colour, so each user's markers
            // differ on screen.
            currentStandingEntity.colorBit = ImageDispose.tintBitmap(arrowFlagBitmap, userColor.getColor());
            Log.i("DrawPicView", "addStandingEntity:color: " + userColor.getColor());
            {

                currentStandingEntity.textPaint.setStyle(Paint.Style.FILL);
                currentStandingEntity.textPaint.setStrokeWidth(1);
                currentStandingEntity.textPaint.setAntiAlias(true);
                currentStandingEntity.textPaint.setColor(userColor.getColor());
                currentStandingEntity.textPaint.setTextSize(33);
            }
            // Picture coordinates are only computed when a picture is known, using the same
            // mapping as the select-mode up.
            if (currentPictureId != -1) {
                currentStandingEntity.setFloorPlanPictureId(currentPictureId);
                for (PictureMatrixBitmap pictureMatrixBitmap : pictureMatrixBitmapList) {
                    pictureMatrixBitmap.reverseMatrix.getValues(values);
                    float x = values[Matrix.MSCALE_X] * endX + values[Matrix.MSKEW_X] * endY + values[Matrix.MTRANS_X];
                    float y = values[Matrix.MSKEW_Y] * endX + values[Matrix.MSCALE_Y] * endY + values[Matrix.MTRANS_Y];
                    if (currentPictureId == pictureMatrixBitmap.floorPlanPictureId) {
                        currentStandingEntity.setPointX(x);
                        currentStandingEntity.setPointY(y);
                    }
                }
            }
            workerStand.add(currentStandingEntity);
            pointList.add(currentStandingEntity);
            pointListCopy.add(currentStandingEntity);
            // The drop starts 200 screen pixels above the final spot; at scale 2 that is 100
            // content units.
            float startY = currentStandingEntity.getTransPointY() - 200 / scaleTransValues[0];
            float endY = currentStandingEntity.getTransPointY();
            StandingEntity startStanding = new StandingEntity();
            StandingEntity endStanding = new StandingEntity();
            startStanding.setTransPointY(startY);
            endStanding.setTransPointY(endY);
            // In auto mode the previous marker and then the new one are passed to
            // LineManager.addLine.
            if (pointList.size() > 1 && autoMode) {
                LineManager.getInstance().addLine(pointList.get(pointList.size() - 2));
                LineManager.getInstance().addLine(pointList.get(pointList.size() - 1));

            }
            emitter.onNext(new StandingEntity[]{startStanding, endStanding});
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe(o -> {

            StandingEntity[] standingEntities = (StandingEntity[]) o;
            // StandEvaluator moves currentStandingEntity itself, so the listener only has to
            // redraw.
            ValueAnimator animator = ValueAnimator.ofObject(new StandEvaluator(), standingEntities[0], standingEntities[1]);
            animator.addUpdateListener(animation -> {
                invalidate();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animatorIng = false;
                    // Requires the listener to be set; the new marker is reported once it has
                    // landed.
                    mOnPointViewListener.onPointViewClick(currentStandingEntity);
                }
            });
            animator.setInterpolator(new DecelerateInterpolator(3f));
            animator.setDuration(400);
            animator.start();
            animatorIng = true;
        }, e -> {
            e.printStackTrace();
            KLog.e(e);
        });
    }

    /**
     * Returns the newest marker in pointList, after giving it a hit path, a region clipped to that
     * path's bounds and its picture's original size. Throws if pointList is empty, and needs the
     * marker's picture id to be non-null.
     */
    public StandingEntity getLastStandingEntity() {
        StandingEntity last = pointList.get(pointList.size() - 1);
        RectF rectF = new RectF();
        last.pointPath = generatePath(last.getTransPointX(), last.getTransPointY());
        last.pointPath.computeBounds(rectF, true);
        last.pointRegion.setPath(last.pointPath, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
        for (PictureMatrixBitmap bitmap : pictureMatrixBitmapList) {
            if (bitmap.floorPlanPictureId.longValue() == last.getFloorPlanPictureId().longValue()) {
                last.setPicX(bitmap.originWidth);
                last.setPicY(bitmap.originHeight);
            }
        }
        return last;
    }

    /**
     * Removes the first marker matching both viewId and uploader from the marker lists and that
     * uploader's group, then renumbers the group. With the order [A1, U11, A2, A3], removing A2
     * leaves A1 = 1, U11 = 11 and A3 = 2.
     */
    public void removeStandingEntity(int viewId, long uploaderId) {
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                for (int i = 0; i < pointList.size(); i++) {
                    StandingEntity standingEntity = pointList.get(i);
                    if (standingEntity.viewId == viewId) {
                        if (standingEntity.getUploaderId() == uploaderId) {
                            pointList.remove(standingEntity);
                            pointListCopy.remove(standingEntity);
                            break;
                        }
                    }
                }
                for (int i = 0; i < workerStands.size(); i++) {
                    long key = workerStands.keyAt(i);
                    if (key == uploaderId) {
                        List<StandingEntity> workerStandings = workerStands.get(key);
                        for (StandingEntity standingEntity : workerStandings) {
                            if (standingEntity.getViewId() == viewId) {
                                workerStandings.remove(standingEntity);
                                break;
                            }
                        }
                        List<StandingEntity> copyStands = new ArrayList<>();
                        copyStands.addAll(workerStandings);
                        for (int j = 0; j < copyStands.size(); j++) {
                            StandingEntity standingEntity = copyStands.get(j);
                            if (standingEntity.getUserSetViewId() != 0) {
                                standingEntity.viewId = standingEntity.getUserSetViewId();
                                // Dropping a user-set marker from the copy and stepping back keeps
                                // the automatic numbers counting only automatic markers.
                                copyStands.remove(standingEntity);
                                j--;
                            } else {
                                standingEntity.viewId = j + 1;
                            }
                        }
                        break;
                    }
                }
                // Rebuilding pointList from the full copy also clears any visibility filter set by
                // setStandsVisible.
                pointList.clear();
                pointList.addAll(pointListCopy);
                emitter.onNext(1);

            }
        }).subscribeOn(AndroidSchedulers.mainThread())
                .compose(life).subscribe(integer -> {
            invalidate();
        }, KLog::e);
    }

    /**
     * Removes currentStandingEntity, not necessarily the newest marker, from the current user's
     * group and both marker lists; it requires a workerStands entry for mConstant.userId.
     */
    public void removeLastStandingEntity() {
        List<StandingEntity> standingEntities = workerStands.get(mConstant.userId);
        if (currentStandingEntity != null) {
            standingEntities.remove(currentStandingEntity);
            pointList.remove(currentStandingEntity);
            pointListCopy.remove(currentStandingEntity);
        }
        invalidate();
    }

    /**
     * Keeps the markers whose UUID is in uuids, in pointListCopy's order; a UUID listed twice adds
     * its marker twice. Objects.equals allows null UUIDs.
     */
    public void setStandsVisible(List<String> uuids) {
        pointList.clear();
        for (int j = 0; j < pointListCopy.size(); j++) {
            for (int i = 0; i < uuids.size(); i++) {
                if (Objects.equals(pointListCopy.get(j).getStandingPositionUUID(), uuids.get(i))) {
                    pointList.add(pointListCopy.get(j));
                }
            }
        }
        invalidate();

    }

    /**
     * Undoes setStandsVisible by showing every loaded marker.
     */
    public void setStandAllVisible() {
        pointList.clear();
        pointList.addAll(pointListCopy);
        invalidate();

    }


    /**
     * Passing 0 returns addStandingEntity to automatic numbering.
     */
    public void setStandAddLessNum(int standAddLess) {
        this.standAddLess = standAddLess;
    }

    /**
     * Drops the first two hex digits; 0xff4488cc gives "#4488cc".
     */
    public String int2ToStr(int colorValue) {
        return "#" + Integer.toHexString(colorValue).substring(2);
    }

    /**
     * Replaces all pictures and markers, regroups and numbers markers per user, tints them, builds
     * their hit paths and stores the cross-picture lines, optionally refitting the view. Needs
     * workerColors to be set.
     */
    public void addPictureMatrixBitmapList(List<PictureMatrixBitmap> pictureMatrixBitmapList, boolean isCalculateXY, List<Line> lines) {
        Observable.create((ObservableOnSubscribe<Integer>) emitter -> {
            //清空数据
            pointList.clear();
            pointListCopy.clear();
            isInitData = true;
            //赋予值
            this.pictureMatrixBitmapList.clear();
            this.pictureMatrixBitmapList.addAll(pictureMatrixBitmapList);
            for (int i = 0; i < this.pictureMatrixBitmapList.size(); i++) {
                PictureMatrixBitmap pictureMatrixBitmap = this.pictureMatrixBitmapList.get(i);
                pointList.addAll(pictureMatrixBitmap.standingPositionList);
                // After the loop currentPictureId is the last picture's id.
                currentPictureId = pictureMatrixBitmap.floorPlanPictureId;
            }
            // 按创建时间排序
            Collections.sort(pointList, (lhs, rhs) -> {
                return Long.compare(lhs.getStandingPositionCreateTime(), rhs.getStandingPositionCreateTime());
            });
            workerStands.clear();
            // Groups exist only for users in workerColors; markers from any other uploader get no
            // viewId, tint or text paint here.
            for (int i = 0; i < workerColors.size(); i++) {
                workerStands.put(workerColors.get(i).getUserId(), new ArrayList<>());
            }
            for (StandingEntity standingEntity : pointList) {
                for (int i = 0; i < workerStands.size(); i++) {
                    if (standingEntity.getUploaderId() == workerStands.keyAt(i)) {
                        workerStands.get(workerStands.keyAt(i)).add(standingEntity);
                    }
                }
            }
            //给点位初始化画笔，Vector，viewId，
            for (int i = 0; i < workerStands.size(); i++) {
                long key = workerStands.keyAt(i);
                int colorValue = 0;
                for (int j = 0; j < workerColors.size(); j++) {
                    if (workerColors.get(j).getUserId() == key) {
                        colorValue = workerColors.get(j).getColor();
                    }
                }
                List<StandingEntity> standingEntities = workerStands.get(key);
                if (standingEntities != null) {
                    List<StandingEntity> copyStands = new ArrayList<>();
                    copyStands.addAll(standingEntities);
                    // Same numbering as removeStandingEntity: user-set ids stay, and the others
                    // are numbered 1..n in creation order.
                    for (int j = 0; j < copyStands.size(); j++) {
                        StandingEntity standingEntity = copyStands.get(j);
                        if (standingEntity.getUserSetViewId() != 0) {
                            standingEntity.viewId = standingEntity.getUserSetViewId();
                            copyStands.remove(standingEntity);
                            j--;
                        } else {
                            standingEntity.viewId = j + 1;
                        }
                        // A separate tinted bitmap is created for each marker.
                        Bitmap isSeletedBit = ImageDispose.tintBitmap(arrowFlagBitmap, colorValue);
                        standingEntity.colorBit = isSeletedBit;
                        {

                            standingEntity.textPaint.setStyle(Paint.Style.FILL);
                            standingEntity.textPaint.setStrokeWidth(1);
                            standingEntity.textPaint.setAntiAlias(true);
                            standingEntity.textPaint.setColor(colorValue);
                            standingEntity.textPaint.setTextSize(33);
                        }
                    }
                }
            }
            RectF rectF = new RectF();
            // Hit paths are built at content scale 1 from each marker's stored position.
            for (int i = 0; i < pointList.size(); i++) {
                StandingEntity standingEntity = pointList.get(i);
                standingEntity.pointPath = generatePath(standingEntity.getTransPointX(), standingEntity.getTransPointY());
                standingEntity.pointPath.computeBounds(rectF, true);
                standingEntity.pointRegion.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
            }
            pointListCopy.addAll(pointList);
            // Refitting resets any pan or zoom the user made.
            if (isCalculateXY) {
                calculateXY();
            }
            //跨页连线范围
            mCrossPicLineList.clear();
            mCrossPicLineList.addAll(lines);
            emitter.onNext(1);

        }).subscribeOn(AndroidSchedulers.mainThread()).
                subscribe(o -> {
                    // postInvalidate is used because this callback is not called from a view event
                    // handler.
                    postInvalidate();
                }, e -> {
                    KLog.e(e);
                });
    }


    /**
     * 计算缩放比例
     */
    private void calculateXY() {
        scaleTransMatrix.reset();
        scaleRightTopMatrix.reset();
        float maxRight = Integer.MIN_VALUE;
        float minTop = Integer.MAX_VALUE;
        float minLeft = Integer.MAX_VALUE;
        float maxBottom = Integer.MIN_VALUE;

        RectF rectF;
        for (PictureMatrixBitmap pictureMatrixBitmap : pictureMatrixBitmapList) {
            rectF = new RectF();
            pictureMatrixBitmap.path.computeBounds(rectF, true);
            maxRight = rectF.right > maxRight ? rectF.right : maxRight;
            minTop = rectF.top < minTop ? rectF.top : minTop;
            minLeft = rectF.left < minLeft ? rectF.left : minLeft;
            maxBottom = rectF.bottom > maxBottom ? rectF.bottom : maxBottom;
        }
        midX = (maxRight + minLeft) / 2;
        midY = (maxBottom + minTop) / 2;

        float toCenterX = midX - screenSize[0] / 2;
        float toCenterY = midY - screenSize[1] / 2;
        float w = Math.abs(maxRight - minLeft);
        float h = Math.abs(maxBottom - minTop);
        scaleTransMatrix.postTranslate(-toCenterX, -toCenterY);
        scaleRightTopMatrix.postTranslate(-toCenterX, -toCenterY);
        float scale;
        if (screenSize[0] / w > screenSize[1] / h) {
            scale = (float) screenSize[1] / h;
        } else {
            scale = (float) screenSize[0] / w;
        }

        scaleTransMatrix.postScale(scale, scale, screenSize[0] / 2, screenSize[1] / 2);
        scaleRightTopMatrix.postScale(scale, scale, screenSize[0] / 2, screenSize[1] / 2);

        // Saved so that a double tap can return to this fitted view.
        stateCenterMatrix.set(scaleTransMatrix);
        stateCenterRightTopMatrix.set(scaleRightTopMatrix);
        scaleTransMatrix.getValues(scaleTransValues);
        allScale = scaleTransValues[0];
    }

    //选择点位进入手动改变位置
    public boolean changeStandingPosition(int pos) {
        List<StandingEntity> standingEntities = new ArrayList<>();
        for (int i = 0; i < workerStands.size(); i++) {
            standingEntities = workerStands.get(mConstant.userId);
        }
        if (pos > standingEntities.size() || pos <= 0) {
            return false;
        }
        isChangeStandingPositionMode = true;
        currentStandingEntity = standingEntities.get(pos - 1);
        currentPictureId = currentStandingEntity.getFloorPlanPictureId();
        endX = currentStandingEntity.getTransPointX();
        endY = currentStandingEntity.getTransPointY();

        //记录修改前数据
        unChangeStandingEntity = new StandingEntity();
        unChangeStandingEntity.setViewId(pos);
        unChangeStandingEntity.setTransPointX(currentStandingEntity.getTransPointX());
        unChangeStandingEntity.setTransPointY(currentStandingEntity.getTransPointY());
        unChangeStandingEntity.setPointX(currentStandingEntity.getPointX());
        unChangeStandingEntity.setPointY(currentStandingEntity.getPointY());
        unChangeStandingEntity.setFloorPlanPictureId(currentStandingEntity.getFloorPlanPictureId());
        tempMatrix = new Matrix();
        arrowMatrix = new Matrix();
        arrowMatrix.postTranslate(endX, endY);
        KLog.e(TAG, "changeStandingPosition: " + pos);
        invalidate();
        return true;
    }

    public void setChange(boolean isChange) {
        isChangeStandingPositionMode = isChange;
    }

    /**
     * Like the positional overload, but it takes the marker directly and clears isChangUp, so the
     * gesture that triggered the call cannot drag the marker.
     */
    public boolean changeStandingPosition(StandingEntity standingEntity) {
        isChangeStandingPositionMode = true;
        isChangUp = false;
        currentStandingEntity = standingEntity;
        currentPictureId = currentStandingEntity.getFloorPlanPictureId();
        endX = currentStandingEntity.getTransPointX();
        endY = currentStandingEntity.getTransPointY();

        //记录修改前数据
        unChangeStandingEntity = new StandingEntity();
        unChangeStandingEntity.setViewId(currentStandingEntity.getViewId());
        unChangeStandingEntity.setTransPointX(currentStandingEntity.getTransPointX());
        unChangeStandingEntity.setTransPointY(currentStandingEntity.getTransPointY());
        unChangeStandingEntity.setPointX(currentStandingEntity.getPointX());
        unChangeStandingEntity.setPointY(currentStandingEntity.getPointY());
        unChangeStandingEntity.setFloorPlanPictureId(currentStandingEntity.getFloorPlanPictureId());
        tempMatrix = new Matrix();
        arrowMatrix = new Matrix();
        arrowMatrix.postTranslate(endX, endY);
        invalidate();
        return true;
    }

    public StandingEntity getCurrentStandingEntity() {
        return currentStandingEntity;
    }

    public void setCurrentStandingEntity(StandingEntity currentStandingEntity) {
        this.currentStandingEntity = currentStandingEntity;
    }

    /**
     * Puts the moved marker back to its snapshot and rebuilds its hit region, then clears
     * currentStandingEntity. The picture id needs no restore because change-mode drags keep the
     * snapshot's id.
     */
    public void cancelChangeStandingPosition() {
        //点位的还原
        isChangeStandingPositionMode = false;
        currentStandingEntity.setTransPointX(unChangeStandingEntity.getTransPointX());
        currentStandingEntity.setTransPointY(unChangeStandingEntity.getTransPointY());
        currentStandingEntity.setPointX(unChangeStandingEntity.getPointX());
        currentStandingEntity.setPointY(unChangeStandingEntity.getPointY());
        RectF rectF = new RectF();
        currentStandingEntity.pointPath = generatePath(currentStandingEntity.getTransPointX(), currentStandingEntity.getTransPointY());
        currentStandingEntity.pointPath.computeBounds(rectF, true);
        currentStandingEntity.pointRegion.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        endX = unChangeStandingEntity.getTransPointX();
        endY = unChangeStandingEntity.getTransPointY();
        currentStandingEntity = null;
        invalidate();
    }

    /**
     * Leaves the marker at its new position; only the mode flag is cleared.
     */
    public void updateStandingPositionSuccess() {
        isChangeStandingPositionMode = false;
    }


    /**
     * 点击监听
     */
    public interface OnPointViewListener {
        /**
         * 点击view
         *
         * @param standingEntity
         */
        void onPointViewClick(StandingEntity standingEntity);

        void viewFinishDraw();

        //长按点
        void onPointViewLongClick(StandingEntity standingEntity);
    }

    /**
     * Sets the same field as setPointListener.
     */
    public void setOnPointViewClickListener(OnPointViewListener onPointViewClickListener) {
        this.mOnPointViewListener = onPointViewClickListener;
    }

    public void toggleShowFileName() {
        isShowFileName = !isShowFileName;
        invalidate();
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public long getProjectId() {
        return projectId;
    }


    public void setAutoMode(boolean autoMode) {
        this.autoMode = autoMode;
    }

    public boolean getAutoMode() {
        return autoMode;
    }

    public void setFloorPlanPictureId(long floorPlanPictureId) {
        this.floorPlanPictureId = floorPlanPictureId;
    }

    public long getFloorPlanPictureId() {
        return floorPlanPictureId;
    }

    /**
     * Renames a picture id in the pictures, both marker lists, the current marker and
     * currentPictureId. Requires currentStandingEntity to be non-null. Groups are then rebuilt
     * from pointList, so only visible markers are regrouped, and viewIds are not renumbered.
     */
    public void changeFloorId(long oldFloorId, long newFloorId) {
        KLog.e("changeFloorId" + "   " + "oldFloorId:" + oldFloorId + " newFloorId:" + newFloorId);
        for (int i = 0; i < pictureMatrixBitmapList.size(); i++) {
            PictureMatrixBitmap pictureMatrixBitmap = pictureMatrixBitmapList.get(i);
            if (pictureMatrixBitmap.floorPlanPictureId.longValue() == oldFloorId) {
                KLog.e("pictureMatrixBitmap" + "  " + "floorPlanPictureId:" + oldFloorId);
                pictureMatrixBitmap.floorPlanPictureId = newFloorId;
            }
        }

        for (int i = 0; i < pointList.size(); i++) {
            StandingEntity pointEntity = pointList.get(i);
            if (pointEntity.getFloorPlanPictureId().longValue() == oldFloorId) {
                KLog.e("pointList" + "  " + "floorPlanPictureId:" + oldFloorId);
                pointEntity.setFloorPlanPictureId(newFloorId);
            }
        }

        for (int i = 0; i < pointListCopy.size(); i++) {
            StandingEntity pointEntity = pointListCopy.get(i);
            if (pointEntity.getFloorPlanPictureId().longValue() == oldFloorId) {
                KLog.e("pointListCopy" + "  " + "floorPlanPictureId:" + oldFloorId);
                pointEntity.setFloorPlanPictureId(newFloorId);
            }
        }

        if (currentStandingEntity.getFloorPlanPictureId() != null) {
            if (currentStandingEntity.getFloorPlanPictureId().longValue() == oldFloorId) {
                KLog.e("currentStandingEntity" + "  " + "floorPlanPictureId:" + oldFloorId);
                currentStandingEntity.setFloorPlanPictureId(newFloorId);
            }
        }
        if (currentPictureId == oldFloorId) {
            KLog.e("currentPictureId" + "  " + "floorPlanPictureId:" + oldFloorId);
            currentPictureId = newFloorId;
        }
        workerStands.clear();
        for (int i = 0; i < workerColors.size(); i++) {
            workerStands.put(workerColors.get(i).getUserId(), new ArrayList<>());
        }
        for (StandingEntity standingEntity : pointList) {
            for (int i = 0; i < workerStands.size(); i++) {
                if (standingEntity.getUploaderId() == workerStands.keyAt(i)) {
                    workerStands.get(workerStands.keyAt(i)).add(standingEntity);
                }
            }
        }
    }

    /**
     * Sets whether onDraw scales each bitmap by 5.
     */
    public void isInSampleSize(boolean sampleSize) {
        isSampleSize = sampleSize;
    }
}
