/*
 * Keeps the meta-scene pictures in the panorama_earth_picture table. savePanoramaEarthPicture
 * inserts or updates one row per picture, getTempImages reads all rows back into new objects, and
 * the delete methods remove rows by id. All methods share the one writable SQLiteDatabase opened
 * in the constructor, and a picture's id field is the link between an object and its row.
 */
package com.lorrabex.scan.greendao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrabex.scan.greendao.entity.PanoramaEarthPicture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The local pictures waiting for (or done with) the meta-scene upload, in the local database; the UI
 * and the upload thread may use it at once.
 */
public class PanoramaEarthPictureDb {

    private static final String TABLE = LocalDatabase.TABLE_PANORAMA_EARTH_PICTURE;

    private final SQLiteDatabase db;

    public PanoramaEarthPictureDb() {
        // Needs LocalDatabase.init to have run first, since getInstance otherwise returns null;
        // the first open also creates the tables through onCreate.
        db = LocalDatabase.getInstance().getWritableDatabase();
    }

    /** Inserts a new picture (its id is set) or updates the stored one. */
    public void savePanoramaEarthPicture(PanoramaEarthPicture picture) {
        ContentValues values = new ContentValues();
        values.put("path", picture.getPath());
        values.put("latitude", picture.getLatitude());
        values.put("longitude", picture.getLongitude());
        values.put("altitude", picture.getAltitude());
        values.put("shooting_time", picture.getShootingTime());
        values.put("scene_type", picture.getSceneType());
        values.put("oss_path", picture.getOssPath());
        values.put("uploaded", picture.getUploaded() ? 1 : 0);
        // A null id means the picture has no row yet. insertOrThrow throws instead of returning
        // -1, so the id is only ever set to a real row id.
        if (picture.getId() == null) {
            picture.setId(db.insertOrThrow(TABLE, null, values));
        } else {
            // If no row has this id, nothing changes and the picture keeps its id.
            db.update(TABLE, values, "_id = ?", new String[]{String.valueOf(picture.getId())});
        }
    }

    /** Removes the picture's record; the file itself stays. */
    public void deleteTempImage(PanoramaEarthPicture picture) {
        if (picture.getId() != null) {
            db.delete(TABLE, "_id = ?", new String[]{String.valueOf(picture.getId())});
        }
    }

    public void deleteTempImages(Collection<PanoramaEarthPicture> pictures) {
        // One transaction for the whole batch: if any delete throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every delete; an empty collection commits nothing.
        db.beginTransaction();
        try {
            for (PanoramaEarthPicture picture : pictures) {
                deleteTempImage(picture);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Every stored picture, in the order they were added. */
    public List<PanoramaEarthPicture> getTempImages() {
        List<PanoramaEarthPicture> list = new ArrayList<>();
        // Ordering by the AUTOINCREMENT _id gives insertion order; the transient progress and
        // index are left at 0 for the caller to fill in.
        try (Cursor c = db.query(TABLE, null, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                PanoramaEarthPicture picture = new PanoramaEarthPicture();
                picture.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
                picture.setPath(c.getString(c.getColumnIndexOrThrow("path")));
                picture.setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")));
                picture.setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")));
                picture.setAltitude(c.getDouble(c.getColumnIndexOrThrow("altitude")));
                picture.setShootingTime(c.getLong(c.getColumnIndexOrThrow("shooting_time")));
                picture.setSceneType(c.getString(c.getColumnIndexOrThrow("scene_type")));
                picture.setOssPath(c.getString(c.getColumnIndexOrThrow("oss_path")));
                picture.setUploaded(c.getInt(c.getColumnIndexOrThrow("uploaded")) != 0);
                list.add(picture);
            }
        }
        return list;
    }
}
