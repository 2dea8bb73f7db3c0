/*
 * Holds a task id with its start and due times.
 */
package com.dalbemex.danke.reminder.model;

public class TaskPutOff {
  public long taskId;
  public long taskStartTime;
  public long taskDueTime;

}
