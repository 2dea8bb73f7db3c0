package com.dalbemex.danke.reminder.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;

/**
 * Lists fixed texts, one row each, and shows the row at currentSelected in blue and the others in
 * gray, like TaskPreAdapter. The row layout and the id of its TextView are the dialog's, since
 * some dialogs read the clicked row's text by that id.
 */
public class SingleChoiceAdapter extends BaseAdapter {

	private String[] items;
	private int currentSelected;
	private int layoutId;
	private int textId;
	private Context mContext;
	private LayoutInflater inflater;

	public SingleChoiceAdapter(Context mContext, String[] items, int layoutId, int textId, int currentSelected) {
		this.mContext = mContext;
		this.items = items;
		this.layoutId = layoutId;
		this.textId = textId;
		this.currentSelected = currentSelected;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public String getItemValue(int position) {
		return items[position];
	}

	public void setCurrentSelected(int currentSelected) {
		this.currentSelected = currentSelected;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);
		}
		TextView textView = (TextView) convertView.findViewById(textId);
		textView.setText(items[position]);
		if (position == currentSelected) {
			textView.setTextColor(mContext.getResources().getColor(R.color.blue));
		} else {
			textView.setTextColor(mContext.getResources().getColor(R.color.grayColor));
		}
		return convertView;
	}
}
