package com.lorrabex.scan.base;

/**
 * The signed-in user, as handed to CrossPicDrawPicView.setUser.
 */
public class Constant {
    public long userId;
}
