// Stand-in for AMap's RegeocodeResult.
package com.amap.api.services.geocoder;

public class RegeocodeResult {
    private RegeocodeAddress regeocodeAddress;

    /**
     * Always null here, unlike AMap's result of a search.
     */
    public RegeocodeAddress getRegeocodeAddress() {
        return regeocodeAddress;
    }
}
