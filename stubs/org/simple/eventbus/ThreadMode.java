/*
 * Stand-in for AndroidEventBus's ThreadMode (org.simple.eventbus); see EventBus.
 */
package org.simple.eventbus;

public enum ThreadMode {
    /** The Android main thread. */
    MAIN
}
