/*
 * What DownloadThread needs from a download: its source url, its storage directory and name, and
 * setters for status and total length.
 */
package com.dalbemex.danke.reminder.upgrade;

public interface DownloadObj {

    public String getMsgId();

    public void setDownloadStatus(int downloadStatus);

    public String getName();

    public String getStoreName();

    public String getStorePath();

    public void setFileLength(Long bytesTotal);

    public String getUrl();

}
