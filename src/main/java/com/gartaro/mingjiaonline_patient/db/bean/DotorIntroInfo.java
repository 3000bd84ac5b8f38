/*
 * Minimal doctor id and name pair whose toString returns the name, or null if it is unset, so list
 * widgets that render through toString show it.
 */
package com.gartaro.mingjiaonline_patient.db.bean;

public class DotorIntroInfo {
    private String doctorid;
    private String truename;

    public String getDoctorid() {
        return doctorid;
    }

    public void setDoctorid(String doctorid) {
        this.doctorid = doctorid;
    }

    public String getTruename() {
        return truename;
    }

    public void setTruename(String truename) {
        this.truename = truename;
    }

    // 选择器显示的文字
    @Override
    public String toString() {
        return truename;
    }
}
