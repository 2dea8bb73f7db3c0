/*
 * Lists the system reminder rings from RemindRingUtil and marks two of them: the ring equal to
 * selectedRing shows a check image, and the ring equal to selectingRing shows a clickable marker
 * wired to the supplied listener. The setters only change fields, so rows reflect a new choice the
 * next time getView runs.
 */
package com.dalbemex.danke.reminder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.model.RemindRing;
import com.dalbemex.danke.reminder.util.RemindRingUtil;

import java.util.List;

public class SystemRingAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<RemindRing> rings;

	private RemindRing selectedRing;
	private RemindRing selectingRing;

	private View.OnClickListener clickListener;

	public SystemRingAdapter(Context context, RemindRing initRing, View.OnClickListener clickListener) {

		super();
		this.inflater = LayoutInflater.from(context);

		this.rings = RemindRingUtil.getSystemRings(context);
		this.selectedRing = initRing;
		this.clickListener = clickListener;
	}

	@Override
	public int getCount() {
		return rings.size();
	}

	@Override
	public RemindRing getItem(int position) {
		return rings.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids because the ring list is loaded once in the constructor and not
		// changed afterwards.
		return position;
	}

	public void setSelectingRing(RemindRing selectingRing) {
		this.selectingRing = selectingRing;
	}

	public void setSelectedRing(RemindRing selectedRing) {
		this.selectedRing = selectedRing;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.menu_select_list_item, null);
			viewHolder = new ViewHolder();

			viewHolder.title = (TextView) convertView.findViewById(R.id.txt_item_view);
			viewHolder.selecting = (TextView) convertView.findViewById(R.id.item_check_view);
			viewHolder.selected = (ImageView) convertView.findViewById(R.id.item_check_true);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		RemindRing ring = rings.get(position);
		// Listener and tag are reset on every bind because rows are recycled; the tag carries the
		// ring so one shared listener can tell which row was clicked.
		viewHolder.selecting.setOnClickListener(clickListener);
		viewHolder.selecting.setTag(ring);

		viewHolder.title.setText(ring.ringTitle);
		// The selected check wins when a ring is both selected and selecting; matching uses
		// RemindRing.equals.
		if (ring.equals(selectedRing)) {
			viewHolder.selected.setVisibility(View.VISIBLE);
			viewHolder.selecting.setVisibility(View.GONE);
		} else if (ring.equals(selectingRing)) {
			viewHolder.selected.setVisibility(View.GONE);
			viewHolder.selecting.setVisibility(View.VISIBLE);
		} else {
			viewHolder.selected.setVisibility(View.GONE);
			viewHolder.selecting.setVisibility(View.GONE);
		}

		return convertView;
	}

	private class ViewHolder {
		TextView title;
		TextView selecting;
		ImageView selected;
	}
}
