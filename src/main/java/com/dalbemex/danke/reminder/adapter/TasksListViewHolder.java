/*
 * Holds direct references to every view in one task list row, together with the entity id
 * inherited from AbstractViewHolder. TaskAdapterBase reads the id from it to tag buttons and to
 * pass a task id to the screens it opens. The same holder is reused when rows are recycled, so the
 * binders reset the visibility and backgrounds they depend on.
 */
package com.dalbemex.danke.reminder.adapter;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalbemex.danke.reminder.ui.CustomLinearLayout;
import com.dalbemex.danke.reminder.ui.ViewAnimatorExt;

public class TasksListViewHolder extends AbstractViewHolder {

	// 标题输入框
	public EditText editTitle;
	/**
	 * Text field shown with the reject tools in the row.
	 */
	public EditText edit_item_show_back_rejtxt;
	// 主界面板块
	public View layoutTaskTheme;
	/**
	 * Its height is set from titleHeight by TaskAdapterBase, which also shows it in place of
	 * editTitle.
	 */
	public TextView task_subject;
	public TextView text_also, text_also_day, text_also_day_num;
	// 之前是到操作界面设置的地点
	public TextView img_placle_icon;
	// 更新图片点击
	public ImageView img_item_show_pic;
	// 同步，重试按钮
	public TextView clickDownload;
	// 下载显示页面
	public View layout_item_bg;
	public TextView text_downloading;

	// 操作按钮
	public View layout_item_show_back_operator;
	public View rlayout_item_show_back_tools, rlayout_item_back_rej_tools;
	/**
	 * Toolbar buttons that TaskAdapterBase binds; each is tagged with entityId and opens the
	 * matching editing screen.
	 */
	public TextView setSubject, setPlace, setAlarm, setNotes, setInvite;
	public View txt_item_show_accept, txt_item_show_reject;
	public ImageView img_item_show_back_line;
	/**
	 * The note shortcut is hidden with img_item_show_back_line when the task has no notes.
	 */
	public TextView img_item_show_back_note, img_item_show_back_people;

	// 快捷按钮
	public View layout_item_show_content;

	// 提示按钮
	public View layout_place_back_view;
	public TextView txt_item_show_placle, txt_item_show_time;
	// 未处理设置
	public TextView txt_item_des;
	public TextView txt_item_untreated_msg, txt_item_untreated_sure,
			txt_item_untreated_deny;

	// 时间内容
	public View layout_content_time;
	public TextView typetext;
	public TextView type;

	public View s0;
	public View s1;
	public View s3;
	public View spacerView, spacerViewTwo, spacerViewThree;

	public View remind_address_view;
	public View remind_parti_view;
	public View remind_note_view;
	public View remind_img_view;
	public View remind_time_view;

	public View img_item_show_back_send_rej;
	public View img_item_new;
	public LinearLayout linear_item_show_message_content;

	public ProgressBar progressBarDownload;
	public View progressLayout;
	public TextView progressText;

	public CustomLinearLayout notes_view;
	public LinearLayout quickEditLayout;
	public ViewAnimatorExt actionSwitcher;
	public ImageView taskEdit;
	public ImageView execBtn;
	public ImageButton deleteBtn;

    //生日 标记
    public TextView birth_description;
	public ImageView img_type;
	public ImageView strikethrough;
      //左滑菜单
    public LinearLayout layout_creator_tool;

    //分割线
    public View img_set_place_line;
    public View img_set_note_line;
    public View img_set_invite_line;
    public View img_set_img_line;
    //提示
    public ImageView setSubject_check;
	public ImageView setPlace_check;
	public ImageView setAlarm_check;
	public ImageView setNotes_check;
	public ImageView setInvite_check;
}
