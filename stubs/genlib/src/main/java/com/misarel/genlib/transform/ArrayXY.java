// Stand-in for com.misarel.genlib.transform.ArrayXY of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.transform;

/**
 * A fixed-size array of points; slots may hold null or stay unset.
 */
public class ArrayXY {

  private final PointXY[] points;

  public ArrayXY(int n) {
    points = new PointXY[n];
  }

  public ArrayXY(PointXY[] ring) {
    points = ring.clone();
  }

  public void setPoint(int i, PointXY p) {
    points[i] = p;
  }
}
