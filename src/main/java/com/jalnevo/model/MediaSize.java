package com.jalnevo.model;

/**
 * Still-image sizes, by the camera API's fileFormat "width" and "height".
 */
public enum MediaSize {
    IMAGE_SIZE_5376x2688(5376, 2688),
    IMAGE_SIZE_6720x3360(6720, 3360);

    private final int width;
    private final int height;

    MediaSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * @return the size of width x height, or null for a size not listed here
     */
    public static MediaSize fromSize(int width, int height) {
        for (MediaSize size : values()) {
            if (size.width == width && size.height == height) {
                return size;
            }
        }
        return null;
    }
}
