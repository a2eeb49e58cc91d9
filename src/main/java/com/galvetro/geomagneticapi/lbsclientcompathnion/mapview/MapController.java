package com.galvetro.geomagneticapi.lbsclientcompathnion.mapview;

import android.graphics.PointF;

import com.galvetro.geomagneticapi.lbsclientcompathnion.utils.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Draws positioning results on the map of one area. Positions are in original map pixels.
 */
public class MapController {
    private final MapView mapView;
    /**
     * The user's location is one animated point that slides to each new result.
     */
    private final UUID locationPointId = UUID.randomUUID();

    public MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void updateLocationResult(Position position, int color) {
        mapView.updateAnimatePoint(locationPointId, toPointF(position), color);
    }

    public void addFixedPoints(List<Position> positions, int color) {
        List<PointF> points = new ArrayList<>();
        for (Position position : positions) {
            points.add(toPointF(position));
        }
        mapView.addFixedPoints(points, color);
    }

    public void clearAllStuff() {
        mapView.clearAllStuff();
    }

    public void display() {
        mapView.display();
    }

    private static PointF toPointF(Position position) {
        return new PointF((float) position.getX(), (float) position.getY());
    }
}
