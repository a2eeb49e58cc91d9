package com.galvetro.geomagneticapi.lbsclientcompathnion.utils;

/**
 * A point in original floor-map pixels, with the id of the area (floor) it lies on when known.
 * add and multiple return new positions without an area id; clone keeps it.
 */
public class Position {
    private double x;
    private double y;
    private String areaId;

    public Position(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public double dist(Position p) {
        return Math.hypot(x - p.x, y - p.y);
    }

    public Position add(Position p) {
        return new Position(x + p.x, y + p.y);
    }

    public Position multiple(double factor) {
        return new Position(x * factor, y * factor);
    }

    @Override
    public Position clone() {
        Position copy = new Position(x, y);
        copy.areaId = areaId;
        return copy;
    }
}
