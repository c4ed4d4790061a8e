package com.lorrabex.scan.mvp.model.entity;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Region;

import com.lorrabex.scan.greendao.entity.StandingEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * One floor-plan picture placed in the drawing views, with its placement and its points.
 */
public class PictureMatrixBitmap {
    public Long floorPlanPictureId;
    /**
     * Pixel size of the original picture file.
     */
    public int originWidth;
    public int originHeight;
    public List<StandingEntity> standingPositionList = new ArrayList<>();
    /**
     * Outline of the picture in content coordinates.
     */
    public Path path;
    /**
     * Area of the picture in content coordinates, used to find the picture under a point.
     */
    public Region region;
    /**
     * Maps content coordinates to the picture's own pixel coordinates.
     */
    public Matrix reverseMatrix;
    /**
     * Places the bitmap in content coordinates.
     */
    public Matrix leftTopMatrix;
    /**
     * May be null; the views then draw nothing for this picture.
     */
    public Bitmap bitmap;
}
