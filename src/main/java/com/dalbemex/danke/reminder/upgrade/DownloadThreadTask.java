/*
 * Worker thread that fetches one byte range of the download with an HTTP Range request and writes
 * it in place into the shared temp file. It copies its range and progress from a Filedownlog at
 * construction and resumes at startpos + downLength. After each buffer it updates the log and adds
 * the count to the owning DownloadThread. DownloadThread polls isFinish and isStopped, and
 * stopTask sets a flag that is checked between reads.
 */
package com.dalbemex.danke.reminder.upgrade;

import com.dalbemex.danke.reminder.util.Tools;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThreadTask extends Thread {

    private static final String TAG = DownloadThreadTask.class.getName();
    private int threadId = -1;
    private volatile boolean finished = false;
    private volatile boolean isStopped = false;
    private DownloadObj bean;
    private File saveFile;
    private volatile boolean stopping = false;
    private DownloadThread downloader;
    private Filedownlog log;
    private long block;
    private long downLength;
    private long startpos;
    private long endpos;

    public DownloadThreadTask(DownloadThread downloader, File saveFile, Filedownlog log) {
        this.downloader = downloader;
        this.bean = downloader.getBean();
        this.saveFile = saveFile;
        this.log = log;
        startpos = log.getStartpos();
        endpos = log.getEndpos();
        // The range is inclusive: startpos 0 and endpos 999 give a block of 1000 bytes.
        block = (endpos - startpos) + 1;
        downLength = log.getDownlength();
        threadId = log.getThreadid();

    }

    public void run() {
        if ((downLength < block) && !stopping) {
            HttpURLConnection conn = null;
            try {
                URL downUrl = new URL(bean.getUrl());
                conn = (HttpURLConnection) downUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(30 * 1000);
                // For example, startpos 0, downLength 250 and endpos 999 produce "bytes=250-999",
                // so only the missing part is requested.
                conn.setRequestProperty("Range", "bytes=" + (startpos + downLength) + "-" + endpos);
                conn.setRequestProperty("Connection", "Keep-Alive");
                InputStream inStream = null;
                RandomAccessFile threadfile = null;
                try {
                    inStream = conn.getInputStream();
                    // "rwd" mode writes file content through to storage on each write, so the
                    // bytes counted have been written out.
                    threadfile = new RandomAccessFile(this.saveFile, "rwd");
                    threadfile.seek(startpos + downLength);
                    byte[] buffer = new byte[4096];
                    int offset;
                    // The flag is checked after each read. A buffer read just as stopping turns
                    // true is dropped without being written or counted.
                    while ((offset = inStream.read(buffer)) != -1 && !stopping) {
                        threadfile.write(buffer, 0, offset);
                        downLength += offset;
                        log.setDownlength(downLength);
                        downloader.append(offset);
                    }
                    // finished is set only when exactly the block length has arrived. An early end
                    // of stream or a stop leaves it false.
                    if (downLength == block) {
                        this.finished = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Tools.close(inStream);
                    if (threadfile != null) {
                        threadfile.close();
                    }
                }
                isStopped = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                isStopped = true;
                Tools.close(conn);
            }
        } else {
            // Reached when nothing is left to fetch, or when stopping was already set before the
            // task started. Both cases mark the task finished.
            this.finished = true;
        }
        // Set on every path, so that both the polling loop in DownloadThread and the wait in stop
        // can end.
        isStopped = true;
    }

    public boolean isFinish() {
        return this.finished;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public void stopTask() {
        stopping = true;
    }

}
