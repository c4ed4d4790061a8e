/*
 * Projects a panoramic picture onto a square top-down image of the ground and shows it with a
 * marker at the view's centre. projectPic loads the picture from its path and builds the
 * projection off the main thread with RxJava. On the main thread it then stores the bitmap with
 * the scale and altitude it used, and requests layout and a redraw; onMeasure and onDraw both read
 * that bitmap. A newer projectPic call disposes the pending one, and the owner should call
 * onDestroy to cancel work still running.
 */
package com.lorrabex.scan.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.lorrabex.scan.R;
import com.lorrabex.scan.greendao.entity.PanoramaEarthPicture;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class PanoramaEarthView extends View {

    private final String TAG = getClass().getSimpleName();

    /**
     * Picture, bitmap, altitude and scale are set together on the main thread when a projection
     * succeeds, and reset together by clear.
     */
    private PanoramaEarthPicture workingPicture;
    private Bitmap projectedBitmap;
    /**
     * Marker loaded once in init and drawn with its bottom edge on the view's vertical centre.
     */
    private Drawable drawableIcon;
    private double curAltitude;
    private double curScale;

    /**
     * Handle of the pending projection; null once it has delivered a result or an error, or after
     * onDestroy.
     */
    private Disposable disposable;

    public PanoramaEarthView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public PanoramaEarthView(Context context) {
        this(context, null);
    }

    public PanoramaEarthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PanoramaEarthView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    private void init() {
        drawableIcon = getContext().getDrawable(R.mipmap.icon_marker_red);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height are resolved the same way. EXACTLY takes the given size, AT_MOST takes
        // the bitmap's size capped by the limit (0 with no bitmap), and UNSPECIFIED takes the
        // suggested minimum. Example: AT_MOST 1080 with a 346-pixel bitmap measures 346.
        int suggestWidth = getSuggestedMinimumWidth();
        int suggestHeight = getSuggestedMinimumHeight();
        int actualWidth = suggestWidth;
        int actualHeight = suggestHeight;

        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        switch (widthMode) {
            case View.MeasureSpec.UNSPECIFIED:
                actualWidth = suggestWidth;
                break;
            case View.MeasureSpec.AT_MOST:
                int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                if (projectedBitmap != null) {
                    actualWidth = Math.min(maxWidth, projectedBitmap.getWidth());
                } else {
                    actualWidth = 0;
                }
                break;
            case View.MeasureSpec.EXACTLY:
                actualWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                break;
            default:
                break;
        }

        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        switch (heightMode) {
            case View.MeasureSpec.UNSPECIFIED:
                actualHeight = suggestHeight;
                break;
            case View.MeasureSpec.AT_MOST:
                int maxHeight = View.MeasureSpec.getSize(heightMeasureSpec);
                if (projectedBitmap != null) {
                    actualHeight = Math.min(maxHeight, projectedBitmap.getHeight());
                } else {
                    actualHeight = 0;
                }
                break;
            case View.MeasureSpec.EXACTLY:
                actualHeight = View.MeasureSpec.getSize(heightMeasureSpec);
                break;
            default:
                break;
        }

        setMeasuredDimension(actualWidth, actualHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (projectedBitmap != null) {
            // Drawn unscaled from the top-left corner, so it is clipped when the view is smaller
            // and leaves blank space when the view is larger.
            canvas.drawBitmap(projectedBitmap, 0, 0, null);
        }

        int actualWidth = getWidth();
        int actualHeight = getHeight();

        if (drawableIcon != null) {
            int iconWidth = drawableIcon.getIntrinsicWidth();
            int iconHeight = drawableIcon.getIntrinsicHeight();

            // The icon is drawn only if it fits across the width and within the upper half. It is
            // centred horizontally with its bottom on the vertical centre. Example: a 500x500 view
            // and a 48x64 icon give bounds 226,186 to 274,250.
            if (actualWidth > iconWidth && actualHeight / 2 > iconHeight) {
                int left = (actualWidth - iconWidth) / 2;
                int top = actualHeight / 2 - iconHeight;
                int right = actualWidth - left;
                int bottom = actualHeight / 2;
                drawableIcon.setBounds(left, top, right, bottom);
                drawableIcon.draw(canvas);
            }
        }
    }

    public void projectPic(PanoramaEarthPicture panoramaEarthPicture, double scale, HandlingCallback handlingCallback) {
        // Cancels a projection still in progress so that only the latest request can deliver its
        // result and callback.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        String absPath = panoramaEarthPicture.getPath();
        double rawAltitude = panoramaEarthPicture.getAltitude();
        // Scenes of type Landscape are projected from a fixed altitude of 50 in place of the
        // picture's own. The raw altitude is what gets stored in curAltitude on success.
        double altitude = "Landscape".equals(panoramaEarthPicture.getSceneType()) ? 50d : rawAltitude;

        // Loading and the per-pixel work run on the io scheduler, and results and errors come back
        // on the main thread. Nothing is emitted once the request is disposed, so a cancelled
        // request reaches neither branch.
        disposable = Single.create((SingleOnSubscribe<Bitmap>) emitter -> {
                    Bitmap bitmap = syncGetProjectedBitmap(absPath, altitude, scale);
                    if (!emitter.isDisposed()) {
                        if (bitmap != null) {
                            emitter.onSuccess(bitmap);
                        } else {
                            emitter.onError(new Exception("获取投影失败"));
                        }
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    // The bitmap is stored together with the scale and raw altitude it was built
                    // from, so getCurrentProjectionAltitude always works from a matching pair.
                    disposable = null;
                    projectedBitmap = o;
                    this.workingPicture = panoramaEarthPicture;
                    this.curAltitude = rawAltitude;
                    this.curScale = scale;
                    // requestLayout lets AT_MOST dimensions follow the new bitmap size.
                    requestLayout();
                    invalidate(); // a view of fixed size is not redrawn by the layout alone
                    handlingCallback.onSuccess();
                }, e -> {
                    // On failure the previous bitmap and fields are left as they were.
                    disposable = null;
                    e.printStackTrace();
                    handlingCallback.onFailure(e.getMessage());
                });
    }

    /**
     * Blocking: decodes the full-size picture and returns a square top-down projection, or null
     * when the path is empty or any step throws. The output's side in pixels is
     * 2·altitude·tan(60°)/scale, so its edge midpoints sit 60° from straight down, with scale as
     * ground units per output pixel. Example: altitude 50 and scale 0.5 give 173.2/0.5, floored to
     * 346 pixels.
     */
    private Bitmap syncGetProjectedBitmap(String absPath, double altitude, double scale) {
        double calcWidth = 2 * altitude * Math.tan(Math.PI / 3);

        if (!TextUtils.isEmpty(absPath)) {
            try {
                // Memory and disk caches are bypassed and the image is decoded at its original
                // size, so every call reads and decodes the file again.
                Bitmap bitmap = Glide.with(getContext())
                        .load(absPath)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .get();

                // A size that floors to 0, for instance from altitude 0, makes createBitmap throw,
                // and the catch turns that into null.
                int calcSize = (int) Math.floor(calcWidth / scale);
                Bitmap projectedBitmap = Bitmap.createBitmap(calcSize, calcSize, Bitmap.Config.ARGB_8888);
                for (int cx = 0; cx < calcSize; cx++) {
                    for (int cy = 0; cy < calcSize; cy++) {
                        // Each output pixel becomes ground coordinates centred on pixel
                        // calcSize>>1, with y pointing up. Its distance gives dips, the angle from
                        // straight down, and acos gives fai, an azimuth in 0..π that is mirrored
                        // to π..2π below the centre. The centre pixel has distance 0, so fai is
                        // fixed at π/2 there instead of dividing by zero.
                        double pixelX = (cx - (calcSize >> 1)) * scale;
                        double pixelY = ((calcSize >> 1) - cy) * scale;
                        double distance = Math.pow(pixelX * pixelX + pixelY * pixelY, 0.5);
                        double dips = Math.atan(distance / altitude);
                        double fai = ((pixelX == 0 && pixelY == 0) ?
                                (Math.PI / 2) : Math.acos(pixelX / distance));
                        if (pixelY < 0) {
                            fai = Math.PI * 2 - fai;
                        }

                        // fai runs right to left across the picture's width, and dips maps into
                        // the lower half of its height, with straight down at the bottom row.
                        // Example: at the centre pixel a width of 4000 gives srcX 4000 − 1000 =
                        // 3000, then 2000 after the quarter-width shift; srcY equals the height
                        // and is clamped to the last row.
                        int srcX = bitmap.getWidth() - (int) Math.floor(fai / Math.PI / 2 * bitmap.getWidth());
                        int srcY = (int) Math.floor((Math.PI - dips) / Math.PI * bitmap.getHeight());

                        // Clamping keeps fai = 0 inside the image. The quarter-width shift rotates
                        // the azimuth, and negative results wrap around to the right side.
                        srcX = Math.min(srcX, bitmap.getWidth() - 1) - bitmap.getWidth() / 4;
                        if (srcX < 0) {
                            srcX = bitmap.getWidth() + srcX;
                        }
                        srcY = Math.min(srcY, bitmap.getHeight() - 1);

                        // The source colour is kept and alpha is forced to fully opaque.
                        int argb = bitmap.getPixel(srcX, srcY) & 0x00FFFFFF | 0xFF000000;
                        projectedBitmap.setPixel(cx, cy, argb);
                    }
                }
                return projectedBitmap;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Converts a scale to an altitude at the ratio of the last successful projection: with
     * curScale 0.5 and curAltitude 50, a scale of 1.0 gives 100. It returns 0 when no projection
     * is shown, so a reset curScale of 0 is never used as a divisor.
     */
    public double getCurrentProjectionAltitude(double scaleForAltitude) {
        if (projectedBitmap != null) {
            return scaleForAltitude / curScale * curAltitude;
        } else {
            return 0;
        }
    }

    public PanoramaEarthPicture getWorkingPicture() {
        return workingPicture;
    }

    /**
     * Resets the shown state. A projection still pending is cancelled only by onDestroy or a later
     * projectPic, not here.
     */
    public void clear() {
        this.workingPicture = null;
        this.projectedBitmap = null;
        this.curScale = 0;
        this.curAltitude = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Call when the host goes away so the background projection stops and its callbacks do not
     * run.
     */
    public void onDestroy() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    /**
     * Each method runs on the main thread, at most once per projectPic call, and not at all if
     * that call is superseded or disposed.
     */
    public interface HandlingCallback {
        void onSuccess();

        void onFailure(String errorMsg);
    }
}
