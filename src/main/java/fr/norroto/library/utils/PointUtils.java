/*
 * Computes distances, pinch spacing and midpoints of touch points, reading the first two pointers
 * of a MotionEvent through VersionEvent, which calls the indexed getX/getY overloads. midPoint and
 * spacingBetweenPoints need at least two pointers in the event.
 */
package fr.norroto.library.utils;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;
import android.util.FloatMath;
import android.view.MotionEvent;

/**
 * Util for the point calculation
 */
public class PointUtils {
	public static float distanceBetweenPoints(Point pt1, Point pt2) {
		float x = pt2.x - pt1.x;
		float y = pt2.y - pt1.y;
		return FloatMath.sqrt(x * x + y * y);
	}
	
	public static Point midPoint(MotionEvent event) {
		float x = VersionEvent.getCoordX(event, 0) + VersionEvent.getCoordX(event, 1);
		float y = VersionEvent.getCoordY(event, 0) + VersionEvent.getCoordY(event, 1);
		// The float sum is cast to int before halving, so the result truncates: x sum 101.6
		// becomes 101, then 50.
		return new Point((int) x / 2, (int) y / 2);
	}
	
	public static float spacingBetweenPoints(MotionEvent event) {
		float x = VersionEvent.getCoordX(event, 0) - VersionEvent.getCoordX(event, 1);
		float y = VersionEvent.getCoordY(event, 0) - VersionEvent.getCoordY(event, 1);
		return FloatMath.sqrt(x * x + y * y);
	}

	public static Point pointForIndex(MotionEvent event, int index) {
		float x = VersionEvent.getCoordX(event, index);
		float y = VersionEvent.getCoordY(event, index);
		return new Point((int) x, (int) y);
	}
	
	/**
	 * Specific code according to different android API versions
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private static class VersionEvent {
		/**
		 * id is passed straight to getX(int), so it is a pointer index from 0 to the pointer count
		 * minus 1.
		 */
		public static float getCoordX(MotionEvent event, int id) {
			return event.getX(id);
		}
		
		public static float getCoordY(MotionEvent event, int id) {
			return event.getY(id);
		}
	}
}
