/*
 * Holds the result of one clinic visit or remote consultation for display: patient identity,
 * responding doctor and hospital, expert, order number, conclusion and summary with attached
 * picture references. Values are stored raw through the setters, and several getters add display
 * text when read. The boolean helpers check the raw fields, so callers can decide which sections
 * to show. Summary pictures are split into the first four and the rest: isCanExpand reports an
 * overflow and getRestPic lists it.
 */
package com.gartaro.mingjiaonline_patient.db.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Describe:就诊结果
 */

public class ClinicResult {

    /**
     * Fields keep the values exactly as set; getters such as getPatientName or getAge add display
     * text on read, so a null field comes back as the text null after that addition.
     */
    private String clinicResult;//门诊结论
    private String responseDoctorName;//响应终端医生姓名
    private String clinicLevel;
    private String idNumber;//身份证
    private String patientName;//姓名
    private String gender;
    private String age;
    private String responseDoctorDepartment;//响应的科室
    private String responseDoctorHospital;//响应通知书的医院
    private String clinicExpert;//专家
    private String orderNumb;//预约单
    private String finishDate;//完成时间
    private String summaryDoctor;//小结医生
    private String summaryText;//小结内容
    private String conclusionDoctorName;//远程会诊结论医生
    private String conclusionDate;//远程会诊结论小结时间
    private List<String> summaryPic;//小结附图
    private List<String> restPic;//前四张之后多余的附图

    public String getConclusionDoctorName() {
        return conclusionDoctorName;
    }

    public void setConclusionDoctorName(String conclusionDoctorName) {
        this.conclusionDoctorName = conclusionDoctorName;
    }

    public String getConclusionDate() {
        return conclusionDate;
    }

    /**
     * Tests the raw field rather than getClinicExpert, because that getter always adds a leading
     * full-width space and so never returns an empty string.
     */
    public boolean hasExpert(){
        return !TextUtils.isEmpty(clinicExpert);
    }

    public void setConclusionDate(String conclusionDate) {
        this.conclusionDate = conclusionDate;
    }

    /**
     * Built lazily on the first call from the summaryPic entries at index 4 and above, then
     * cached. For example, six pictures give indices 4 and 5, and three pictures give an empty
     * list. summaryPic must be set before the first call, and a later setSummaryPic does not
     * rebuild the cache.
     */
    public List<String> getRestPic() {
        if(restPic==null){
            restPic=new ArrayList<>();
            for(int i=4;i<summaryPic.size();i++)
                restPic.add(summaryPic.get(i));
        }
        return restPic;
    }

    public boolean hasSummaryText() {
        return !TextUtils.isEmpty(summaryText);
    }

    public boolean hasSummaryPic() {
        return summaryPic != null && summaryPic.size() > 0;
    }

    /**
     * True only for five or more pictures, which is exactly when getRestPic is non-empty; for
     * example, five pictures give true and one extra picture.
     */
    public boolean isCanExpand() {
        return hasSummaryPic()&&summaryPic.size() > 4;
    }

    public String getClinicResult() {
        return clinicResult;
    }

    public void setClinicResult(String clinicResult) {
        this.clinicResult = clinicResult;
    }

    public String getResponseDoctorName() {
        return responseDoctorName;
    }

    public void setResponseDoctorName(String responseDoctorName) {
        this.responseDoctorName = responseDoctorName;
    }

    public String getClinicLevel() {
        return clinicLevel;
    }

    public void setClinicLevel(String clinicLevel) {
        this.clinicLevel = clinicLevel;
    }

    public String getIdNumber() {
        // A full-width space is put in front for display alignment; this getter and the other
        // prefixed getters apply it even when the field is null or empty.
        return "　"+idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getPatientName() {
        return "　"+patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAge() {
        // Appends the Chinese age unit to the stored number, so "30" is returned as "30岁".
        return age+"岁";
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getResponseDoctorDepartment() {
        return "　"+responseDoctorDepartment;
    }

    public void setResponseDoctorDepartment(String responseDoctorDepartment) {
        this.responseDoctorDepartment = responseDoctorDepartment;
    }

    public String getResponseDoctorHospital() {
        return "　"+responseDoctorHospital;
    }

    public void setResponseDoctorHospital(String responseDoctorHospital) {
        this.responseDoctorHospital = responseDoctorHospital;
    }

    public String getClinicExpert() {
        return "　"+clinicExpert;
    }

    public void setClinicExpert(String clinicExpert) {
        this.clinicExpert = clinicExpert;
    }

    public String getOrderNumb() {
        return "　"+orderNumb;
    }

    public void setOrderNumb(String orderNumb) {
        this.orderNumb = orderNumb;
    }

    public String getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(String finishDate) {
        this.finishDate = finishDate;
    }

    public String getSummaryDoctor() {
        return summaryDoctor;
    }

    public void setSummaryDoctor(String summaryDoctor) {
        this.summaryDoctor = summaryDoctor;
    }

    public String getSummaryText() {
        return summaryText;
    }

    public void setSummaryText(String summaryText) {
        this.summaryText = summaryText;
    }

    public List<String> getSummaryPic() {
        return summaryPic;
    }

    /**
     * Stores the list reference as given; a rest list cached earlier by getRestPic is kept as it
     * is.
     */
    public void setSummaryPic(List<String> summaryPic) {
        this.summaryPic = summaryPic;
    }
}
