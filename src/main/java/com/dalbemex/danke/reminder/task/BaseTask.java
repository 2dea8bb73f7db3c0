package com.dalbemex.danke.reminder.task;

import android.content.Context;

/**
 * This is the base class of task, all task should extends this class.
 * 
 */
public abstract class BaseTask {

    /**
     * Null until setContext is called, so subclasses must set it before use.
     */
    protected Context context;

    public void setContext(Context context) {
        this.context = context;
    }

}
