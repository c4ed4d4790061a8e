package com.jalnevo.model;

/**
 * Still-image file types, by the camera API's fileFormat "type" value.
 */
public enum MediaType {
    IMAGE_TYPE_JPEG("jpeg"),
    IMAGE_TYPE_RAW_PLUS("raw+");

    private final String value;

    MediaType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the type whose API value is value, or null for a type not listed here
     */
    public static MediaType fromValue(String value) {
        for (MediaType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
