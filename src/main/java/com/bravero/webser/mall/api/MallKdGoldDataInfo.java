/*
 * Holds one tracking record as plain fields with getters and setters: order and logistics codes, a
 * success flag with a reason, a state string and a list of trace points. Fields start with a
 * capital letter, while the accessors use the usual get and set forms.
 */
package com.bravero.webser.mall.api;

import java.util.List;

public class MallKdGoldDataInfo {
    private String OrderCode; //订单编号
    private String ShipperCode; //快递公司Code
    private String LogisticCode; //快递单号
    /**
     * A Boolean wrapper, so it stays null until set, and unboxing a null into a boolean throws
     * NullPointerException.
     */
    private Boolean Success; //是否成功
    private String Reason; //失败原因
    private String State; //物流状态：2-在途中,3-签收,4-问题件
    private String CallBack;
    private String EBusinessID;
    private List<MallKdGoldTracesInfo> Traces; //物流详情

    public String getEBusinessID() {
        return EBusinessID;
    }

    /**
     * Here this is needed because the parameter has exactly the field's name; the other setters'
     * parameters differ from their fields by case, so a bare assignment already targets the field.
     */
    public void setEBusinessID(String EBusinessID) {
        this.EBusinessID = EBusinessID;
    }

    public String getOrderCode() {
        return OrderCode;
    }

    public void setOrderCode(String orderCode) {
        OrderCode = orderCode;
    }

    public String getShipperCode() {
        return ShipperCode;
    }

    public void setShipperCode(String shipperCode) {
        ShipperCode = shipperCode;
    }

    public String getLogisticCode() {
        return LogisticCode;
    }

    public void setLogisticCode(String logisticCode) {
        LogisticCode = logisticCode;
    }

    public Boolean getSuccess() {
        return Success;
    }

    public void setSuccess(Boolean success) {
        Success = success;
    }

    public String getReason() {
        return Reason;
    }

    public void setReason(String reason) {
        Reason = reason;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        State = state;
    }

    public String getCallBack() {
        return CallBack;
    }

    public void setCallBack(String callBack) {
        CallBack = callBack;
    }

    public List<MallKdGoldTracesInfo> getTraces() {
        return Traces;
    }

    public void setTraces(List<MallKdGoldTracesInfo> traces) {
        Traces = traces;
    }
}
