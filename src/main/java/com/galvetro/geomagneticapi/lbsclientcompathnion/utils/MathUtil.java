package com.galvetro.geomagneticapi.lbsclientcompathnion.utils;

import android.graphics.PointF;

import java.util.List;

public class MathUtil {

    public static double distance(PointF p1, PointF p2) {
        return brabenia.mapviewapi.utils.MathUtil.length(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * Even-odd ray casting: a horizontal ray from the point crosses the edges of the polygon an odd
     * number of times when the point lies inside. An empty polygon contains nothing.
     */
    public static boolean insidePolygen(List<Position> polygon, Position p) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            Position a = polygon.get(i);
            Position b = polygon.get(j);
            if ((a.getY() > p.getY()) != (b.getY() > p.getY())
                    && p.getX() < a.getX() + (b.getX() - a.getX()) * (p.getY() - a.getY()) / (b.getY() - a.getY())) {
                inside = !inside;
            }
        }
        return inside;
    }
}
