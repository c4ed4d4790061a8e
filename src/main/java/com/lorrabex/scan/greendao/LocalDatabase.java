package com.lorrabex.scan.greendao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database. Every table's schema is kept here; the *Db classes read and write them.
 */
public class LocalDatabase extends SQLiteOpenHelper {

    private static final String NAME = "lorrabex_scan.db";
    private static final int VERSION = 1;

    public static final String TABLE_FACTORY_PROJECT = "factory_project";
    public static final String TABLE_PROJECT_PICTURE = "project_picture";
    public static final String TABLE_PICTURE_LABEL = "picture_label";
    public static final String TABLE_PANORAMA_EARTH_PICTURE = "panorama_earth_picture";

    private static LocalDatabase sInstance;

    private LocalDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    /** Called once by the Application. */
    public static synchronized void init(Context context) {
        sInstance = new LocalDatabase(context.getApplicationContext());
    }

    public static LocalDatabase getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_FACTORY_PROJECT + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uid INTEGER, "
                + "phone_num TEXT, "
                + "project_description TEXT, "
                + "bgm_uid INTEGER, "
                + "bgm_song_name TEXT, "
                + "bgm_file_name TEXT, "
                + "bgm_resource_url TEXT, "
                + "bgm_md5 TEXT, "
                + "is_opened INTEGER NOT NULL DEFAULT 0, "
                + "is_online INTEGER NOT NULL DEFAULT 0, "
                // file name of the project's head image, its original point
                + "head_img_name TEXT)");
        // The project's pictures; mark_x/mark_y: where the camera stood, as percentages of the picture.
        db.execSQL("CREATE TABLE " + TABLE_PROJECT_PICTURE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "project_id INTEGER NOT NULL, "
                + "file_name TEXT, "
                + "path TEXT, "
                + "mark_x REAL, "
                + "mark_y REAL)");
        // Labels placed on a picture, their positions as percentages of its width and height.
        db.execSQL("CREATE TABLE " + TABLE_PICTURE_LABEL + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "picture_id INTEGER NOT NULL, "
                + "label_type TEXT, "
                + "x_pct REAL NOT NULL, "
                + "y_pct REAL NOT NULL)");
        // Local pictures for meta scenes: GPS position, shooting time (ms), where the file was stored
        // in object storage and whether the scene was committed.
        db.execSQL("CREATE TABLE " + TABLE_PANORAMA_EARTH_PICTURE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "path TEXT NOT NULL, "
                + "latitude REAL, "
                + "longitude REAL, "
                + "altitude REAL, "
                + "shooting_time INTEGER, "
                + "scene_type TEXT, "
                + "oss_path TEXT, "
                + "uploaded INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
