// Stand-in for com.misarel.genlib.transform.PointXY of the maker's genlib 3.0.0 (not available).
package com.misarel.genlib.transform;

/**
 * A point; FSM uses x = longitude (negative west) and y = latitude, in degrees.
 */
public class PointXY {

  public float x;
  public float y;

  public PointXY(float x, float y) {
    this.x = x;
    this.y = y;
  }
}
