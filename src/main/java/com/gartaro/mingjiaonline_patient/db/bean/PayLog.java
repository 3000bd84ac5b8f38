/*
 * Mutable holder for one payment log entry. addtime is a long, while amounts, balance and type
 * stay Strings, so any arithmetic on price or balance needs parsing first.
 */
package com.gartaro.mingjiaonline_patient.db.bean;

public class PayLog {
    private long addtime;//毫秒
    private String balance;
    private String id;
    /**
     * Kept as text, so its precision is whatever the source sent.
     */
    private String price;
    private String type;
    private String purpose;

    public long getAddtime() {
        return addtime;
    }

    public void setAddtime(long addtime) {
        this.addtime = addtime;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }
}
