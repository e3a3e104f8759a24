/*
 * Brand type with no fields; MallFamousBrandListRes carries a list of it.
 */
package com.bravero.webser.mall.api;

public class MallFamousBrand {
}
