package com.dalbemex.danke.reminder.model;

/**
 * A queued job for the server, one row of table "task_with_server". TaskWithServerDBService reads
 * and writes the fields key, serialNumber, status, type and content by reflection under these
 * exact names, so they must stay declared here with String or java.lang wrapper types.
 */
public class TaskWithServer {
    private Integer id;
    private String key;
    private String serialNumber;
    // ITaskWithServerDBService.Status ordinal
    private Integer status;
    // ITaskWithServerDBService.Type ordinal
    private Integer type;
    private String content;

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
