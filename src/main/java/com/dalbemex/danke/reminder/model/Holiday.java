/*
 * Plain holder of holiday data: code, titles, content, month and date, start and end times,
 * version, popup flag and image paths.
 */
package com.dalbemex.danke.reminder.model;

public class Holiday {
  public int id;
  public int code;
  public String content;
  public String title;
  public String serverTitle;
  public int type;
  public int month;
  public int date;
  public Long startTime;
  public Long endTime;
  public int version;
  public boolean isPopup = false;
  public String welcomeImagePath;
  public String imagePath;
}
