package com.lorrabex.scan.retrofit.response;

/**
 * One of the tags a project can carry, as getAllProjectTags lists them: selected when the project has it.
 */
public class ProjectTagBean {

    private String tagName;
    private boolean selected;

    public String getTagName() {
        return tagName;
    }

    public boolean isSelected() {
        return selected;
    }
}
