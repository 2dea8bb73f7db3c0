package com.dalbemex.danke.reminder.model;

/**
 * A contact's important day (birthday, memorial day or other), one row of table "important".
 */
public class ImportantEntity {
    private int importantId;
    private String imFriendName;
    private int sourceId;
    private int typeId;
    // the contact data row's id, as text
    private String type_data_id;
    private Integer year;
    private Integer month;
    private Integer date;
    private String raw_contact_id;

    public int getImportantId() {
        return importantId;
    }

    public void setImportantId(int importantId) {
        this.importantId = importantId;
    }

    public String getImFriendName() {
        return imFriendName;
    }

    public void setImFriendName(String imFriendName) {
        this.imFriendName = imFriendName;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getType_data_id() {
        return type_data_id;
    }

    public void setType_data_id(String type_data_id) {
        this.type_data_id = type_data_id;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public Integer getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public Integer getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public String getRaw_contact_id() {
        return raw_contact_id;
    }

    public void setRaw_contact_id(String raw_contact_id) {
        this.raw_contact_id = raw_contact_id;
    }
}
