package com.lorrabex.scan.greendao.entity;

/**
 * A picture of a project (table project_picture).
 */
public class ProjectPicture {
    private Long id;
    private long projectId;
    private String fileName;
    /**
     * Absolute path of the local picture file.
     */
    private String path;
    /**
     * Where the camera stood in the picture, as percentages of its width and height; null until marked.
     */
    private Float markX;
    private Float markY;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Float getMarkX() {
        return markX;
    }

    public void setMarkX(Float markX) {
        this.markX = markX;
    }

    public Float getMarkY() {
        return markY;
    }

    public void setMarkY(Float markY) {
        this.markY = markY;
    }
}
