/*
 * Stand-in for RxErrorHandler (me.jessyan:rxerrorhandler), which can't be had here. The app only passes
 * it around as an injected type, so it is a plain class the AppComponent provides.
 */
package me.jessyan.rxerrorhandler.core;

public class RxErrorHandler {
}
