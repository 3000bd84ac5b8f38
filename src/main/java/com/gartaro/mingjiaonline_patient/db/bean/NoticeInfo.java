/*
 * Stored push notification record. MyReceiver fills it from the push extras and saves it through
 * NoticeInfoDbHelper. Every field is a String, including the read flag and the timestamp.
 */
package com.gartaro.mingjiaonline_patient.db.bean;

public class NoticeInfo {
    private String itemid;
    private String addtime;//秒级时间戳
    /**
     * MyReceiver copies this from the extra's actionid key; there is no taskid key.
     */
    private String taskid;
    private String action;
    private String readed;//"0"未读,"1"已读
    private String content;
    /**
     * The titile spelling is part of the getter and setter names that MyReceiver calls, so
     * renaming it means updating those calls.
     */
    private String titile;

    public String getItemid() {
        return itemid;
    }

    public void setItemid(String itemid) {
        this.itemid = itemid;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getTaskid() {
        return taskid;
    }

    public void setTaskid(String taskid) {
        this.taskid = taskid;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getReaded() {
        return readed;
    }

    public void setReaded(String readed) {
        this.readed = readed;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitile() {
        return titile;
    }

    public void setTitile(String titile) {
        this.titile = titile;
    }
}
