/*
 * Holds one point on a delivery route: when and where it was handled, plus a remark, all as
 * strings.
 */
package com.bravero.webser.mall.api;

public class MallKdGoldTracesInfo {
    /**
     * Kept as text in the pattern noted beside it; nothing here parses or checks that format.
     */
    private String AcceptTime; //格式2011-11-01 15:02:23
    private String AcceptStation;
    private String Remark; //物流节点备注说明

    public String getAcceptTime() {
        return AcceptTime;
    }

    public void setAcceptTime(String acceptTime) {
        AcceptTime = acceptTime;
    }

    public String getAcceptStation() {
        return AcceptStation;
    }

    public void setAcceptStation(String acceptStation) {
        AcceptStation = acceptStation;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }
}
