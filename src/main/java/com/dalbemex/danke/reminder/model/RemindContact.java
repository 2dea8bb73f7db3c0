/*
 * Holds a contact to remind for a task, with its message content and send count.
 */
package com.dalbemex.danke.reminder.model;

public class RemindContact {
  public long remind_task_id;
  public int remind_contact_id;
  public String remind_contact_name;
  public String remind_contact_phone;
  public String remind_contact_content;
  public long remind_send_count;
}
