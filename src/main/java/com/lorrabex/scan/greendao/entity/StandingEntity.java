package com.lorrabex.scan.greendao.entity;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;

/**
 * A standing position (a marker point) on a floor plan.
 */
public class StandingEntity {
    /**
     * Hit path of the marker in unscaled content units. The views always assign it before use.
     */
    public transient Path pointPath;
    /**
     * Unscaled hit region of the marker; never null.
     */
    public transient Region pointRegion = new Region();
    /**
     * Hit region of the marker as last drawn, in content units; never null.
     */
    public transient Region matrixRegion = new Region();
    public transient Bitmap colorBit;
    /**
     * Paint for the marker's label; never null.
     */
    public transient Paint textPaint = new Paint();
    /**
     * Number shown on the marker. getViewId() and setViewId(int) read and write this same field.
     */
    public transient int viewId;
    public transient String originalFileName;

    private float transPointX;
    private float transPointY;
    private float pointX;
    private float pointY;
    private Long floorPlanPictureId;
    private long projectId;
    private String standingPositionUUID;
    private long standingPositionCreateTime;
    private long uploaderId;
    private int userSetViewId;
    private int standAddIdNum;
    private int picX;
    private int picY;

    public float getTransPointX() {
        return transPointX;
    }

    public void setTransPointX(float transPointX) {
        this.transPointX = transPointX;
    }

    public float getTransPointY() {
        return transPointY;
    }

    public void setTransPointY(float transPointY) {
        this.transPointY = transPointY;
    }

    public float getPointX() {
        return pointX;
    }

    public void setPointX(float pointX) {
        this.pointX = pointX;
    }

    public float getPointY() {
        return pointY;
    }

    public void setPointY(float pointY) {
        this.pointY = pointY;
    }

    public Long getFloorPlanPictureId() {
        return floorPlanPictureId;
    }

    public void setFloorPlanPictureId(Long floorPlanPictureId) {
        this.floorPlanPictureId = floorPlanPictureId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public String getStandingPositionUUID() {
        return standingPositionUUID;
    }

    public void setStandingPositionUUID(String standingPositionUUID) {
        this.standingPositionUUID = standingPositionUUID;
    }

    public long getStandingPositionCreateTime() {
        return standingPositionCreateTime;
    }

    public long getUploaderId() {
        return uploaderId;
    }

    public int getViewId() {
        return viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public int getUserSetViewId() {
        return userSetViewId;
    }

    public void setUserSetViewId(int userSetViewId) {
        this.userSetViewId = userSetViewId;
    }

    public void setStandAddIdNum(int standAddIdNum) {
        this.standAddIdNum = standAddIdNum;
    }

    public void setPicX(int picX) {
        this.picX = picX;
    }

    public void setPicY(int picY) {
        this.picY = picY;
    }
}
