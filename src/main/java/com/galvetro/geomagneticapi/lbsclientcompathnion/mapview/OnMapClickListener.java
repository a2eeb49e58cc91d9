/*
 * Callback that MapView invokes on a tap, passing the tapped position in original map coordinates.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.mapview;

import android.graphics.PointF;

public interface OnMapClickListener {
    void onClick(PointF point);
}
