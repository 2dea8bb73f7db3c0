/*
 * Downloads one URL into a temporary ".tmp" file in tmpFolder, then renames it into the bean's
 * store directory. run calls download, which first posts a start message. It reads the total size
 * from Content-Length, preallocates the temp file and splits it into THREADNUM byte ranges. It
 * starts a DownloadThreadTask for each unfinished range. Tasks add their byte counts into hasRead
 * through append. The loop polls the tasks every 1.5 s and posts progress. When all tasks have
 * ended, it compares hasRead with size to either finish or report an error. The handler message
 * codes 0, 1, 2 and -1 match DownloadHandler's cases. stop works on a separate thread that waits
 * for the work to end, stops the tasks and deletes the temp file.
 */
package com.dalbemex.danke.reminder.upgrade;

import android.content.Context;
import android.os.Handler;

import com.dalbemex.danke.reminder.util.FileUtil;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.Tools;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadThread implements Runnable {
    public boolean downloading = false;
    public boolean finished = false;
    public boolean pause = false;
    public boolean stop = false;
    public boolean stopping = false;

    /**
     * Number of byte ranges, and so of worker tasks. With 1, the whole file is one range.
     */
    private static int THREADNUM = 1;
    private DownloadThreadTask[] threads;
    private DownloadObj bean;
    private String tmpFolder;
    private long size = 0;
    /**
     * Written by the worker tasks through append and read by the handler's thread through
     * getHasRead.
     */
    private volatile long hasRead = 0;
    public String saveFile;
    private DownloadListener downloadListener;
    private Handler handler = null;
    /**
     * Range logs keyed by task index. The map starts empty for each instance, so initData fills
     * it.
     */
    private Map<Integer, Filedownlog> data = new HashMap<Integer, Filedownlog>();

    public DownloadThread(Context context, DownloadListener downloadListener, DownloadObj data, Handler handler,
            String downloadTmpFolder) {
        this.downloadListener = downloadListener;
        bean = data;
        this.handler = handler;
        this.tmpFolder = downloadTmpFolder;
        // For example, tmpFolder "/cache/dl" and store name "abc.apk" give
        // "/cache/dl/abc.apk.tmp".
        saveFile = tmpFolder + File.separator + bean.getStoreName() + ".tmp";
        File tmpPath = new File(tmpFolder);
        if (!tmpPath.exists()) {
            tmpPath.mkdirs();
        }
        String storePath = data.getStorePath();
        if (StringUtil.isNotNullOrEmpty(storePath)) {
            File storeFile = new File(storePath);
            if (!storeFile.exists()) {
                storeFile.mkdirs();
            }
        }

    }

    public void stop() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                stopping = true;
                downloading = false;
                // Waits in 100 ms steps while run is still working. It stops waiting at once if
                // run has set stop, or if initData has not yet created the threads array.
                while (true) {
                    if (stop) {
                        break;
                    } else {
                        if (threads == null) {
                            break;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Keeps asking every task to stop until none reports running. Tasks only check
                // their flag between reads, so this can take several passes.
                while (true) {
                    if (threads != null) {
                        for (DownloadThreadTask downloadThread : threads) {
                            if (downloadThread != null) {
                                downloadThread.stopTask();
                            }
                        }
                    }
                    boolean flag = false;
                    if (threads != null) {
                        for (DownloadThreadTask downloadThread : threads) {
                            if ((downloadThread != null) && !downloadThread.isStopped()) {
                                flag = true;
                            }
                        }
                    }
                    if (!flag) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // errorDownload calls stop, so a failed download also has its temp file deleted
                // once the tasks are idle.
                FileUtil.deleteFile(saveFile);
            }
        }).start();
    }

    @Override
    public void run() {
        try {
            File saveParentPath = new File(tmpFolder);
            if (!saveParentPath.exists()) {
                saveParentPath.mkdirs();
            }

            File path = new File(bean.getStorePath());
            if (!path.exists()) {
                path.mkdirs();
            }
            download();
        } catch (Exception e) {
            errorDownload();
            e.printStackTrace();
        }
        // Set whether download succeeded or threw, so the wait loop in stop can move on.
        stop = true;
    }

    /**
     * Tries up to three connections, and the first one that yields a parsable Content-Length ends
     * the loop. A missing header makes parseLong throw, which counts as a failure. After three
     * failures, size stays 0 and the last exception becomes the cause.
     */
    private void setFileSize() throws Exception {
        int failTime = 0;
        Exception ex = null;
        while (failTime < 3) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(bean.getUrl());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(30 * 1000);
                conn.connect();
                size = Long.parseLong(conn.getHeaderField("Content-Length"));
                bean.setFileLength(size);
                break;
            } catch (Exception e) {
                failTime++;
                ex = e;
            } finally {
                Tools.close(conn);
            }
        }
        // Also rejects a server that reports a Content-Length of 0.
        if (size <= 0) {
            throw new Exception("Unkown file size ", ex);
        }
    }

    private void initData() throws Exception {
        setFileSize();
        threads = new DownloadThreadTask[THREADNUM];
        File file = new File(saveFile);
        if (!file.exists()) {
            file.createNewFile();
        }
        if ((data == null) || (data.size() == 0)) {

            // Example with size 1000 and THREADNUM 3: numPerThred is 333, so the ranges are 0–332,
            // 333–665 and 666–999. With THREADNUM 1, the single range is 0 to size-1.
            long numPerThred = size / THREADNUM;
            for (int i = 0; i < threads.length; i++) {
                Filedownlog log = new Filedownlog();
                log.setDownlength(0);
                log.setThreadid(i);
                long startpos, endpos;
                if (i != (threads.length - 1)) {
                    startpos = numPerThred * i;
                    endpos = numPerThred * (i + 1) - 1;
                } else {
                    startpos = numPerThred * i;
                    // This simplifies to size - 1, so the last range also takes the bytes left
                    // over by integer division.
                    endpos = size - (numPerThred * i) + startpos - 1;
                }

                log.setStartpos(startpos);
                log.setEndpos(endpos);
                data.put(i, log);
            }
        }
    }

    private void download() throws Exception {
        // Posted before the size is known. DownloadHandler builds the notification when it
        // receives this message.
        startDownload();// start handler
        initData();
        RandomAccessFile randOut = null;
        try {
            try {
                randOut = new RandomAccessFile(saveFile, "rw");
            } catch (Exception e) {
                throw e;
            }
            // Preallocating the full length lets each task seek to its own range start and write
            // there.
            randOut.setLength(size);
        } finally {
            if (randOut != null) {
                randOut.close();
            }
        }
        // If hasRead already equals size, nothing is fetched and finish renames the file straight
        // away.
        if (hasRead != size) {// start download
            boolean notFinish = true;
            for (int i = 0; i < threads.length; i++) {
                Filedownlog log = data.get(i);
                long downLength = log.getDownlength();
                long block = (log.getEndpos() - log.getStartpos()) + 1;
                // Ranges that are already complete get a null slot, which the polling loop skips.
                if (downLength < block) {
                    threads[i] = new DownloadThreadTask(this, new File(saveFile), log);
                    threads[i].start();
                } else {
                    threads[i] = null;
                }
            }

            // notFinish stays true while any task is neither finished nor stopped. The loop also
            // ends early once stop sets stopping.
            while (notFinish && !stopping) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                notFinish = false;
                for (int i = 0; i < threads.length; i++) {
                    if ((threads[i] != null) && !threads[i].isFinish() && !threads[i].isStopped()) {
                        notFinish = true;
                    }
                }
                updateProcess();// send
            }

            stop = true;
            // Success is judged by the total byte count, not by the task flags. For example, a
            // task that ended early leaves hasRead below size, which leads to errorDownload.
            if (hasRead == size) {
                finish();
            } else {
                errorDownload();// send
            }
        } else {
            finish();
        }
    }

    public void startDownload() {
        downloading = true;
        bean.setDownloadStatus(3);
        handler.obtainMessage(0, this).sendToTarget();
    }

    /**
     * update download process
     */
    public void updateProcess() {
        handler.obtainMessage(1, this).sendToTarget();
    }

    /**
     * Starts the stop sequence (which later deletes the temp file), tells the listener, and posts
     * -1. DownloadHandler turns that -1 into a cancelled notification and an error toast.
     */
    public void errorDownload() {
        stop();
        downloadListener.onError(getBean().getMsgId());
        handler.obtainMessage(-1, this).sendToTarget();
    }

    /**
     * A failed rename of the temp file into storePath/storeName is treated as a download error.
     * Status 4, the flags, onFinish and message 2 only follow a successful rename.
     */
    public void finish() {
        File file = new File(saveFile);
        File targetFile = new File(bean.getStorePath() + File.separator + bean.getStoreName());
        if (!file.renameTo(targetFile)) {
            errorDownload();
            return;
        }
        bean.setDownloadStatus(4);
        finished = true;
        downloading = false;
        downloadListener.onFinish(getBean().getMsgId());
        handler.obtainMessage(2, this).sendToTarget();
    }

    public DownloadObj getBean() {
        return bean;
    }

    public long getFileSize() {
        return size;
    }

    /**
     * synchronized so that increments from several tasks are not lost. The volatile field lets
     * getHasRead see the latest value without taking the lock.
     */
    protected synchronized void append(int size) {
        hasRead += size;
    }

    public long getHasRead() {
        return hasRead;
    }
}
