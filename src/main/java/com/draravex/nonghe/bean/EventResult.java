/*
 * Holds an action name and a string message posted as an event; the constants name the actions,
 * such as UMENGMSG, which MyApplication posts with push payloads.
 */
package com.draravex.nonghe.bean;

public class EventResult {

    public final static String EVENTACTION_WXPAY = "WXPay";
    public final static String EVENTACTION_ALIPAY = "AliPay";
    public final static String EventAction_SHARE = "SHARE";
    public final static String EventAction_UMENGMSG = "UMENGMSG";

    /**
     * Takes the action first and the message second.
     */
    public EventResult(String eventAction, String eventMsg){
        this.EventMsg = eventMsg;
        this.EventAction = eventAction;
    }

    private String EventAction;
    private String EventMsg;

    public String getEventAction() {
        return EventAction;
    }

    public void setEventAction(String eventAction) {
        EventAction = eventAction;
    }

    public String getEventMsg() {
        return EventMsg;
    }

    public void setEventMsg(String eventMsg) {
        EventMsg = eventMsg;
    }
}
