/*
 * Plain mutable holder for one edit point on a timeline; set copies all four fields from another
 * point, so an instance can take another's values without sharing that object.
 */
package com.sydalix.meidacore.transform.timepoint;

/**
 * A point on a clip's timeline from which an edit applies, e.g. a speed point (type 3) that plays
 * the clip from timeus on at the given speed.
 */
public class TimePoint {
    public int type;
    public float speed = 1f;
    public long timeus;
    public boolean blend;

    public void set(TimePoint point) {
        type = point.type;
        speed = point.speed;
        timeus = point.timeus;
        blend = point.blend;
    }

    @Override
    public String toString() {
        return "TimePoint{type=" + type + ", speed=" + speed + ", timeus=" + timeus + ", blend=" + blend + "}";
    }
}
