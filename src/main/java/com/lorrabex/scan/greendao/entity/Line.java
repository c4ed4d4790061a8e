package com.lorrabex.scan.greendao.entity;

/**
 * A connection between two standing positions, named by their UUIDs.
 */
public class Line {
    private String fromUUID;
    private String toUUID;
    /**
     * The end points themselves; either may be null when only the UUIDs are known.
     */
    private transient StandingEntity fromStandingEntity;
    private transient StandingEntity toStandingEntity;

    public String getFromUUID() {
        return fromUUID;
    }

    public void setFromUUID(String fromUUID) {
        this.fromUUID = fromUUID;
    }

    public String getToUUID() {
        return toUUID;
    }

    public void setToUUID(String toUUID) {
        this.toUUID = toUUID;
    }

    public StandingEntity getFromStandingEntity() {
        return fromStandingEntity;
    }

    public void setFromStandingEntity(StandingEntity fromStandingEntity) {
        this.fromStandingEntity = fromStandingEntity;
    }

    public StandingEntity getToStandingEntity() {
        return toStandingEntity;
    }

    public void setToStandingEntity(StandingEntity toStandingEntity) {
        this.toStandingEntity = toStandingEntity;
    }
}
