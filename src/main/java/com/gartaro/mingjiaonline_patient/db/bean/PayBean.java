/*
 * Carries the amounts for one payment: an id, a total price, a balance and the price to pay. All
 * values are kept as strings and only stored and returned, so any parsing or arithmetic falls to
 * the callers.
 */
package com.gartaro.mingjiaonline_patient.db.bean;

public class PayBean {
    private String payId;
    private String totalprice;
    private String balance;
    private String payprice;

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public String getTotalprice() {
        return totalprice;
    }

    public void setTotalprice(String totalprice) {
        this.totalprice = totalprice;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getPayprice() {
        return payprice;
    }

    public void setPayprice(String payprice) {
        this.payprice = payprice;
    }
}
