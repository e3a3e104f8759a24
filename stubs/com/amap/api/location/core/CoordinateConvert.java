// Stand-in for AMap's CoordinateConvert: no map datum here, so a GPS position is kept as it is.
package com.amap.api.location.core;

public class CoordinateConvert {
    public static GeoPoint fromGpsToAMap(double latitude, double longitude) {
        return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
    }
}
