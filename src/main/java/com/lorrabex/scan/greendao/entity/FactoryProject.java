/*
 * Holds one row of the factory_project table as plain fields with getters and setters, one field
 * per column and no logic.
 */
package com.lorrabex.scan.greendao.entity;

/**
 * A project kept in the local database (table factory_project).
 */
public class FactoryProject {
    /**
     * Maps to the _id column; as a Long it can be null, unlike a primitive id.
     */
    private Long id;
    private Long uid;
    private String phoneNum;
    private String projectDescription;
    /**
     * These five bgm fields line up with the uid, song name, file name, resource URL and MD5 of a
     * BackgroundMusicEntity, matching the bgm_* columns.
     */
    private Long bgmUid;
    private String bgmSongName;
    private String bgmFileName;
    private String bgmResourceUrl;
    private String bgmMd5;
    /**
     * Both flags are stored in INTEGER NOT NULL DEFAULT 0 columns, so false maps to 0, the
     * columns' default, and a new object starts false like a new row.
     */
    private boolean isOpened;
    private boolean isOnline;
    /**
     * File name of the project's head image, its original point.
     */
    private String headImgName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getProjectDescription() {
        return projectDescription;
    }

    public void setProjectDescription(String projectDescription) {
        this.projectDescription = projectDescription;
    }

    public Long getBgmUid() {
        return bgmUid;
    }

    public void setBgmUid(Long bgmUid) {
        this.bgmUid = bgmUid;
    }

    public String getBgmSongName() {
        return bgmSongName;
    }

    public void setBgmSongName(String bgmSongName) {
        this.bgmSongName = bgmSongName;
    }

    public String getBgmFileName() {
        return bgmFileName;
    }

    public void setBgmFileName(String bgmFileName) {
        this.bgmFileName = bgmFileName;
    }

    public String getBgmResourceUrl() {
        return bgmResourceUrl;
    }

    public void setBgmResourceUrl(String bgmResourceUrl) {
        this.bgmResourceUrl = bgmResourceUrl;
    }

    public String getBgmMd5() {
        return bgmMd5;
    }

    public void setBgmMd5(String bgmMd5) {
        this.bgmMd5 = bgmMd5;
    }

    /**
     * The getter keeps the field's is prefix, as getIsOpened and getIsOnline below, instead of
     * isOpened.
     */
    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public String getHeadImgName() {
        return headImgName;
    }

    public void setHeadImgName(String headImgName) {
        this.headImgName = headImgName;
    }
}
