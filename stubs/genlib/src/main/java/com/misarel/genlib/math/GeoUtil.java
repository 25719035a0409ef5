// Stand-in for com.misarel.genlib.math.GeoUtil of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.math;

import com.misarel.genlib.transform.PointXY;

/**
 * Geometry on the earth's surface (spherical model).
 */
public class GeoUtil {

  /** Mean earth radius in nautical miles. */
  private static final double EARTH_RADIUS_NM = 3440.065;

  /**
   * Returns nPoints vertices of a circle of the given radius (nautical miles) around the centre,
   * one every 360/nPoints degrees starting due north; x = longitude, y = latitude in degrees.
   */
  public static PointXY[] buildRing(float centreLat, float centreLon, int radius, int nPoints) {
    PointXY[] ring = new PointXY[nPoints];
    double lat1 = Math.toRadians(centreLat);
    double lon1 = Math.toRadians(centreLon);
    double d = radius / EARTH_RADIUS_NM;

    for (int i = 0; i < nPoints; i++) {
      double brg = Math.toRadians(360.0 * i / nPoints);
      double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(brg));
      double lon2 = lon1 + Math.atan2(Math.sin(brg) * Math.sin(d) * Math.cos(lat1),
                                      Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
      ring[i] = new PointXY((float) Math.toDegrees(lon2), (float) Math.toDegrees(lat2));
    }
    return ring;
  }
}
