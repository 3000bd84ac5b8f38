/*
 * Groups reference lists of InfoDataBean entries for provinces, cities, offers, departments and
 * doctor groups, along with a list of department id strings. Getters return the stored list
 * objects themselves, and setters keep whatever reference they are given.
 */
package com.gartaro.mingjiaonline_patient.db.bean;

import java.util.ArrayList;
import java.util.List;

public class localDatas {
    /**
     * The field name starts with an uppercase letter, unlike its siblings; the getter and setter
     * still follow the usual bean naming.
     */
    private ArrayList<InfoDataBean> Provinces;
    private ArrayList<InfoDataBean> citys;
    private ArrayList<InfoDataBean> offers;
    private ArrayList<InfoDataBean> departments;
    private ArrayList<InfoDataBean> doctorgroups;
    /**
     * Plain id strings, kept apart from the departments list; nothing in this class keeps the two
     * lists in step.
     */
    private List<String> departmentids;

    public ArrayList<InfoDataBean> getDoctorgroups() {
        return doctorgroups;
    }

    public void setDoctorgroups(ArrayList<InfoDataBean> doctorgroups) {
        this.doctorgroups = doctorgroups;
    }

    public List<String> getDepartmentids() {
        return departmentids;
    }

    public void setDepartmentids(List<String> departmentids) {
        this.departmentids = departmentids;
    }

    public ArrayList<InfoDataBean> getProvinces() {
        return Provinces;
    }

    public void setProvinces(ArrayList<InfoDataBean> provinces) {
        Provinces = provinces;
    }

    public ArrayList<InfoDataBean> getCitys() {
        return citys;
    }

    public void setCitys(ArrayList<InfoDataBean> citys) {
        this.citys = citys;
    }

    public ArrayList<InfoDataBean> getOffers() {
        return offers;
    }

    public void setOffers(ArrayList<InfoDataBean> offers) {
        this.offers = offers;
    }

    public ArrayList<InfoDataBean> getDepartments() {
        return departments;
    }

    public void setDepartments(ArrayList<InfoDataBean> departments) {
        this.departments = departments;
    }

}
