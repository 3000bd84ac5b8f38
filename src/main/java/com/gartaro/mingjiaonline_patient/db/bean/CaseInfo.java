/*
 * Patient medical case record that can be passed between components as a Parcelable. writeToParcel
 * writes the eleven String fields in a fixed order, and the Parcel constructor reads them back in
 * the same order. toString returns the medical number, so widgets that render items through
 * toString show that number.
 */
package com.gartaro.mingjiaonline_patient.db.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CaseInfo implements Parcelable {
    private String addtime;
    private String bindtime;
    private String birthday;
    private String hospitalid;
    private String hospitalname;
    private String medicalid;
    private String medicalno;
    private String name;
    private String patientid;
    private String sex;
    /**
     * Kept as a String, unlike AccountInfo.age, so it passes through the parcel exactly as
     * written, including null.
     */
    private String age;

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getBindtime() {
        return bindtime;
    }

    public void setBindtime(String bindtime) {
        this.bindtime = bindtime;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getHospitalid() {
        return hospitalid;
    }

    public void setHospitalid(String hospitalid) {
        this.hospitalid = hospitalid;
    }

    public String getHospitalname() {
        return hospitalname;
    }

    public void setHospitalname(String hospitalname) {
        this.hospitalname = hospitalname;
    }

    public String getMedicalid() {
        return medicalid;
    }

    public void setMedicalid(String medicalid) {
        this.medicalid = medicalid;
    }

    public String getMedicalno() {
        return medicalno;
    }

    public void setMedicalno(String medicalno) {
        this.medicalno = medicalno;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPatientid() {
        return patientid;
    }

    public void setPatientid(String patientid) {
        this.patientid = patientid;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    // 选择器显示病历号
    @Override
    public String toString() {
        // Returns null when medicalno was never set.
        return medicalno;
    }

    /**
     * Leaves every field null; callers fill it through the setters.
     */
    public CaseInfo() {
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them. If a field is added, it
     * must go at the same position in both; otherwise every later field shifts into the wrong
     * slot. For example, if bindtime were skipped here, birthday would receive the bindtime value.
     */
    protected CaseInfo(Parcel in) {
        this.addtime = in.readString();
        this.bindtime = in.readString();
        this.birthday = in.readString();
        this.hospitalid = in.readString();
        this.hospitalname = in.readString();
        this.medicalid = in.readString();
        this.medicalno = in.readString();
        this.name = in.readString();
        this.patientid = in.readString();
        this.sex = in.readString();
        this.age = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString and readString carry null, so unset fields come back as null.
        dest.writeString(this.addtime);
        dest.writeString(this.bindtime);
        dest.writeString(this.birthday);
        dest.writeString(this.hospitalid);
        dest.writeString(this.hospitalname);
        dest.writeString(this.medicalid);
        dest.writeString(this.medicalno);
        dest.writeString(this.name);
        dest.writeString(this.patientid);
        dest.writeString(this.sex);
        dest.writeString(this.age);
    }

    /**
     * Parcelable requires this static CREATOR field; the framework calls createFromParcel when it
     * reads a CaseInfo back out of a Parcel.
     */
    public static final Parcelable.Creator<CaseInfo> CREATOR = new Parcelable.Creator<CaseInfo>() {
        @Override
        public CaseInfo createFromParcel(Parcel source) {
            return new CaseInfo(source);
        }

        @Override
        public CaseInfo[] newArray(int size) {
            // Gives a typed array of nulls for the framework to fill.
            return new CaseInfo[size];
        }
    };
}
