/*
 * Maps FactoryProject objects to rows of the factory project table and back, through the shared
 * LocalDatabase instance. saveProject writes the fields with SQLite's replace conflict rule, so
 * one call covers both insert and update, and then stores the row id back into the object.
 * findProjectById reads a single row by _id. Nullable long columns come back as null rather than
 * 0, and flag columns are read as true for any nonzero value.
 */
package com.lorrabex.scan.greendao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrabex.scan.greendao.entity.FactoryProject;

/**
 * Reads and writes projects in the local database.
 */
public class FactoryProjectDb {

    private final LocalDatabase mDatabase;

    public FactoryProjectDb() {
        mDatabase = LocalDatabase.getInstance();
    }

    /**
     * Inserts the project, or replaces the row with its id. A new project gets its row id.
     */
    public void saveProject(FactoryProject project) {
        ContentValues values = new ContentValues();
        // Leaving _id out lets SQLite assign one. With an id set, CONFLICT_REPLACE deletes the row
        // with that id and inserts this one, so any column not put here gets its default rather
        // than its old value.
        if (project.getId() != null) {
            values.put("_id", project.getId());
        }
        values.put("uid", project.getUid());
        values.put("phone_num", project.getPhoneNum());
        values.put("project_description", project.getProjectDescription());
        values.put("bgm_uid", project.getBgmUid());
        values.put("bgm_song_name", project.getBgmSongName());
        values.put("bgm_file_name", project.getBgmFileName());
        values.put("bgm_resource_url", project.getBgmResourceUrl());
        values.put("bgm_md5", project.getBgmMd5());
        values.put("is_opened", project.getIsOpened());
        values.put("is_online", project.getIsOnline());
        values.put("head_img_name", project.getHeadImgName());
        // insertWithOnConflict returns the row id, or -1 when the insert fails, and that value is
        // set on the project as it is.
        long id = mDatabase.getWritableDatabase().insertWithOnConflict(LocalDatabase.TABLE_FACTORY_PROJECT,
                null, values, SQLiteDatabase.CONFLICT_REPLACE);
        project.setId(id);
    }

    /**
     * @return the project, or null when there is none with that id
     */
    public FactoryProject findProjectById(long id) {
        // Try-with-resources closes the cursor on every path, including the early null return; the
        // id is bound as a query argument.
        try (Cursor c = mDatabase.getReadableDatabase().rawQuery(
                "SELECT * FROM " + LocalDatabase.TABLE_FACTORY_PROJECT + " WHERE _id = ?",
                new String[]{String.valueOf(id)})) {
            if (!c.moveToFirst()) {
                return null;
            }
            FactoryProject project = new FactoryProject();
            // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks a named
            // column.
            project.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
            project.setUid(getLong(c, "uid"));
            project.setPhoneNum(c.getString(c.getColumnIndexOrThrow("phone_num")));
            project.setProjectDescription(c.getString(c.getColumnIndexOrThrow("project_description")));
            project.setBgmUid(getLong(c, "bgm_uid"));
            project.setBgmSongName(c.getString(c.getColumnIndexOrThrow("bgm_song_name")));
            project.setBgmFileName(c.getString(c.getColumnIndexOrThrow("bgm_file_name")));
            project.setBgmResourceUrl(c.getString(c.getColumnIndexOrThrow("bgm_resource_url")));
            project.setBgmMd5(c.getString(c.getColumnIndexOrThrow("bgm_md5")));
            // The flags are read as true for any nonzero stored integer.
            project.setIsOpened(c.getInt(c.getColumnIndexOrThrow("is_opened")) != 0);
            project.setIsOnline(c.getInt(c.getColumnIndexOrThrow("is_online")) != 0);
            project.setHeadImgName(c.getString(c.getColumnIndexOrThrow("head_img_name")));
            return project;
        }
    }

    /**
     * Checks isNull first, because getLong alone would not tell a NULL apart from a stored number,
     * so an unset uid stays null.
     */
    private static Long getLong(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        return c.isNull(index) ? null : c.getLong(index);
    }
}
