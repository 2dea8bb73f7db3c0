/*
 * Pairs a display title with a checked flag, both set in the constructor.
 */
package com.dalbemex.danke.reminder.model;

public class WeekObj{
    public boolean checked;
    public String title;
    public WeekObj(String title, boolean checked){
        this.title = title;
        this.checked = checked;
    }
}
