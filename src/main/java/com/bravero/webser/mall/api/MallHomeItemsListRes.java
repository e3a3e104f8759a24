/*
 * Mall home page response holding directories, home items, two MallItemRecommend lists (recommends
 * and tops) and the server's time. All five fields are read-only. Only items is declared as an
 * ArrayList; the other lists are typed as List.
 */
package com.bravero.webser.mall.api;

import com.bravero.webser.commons.api.CommonRes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MallHomeItemsListRes extends CommonRes {
    private List<MallDirectory> directorys;
    private ArrayList<MallHomeItem> items;
    private List<MallItemRecommend> recommends;
    private List<MallItemRecommend> tops;
    private Date serverTime;

    public List<MallDirectory> getDirectorys() {
        return directorys;
    }

    public ArrayList<MallHomeItem> getItems() {
        return items;
    }

    public List<MallItemRecommend> getRecommends() {
        return recommends;
    }

    public List<MallItemRecommend> getTops() {
        return tops;
    }

    public Date getServerTime() {
        return serverTime;
    }
}
