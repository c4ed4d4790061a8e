/*
 * Stores project pictures and their labels in two tables linked by picture_label.picture_id, and
 * reads rows back per project or per picture. Saves are upserts through CONFLICT_REPLACE. Each
 * save writes the resulting row id back into the object, so a later save of the same object
 * replaces its row instead of adding another. The helper is asked for a database on every call
 * instead of holding one.
 */
package com.lorrabex.scan.greendao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrabex.scan.greendao.entity.PictureLabel;
import com.lorrabex.scan.greendao.entity.ProjectPicture;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes a project's pictures and the labels placed on them in the local database.
 */
public class ProjectPictureDb {

    private final LocalDatabase mDatabase;

    public ProjectPictureDb() {
        // Only the reference is stored, so a missing LocalDatabase.init shows up at the first
        // query or save, not here.
        mDatabase = LocalDatabase.getInstance();
    }

    /**
     * Inserts the picture, or replaces the row with its id. A new picture gets its row id.
     */
    public void savePicture(ProjectPicture picture) {
        ContentValues values = new ContentValues();
        // Putting _id makes a second save of the same picture collide on the primary key, so the
        // old row is replaced and keeps its id; without an id SQLite assigns the next one.
        if (picture.getId() != null) {
            values.put("_id", picture.getId());
        }
        values.put("project_id", picture.getProjectId());
        values.put("file_name", picture.getFileName());
        values.put("path", picture.getPath());
        values.put("mark_x", picture.getMarkX());
        values.put("mark_y", picture.getMarkY());
        // insertWithOnConflict returns the row id, or -1 on error, and that value is stored as the
        // picture's id either way.
        picture.setId(mDatabase.getWritableDatabase().insertWithOnConflict(LocalDatabase.TABLE_PROJECT_PICTURE,
                null, values, SQLiteDatabase.CONFLICT_REPLACE));
    }

    /**
     * The project's pictures in the order they were added.
     */
    public List<ProjectPicture> findPicturesByProjectId(long projectId) {
        List<ProjectPicture> pictures = new ArrayList<>();
        try (Cursor c = mDatabase.getReadableDatabase().rawQuery(
                "SELECT _id, file_name, path, mark_x, mark_y FROM " + LocalDatabase.TABLE_PROJECT_PICTURE
                        + " WHERE project_id = ? ORDER BY _id", new String[]{String.valueOf(projectId)})) {
            while (c.moveToNext()) {
                ProjectPicture picture = new ProjectPicture();
                picture.setId(c.getLong(0));
                picture.setProjectId(projectId);
                picture.setFileName(c.getString(1));
                picture.setPath(c.getString(2));
                // Unmarked pictures keep null marks instead of 0, so a mark at 0 % stays distinct
                // from no mark at all.
                picture.setMarkX(c.isNull(3) ? null : c.getFloat(3));
                picture.setMarkY(c.isNull(4) ? null : c.getFloat(4));
                pictures.add(picture);
            }
        }
        return pictures;
    }

    /**
     * Inserts the label, or updates the row with its id. A new label gets its row id.
     */
    public void saveLabel(PictureLabel label) {
        ContentValues values = new ContentValues();
        if (label.getId() != null) {
            values.put("_id", label.getId());
        }
        values.put("picture_id", label.getPictureId());
        values.put("label_type", label.getLabelType());
        values.put("x_pct", label.getXPct());
        values.put("y_pct", label.getYPct());
        // With CONFLICT_REPLACE an existing label's row is deleted and inserted again under the
        // same _id with every column from values, so the result matches an update of all fields.
        label.setId(mDatabase.getWritableDatabase().insertWithOnConflict(LocalDatabase.TABLE_PICTURE_LABEL,
                null, values, SQLiteDatabase.CONFLICT_REPLACE));
    }

    public void deleteLabel(PictureLabel label) {
        if (label.getId() != null) {
            mDatabase.getWritableDatabase().delete(LocalDatabase.TABLE_PICTURE_LABEL, "_id = ?",
                    new String[]{String.valueOf(label.getId())});
        }
    }

    /**
     * The labels placed on the picture in the order they were placed.
     */
    public List<PictureLabel> findLabelsByPictureId(long pictureId) {
        List<PictureLabel> labels = new ArrayList<>();
        try (Cursor c = mDatabase.getReadableDatabase().rawQuery(
                "SELECT _id, label_type, x_pct, y_pct FROM " + LocalDatabase.TABLE_PICTURE_LABEL
                        + " WHERE picture_id = ? ORDER BY _id", new String[]{String.valueOf(pictureId)})) {
            while (c.moveToNext()) {
                PictureLabel label = new PictureLabel();
                label.setId(c.getLong(0));
                label.setPictureId(pictureId);
                label.setLabelType(c.getString(1));
                // x_pct and y_pct are NOT NULL columns, so no null check is needed here, unlike
                // the picture marks.
                label.setXPct(c.getFloat(2));
                label.setYPct(c.getFloat(3));
                labels.add(label);
            }
        }
        return labels;
    }
}
