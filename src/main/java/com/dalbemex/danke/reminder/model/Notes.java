/*
 * Plain holder of a note attached to a task by taskId.
 */
package com.dalbemex.danke.reminder.model;

public class Notes {
  public long id;
  public long taskId;
  public String title;
  public int status;
  public Long createTime;
}
