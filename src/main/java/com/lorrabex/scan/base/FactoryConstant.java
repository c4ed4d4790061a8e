package com.lorrabex.scan.base;

/**
 * The user handed to DrawPicView.setUser. No members are used yet.
 */
public class FactoryConstant {
}
