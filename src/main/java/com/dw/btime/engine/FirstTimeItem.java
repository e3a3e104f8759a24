package com.dw.btime.engine;

/**
 * One "first time" a baby can have: its code, its name and its icon.
 */
public class FirstTimeItem {
    public long ftId;
    public String des;
    public int resId;
}
