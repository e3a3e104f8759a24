/*
 * Plain mutable record of public fields with no behavior of its own.
 */
package com.dw.btime.engine;

public class AlarmItem {
    public long bid;
    
    public long oriTime;
    public long time;
    public float days;
    public String babyName;
    public String vaccName;
    public int requestCode;
    public int type;
    public boolean isBabyClose;
}
