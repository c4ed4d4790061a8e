package com.lorrabex.scan.greendao.entity;

/**
 * The marker colour assigned to one worker.
 */
public class UserColor {
    private long userId;
    /**
     * ARGB colour used to tint the worker's markers and labels.
     */
    private int color;

    public long getUserId() {
        return userId;
    }

    public int getColor() {
        return color;
    }
}
