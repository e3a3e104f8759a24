// Stand-in for AMap's PoiItemDetail.
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
