/*
 * Four enum constants with no fields, constructors or methods.
 */
package com.dw.btime.util.growth;

public enum GrowthType {
    GHEIGHT_B,
    GWEIGHT_B,
    GHEIGHT_G,
    GWEIGHT_G,
}
