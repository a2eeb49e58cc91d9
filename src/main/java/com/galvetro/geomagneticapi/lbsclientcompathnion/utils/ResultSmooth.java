/*
 * Smooths a stream of positions so that the displayed point moves no faster than walking pace.
 * addResult keeps only the five newest positions. getNextRfPosition moves the last displayed
 * position toward the newest one by at most the distance allowed since the previous call, then
 * records the time and the result for the next call. clear resets both the history and the display
 * state.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.utils;

import java.util.ArrayList;
import java.util.List;

public class ResultSmooth {

    private List<Position> allPositions = new ArrayList<>();
    private static final int wantedLength = 5;
    private long displayTime = 0;
    private Position displayPosition = null;
    // assume the maximum walking speed is 2 meter/second
    private static final int maxWalkingSpeed = 2;

    public void addResult(Position pos) {
        allPositions.add(pos);
        if (allPositions.size() > wantedLength) {
            // Copying the sublist into a new list keeps only the last five entries and lets the
            // older ones be discarded.
            allPositions = new ArrayList<>(allPositions.subList(allPositions.size() - wantedLength, allPositions.size()));
        }
    }

    public void clear() {
        allPositions.clear();
        displayTime = 0;
        displayPosition = null;
    }

    public Position getNextRfPosition() {
        // Reads the scale for the current area, so changing areas through ProjectSettings changes
        // the speed cap.
        double mapScale = ProjectSettings.getCurSite().getMapScale().get(ProjectSettings.getCurSite().getCurAreaId());
        if (this.allPositions.size() > 0) {
            if (displayPosition != null) {
                Position targetPos = this.allPositions.get(this.allPositions.size() - 1).clone();
                double dist = targetPos.dist(this.displayPosition);
                // Example: scale 7.386 on 1F with 500 ms elapsed gives 7.386 * 2 * 500 / 1000 =
                // 7.386 map units of allowed movement.
                double maxMove =  mapScale * maxWalkingSpeed * (System.currentTimeMillis() - this.displayTime) / 1000;
                if (dist > maxMove) {
                    // Scaling the offset by maxMove / dist stops the point on the line toward the
                    // target, exactly maxMove away; with dist 20 and maxMove 5 it moves a quarter
                    // of the way.
                    targetPos.setX(this.displayPosition.getX() + (targetPos.getX() - this.displayPosition.getX()) * maxMove / dist);
                    targetPos.setY(this.displayPosition.getY() + (targetPos.getY() - this.displayPosition.getY()) * maxMove / dist);
                    this.displayTime = System.currentTimeMillis();
                    this.displayPosition = targetPos;
                    return this.displayPosition;
                } else {
                    this.displayTime = System.currentTimeMillis();
                    this.displayPosition = targetPos;
                    return this.displayPosition;
                }
            } else {
                // On the first call after construction or clear there is no earlier point, so the
                // newest position is shown directly with no cap.
                this.displayTime = System.currentTimeMillis();
                this.displayPosition = this.allPositions.get(this.allPositions.size() - 1).clone();
                return this.displayPosition;
            }
        } else {
            // Returns null until at least one result has been added.
            return null;
        }
    }
}
