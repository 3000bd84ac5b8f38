/*
 * Doctor summary passed between components as a Parcelable and shown by its true name through
 * toString. Five Strings are written and read in a fixed order, followed by the list of intended
 * department ids.
 */
package com.gartaro.mingjiaonline_patient.db.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DoctorInfo implements Parcelable {
    private String doctorid;
    private String avatarUrl;
    private String trueName;
    private String departmentName;
    private String role;
    private List<Integer> intentidList;//意愿科室id

    public String getDoctorid() {
        return doctorid;
    }

    public void setDoctorid(String doctorid) {
        this.doctorid = doctorid;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getTrueName() {
        return trueName;
    }

    public void setTrueName(String trueName) {
        this.trueName = trueName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setIntentidList(List<Integer> intentidList) {
        this.intentidList = intentidList;
    }

    // 选择器显示的文字
    @Override
    public String toString() {
        return trueName;
    }

    public DoctorInfo() {
    }

    protected DoctorInfo(Parcel in) {
        this.doctorid = in.readString();
        this.avatarUrl = in.readString();
        this.trueName = in.readString();
        this.departmentName = in.readString();
        this.role = in.readString();
        // The list is created before readList fills it. A null list written by writeList is stored
        // as -1 and reads back as an empty list, so intentidList is never null after unparcelling.
        this.intentidList = new ArrayList<Integer>();
        in.readList(this.intentidList, Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // 0: no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.doctorid);
        dest.writeString(this.avatarUrl);
        dest.writeString(this.trueName);
        dest.writeString(this.departmentName);
        dest.writeString(this.role);
        // writeList stores each element with a type tag, so the list may only hold values Parcel
        // can write, here Integers.
        dest.writeList(this.intentidList);
    }

    public static final Creator<DoctorInfo> CREATOR = new Creator<DoctorInfo>() {
        @Override
        public DoctorInfo createFromParcel(Parcel source) {
            return new DoctorInfo(source);
        }

        @Override
        public DoctorInfo[] newArray(int size) {
            return new DoctorInfo[size];
        }
    };
}
