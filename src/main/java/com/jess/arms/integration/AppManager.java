package com.jess.arms.integration;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app-wide manager handed out by the AppComponent.
 */
@Singleton
public class AppManager {

    @Inject
    public AppManager() {
    }
}
