/*
 * Represents one consultation task: the patient, the creating doctor and department, the leading
 * expert group, the participating doctors, a push group id, an unread count and a role. The class
 * implements Parcelable, so a Task can be passed between Android components. writeToParcel and the
 * Parcel constructor must handle the fields in the same order. equals and hashCode both use only
 * taskid, so two Task objects with the same id count as one in sets, maps and list lookups.
 */
package com.gartaro.mingjiaonline_patient.db.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Task implements Parcelable {
    private String taskid;
    private int tasktype;
    private int status;
    private String orderid;
    private String patientage;
    private String patientname;
    private String patientsex;
    private String patientCaseid;
    private String patientbirthday;
    private String creatDoctorname;
    private String creatDepartmentName;
    private String hospitalname;
    private String addtime;
    private String leadingExpertId;//小组id
    private String leadingExperthospitalname;//小组所在医院名称
    private String leadingExpertName;//小组名称
    /**
     * Each DoctorInfo is written as a typed Parcelable, so that class must provide its own CREATOR
     * for unparcelling.
     */
    private List<DoctorInfo> Doctors;//该任务的所有医生
    /**
     * Kept as an int and written with writeInt, unlike most ids here, which are strings.
     */
    private int jpushgroupid;
    private String unreadcount;
    private String role;
    private List<Integer> intentid;

    public String getPatientbirthday() {
        return patientbirthday;
    }

    public void setPatientbirthday(String patientbirthday) {
        this.patientbirthday = patientbirthday;
    }

    public String getLeadingExperthospitalname() {
        return leadingExperthospitalname;
    }

    public void setLeadingExperthospitalname(String leadingExperthospitalname) {
        this.leadingExperthospitalname = leadingExperthospitalname;
    }

    public String getLeadingExpertName() {
        return leadingExpertName;
    }

    public void setLeadingExpertName(String leadingExpertName) {
        this.leadingExpertName = leadingExpertName;
    }

    public String getPatientage() {
        return patientage;
    }

    public void setPatientage(String patientage) {
        this.patientage = patientage;
    }

    public String getTaskid() {
        return taskid;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    public int getTasktype() {
        return tasktype;
    }

    public void setTasktype(int tasktype) {
        this.tasktype = tasktype;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getPatientname() {
        return patientname;
    }

    public void setPatientname(String patientname) {
        this.patientname = patientname;
    }

    public String getPatientsex() {
        return patientsex;
    }

    public void setPatientsex(String patientsex) {
        this.patientsex = patientsex;
    }

    public String getPatientCaseid() {
        return patientCaseid;
    }

    public void setPatientCaseid(String patientCaseid) {
        this.patientCaseid = patientCaseid;
    }

    public String getCreatDoctorname() {
        return creatDoctorname;
    }

    public void setCreatDoctorname(String creatDoctorname) {
        this.creatDoctorname = creatDoctorname;
    }

    public String getCreatDepartmentName() {
        return creatDepartmentName;
    }

    public void setCreatDepartmentName(String creatDepartmentName) {
        this.creatDepartmentName = creatDepartmentName;
    }

    public String getLeadingExpertId() {
        return leadingExpertId;
    }

    public void setLeadingExpertId(String leadingExpertId) {
        this.leadingExpertId = leadingExpertId;
    }

    public String getHospitalname() {
        return hospitalname;
    }

    public void setHospitalname(String hospitalname) {
        this.hospitalname = hospitalname;
    }

    public int getJpushgroupid() {
        return jpushgroupid;
    }

    public void setJpushgroupid(int jpushgroupid) {
        this.jpushgroupid = jpushgroupid;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getUnreadcount() {
        return unreadcount;
    }

    public void setUnreadcount(String unreadcount) {
        this.unreadcount = unreadcount;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public List<Integer> getIntentid() {
        return intentid;
    }

    public void setIntentid(List<Integer> intentid) {
        this.intentid = intentid;
    }

    public List<DoctorInfo> getDoctors() {
        return Doctors;
    }

    public void setDoctors(List<DoctorInfo> doctors) {
        Doctors = doctors;
    }

    /**
     * Two tasks are equal when their task ids match, whatever their other fields hold; taskid must
     * be set on this object, because getTaskid().equals is called on it.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Task
                ? getTaskid().equals(((Task) obj).getTaskid())
                : false;
    }

    /**
     * Matches equals by hashing only taskid, which keeps hash-based collections consistent when
     * other fields change.
     */
    @Override
    public int hashCode() {
        return getTaskid().hashCode();
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of the writes is the wire format: the Parcel constructor reads back in this exact
     * sequence, and adding, removing or reordering a field on one side alone shifts every later
     * read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.taskid);
        dest.writeInt(this.tasktype);
        dest.writeInt(this.status);
        dest.writeString(this.orderid);
        dest.writeString(this.patientage);
        dest.writeString(this.patientname);
        dest.writeString(this.patientsex);
        dest.writeString(this.patientCaseid);
        dest.writeString(this.patientbirthday);
        dest.writeString(this.creatDoctorname);
        dest.writeString(this.creatDepartmentName);
        dest.writeString(this.hospitalname);
        dest.writeString(this.addtime);
        dest.writeString(this.leadingExpertId);
        dest.writeString(this.leadingExperthospitalname);
        dest.writeString(this.leadingExpertName);
        // A typed list writes its size followed by each element; it is paired with
        // createTypedArrayList using DoctorInfo.CREATOR on the reading side.
        dest.writeTypedList(this.Doctors);
        dest.writeInt(this.jpushgroupid);
        dest.writeString(this.unreadcount);
        dest.writeString(this.role);
        // Written as a generic list; the reading side supplies the Integer class loader to rebuild
        // the elements.
        dest.writeList(this.intentid);
    }

    /**
     * A no-argument constructor for code that builds a Task and fills it through the setters.
     */
    public Task() {
    }

    /**
     * Restores the fields in the same order that writeToParcel wrote them.
     */
    protected Task(Parcel in) {
        this.taskid = in.readString();
        this.tasktype = in.readInt();
        this.status = in.readInt();
        this.orderid = in.readString();
        this.patientage = in.readString();
        this.patientname = in.readString();
        this.patientsex = in.readString();
        this.patientCaseid = in.readString();
        this.patientbirthday = in.readString();
        this.creatDoctorname = in.readString();
        this.creatDepartmentName = in.readString();
        this.hospitalname = in.readString();
        this.addtime = in.readString();
        this.leadingExpertId = in.readString();
        this.leadingExperthospitalname = in.readString();
        this.leadingExpertName = in.readString();
        this.Doctors = in.createTypedArrayList(DoctorInfo.CREATOR);
        this.jpushgroupid = in.readInt();
        this.unreadcount = in.readString();
        this.role = in.readString();
        // A fresh list is always created before reading, so intentid is never null after
        // unparcelling, even when the sender's list was empty.
        this.intentid = new ArrayList<Integer>();
        in.readList(this.intentid, Integer.class.getClassLoader());
    }

    /**
     * Android uses this static CREATOR to rebuild Task objects and arrays from a Parcel;
     * Parcelable classes must expose it under this name.
     */
    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel source) {
            return new Task(source);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };
}
