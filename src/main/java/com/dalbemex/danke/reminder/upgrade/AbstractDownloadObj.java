/*
 * Base download descriptor that holds where a file comes from (url) and where it will be stored (a
 * directory plus a generated store name). The constructor gives each object a random UUID name,
 * and adds ".apk" when the category is "app". getFullFilePath joins the store directory and that
 * name into one path.
 */
package com.dalbemex.danke.reminder.upgrade;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

public abstract class AbstractDownloadObj implements DownloadObj, Serializable {
    private String storeName;
    private String category;
    private String filePath;
    private String url;
    private String msgId;
    private int downloadStatus;
    private String fileName;
    private Long fileLength;
    private String fullFilePath;
    private boolean isShared = false;

    public AbstractDownloadObj(String category, String url, String filePath) {
        // The random UUID keeps store names distinct between downloads. For example, category
        // "app" gives "<uuid>.apk", and any other category gives the bare UUID.
        String uuid = UUID.randomUUID().toString();
        fileName = uuid;
        this.category = category;
        if ("app".equals(category)) {
            this.fileName = fileName + ".apk";
        }
        this.storeName = fileName;
        this.url = url;
        this.filePath = filePath;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getStorePath() {
        return this.filePath;
    }

    public void setStorePath(String storepath) {
        this.filePath = storepath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The joined path is cached on the first call. Later calls to setStoreName or setStorePath do
     * not change the value returned.
     */
    public String getFullFilePath() {
        if (fullFilePath == null) {
            fullFilePath = getStorePath() + File.separator + getStoreName();
        }
        return fullFilePath;
    }

    @Override
    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public String getMsgId() {
        return this.msgId;
    }

    public void setFileLength(Long bytesTotal) {
        fileLength = bytesTotal;
    }

    @Override
    public String getName() {
        return null;
    }
}
