/*
 * Plain holder of date and time parts with four isEvery flags for day, week, month and year.
 */
package com.dalbemex.danke.reminder.model;

public class XFDate {
  public int year;
  public int month;
  public int day;
  public int hour;
  public int minute;
  public int second;
  public boolean isEveryDay;
  public boolean isEveryWeek;
  public boolean isEveryMonth;
  public boolean isEveryYear;
}
