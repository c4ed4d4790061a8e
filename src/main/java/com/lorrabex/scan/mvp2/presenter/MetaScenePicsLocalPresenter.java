/*
 * Keeps the local panorama pictures. Adding reads each file's EXIF into a PanoramaEarthPicture,
 * stores it in PanoramaEarthPictureDb and reloads the list. Committing sends a picture's beans and
 * marks it uploaded. Database and file work run on Schedulers.io(). List results come back on the
 * main thread, and commit results on the caller's own looper or an io thread. Every subscription
 * sits in mSubscription and is disposed by onDestroy.
 */
package com.lorrabex.scan.mvp2.presenter;

import android.media.ExifInterface;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.lorrabex.scan.greendao.PanoramaEarthPictureDb;
import com.lorrabex.scan.greendao.entity.PanoramaEarthPicture;
import com.lorrabex.scan.mvp.model.entity.MetaSceneBean;
import com.lorrabex.scan.mvp2.base.BasePresenter;
import com.lorrabex.scan.mvp2.contract.MetaScenePicsLocalContract;
import com.lorrabex.scan.retrofit.AlpcerRetrofit;
import com.lorrabex.scan.utils.ToolUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The local pictures come from PanoramaEarthPictureDb on an io thread. Commits are sent to the
 * server and answered on the thread that asked (the fragment's upload thread), never the main one.
 */
public class MetaScenePicsLocalPresenter extends BasePresenter<MetaScenePicsLocalContract.View>
        implements MetaScenePicsLocalContract.Presenter {

    private static final String TAG = "MetaScenePicsLocal";

    /**
     * One database helper shared by loads, adds and commit answers, which can run on different
     * threads.
     */
    private final PanoramaEarthPictureDb db = new PanoramaEarthPictureDb();

    public MetaScenePicsLocalPresenter(MetaScenePicsLocalContract.View view) {
        super(view);
    }

    @Override
    public void getLocalPics() {
        // fromCallable runs getTempImages on the io thread when subscribed. A thrown exception or
        // a null list ends in the error branch below.
        mSubscription.add(Observable.fromCallable(db::getTempImages)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // Numbers the pictures from 1 in the order the database returns them, so a
                    // list of three gets index 1, 2, 3. The numbers are set afresh on each load.
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).index = i + 1;
                    }
                    // Hidden here whether addLocalPics or the screen showed the dialog, so the
                    // view receives the list with the dialog gone.
                    ToolUtils.hideLoadingCanCancel();
                    mView.getLocalPicsRet(list);
                }, e -> {
                    Log.e(TAG, "getLocalPics", e);
                    ToolUtils.hideLoadingCanCancel();
                    Toast.makeText(mContext, "读取本地场景失败", Toast.LENGTH_SHORT).show();
                }));
    }

    @Override
    public void addLocalPics(List<String> paths, String sceneType) {
        // The dialog stays up across the add and the reload it triggers. getLocalPics hides it on
        // success, and the error branch below hides it on failure.
        ToolUtils.showLoadingCanCancel(mContext);
        mSubscription.add(Observable.fromCallable(() -> {
                    // Counts the files readPicture refuses (unreadable or without GPS) so the user
                    // can be told. A save that throws is not counted; it stops the remaining paths
                    // and goes to the error branch.
                    int skipped = 0;
                    for (String path : paths) {
                        PanoramaEarthPicture picture = readPicture(path, sceneType);
                        if (picture != null) {
                            db.savePanoramaEarthPicture(picture);
                        } else {
                            skipped++;
                        }
                    }
                    return skipped;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(skipped -> {
                    if (skipped > 0) {
                        // For example, five paths of which two lack GPS store three pictures and
                        // report 2. With none skipped, no toast is shown.
                        Toast.makeText(mContext, String.format(Locale.CHINA, "%d张图片没有定位信息，未添加", skipped), Toast.LENGTH_SHORT).show();
                    }
                    // Reloading rather than appending renumbers the whole list and hides the
                    // dialog.
                    getLocalPics();
                }, e -> {
                    Log.e(TAG, "addLocalPics", e);
                    ToolUtils.hideLoadingCanCancel();
                    Toast.makeText(mContext, "添加场景失败", Toast.LENGTH_SHORT).show();
                }));
    }

    @Override
    public void commitMetaScenes(PanoramaEarthPicture picture, int index, List<MetaSceneBean> beans) {
        // myLooper() is the calling thread's looper, or null on a plain thread. A caller on its
        // own non-main looper thread gets its answer there. A caller on the main thread or without
        // a looper gets it on an io thread, so commitMetaScenesRet never runs on the main thread.
        Looper looper = Looper.myLooper();
        Scheduler answerOn = looper != null && looper != Looper.getMainLooper() ? AndroidSchedulers.from(looper) : Schedulers.io();
        mSubscription.add(AlpcerRetrofit.getApi().commitMetaScenes(beans)
                .subscribeOn(Schedulers.io())
                .observeOn(answerOn)
                .subscribe(response -> {
                    // Only code 0 counts. The picture is marked uploaded and saved on the
                    // answering thread before the view hears of it.
                    boolean success = response.code == 0;
                    if (success) {
                        picture.setUploaded(true);
                        db.savePanoramaEarthPicture(picture);
                    } else {
                        Log.e(TAG, "commitMetaScenes: " + response.getMsg());
                    }
                    // The index is passed back unchanged, so a caller with several commits in
                    // flight can match answers that arrive out of order.
                    mView.commitMetaScenesRet(index, success);
                }, e -> {
                    Log.e(TAG, "commitMetaScenes", e);
                    // A network or parsing error is reported as a plain failure. Unlike
                    // AlpcerSubscriber, nothing is shown to the user.
                    mView.commitMetaScenesRet(index, false);
                }));
    }

    /**
     * The picture at path as sceneType, with the shooting time and GPS position from its EXIF; null when
     * the file can't be read or has no GPS latitude and longitude. Without a shooting time the file's
     * modification time is taken, without an altitude 0.
     */
    public static PanoramaEarthPicture readPicture(String path, String sceneType) {
        ExifInterface exif;
        try {
            // ExifInterface(String) throws IOException for a file it cannot open. Such a file is
            // skipped by returning null.
            exif = new ExifInterface(path);
        } catch (IOException e) {
            Log.e(TAG, "readPicture " + path, e);
            return null;
        }
        // These are the raw rational strings. A picture with only one of the two has no usable
        // position.
        String latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        String longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        if (latitude == null || longitude == null) {
            return null;
        }
        PanoramaEarthPicture picture = new PanoramaEarthPicture();
        picture.setPath(path);
        picture.setSceneType(sceneType);
        // degrees() throws on a malformed value: too few parts, a non-number, or a zero
        // denominator. Catching that here turns it into a null result instead of a crash.
        try {
            picture.setLatitude(degrees(latitude, exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)));
            picture.setLongitude(degrees(longitude, exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)));
        } catch (RuntimeException e) {
            Log.e(TAG, "readPicture " + path + ": " + latitude + " " + longitude, e);
            return null;
        }
        // Above sea level unless the reference says below (1)
        picture.setAltitude(exif.getAttributeDouble(ExifInterface.TAG_GPS_ALTITUDE, 0)
                * (exif.getAttributeInt(ExifInterface.TAG_GPS_ALTITUDE_REF, 0) == 1 ? -1 : 1));
        // The modification time is set first as a fallback and is only overwritten when an EXIF
        // time parses.
        picture.setShootingTime(new File(path).lastModified());
        // DateTimeOriginal, the moment of shooting, is preferred. Under EXIF, DateTime is the time
        // the file was last changed.
        String time = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        if (time == null) {
            time = exif.getAttribute(ExifInterface.TAG_DATETIME);
        }
        if (time != null) {
            try {
                // EXIF writes times as yyyy:MM:dd HH:mm:ss with no zone, so the parse uses the
                // device's default time zone. Locale.US keeps the parsing independent of the
                // device language.
                picture.setShootingTime(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(time).getTime());
            } catch (ParseException e) {
                // An unparsable time keeps the modification time rather than dropping the picture.
                Log.e(TAG, "readPicture " + path + ": time " + time);
            }
        }
        return picture;
    }

    /** EXIF's "d/1,m/1,s/100" with its reference: S and W are negative. */
    private static double degrees(String rationals, String ref) {
        String[] parts = rationals.split(",");
        double degrees = 0;
        // Term i is divided by 60^i, giving degrees, then minutes, then seconds. Any parts past
        // the third are ignored. For example, "30/1,15/1,3000/100" with ref "S" gives 30 + 15/60 +
        // 30/3600 = 30.258333, returned as -30.258333.
        for (int i = 0; i < 3; i++) {
            String[] fraction = parts[i].trim().split("/");
            degrees += Double.parseDouble(fraction[0]) / Double.parseDouble(fraction[1]) / Math.pow(60, i);
        }
        // A zero denominator gives NaN or infinity rather than an exception, so it is caught here.
        // readPicture treats the throw as no position.
        if (Double.isNaN(degrees) || Double.isInfinite(degrees)) {
            throw new IllegalArgumentException(rationals);
        }
        // Any other reference, including null, leaves the value positive.
        return "S".equals(ref) || "W".equals(ref) ? -degrees : degrees;
    }
}
