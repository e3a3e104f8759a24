/*
 * Response carrying a list of LibArticle entries; the list is null when the payload omits it.
 */
package com.bravero.webser.library.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.List;

public class LibArticleListRes extends CommonRes {
    private List<LibArticle> list;

    public List<LibArticle> getList() {
        return list;
    }
}
