package com.dalbemex.danke.reminder.upgrade;

/**
 * Progress of one download thread: the byte range it fetches and how much of it is done.
 */
public class Filedownlog {
    private int threadid;
    private long startpos;
    private long endpos;
    private long downlength;

    public int getThreadid() {
        return threadid;
    }

    public void setThreadid(int threadid) {
        this.threadid = threadid;
    }

    public long getStartpos() {
        return startpos;
    }

    public void setStartpos(long startpos) {
        this.startpos = startpos;
    }

    public long getEndpos() {
        return endpos;
    }

    public void setEndpos(long endpos) {
        this.endpos = endpos;
    }

    public long getDownlength() {
        return downlength;
    }

    public void setDownlength(long downlength) {
        this.downlength = downlength;
    }
}
