/*
 * Mutable holder for one charge point's SMS details and payment progress.
 * SMSPackInfoReader.getSMSPackInfo fills the fee and free-message fields. RmsUtil saves and
 * restores all eleven fields, but only payedMoney once it reaches the fee. String fields start as
 * "" rather than null, which DataOutputStream.writeUTF in RmsUtil requires.
 */
package com.dorrevik.j2me.smspack.util;

public class SMSPackInfoVO {
    // 免费号码
    private String freeSMSNum = "";
    // 免费内容
    private String freeSMSContent = "";
    // 计费号码
    private String feeSMSNum = "";
    // 计费指令
    private String feeSMSContent = "";
    // 计费提示语
    private String feeSMSTitle = "";
    // 计费条数
    private int feeSMSCnt;
    // 单条计费金额
    private int feeSMSUnitPrice;
    // 是否需要二次确认
    private boolean needConfirm;
    // 已经计费的金额
    private int payedMoney = 0;
    // 当前已经在本计费点 发送短信计费内容的 计费条数
    private int sendedCnt = 0;
    // 最后一次发送免费短信的时间
    private long lastSendFreeTime;
    
    public int getFeeSMSCnt() {
        return feeSMSCnt;
    }

    public String getFeeSMSContent() {
        return feeSMSContent;
    }

    public String getFeeSMSNum() {
        return feeSMSNum;
    }

    public int getFeeSMSUnitPrice() {
        return feeSMSUnitPrice;
    }

    public String getFreeSMSContent() {
        return freeSMSContent;
    }

    public String getFreeSMSNum() {
        return freeSMSNum;
    }

    public String getFeeSMSTitle() {
        return feeSMSTitle;
    }

    public void setFreeSMSNum(String freeSMSNum) {
        this.freeSMSNum = freeSMSNum;
    }

    public void setFreeSMSContent(String freeSMSContent) {
        this.freeSMSContent = freeSMSContent;
    }

    public void setFeeSMSUnitPrice(int feeSMSUnitPrice) {
        this.feeSMSUnitPrice = feeSMSUnitPrice;
    }

    public void setFeeSMSNum(String feeSMSNum) {
        this.feeSMSNum = feeSMSNum;
    }

    public void setFeeSMSContent(String feeSMSContent) {
        this.feeSMSContent = feeSMSContent;
    }

    /**
     * getSMSPackInfo sets this to feeCode divided by the unit price.
     */
    public void setFeeSMSCnt(int feeSMSCnt) {
        this.feeSMSCnt = feeSMSCnt;
    }

    public void setFeeSMSTitle(String feeSMSTitle) {
        this.feeSMSTitle = feeSMSTitle;
    }

    public boolean isNeedConfirm() {
        return needConfirm;
    }

    public void setNeedConfirm(boolean needConfirm) {
        this.needConfirm = needConfirm;
    }
    
    /**
     * RmsUtil compares this with the fee to decide how much of the record to write and read back.
     */
    public int getPayedMoney() {
        return payedMoney;
    }

    public void setPayedMoney(int payedMoney) {
        this.payedMoney = payedMoney;
    }

    public int getSendedCnt() {
        return sendedCnt;
    }

    public void setSendedCnt(int sendedCnt) {
        this.sendedCnt = sendedCnt;
    }

    public long getLastSendFreeTime() {
        return lastSendFreeTime;
    }

    public void setLastSendFreeTime(long lastSendFreeTime) {
        this.lastSendFreeTime = lastSendFreeTime;
    }
    
    /**
     * Lists only the free and fee fields, leaving out payedMoney, sendedCnt, lastSendFreeTime and
     * needConfirm, and ends the text with a blank line.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("免费号码:" + getFreeSMSNum() + "\n");
        sb.append("免费内容:" + getFreeSMSContent() + "\n");
        
        sb.append("收费号码:" + getFeeSMSNum() + "\n");
        sb.append("收费内容:" + getFeeSMSContent() + "\n");
        sb.append("收费条数:" + getFeeSMSCnt() + "\n");
        sb.append("收费单价:" + getFeeSMSUnitPrice() + "\n");
        sb.append("收费提示语:" + getFeeSMSTitle() + "\n\n");
        return sb.toString();
    }
}
