/*
 * Single-method contract for lists refreshed with a caller-chosen delayed flag.
 */
package com.dalbemex.danke.reminder.ui.list;

public interface AbstractList {
    void refresh(boolean delayed);
}
