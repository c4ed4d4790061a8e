package com.jalnevo.model;

/**
 * The camera's still-image file format; type or size is null when the camera reports one not
 * listed in MediaType or MediaSize.
 */
public class MediaFormat {
    public MediaType type;
    public MediaSize size;

    public MediaFormat(MediaType type, MediaSize size) {
        this.type = type;
        this.size = size;
    }
}
