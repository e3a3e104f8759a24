/*
 * Library article response that declares no fields beyond those of CommonRes.
 */
package com.bravero.webser.library.api;

import com.bravero.webser.commons.api.CommonRes;

public class LibArticleRes extends CommonRes {
}
