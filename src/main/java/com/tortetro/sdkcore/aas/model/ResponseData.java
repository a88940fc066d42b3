/*
 * Holds the state of one SMS exchange in a lazily created shared instance: the receiving number,
 * the sending number, and integer send and receive states that other code sets and reads.
 */
package com.tortetro.sdkcore.aas.model;

public class ResponseData {
    private static ResponseData mData;
    private String targetNumber;//短信接收端号码
    private String myNumber;//短信发送端号码
    private int sendState;//短信发送状态
    private int receiveState;//短信接收状态


    private ResponseData() {
    }

    public static synchronized ResponseData getInstance() {
        if (mData == null) {
            mData = new ResponseData();
        }
        return mData;
    }

    /**
     * Only drops the shared reference. The next getInstance call builds a new object with null
     * numbers and zero states, while callers that still hold the old object keep its values.
     */
    public void clearData() {
        mData = null;
    }

    public String getTargetNumber() {
        return targetNumber;
    }

    public void setTargetNumber(String targetNumber) {
        this.targetNumber = targetNumber;
    }

    public int getSendState() {
        return sendState;
    }

    public void setSendState(int sendState) {
        this.sendState = sendState;
    }

    public int getReceiveState() {
        return receiveState;
    }

    public void setReceiveState(int receiveState) {
        this.receiveState = receiveState;
    }

    public String getMyNumber() {
        return myNumber;
    }

    public void setMyNumber(String myNumber) {
        this.myNumber = myNumber;
    }
}
