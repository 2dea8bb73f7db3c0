/*
 * Plain holder of one SMS: body, phone number, name, type and date.
 */
package com.dalbemex.danke.reminder.model;

public class SmsInfo {
  public String smsbody;
  public String phoneNumber;
  public String name;
  public int type;
  public long date;
}
