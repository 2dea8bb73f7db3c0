package com.dalbemex.danke.reminder.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.MKPoiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Place search results of the map screen: name over address, one row per MKPoiInfo. Pages of
 * results are appended with addDataList; setDataList(null) empties the list. Each row carries a
 * tag, which is how the screen tells result rows from its "more" footer.
 */
public class SearchplaceAdapter extends BaseAdapter {

	private Context mContext;
	private List<MKPoiInfo> dataList = new ArrayList<MKPoiInfo>();

	public SearchplaceAdapter(Context context) {
		this.mContext = context;
	}

	public List<MKPoiInfo> getDataList() {
		return dataList;
	}

	public void setDataList(List<MKPoiInfo> list) {
		dataList = new ArrayList<MKPoiInfo>();
		if (list != null) {
			dataList.addAll(list);
		}
		notifyDataSetChanged();
	}

	public void addDataList(List<MKPoiInfo> list) {
		dataList.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			float density = mContext.getResources().getDisplayMetrics().density;
			LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setPadding((int) (14 * density), (int) (8 * density), (int) (14 * density), (int) (8 * density));
			holder = new ViewHolder();
			holder.name = new TextView(mContext);
			holder.name.setTextColor(Color.BLACK);
			holder.name.setTextSize(16);
			holder.address = new TextView(mContext);
			holder.address.setTextColor(Color.GRAY);
			holder.address.setTextSize(13);
			row.addView(holder.name);
			row.addView(holder.address);
			row.setTag(holder);
			convertView = row;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MKPoiInfo info = dataList.get(position);
		holder.name.setText(info.name);
		holder.address.setText(info.address);
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		TextView address;
	}
}
