package com.lorrabex.scan.manager;

import com.lorrabex.scan.greendao.entity.Line;
import com.lorrabex.scan.greendao.entity.StandingEntity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds lines between standing positions. addLine takes the start point, then the end point;
 * each finished line is appended to the temp line list.
 */
public class LineManager {
    private static volatile LineManager instance;

    /**
     * Copy-on-write, because points are added on an io thread while onDraw iterates the list.
     */
    private final List<Line> tempLineList = new CopyOnWriteArrayList<>();
    /**
     * The line in progress. Never null: an empty line has no UUIDs.
     */
    private volatile Line tempLine = new Line();

    private LineManager() {
    }

    public static LineManager getInstance() {
        if (instance == null) {
            synchronized (LineManager.class) {
                if (instance == null) {
                    instance = new LineManager();
                }
            }
        }
        return instance;
    }

    public List<Line> getTempLineList() {
        return tempLineList;
    }

    public Line getTempLine() {
        return tempLine;
    }

    /**
     * The first call sets the start of the line in progress; the second sets its end, appends the
     * line to the temp line list and starts a new, empty line.
     */
    public synchronized void addLine(StandingEntity standingEntity) {
        Line line = tempLine;
        if (line.getFromUUID() == null) {
            line.setFromUUID(standingEntity.getStandingPositionUUID());
            line.setFromStandingEntity(standingEntity);
        } else {
            line.setToUUID(standingEntity.getStandingPositionUUID());
            line.setToStandingEntity(standingEntity);
            tempLineList.add(line);
            tempLine = new Line();
        }
    }
}
