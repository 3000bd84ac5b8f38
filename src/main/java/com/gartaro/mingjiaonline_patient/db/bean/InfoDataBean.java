/*
 * Tree node that can be parcelled together with its whole subtree. writeTypedList writes childs by
 * calling each child's own writeToParcel, and createTypedArrayList rebuilds them with the same
 * CREATOR. A parcelled node therefore carries every level below it.
 */
package com.gartaro.mingjiaonline_patient.db.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 地区,科室,医院,专家级别的条目。childs为空时是末级
 */
public class InfoDataBean implements Parcelable {
    private String itemId;
    private String itemName;
    /**
     * CommonUtils.toBeans leaves this null for a leaf; an empty list means the JSON had a childs
     * array with no entries.
     */
    private ArrayList<InfoDataBean> childs;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public ArrayList<InfoDataBean> getChilds() {
        return childs;
    }

    public void setChilds(ArrayList<InfoDataBean> childs) {
        this.childs = childs;
    }

    // 选择器显示的文字
    @Override
    public String toString() {
        return itemName;
    }

    public InfoDataBean() {
    }

    protected InfoDataBean(Parcel in) {
        this.itemId = in.readString();
        this.itemName = in.readString();
        // Callers must still null-check childs after unparcelling, because a leaf's null list
        // survives the round trip.
        this.childs = in.createTypedArrayList(CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.itemId);
        dest.writeString(this.itemName);
        // null写为-1,读回仍为null
        dest.writeTypedList(this.childs);
    }

    public static final Parcelable.Creator<InfoDataBean> CREATOR = new Parcelable.Creator<InfoDataBean>() {
        @Override
        public InfoDataBean createFromParcel(Parcel source) {
            return new InfoDataBean(source);
        }

        @Override
        public InfoDataBean[] newArray(int size) {
            return new InfoDataBean[size];
        }
    };
}
