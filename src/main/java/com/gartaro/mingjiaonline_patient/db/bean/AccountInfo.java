/*
 * Plain mutable holder for one patient account's profile, with a getter and a setter for each
 * field and no validation.
 */
package com.gartaro.mingjiaonline_patient.db.bean;

public class AccountInfo {
    /**
     * A String, like CaseInfo.patientid, so the two can be compared with equals.
     */
    private String patientid;
    private String username;
    private String password;
    private String mobile;
    private String truename;
    private String sex;
    private String address;
    private String birthday;
    private String areaid;
    /**
     * An int here, while CaseInfo keeps age as a String, so moving between the two needs parsing.
     * It defaults to 0 when never set, which cannot be told apart from a real age of 0.
     */
    private int age;

    public String getPatientid() {
        return patientid;
    }

    public void setPatientid(String patientid) {
        this.patientid = patientid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTruename() {
        return truename;
    }

    public void setTruename(String truename) {
        this.truename = truename;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getAreaid() {
        return areaid;
    }

    public void setAreaid(String areaid) {
        this.areaid = areaid;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }
}
