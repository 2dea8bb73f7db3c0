/*
 * Plain holder of a type string, name, code, norms value and plus flag.
 */
package com.dalbemex.danke.reminder.model;

public class XFEntity {
  public String type;
  public int norms;
  public int code;
  public boolean plus;
  public String name;

}
