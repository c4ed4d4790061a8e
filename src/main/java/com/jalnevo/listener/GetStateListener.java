package com.jalnevo.listener;

/**
 * Hears the result of a GetThetaResultTask on the main thread; type is the task's request type.
 */
public interface GetStateListener {

    void getState(Object obj, int type);
}
