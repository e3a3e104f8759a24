package com.dw.btime.util.growth;

/**
 * One measured value of a baby (cm or kg) and its age when measured, in seconds after birth.
 */
public class GrowthPoint {
    public float value;
    public long age;

    public GrowthPoint(float value, long age) {
        this.value = value;
        this.age = age;
    }
}
