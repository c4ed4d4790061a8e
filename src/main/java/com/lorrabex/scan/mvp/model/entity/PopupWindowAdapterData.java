package com.lorrabex.scan.mvp.model.entity;

/**
 * One option of a popup list: its key and its image.
 */
public class PopupWindowAdapterData {
    /**
     * The option's key.
     */
    public String data;
    /**
     * The option's drawable resource id, as a decimal string.
     */
    public String imgDrawableId;

    public PopupWindowAdapterData(String data, String imgDrawableId) {
        this.data = data;
        this.imgDrawableId = imgDrawableId;
    }
}
