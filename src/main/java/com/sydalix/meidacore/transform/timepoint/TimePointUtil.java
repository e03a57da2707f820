/*
 * Static lookups that scan an unsorted list of time points in a single linear pass, finding the
 * point at, before or after a time; no call changes the list, and each costs one pass over it.
 */
package com.sydalix.meidacore.transform.timepoint;

import java.util.List;

/**
 * Looks up the points around a time in a list of time points (in any order). A null list has no
 * points.
 */
public class TimePointUtil {

    private TimePointUtil() {
    }

    /**
     * The point set exactly at timeUs, or null.
     */
    public static TimePoint getCurrentPoint(long timeUs, List<TimePoint> points) {
        if (points != null) {
            for (TimePoint point : points) {
                if (point.timeus == timeUs) {
                    return point;
                }
            }
        }
        return null;
    }

    /**
     * The last point at or before timeUs, which is the one in force there, or null.
     */
    public static TimePoint getPrePoint(long timeUs, List<TimePoint> points) {
        TimePoint found = null;
        if (points != null) {
            for (TimePoint point : points) {
                // Because of >=, the later list entry wins among points with equal times; with
                // points at 0, 2000 and 5000, timeUs 3000 gives the one at 2000 and timeUs 5000
                // gives the one at 5000.
                if (point.timeus <= timeUs && (found == null || point.timeus >= found.timeus)) {
                    found = point;
                }
            }
        }
        return found;
    }

    /**
     * The first point after timeUs, or null.
     */
    public static TimePoint getNextPoint(long timeUs, List<TimePoint> points) {
        TimePoint found = null;
        if (points != null) {
            for (TimePoint point : points) {
                // Strict < keeps the earliest list entry among equal times; with points at 0, 2000
                // and 5000, timeUs 3000 gives 5000 and timeUs 5000 gives null.
                if (point.timeus > timeUs && (found == null || point.timeus < found.timeus)) {
                    found = point;
                }
            }
        }
        return found;
    }
}
