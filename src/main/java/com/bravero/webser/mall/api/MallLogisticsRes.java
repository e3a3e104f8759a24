/*
 * Logistics response that declares no fields beyond those of CommonRes.
 */
package com.bravero.webser.mall.api;

import com.bravero.webser.commons.api.CommonRes;

public class MallLogisticsRes extends CommonRes {
}
