/*
 * Holds the four points of a cubic Bezier curve and computes the point on it for a given parameter
 * t.
 */
package com.milalor.mobile.sdk;

import android.graphics.PointF;

public final class BezierCurve {
   public final PointF startPoint;
   public final PointF controlPoint1;
   public final PointF controlPoint2;
   public final PointF endPoint;

   public BezierCurve(PointF startPoint, PointF controlPoint1, PointF controlPoint2, PointF endPoint) {
      this.startPoint = startPoint;
      this.controlPoint1 = controlPoint1;
      this.controlPoint2 = controlPoint2;
      this.endPoint = endPoint;
   }

   /**
    * t is not clamped: 0 gives the start point, 1 the end point, and values outside 0..1
    * extrapolate beyond them; each call returns a new PointF.
    */
   public final PointF pointAt(float t) {
      PointF start = this.startPoint;
      PointF control1 = this.controlPoint1;
      PointF control2 = this.controlPoint2;
      PointF end = this.endPoint;
      float oneMinusT = 1.0F - t;
      float oneMinusT2 = oneMinusT * oneMinusT;
      float oneMinusT3 = oneMinusT2 * oneMinusT;
      float t2 = t * t;
      float t3 = t2 * t;
      // Bernstein weights (1-t)^3, 3(1-t)^2t, 3(1-t)t^2 and t^3; at t=0.5 these are 0.125, 0.375,
      // 0.375 and 0.125, so start (0,0), controls (0,8) and (8,8), end (8,0) give (4,6).
      PointF startTerm = new PointF(start.x * oneMinusT3, start.y * oneMinusT3);
      PointF control1Term = new PointF(3.0F * oneMinusT2 * t * control1.x, 3.0F * oneMinusT2 * t * control1.y);
      PointF control2Term = new PointF(3.0F * oneMinusT * t2 * control2.x, 3.0F * oneMinusT * t2 * control2.y);
      PointF endTerm = new PointF(end.x * t3, end.y * t3);
      return new PointF(startTerm.x + control1Term.x + control2Term.x + endTerm.x, startTerm.y + control1Term.y + control2Term.y + endTerm.y);
   }
}
