package com.dalbemex.danke.reminder.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalbemex.danke.reminder.adapter.SystemRingAdapter;
import com.dalbemex.danke.reminder.model.RemindRing;

/**
 * System-ring page of RingSelectActivity, beside CustomRingFragment. Tapping a ring previews it
 * and shows its "use" button; the button makes it the chosen ring.
 */
public class SystemRingFragment extends Fragment {
	private RingSelectActivity activity;
	private RemindRing selectRing;
	public SystemRingAdapter adapter;

	public SystemRingFragment() {
	}

	public SystemRingFragment(RingSelectActivity activity, RemindRing selectRing) {
		this.activity = activity;
		this.selectRing = selectRing;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (activity == null) {
			activity = (RingSelectActivity) getActivity();
		}
		ListView listView = new ListView(activity);
		adapter = new SystemRingAdapter(activity, selectRing, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag() instanceof RemindRing) {
					activity.onRingChecked((RemindRing) v.getTag(), true);
				}
			}
		});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RemindRing rr = adapter.getItem(position);
				activity.onItemClick(rr);
				adapter.setSelectingRing(rr);
				adapter.notifyDataSetChanged();
			}
		});
		return listView;
	}

	public void refreshAdapter(RemindRing ring) {
		if (adapter != null) {
			adapter.setSelectedRing(ring);
			adapter.notifyDataSetChanged();
		}
	}

	public void clearSelectRing() {
		if (adapter != null) {
			adapter.setSelectingRing(null);
			adapter.setSelectedRing(null);
			adapter.notifyDataSetChanged();
		}
	}
}
