/*
 * Plain holder of one holiday occurrence for a holiday code, with its solar and lunar dates and a
 * timestamp.
 */
package com.dalbemex.danke.reminder.model;

public class HolidayTask {
  public int id;
  public int holidayCode;
  public int solarYear;
  public int solarMonth;
  public int solarDay;
  public int lunarYear;
  public int lunarMonth;
  public int lunarDay;
  public boolean lunarIsLeap;
  public boolean isShowInMain;
  public long solarTimeStamp;
  
  /**
   * These display fields default to zero or the empty string.
   */
  public int typeIconId = 0;
  public String currentDay = "";
  public String afterDayName = "";
  public int textColorId = 0;
  public int leftTypeId = 0;
  public int rightDayTextSize = 0;
  public int detailHeight = 0;
}
