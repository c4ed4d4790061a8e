/*
 * Shows one or more floor plan bitmaps under a single pan-and-zoom matrix and draws pins for
 * standing positions on top of them at a fixed screen size. Touches go to NewSiteGestureDetector,
 * which calls back onScale and onDrag to change scaleTransMatrix. In normal mode, a touch-down
 * that lands in a pin's matrixRegion passes through GestureHandler messages and ends in a click or
 * long-click callback; in select-point mode, one finger drags currentStandingEntity and two
 * fingers pan and zoom. Hit regions are rebuilt in onDraw, so a pin can be hit only after it has
 * been drawn once. pointListCopy holds all pins and pointList the shown subset; calculateXY fits
 * every picture to the screen and saves that view for a double tap to restore.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.lorrabex.scan.base.FactoryConstant;
import com.lorrabex.scan.custom.NewSiteGestureDetector;
import com.lorrabex.scan.custom.OnGestureListener;
import com.lorrabex.scan.greendao.entity.Line;
import com.lorrabex.scan.greendao.entity.StandingEntity;
import com.lorrabex.scan.mvp.model.entity.PictureMatrixBitmap;
import com.jess.arms.utils.ImageDispose;
import com.socks.library.KLog;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.zhy.autolayout.utils.ScreenUtils;

import io.reactivex.Observable;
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

public class DrawPicView extends View implements OnGestureListener {
    private static final String TAG = "DrawPicView";
    /**
     * Message code for a long press, kept apart from the codes 0, 1 and 2 that GestureHandler also
     * handles.
     */
    public static final int LONG_PRESS = 4;
    private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
    private static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout();

    /**
     * Raw screen pixels. A move of 8 or more on either axis from the touch-down drops a pending
     * tap, and doDoubleClick accepts a second tap within 8 × 5.75 = 46 pixels of the last up.
     */
    private static final int TOUCH_SLOP = 8;

    /**
     * The x scale of scaleTransMatrix, read from values[0], which is the zoom because only scales
     * and translations are ever posted to it. Pins and labels are drawn at 1/allScale so that they
     * keep one size on screen.
     */
    private float allScale;
    private Paint pathPaint;
    private Paint circleBluePaint;

    private Bitmap arrowFlagBitmap;
    private Bitmap currentPointBitmap;

    // 点的文字标签
    private String flagName = null;
    /**
     * Centre of the union of all picture bounds, set by calculateXY.
     */
    float midX;
    float midY;

    /**
     * Cached values of scaleTransMatrix. They are refreshed after every change, and index 0 is
     * read as the zoom.
     */
    float[] scaleTransValues = new float[9];
    /**
     * Scratch array that holds either scaleTransMatrix or its inverse, depending on the step.
     */
    float[] centerPointValues = new float[9];
    /**
     * Set when a second finger comes down in select-point mode, and cleared on the last finger up.
     * While it is set, pan and zoom are allowed and the current pin stays at a fixed screen spot.
     */
    boolean twoFinger = false;

    Matrix tempScaleMatrix = new Matrix();
    /**
     * Snapshot of the fitted view made by calculateXY. doDoubleClick copies it back into
     * scaleTransMatrix.
     */
    Matrix stateCenterMatrix = new Matrix();
    Matrix stateCenterRightTopMatrix = new Matrix();
    private List<PictureMatrixBitmap> pictureMatrixBitmapList = new ArrayList<>();


    private GestureHandler mHandler;

    /**
     * Screen position of the current pin, captured when the second finger goes down. onDraw maps
     * it back through the inverse matrix so the pin stays under the same screen spot while the
     * content zooms.
     */
    float screenPointX;
    float screenPointY;
    /**
     * The first down time of the last tap. The next touch-down's event time minus this value is
     * compared with DOUBLE_TAP_TIMEOUT.
     */
    long firstClickTime;
    /**
     * Set when new data is loaded. onDraw clears it after it calls viewFinishDraw, so the callback
     * fires once per load.
     */
    private boolean isInitData;
    /**
     * Pure translation holding the content position of the pin being placed. tempMatrix keeps its
     * value from the touch-down, so each move applies the whole drag offset to that start instead
     * of adding steps up.
     */
    private Matrix arrowMatrix = new Matrix();
    private Matrix tempMatrix = new Matrix();
    /**
     * In normal mode, the touch-down mapped into content coordinates. In select-point mode, the
     * raw screen touch-down.
     */
    private float startX;
    private float startY;
    /**
     * Raw screen touch-down, used for the slop test on moves.
     */
    private float originStartX;
    private float originStartY;
    /**
     * Content position of the pin being placed or moved. The fields are rewritten by drags, by
     * two-finger redraws, by addStandingEntity and by changeStandingPosition.
     */
    private float endX = -100;
    private float endY = -100;
    /**
     * Shared scratch array for matrix values. It is overwritten by each calculation and holds
     * nothing between calls.
     */
    private float[] values = new float[9];
    /**
     * Pins that are drawn and hit-tested. pointListCopy keeps the full set, and the visibility
     * methods rebuild pointList from it.
     */
    private Vector<StandingEntity> pointList = new Vector<>();
    private FactoryConstant mConstant;
    private boolean mCrossPicture;
    private StandingEntity currentStandingEntity = new StandingEntity();
    /**
     * -1 means no picture is known yet. addStandingEntity skips the picture-coordinate step in
     * that case.
     */
    private long currentPictureId = -1L;
    private long floorPlanPictureId;
    private Vector<StandingEntity> pointListCopy = new Vector<>();
    /**
     * Maps content coordinates to the screen and is concatenated onto the canvas in onDraw. Every
     * pan and zoom is also posted to scaleRightTopMatrix, so the two move in step.
     */
    private Matrix scaleTransMatrix = new Matrix();
    private Matrix scaleTransInverseMatrix = new Matrix();
    private Matrix scaleRightTopMatrix = new Matrix();
    private long projectId;
    private boolean selectPointMode;
    /**
     * Label baseline offset above the pin point, in screen pixels (multiplied by absScale when
     * drawn).
     */
    private int textHeight = -45;
    /**
     * The pin bitmap is resized to this many pixels on each side.
     */
    private int standSize = 96;
    /**
     * Set to false by changeStandingPosition, so moves in the touch that is still running are
     * ignored. The next ACTION_UP sets it back to true, and from the next touch on the pin follows
     * the finger.
     */
    private boolean isChangUp = true;
    private Matrix standMatrix = new Matrix();
    private RectF standRectF = new RectF();
    private Path standPath = new Path();
    Path recyclePath = new Path();
    /**
     * Copy of the touch-down that hit a pin. Its down time sets when LONG_PRESS fires, and the
     * previous copy is recycled before it is replaced.
     */
    private MotionEvent mCurrentDownEvent;
    /**
     * Copy of the last up or cancel event. doDoubleClick checks the distance from it.
     */
    MotionEvent firstUpEvent;
    private boolean autoMode;
    private NewSiteGestureDetector mScaleDragDetector;
    /**
     * Index 0 is the screen width and index 1 the screen height minus the theme's action bar
     * height. Together they serve as the viewport for fitting and for placing new pins.
     */
    private int[] screenSize;
    /**
     * removeStandingEntity composes its stream with this transformer, so setLife has to run before
     * that method is called.
     */
    private LifecycleTransformer life;
    private boolean isChangeStandingPositionMode;
    /**
     * When set, each bitmap is drawn with an extra 4× scale applied before its leftTopMatrix.
     */
    private boolean isSampleSize;
    private List<Line> mLineList;
    Paint linePaint = new Paint();
    /**
     * Snapshot of the pin's view and picture positions taken by changeStandingPosition.
     * cancelChangeStandingPosition copies it back.
     */
    StandingEntity unChangeStandingEntity;
    boolean isShowFileName;
    /**
     * True while a bounce or drop animation runs. onTouchEvent rejects all events and
     * GestureHandler ignores taps until the animation ends.
     */
    boolean animatorIng;

    public DrawPicView(Context context) {
        this(context, null);
    }

    public DrawPicView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Bitmaps, paints, the handler, the gesture detector and the screen size are set up here,
     * where every constructor comes, so a view inflated from a layout has them too.
     */
    public DrawPicView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initArrowView(context);
        initPaint();
        initGestureHandler();

        mScaleDragDetector = new NewSiteGestureDetector(context, this);
        // Subtracting the action bar height leaves the height of the area the content is fitted
        // into.
        screenSize = ScreenUtils.getScreenSize(context, false);
        screenSize[1] = screenSize[1] - getActionBarSize(context);

        // scaleRightTopMatrix starts shifted right by one screen width. scaleTransInverseMatrix
        // starts at half the screen, but invert() overwrites it whenever scaleTransMatrix is
        // invertible.
        scaleRightTopMatrix.postTranslate(screenSize[0],0);
        scaleTransInverseMatrix.postTranslate(screenSize[0]/2, screenSize[1]/2);
    }

    private void initArrowView(Context context) {
        // try-with-resources closes the asset stream. On an IOException the stack trace is printed
        // and both pin bitmaps stay null.
        try (InputStream asset = context.getAssets().open("add_location_img.png")) {
            // currentPointBitmap, the look of the selected pin, is derived from the resized
            // bitmap, so both are standSize square.
            arrowFlagBitmap = ImageDispose.changeBitmapSize(BitmapFactory.decodeStream(asset), standSize, standSize);
            currentPointBitmap = ImageDispose.handleImage(arrowFlagBitmap, 0, 0, 255);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    private void initPaint() {
        // 初始化画笔
        // 空心园笔
        circleBluePaint = new Paint();
        circleBluePaint.setStyle(Paint.Style.STROKE);
        circleBluePaint.setStrokeWidth(6);
        circleBluePaint.setAntiAlias(true);
        circleBluePaint.setColor(0xFF0505F9);

        pathPaint = new Paint();
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(3);
        pathPaint.setAntiAlias(true);
        pathPaint.setColor(0xFF44FF44);

        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

    }

    private void initGestureHandler() {
        mHandler = new GestureHandler();
    }

    protected int getActionBarSize(Context context) {
        // Reads the theme's actionBarSize dimension. It gives 0 if the theme does not define one,
        // and the finally block recycles the TypedArray even when the read throws.
        int[] attrs = new int[] { android.R.attr.actionBarSize };
        TypedArray values = context.getTheme().obtainStyledAttributes(attrs);
        try {
            return values.getDimensionPixelSize(0, 0);
        } finally {
            values.recycle();
        }
    }

    public void setPointListener(OnPointViewListener mListener) {
        this.mOnPointViewListener = mListener;
    }

    public void setUser(FactoryConstant user) {
        this.mConstant = user;
    }

    public void setCrossPicture(boolean cross) {
        this.mCrossPicture = cross;
    }


    public GestureHandler getGestureHandler() {
        return mHandler;
    }

    /**
     * Message codes: 0 stores the point hit on touch-down, 1 (up) plays the bounce and then
     * reports a click, 2 (movement past the slop, or cancel) drops the pending point, and LONG_PRESS
     * reports a long click. Every path clears standingEntity, so each point is reported at most
     * once per touch.
     */
    public class GestureHandler extends Handler {
        StandingEntity standingEntity;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The hit pin is stored here first. Messages are handled in order on one
                    // looper, so this one runs before the 1 or 2 sent later by the same touch.
                    standingEntity = (StandingEntity) msg.obj;
                    break;
                case 1:
                    if (standingEntity == null) {
                        return;
                    }

                    if (animatorIng){
                        return;
                    }

                    // A tap that reached up must not also fire a long click.
                    mHandler.removeMessages(LONG_PRESS);
                    // Starts 80 screen pixels above the rest position, converted to content units.
                    // At zoom 2 the start is Y−40, and StandEvaluator2 peaks at Y−20, which is 40
                    // screen pixels up.
                    ValueAnimator objectAnimator = ValueAnimator.ofObject(new StandEvaluator2(), standingEntity.getTransPointY()-(80/scaleTransValues[0]), standingEntity.getTransPointY());

                    objectAnimator.addUpdateListener(animation -> {
                        // Guards against the field having been cleared before this frame.
                        if (standingEntity != null) {
                            standingEntity.setTransPointY((Float) animation.getAnimatedValue());
                        }
                        invalidate();
                    });
                    objectAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The click reaches the listener only after the bounce, when the pin
                            // is back at rest, so mOnPointViewListener must be set by then.
                            mOnPointViewListener.onPointViewClick(standingEntity);
                            standingEntity = null;


                            animatorIng = false;
                        }
                    });

                    objectAnimator.setInterpolator(new DecelerateAccelerateInterpolator());
                    objectAnimator.setDuration(300);
                    objectAnimator.start();
                    // Set right after start(), so touches and further taps are blocked for the 300
                    // ms of the bounce.
                    animatorIng = true;


                    break;
                case 2:
                    // A drag or cancel also cancels the long press that the touch-down scheduled.
                    mHandler.removeMessages(LONG_PRESS);
                    standingEntity = null;
                    break;
                case LONG_PRESS:
                    if (standingEntity == null) {
                        return;
                    }
                    // 长按回调
                    mOnPointViewListener.onPointViewLongClick(standingEntity);
                    standingEntity = null;
                    break;
            }
        }

    }

    /**
     * Evaluator for a bounce. Both branches give the rest value (end) at fractions 0 and 1 and
     * meet at the midpoint at 0.5. With a start of Y-80 and rest Y, the marker rises to Y-40 and
     * comes back to Y, so the point keeps its position.
     */
    public class StandEvaluator2 implements TypeEvaluator
    {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue)
        {
            float start = (float) startValue;
            float end = (float) endValue;
            if (fraction<0.5){
                return end + (fraction*(start - end));
            }else {
                return start + (fraction*(end - start));
            }
        }
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        // In select-point mode one finger drags the pin, so pan and zoom apply only while two
        // fingers are down. postScale around the focus point keeps that point fixed on screen.
        if (!selectPointMode || twoFinger) {
            scaleTransMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            scaleRightTopMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            scaleTransMatrix.getValues(scaleTransValues);
            allScale = scaleTransValues[0];
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {

    }

    @Override
    public void onDrag(float dx, float dy) {
        if (!selectPointMode || twoFinger) {
            scaleTransMatrix.postTranslate(dx, dy);
            scaleRightTopMatrix.postTranslate(dx, dy);
            scaleTransMatrix.getValues(scaleTransValues);
            allScale = scaleTransValues[0];
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (animatorIng){
            return false;
        }

        if (!selectPointMode) {
            // The detector sees every event first, so panning and zooming run alongside the pin
            // hit test.
            mScaleDragDetector.onTouchEvent(event);
            final int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Measured from the previous tap's first down to this down. For example, with
                    // a 300 ms timeout, downs at 1000 ms and 1250 ms give 250, which counts as a
                    // double tap and resets the view.
                    long time = event.getEventTime() - firstClickTime;
                    if (time < DOUBLE_TAP_TIMEOUT) {
                        doDoubleClick(event);
                    }

                    scaleTransMatrix.getValues(scaleTransValues);
                    Matrix matrix = new Matrix();
                    // The touch is mapped through the inverse matrix into content coordinates,
                    // where onDraw stored matrixRegion. For example, at zoom 2 with translation
                    // (100, 50), screen (300, 250) becomes content ((300−100)/2, (250−50)/2) =
                    // (100, 100).
                    scaleTransMatrix.invert(matrix);
                    matrix.getValues(values);
                    // 按下操作初始化 拖动 X Y 值 会改变
                    originStartX = event.getX();
                    originStartY = event.getY();
                    startX = event.getX() * values[0] + event.getY() * values[1] + values[2];
                    startY = event.getX() * values[3] + event.getY() * values[4] + values[5];

                    Iterator<StandingEntity> iterator = pointList.iterator();
                    while (iterator.hasNext()) {
                        // 通过region和当前点的X Y 判断点击的是哪个点
                        StandingEntity standingEntity = iterator.next();
                        // The first pin in list order that contains the point wins, because the
                        // break below stops the loop there.
                        if (standingEntity.matrixRegion.contains((int) startX, (int) startY)) {
                            // 把当前点对象 StandingEntity 交给 handler
                            if (null != mCurrentDownEvent) {
                                mCurrentDownEvent.recycle();
                            }

                            final Message message = Message.obtain();
                            message.obj = standingEntity;
                            message.what = 0;
                            mHandler.sendMessage(message);

                            mCurrentDownEvent = MotionEvent.obtain(event);
                            mHandler.removeMessages(LONG_PRESS);
                            // MotionEvent down times and sendEmptyMessageAtTime share the uptime
                            // clock, so the long press fires TAP_TIMEOUT + LONGPRESS_TIMEOUT after
                            // the finger went down.
                            mHandler.sendEmptyMessageAtTime(LONG_PRESS,
                                    (mCurrentDownEvent != null ? mCurrentDownEvent
                                            .getDownTime() : 0)
                                            + TAP_TIMEOUT + LONGPRESS_TIMEOUT);
                            // This break leaves the while loop only. The switch case ends at the
                            // next break.
                            break;
                        }
                    }

                    break;

                case MotionEvent.ACTION_MOVE:

                    final float xDistance = event.getX() - originStartX;
                    final float yDistance = event.getY() - originStartY;

                    // The test uses the raw screen down point. For example, a move of (5, 9)
                    // passes the 8-pixel slop on y and drops the pending pin. Each later move
                    // sends 2 again, which does nothing further.
                    if (Math.abs(xDistance) < TOUCH_SLOP && Math.abs(yDistance) < TOUCH_SLOP) {

                    } else {
                        mHandler.sendEmptyMessage(2);
                    }


                    break;

                case MotionEvent.ACTION_UP:
                    // Sent on every up. GestureHandler ignores it when no pin was hit.
                    mHandler.sendEmptyMessage(1);
                    // The event time is kept with the position for the next double-tap test.
                    firstUpEvent = MotionEvent.obtain(event);
                    firstClickTime = event.getDownTime();
                    break;
                // A cancelled gesture is no tap: the pending point is dropped, as on a drag.
                case MotionEvent.ACTION_CANCEL:
                    mHandler.sendEmptyMessage(2);
                    firstUpEvent = MotionEvent.obtain(event);
                    firstClickTime = event.getDownTime();
                    break;
            }

        } else {

            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // In select-point mode the same double-tap test resets the view, and it does
                    // not select a pin.
                    long time = event.getEventTime() - firstClickTime;
                    if (time < DOUBLE_TAP_TIMEOUT) {
                        doDoubleClick(event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // After a two-finger gesture, onDraw has moved the pin. arrowMatrix is rebuilt
                    // at the pin's new content position so the next one-finger drag starts from
                    // there.
                    if (twoFinger) {
                        arrowMatrix.reset();
                        arrowMatrix.postTranslate(currentStandingEntity.getTransPointX(), currentStandingEntity.getTransPointY());
                    }
                    firstClickTime = event.getDownTime();
                    firstUpEvent = MotionEvent.obtain(event);
                    // Only ACTION_UP clears this, not a pointer-up. After one of two fingers
                    // lifts, the remaining finger still pans and does not drag the pin.
                    twoFinger = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    twoFinger = true;
                    // 双指操作后 显示的当前点
                    scaleTransMatrix.getValues(centerPointValues);
                    // The pin's content position is mapped to the screen with scaleTransMatrix.
                    // onDraw holds it at that screen spot during the gesture.
                    screenPointX = centerPointValues[0] * endX + centerPointValues[1] * endY + centerPointValues[2];
                    screenPointY = centerPointValues[3] * endX + centerPointValues[4] * endY + centerPointValues[5];
                    break;
            }

            // This runs after twoFinger has been set, so onScale and onDrag already allow the pan
            // or zoom for a pointer-down event.
            mScaleDragDetector.onTouchEvent(event);
            if (!twoFinger) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        // Snapshot of the pin's matrix at touch-down. Each move restarts from it.
                        tempMatrix.set(this.arrowMatrix);
                        arrowMatrix.set(tempMatrix);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!isChangUp) {
                            return false;
                        }
                        // The screen delta is divided by the zoom to get content units. For
                        // example, a 100-pixel drag at zoom 2 moves the pin 50 units, so it stays
                        // under the finger.
                        float nowX = event.getX() - startX;
                        float nowY = event.getY() - startY;
                        this.arrowMatrix.set(tempMatrix);
                        this.arrowMatrix.postTranslate(nowX / allScale, nowY / allScale);
                        this.arrowMatrix.getValues(values);
                        // arrowMatrix holds only a translation, so its translate values are the
                        // pin's content position.
                        endX = values[2];
                        endY = values[5];
                        Iterator<PictureMatrixBitmap> iterator1 = pictureMatrixBitmapList.iterator();
                        while (iterator1.hasNext()) {
                            PictureMatrixBitmap next1 = iterator1.next();
                            // There is no break, so if picture regions overlap the last match in
                            // the list wins. If none contains the pin, currentPictureId keeps its
                            // earlier value.
                            if (next1.region.contains((int) endX, (int) endY)) {
                                Log.v(TAG, "onTouchEvent:点落到 " + next1.floorPlanPictureId);
                                currentPictureId = next1.floorPlanPictureId;
                            }
                        }

                        if (isChangeStandingPositionMode) {
                            // When an existing pin is moved, it stays on its original picture
                            // whatever region it crosses.
                            currentPictureId = unChangeStandingEntity.getFloorPlanPictureId();
                        }
                        currentStandingEntity.setTransPointX(endX);
                        currentStandingEntity.setTransPointY(endY);
                        currentStandingEntity.setFloorPlanPictureId(currentPictureId);

                        break;
                    case MotionEvent.ACTION_UP:
                        if (!isChangUp) {
                            isChangUp = true;
                        }
                        // 通过点在所有底图里的位置，确定点的真实X Y的值
                        Iterator<PictureMatrixBitmap> iterator = pictureMatrixBitmapList.iterator();
                        while (iterator.hasNext()) {
                            PictureMatrixBitmap next = iterator.next();
                            next.reverseMatrix.getValues(values);
                            // The pin's content position is mapped through the picture's
                            // reverseMatrix. The result is stored as pointX/pointY only for the
                            // picture whose id is currentPictureId.
                            float x = endX * values[0] + endY * values[1] + values[2];
                            float y = endX * values[3] + endY * values[4] + values[5];
                            if (currentPictureId == next.floorPlanPictureId) {
                                currentStandingEntity.setPointX(x);
                                currentStandingEntity.setPointY(y);
                            }

                        }
                        // 更新pointRegion
                        if (isChangeStandingPositionMode) {
                            // pointRegion is refreshed here only when an existing pin is moved.
                            // New pins get theirs in getLastStandingEntity.
                            RectF rectF = new RectF();
                            currentStandingEntity.pointPath = generatePath(currentStandingEntity.getTransPointX(), currentStandingEntity.getTransPointY());
                            currentStandingEntity.pointPath.computeBounds(rectF, true);
                            currentStandingEntity.pointRegion.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
                        }
                        break;
                }
            }
        }
        // Any event that reaches this line triggers a redraw. A move ignored while isChangUp is
        // false returns false without one.
        invalidate();
        return true;
    }


    public OnPointViewListener mOnPointViewListener;

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        // Everything drawn after this is in content coordinates.
        canvas.concat(scaleTransMatrix);

        Iterator<PictureMatrixBitmap> iterator = pictureMatrixBitmapList.iterator();
        while (iterator.hasNext()) {
            PictureMatrixBitmap next = iterator.next();
            // The stored leftTopMatrix is copied so that the 4× pre-scale does not build up across
            // frames. Pre-scaling makes a 250-pixel-wide bitmap cover 1000 content units.
            tempScaleMatrix.set(next.leftTopMatrix);
            if (isSampleSize) {
                tempScaleMatrix.preScale(4, 4);
            }
            if (next.bitmap != null) {
                canvas.drawBitmap(next.bitmap, tempScaleMatrix, null);
            }
        }

        // Multiplying sizes by 1/zoom cancels the canvas zoom. For example, at allScale 2 a
        // 96-pixel pin is drawn 48 content units wide, which is 96 pixels on screen.
        float absScale = 1 / allScale;
        Iterator<StandingEntity> iterator2 = pointList.iterator();
        while (iterator2.hasNext()) {
            StandingEntity next = iterator2.next();

            float x = next.getTransPointX();
            float y = next.getTransPointY();
            Bitmap bit = next.colorBit;
            // A pin without colorBit is not drawn and its matrixRegion is not refreshed, so it
            // cannot be tapped.
            if (bit == null) {
                continue;
            }

            next.textPaint.setTextSize(33 * absScale);
            circleBluePaint.setStrokeWidth(6 * absScale);

            // The current pin is found by identity and drawn with the highlighted bitmap.
            if (next == currentStandingEntity) {
                x = currentStandingEntity.getTransPointX();
                y = currentStandingEntity.getTransPointY();
                bit = currentPointBitmap;

                if (twoFinger) {
                    // The saved screen point is mapped through the new inverse matrix, and the
                    // result is written back to the pin and to endX/endY. The pin therefore stays
                    // under the same screen spot while the content zooms beneath it.
                    scaleTransMatrix.invert(scaleTransInverseMatrix);
                    scaleTransInverseMatrix.getValues(centerPointValues);
                    x = centerPointValues[0] * screenPointX + centerPointValues[1] * screenPointY + centerPointValues[2];
                    y = centerPointValues[3] * screenPointX + centerPointValues[4] * screenPointY + centerPointValues[5];
                    endX = x;
                    endY = y;
                    next.setTransPointX(x);
                    next.setTransPointY(y);
                }
            }

            standMatrix.reset();
            standMatrix.postScale(absScale, absScale);
            // The bitmap is centred on x and its bottom edge sits 8 screen pixels below y. For
            // example, with absScale 0.5 and a 96-pixel bitmap, the left edge is at x−24, the top
            // at y−44 and the size is 48.
            standMatrix.postTranslate(x - ((bit.getWidth() / 2) * absScale), y - (bit.getHeight() * absScale) + (8*absScale));
            canvas.drawBitmap(bit, standMatrix, null);

            standPath.reset();
            // The rectangle traces the drawn bitmap exactly. Its bounds become matrixRegion in
            // content coordinates, so the hit area follows the zoom and reflects only the latest
            // draw.
            standPath.moveTo(x - ((bit.getWidth() / 2) * absScale), y - bit.getHeight() * absScale + (8*absScale));
            standPath.lineTo(x - ((bit.getWidth() / 2) * absScale) + bit.getWidth() * absScale, y - bit.getHeight() * absScale+ (8*absScale));
            standPath.lineTo(x - ((bit.getWidth() / 2) * absScale) + bit.getWidth() * absScale, y - bit.getHeight() * absScale + (8*absScale) + bit.getHeight() * absScale);
            standPath.lineTo(x - ((bit.getWidth() / 2) * absScale), y - bit.getHeight() * absScale + (8*absScale) + bit.getHeight() * absScale);
            standPath.close();

            standPath.computeBounds(standRectF, true);
            next.matrixRegion.set((int) standRectF.left, (int) standRectF.top, (int)standRectF.right,(int) standRectF.bottom);

            // White overrides the blue set when the pin was loaded.
            next.textPaint.setColor(Color.WHITE);
            String originalFileName = next.originalFileName;
            KLog.e("taylor test DrawPicView originalFileName ="+originalFileName);
            String name = flagName;
            if (isShowFileName) {
                if (!TextUtils.isEmpty(originalFileName)){
                    next.textPaint.setTextSize(26 * absScale);
                    name = originalFileName;
                }
            }
            // Whichever branch ran, the label ends at 26 × absScale, which is 26 screen pixels at
            // any zoom.
            next.textPaint.setTextSize(26 * absScale);
            // Each point is labelled, centred on x, with its file name when those are shown and it
            // has one, else with the same flagName.
            canvas.drawText(name, x - next.textPaint.measureText(name)/2, y + (textHeight * absScale), next.textPaint);


        }

        // mOnPointViewListener must be set before the first draw after a data load.
        if (isInitData) {
            isInitData = false;
            mOnPointViewListener.viewFinishDraw();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view reports 10000 × 10000 pixels whatever sizes the parent offers.
        int newSize = MeasureSpec.makeMeasureSpec(10000,
                MeasureSpec.EXACTLY);
        super.onMeasure(newSize, newSize);
    }

    private void doDoubleClick(MotionEvent event) {
        if (firstUpEvent != null) {
            // A second touch-down more than 46 pixels from the previous up on either axis is not a
            // double tap. When no up has been stored, the distance check is skipped.
            if (Math.abs(firstUpEvent.getX() - event.getX()) > TOUCH_SLOP * 5.75
                    || Math.abs(firstUpEvent.getY() - event.getY()) > TOUCH_SLOP * 5.75) {
                KLog.e(TAG,"doDoubleClick:DOUBLE_TAB out");
                return;
            }
        }
        // Returns to the fit saved by calculateXY. If calculateXY never ran, that is the identity
        // matrix.
        scaleTransMatrix.set(stateCenterMatrix);
        scaleRightTopMatrix.set(stateCenterRightTopMatrix);
        scaleTransMatrix.getValues(scaleTransValues);
        allScale = scaleTransValues[0];
        firstUpEvent = null;
        invalidate();
    }

    /**
     * The rectangle is the size of the pin bitmap in content units, not scaled by zoom, and
     * shifted so the point lies centred 8 units above its bottom edge. For example, a 96-pixel
     * bitmap at (x, y) spans x−48..x+48 and y−88..y+8.
     */
    private Path generatePath(float x, float y) {
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(x + arrowFlagBitmap.getWidth(), y);
        path.lineTo(x + arrowFlagBitmap.getWidth(), y + arrowFlagBitmap.getHeight());
        path.lineTo(x, y + arrowFlagBitmap.getHeight());
        path.close();
        path.offset(-(arrowFlagBitmap.getWidth() / 2), -arrowFlagBitmap.getHeight() + 8);
        return path;
    }


    public void setSelectePointMode(boolean select) {
        selectPointMode = select;
    }

    public void setFlagName(String name) {
        // This label is used for every pin that does not show a file name.
        flagName = name;
        invalidate();
    }


    // 新增点，添加到显示队列
    public void addStandingEntity() {
        // The body is placed on the main thread by subscribeOn. getLastStandingEntity reads the
        // last pin in pointList, so it has to run after this body.
        Observable.create(emitter -> {
            arrowMatrix = new Matrix();
            tempMatrix = new Matrix();
            scaleTransMatrix.invert(scaleTransInverseMatrix);
            scaleTransInverseMatrix.getValues(centerPointValues);
            // The screen point at half the width and one fifth of the height is mapped into
            // content. For example, on a 1080 × 1800 viewport at zoom 2 with no translation, the
            // new pin lands at (270, 180).
            endX = centerPointValues[0] * screenSize[0]/2 + centerPointValues[1] * screenSize[1]/5 + centerPointValues[2];
            endY = centerPointValues[3] *  screenSize[0]/2 + centerPointValues[4] * screenSize[1]/5 + centerPointValues[5];
            arrowMatrix.postTranslate(endX, endY);

            currentStandingEntity = new StandingEntity();
            // A random UUID with hyphens removed, leaving 32 hex characters.
            currentStandingEntity.setStandingPositionUUID(UUID.randomUUID().toString().replaceAll("-", ""));
            currentStandingEntity.setProjectId(projectId);
            currentStandingEntity.setTransPointX(endX);
            currentStandingEntity.setTransPointY(endY);
            currentStandingEntity.colorBit = ImageDispose.tintBitmap(arrowFlagBitmap, 0xff0000ff);
            currentStandingEntity.textPaint.setStyle(Paint.Style.FILL);
            currentStandingEntity.textPaint.setStrokeWidth(1);
            currentStandingEntity.textPaint.setAntiAlias(true);
            currentStandingEntity.textPaint.setColor(0xff0000ff);
            currentStandingEntity.textPaint.setTextSize(33);

            // When no picture is known, the picture id and pointX/pointY are left unset.
            if (currentPictureId != -1) {
                currentStandingEntity.setFloorPlanPictureId(currentPictureId);
                Iterator<PictureMatrixBitmap> iterator2 = pictureMatrixBitmapList.iterator();
                while (iterator2.hasNext()) {
                    PictureMatrixBitmap next2 = iterator2.next();
                    next2.reverseMatrix.getValues(values);
                    float x = endX * values[0] + endY * values[1] + values[2];
                    float y = endX * values[3] + endY * values[4] + values[5];
                    if (currentPictureId == next2.floorPlanPictureId) {
                        currentStandingEntity.setPointX(x);
                        currentStandingEntity.setPointY(y);
                    }

                }
            }

            // The pin goes into both lists so that later visibility filters keep it.
            pointList.add(currentStandingEntity);
            pointListCopy.add(currentStandingEntity);

            // The drop starts 200 screen pixels above the rest position, in content units. This
            // local endY hides the field of the same name.
            float startY = currentStandingEntity.getTransPointY() - (200 / scaleTransValues[0]);
            float endY = currentStandingEntity.getTransPointY();
            StandingEntity startStanding = new StandingEntity();
            StandingEntity endStanding = new StandingEntity();
            startStanding.setTransPointY(startY);
            endStanding.setTransPointY(endY);

            emitter.onNext(new StandingEntity[]{startStanding,endStanding});


        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe(o -> {

            StandingEntity[] standingEntities = (StandingEntity[]) o;

            // StandEvaluator moves currentStandingEntity itself and returns null, so the update
            // listener only needs to redraw.
            ValueAnimator objectAnimator = ValueAnimator.ofObject(new StandEvaluator(), standingEntities[0], standingEntities[1]);

            objectAnimator.addUpdateListener(animation -> invalidate());
            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animatorIng = false;
                }
            });

            objectAnimator.setInterpolator(new DecelerateInterpolator(3));
            objectAnimator.setDuration(400);
            objectAnimator.start();
            // Touches are blocked during the 400 ms drop. DecelerateInterpolator(3) makes the pin
            // slow down sharply as it lands.
            animatorIng = true;
        }, e -> {
            e.printStackTrace();
            KLog.e(e);
        });
    }


    public class DecelerateAccelerateInterpolator implements TimeInterpolator {
        @Override
        public float getInterpolation(float input) {
            // Rises fast and slows to 0.5 by the midpoint, then speeds up again to 1. For example,
            // 0.25 gives sin(π/4)/2 ≈ 0.354 and 0.75 gives (2 − 0.707)/2 ≈ 0.646; both halves give
            // 0.5 at input 0.5.
            return (float) ((input <= 0.5f) ? Math.sin(input * Math.PI) : (2.0f - Math.sin(input * Math.PI))) / 2.0f;
        }
    }

    public class StandEvaluator implements TypeEvaluator {

    // fraction：表示动画的完成度
    @Override
    public Object evaluate(float fraction, Object startPoint, Object endPoint) {
        StandingEntity start = (StandingEntity) startPoint;
        StandingEntity end = (StandingEntity) endPoint;

        // Linear in fraction. For example, with a start of Y−100 and an end of Y, fraction 0.5
        // puts the pin at Y−50.
        currentStandingEntity.setTransPointY(start.getTransPointY() + fraction * (end.getTransPointY() - start.getTransPointY()));

        return null;
    }
    }

    public StandingEntity getLastStandingEntity() {
        // pointList must not be empty. After addStandingEntity's body has run, the last entry is
        // the pin it appended.
        StandingEntity last = pointList.get(pointList.size() - 1);

        RectF rectF = new RectF();
        last.pointPath = generatePath(last.getTransPointX(), last.getTransPointY());
        last.pointPath.computeBounds(rectF, true);
        // pointRegion takes the pin rectangle's shape, clipped to its own bounds.
        last.pointRegion.setPath(last.pointPath, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));

        Iterator<PictureMatrixBitmap> iterator2 = pictureMatrixBitmapList.iterator();
        while (iterator2.hasNext()) {
            PictureMatrixBitmap next2 = iterator2.next();
            // The pin's picture id is unboxed here, so the pin needs one. Its picX/picY become the
            // matching picture's original width and height.
            if (next2.floorPlanPictureId.longValue() == last.getFloorPlanPictureId().longValue()) {
                last.setPicX(next2.originWidth);
                last.setPicY(next2.originHeight);
            }
        }
        return last;
    }

    // 删除点，刷新显示队列
    public void removeStandingEntity(final int number, final long uploaderId) {
        Observable.create(emitter -> {
            Iterator<StandingEntity> iterator = pointList.iterator();
            while (iterator.hasNext()) {
                StandingEntity next = iterator.next();
                // Only the first match on both viewId and uploaderId is removed. Breaking right
                // after the removal stops the Vector iterator from being used after its list
                // changed.
                if (next.viewId == number && next.getUploaderId() == uploaderId) {
                    pointList.remove(next);
                    pointListCopy.remove(next);
                    break;
                }
            }

            // pointList is rebuilt from the full copy, so any visibility filter is dropped and
            // every remaining pin shows again.
            pointList.clear();
            pointList.addAll(pointListCopy);
            emitter.onNext(1);
        }).subscribeOn(AndroidSchedulers.mainThread()).compose(life).subscribe(o -> {
            invalidate();
        }, e -> KLog.e(e));
    }

    public void setLife(LifecycleTransformer lifecycleTransformer){
        life = lifecycleTransformer;
    }

    public void removeLastStandingEntity() {
        // This removes whichever pin is current, which may be one being moved and not the newest.
        // After cancelChangeStandingPosition the field is null, and only a redraw happens.
        if (currentStandingEntity != null) {
            pointList.remove(currentStandingEntity);
            pointListCopy.remove(currentStandingEntity);
        }
        invalidate();
    }


    public void setStandsVisible(List<String> visibleUUIds){
        pointList.clear();

        // The copy's order is kept. An id that appears twice in visibleUUIds adds its pin twice,
        // and an empty list hides every pin.
        for (int i = 0;i< pointListCopy.size();i++){
            for (int a = 0 ;a< visibleUUIds.size();a++){
                if (Objects.equals(pointListCopy.get(i).getStandingPositionUUID(),visibleUUIds.get(a))){
                    pointList.add(pointListCopy.get(i));
                }
            }

        }

        invalidate();
    }


    public void setStandAllVisible(){
        pointList.clear();
        pointList.addAll(pointListCopy);
        invalidate();
    }


    public void setStandAddLessNum(int num) {

    }

    public void addPictureMatrixBitmapList(List<PictureMatrixBitmap> entityList, boolean isRefreshXY) {

        Observable.create(emitter -> {
            // 清空旧数据，避免重复添加
            pointList.clear();
            pointListCopy.clear();
            isInitData = true;
            pictureMatrixBitmapList.clear();
            pictureMatrixBitmapList.addAll(entityList);
            for (int i = 0; i < pictureMatrixBitmapList.size(); i++) {
                PictureMatrixBitmap pictureMatrixBitmap = pictureMatrixBitmapList.get(i);
                // Pins come from each picture's standingPositionList. currentPictureId ends as the
                // last picture's id, or keeps its old value when the list is empty.
                pointList.addAll(pictureMatrixBitmap.standingPositionList);
                currentPictureId = pictureMatrixBitmap.floorPlanPictureId;
            }

            // 对站点集合按创建时间顺序排序
            Collections.sort(pointList, (o1, o2) -> Long.compare(o1.getStandingPositionCreateTime(), o2.getStandingPositionCreateTime()));
            // One RectF is reused, because computeBounds overwrites it for each pin.
            RectF rectF = new RectF();
            for (int i = 0; i < pointList.size(); i++) {
                StandingEntity standingEntity = pointList.get(i);
                standingEntity.colorBit = ImageDispose.tintBitmap(arrowFlagBitmap, 0xff0000ff);
                standingEntity.textPaint.setStyle(Paint.Style.FILL);
                standingEntity.textPaint.setStrokeWidth(1);
                standingEntity.textPaint.setAntiAlias(true);
                standingEntity.textPaint.setColor(0xff0000ff);
                standingEntity.textPaint.setTextSize(33);
                standingEntity.pointPath = generatePath(standingEntity.getTransPointX(), standingEntity.getTransPointY());
                standingEntity.pointPath.computeBounds(rectF, true);
                standingEntity.pointRegion.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
            }

            pointListCopy.addAll(pointList);

            if (isRefreshXY) {
                // The view is refitted only on request, so a reload can keep the current pan and
                // zoom.
                calculateXY();
            }
            emitter.onNext(1);
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe(o -> {
            // postInvalidate also works when called off the main thread.
            postInvalidate();
        }, e -> KLog.e(e));

    }

    private void calculateXY() {

        scaleTransMatrix.reset();
        scaleRightTopMatrix.reset();
        // The sentinels are replaced by the first picture's bounds.
        float max_x = -Integer.MAX_VALUE;
        float min_x = Integer.MAX_VALUE;
        float max_y = -Integer.MAX_VALUE;
        float min_y = Integer.MAX_VALUE;
        Iterator<PictureMatrixBitmap> iterator = pictureMatrixBitmapList.iterator();
        while (iterator.hasNext()) {
            PictureMatrixBitmap next = iterator.next();
            RectF rectF = new RectF();
            next.path.computeBounds(rectF, true);
            if (rectF.right > max_x) {
                max_x = rectF.right;
            }
            if (rectF.top < min_y) {
                min_y = rectF.top;
            }
            if (rectF.left < min_x) {
                min_x = rectF.left;
            }
            if (rectF.bottom > max_y) {
                max_y = rectF.bottom;
            }
        }

        midX = (max_x + min_x) / 2;
        midY = (max_y + min_y) / 2;

        // The translation moves the bounds' centre to the viewport centre.
        float scaleMidX = midX - screenSize[0]/2;
        float scaleMidY = midY - screenSize[1]/2;

        float width = Math.abs(max_x - min_x);
        float height = Math.abs(max_y - min_y);
        float scale;

        scaleTransMatrix.postTranslate(-scaleMidX, -scaleMidY);
        scaleRightTopMatrix.postTranslate(-scaleMidX, -scaleMidY);

        // The smaller of the two ratios is chosen so the whole union fits. For example, bounds of
        // 2000 × 1000 on a 1000 × 1600 viewport give 0.5 and 1.6, so the scale is 0.5 and the
        // width fills the screen.
        if ((screenSize[0] / width) > (screenSize[1] / height)) {
            scale = screenSize[1] / height;
        } else {
            scale = screenSize[0] / width;
        }

        // Scaling about the viewport centre keeps the content centred after the translation.
        scaleTransMatrix.postScale(scale, scale, screenSize[0]/2,screenSize[1]/2);
        scaleRightTopMatrix.postScale(scale, scale, screenSize[0]/2,screenSize[1]/2);

        // This becomes the view that a double tap restores.
        stateCenterMatrix.set(scaleTransMatrix);
        stateCenterRightTopMatrix.set(scaleRightTopMatrix);

        scaleTransMatrix.getValues(scaleTransValues);
        allScale =  scaleTransValues[0];
    }

    /**
     * Sets the mode flag directly, without the snapshot that changeStandingPosition takes.
     */
    public void setChange(boolean isChangeStandingPositionMode) {
        this.isChangeStandingPositionMode = isChangeStandingPositionMode;
    }

    public boolean changeStandingPosition(StandingEntity standingEntity) {

        isChangeStandingPositionMode = true;
        // The touch that started the move cannot drag the pin. Dragging starts with the next
        // touch.
        isChangUp = false;
        currentStandingEntity = standingEntity;
        currentPictureId = currentStandingEntity.getFloorPlanPictureId();
        endX = currentStandingEntity.getTransPointX();
        endY = currentStandingEntity.getTransPointY();
        // The snapshot lets cancelChangeStandingPosition restore the pin's view and picture
        // coordinates.
        unChangeStandingEntity = new StandingEntity();
        unChangeStandingEntity.setViewId(standingEntity.getViewId());
        unChangeStandingEntity.setTransPointX(currentStandingEntity.getTransPointX());
        unChangeStandingEntity.setTransPointY(currentStandingEntity.getTransPointY());
        unChangeStandingEntity.setPointX(currentStandingEntity.getPointX());
        unChangeStandingEntity.setPointY(currentStandingEntity.getPointY());
        unChangeStandingEntity.setFloorPlanPictureId(currentStandingEntity.getFloorPlanPictureId());

        tempMatrix = new Matrix();
        arrowMatrix = new Matrix();
        // The pin's matrix starts at its current content position, so the next drag moves it from
        // there.
        arrowMatrix.postTranslate(endX, endY);
        invalidate();

        // Every path returns true.
        return true;
    }

    public StandingEntity getCurrentStandingEntity() {
        return currentStandingEntity;
    }

    public void setCurrentStandingEntity(StandingEntity standingEntity) {
        this.currentStandingEntity = standingEntity;
    }

    /**
     * changeStandingPosition must have run first, because this reads unChangeStandingEntity and
     * currentStandingEntity.
     */
    public void cancelChangeStandingPosition() {
        isChangeStandingPositionMode = false;
        currentStandingEntity.setTransPointX(unChangeStandingEntity.getTransPointX());
        currentStandingEntity.setTransPointY(unChangeStandingEntity.getTransPointY());
        currentStandingEntity.setPointX(unChangeStandingEntity.getPointX());
        currentStandingEntity.setPointY(unChangeStandingEntity.getPointY());
        RectF rectF = new RectF();
        // pointRegion is rebuilt at the restored position so it matches the pin again.
        currentStandingEntity.pointPath = generatePath(currentStandingEntity.getTransPointX(), currentStandingEntity.getTransPointY());
        currentStandingEntity.pointPath.computeBounds(rectF, true);
        currentStandingEntity.pointRegion.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        endX = unChangeStandingEntity.getTransPointX();
        endY = unChangeStandingEntity.getTransPointY();
        // With no current pin, onDraw draws every pin with its normal bitmap.
        currentStandingEntity = null;
        invalidate();
    }

    public void updateStandingPositionSuccess() {
        // Leaves the move mode and keeps the pin's new position.
        isChangeStandingPositionMode = false;
    }

    public void setOnPointViewClickListener(OnPointViewListener mOnPointViewListener) {
        // Sets the same field as setPointListener.
        this.mOnPointViewListener = mOnPointViewListener;
    }

    public interface OnPointViewListener {
        /**
         * 点击了Pointer
         *
         * @param standingEntity
         */
        void onPointViewClick(StandingEntity standingEntity);

        /**
         * 长按了Pointer
         *
         * @param standingEntity
         */
        void onPointViewLongClick(StandingEntity standingEntity);

        /**
         * view描画完毕
         */
        void viewFinishDraw();
    }

    public void toggleShowFileName() {
        isShowFileName = !isShowFileName;
        invalidate();
    }

    public void setShowFileName(boolean isShow) {
        if (isShow) {
            isShowFileName = true;
        } else {
            isShowFileName = false;
        }
        invalidate();
    }

    public void setLineList(List<Line> lineList) {
        mLineList = lineList;
        // postInvalidate lets the list be set from any thread.
        postInvalidate();
    }

    public List<Line> getLineList() {
        return mLineList;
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

    public void isInSampleSize(boolean isSampleSize) {
        // The flag takes effect on the next draw, since no redraw is requested here.
        this.isSampleSize = isSampleSize;
    }
}
