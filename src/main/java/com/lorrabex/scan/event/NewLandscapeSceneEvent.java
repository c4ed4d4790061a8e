package com.lorrabex.scan.event;

/**
 * Posted on the EventBus when a picture for a new ground (Landscape) meta scene was taken in the app.
 */
public class NewLandscapeSceneEvent {

    /** The local file of the picture. */
    public String filepath;

    public NewLandscapeSceneEvent(String filepath) {
        this.filepath = filepath;
    }
}
