package com.lorrabex.scan.greendao.entity;

/**
 * A label placed on a project picture (table picture_label).
 */
public class PictureLabel {
    private Long id;
    private long pictureId;
    private String labelType;
    /**
     * Position in the picture, as percentages of its width and height.
     */
    private float xPct;
    private float yPct;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getPictureId() {
        return pictureId;
    }

    public void setPictureId(long pictureId) {
        this.pictureId = pictureId;
    }

    public String getLabelType() {
        return labelType;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }

    public float getXPct() {
        return xPct;
    }

    public void setXPct(float xPct) {
        this.xPct = xPct;
    }

    public float getYPct() {
        return yPct;
    }

    public void setYPct(float yPct) {
        this.yPct = yPct;
    }
}
