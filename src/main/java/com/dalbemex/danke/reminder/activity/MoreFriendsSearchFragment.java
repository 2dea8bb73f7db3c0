/*
 * Searches remote users by account through a paged JSON service and lists the results, loading
 * further pages as the list is scrolled to its end. A click on the search button strips whitespace
 * from the query. It then checks the network, resets the list and requests page 0 on a background
 * task. onScroll requests the next page while currentPage, totalPageCount and isLoadingfinsh allow
 * it. historySearch both suppresses repeats of the last query and marks which query's results may
 * still be applied.
 */
package com.dalbemex.danke.reminder.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.adapter.MoreFriendSearchDialogAdapter;
import com.dalbemex.danke.reminder.dialog.LoadingDialog;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.util.ConnectionTools;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;
import com.dalbemex.dankeassistant.server.json.vo.PageVO;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoreFriendsSearchFragment extends Fragment implements
		OnClickListener, OnScrollListener {

	private Context mContext;
	private LoadingDialog dialog;
	private EditText edit_contact_search_editorinfo;
	private IDaJsonService jsonService;
	private ListView friend_list;
	private LinearLayout layout_view;
	private View loadingView;
	private PageVO<ClientVO> pageVO = new PageVO<ClientVO>();
	private List<ClientVO> friendInfoList = new ArrayList<ClientVO>();
	private TextView no_list;
	private int currentPage = 0;
	private int visibleItem;
	private int totalPageCount = 0;
	MoreFriendSearchDialogAdapter adapter;
	private String currentSearch = "";
	private String historySearch = "";
	/**
	 * False while a page request is in flight; onScroll starts no further page until it is true
	 * again.
	 */
	private boolean isLoadingfinsh = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.more_friend_search_fragment_layout,
				null);
		loadingView = inflater.inflate(R.layout.more_friend_loading_layout,
				null);
		mContext = this.getActivity();
		initParams();
		initUI(v);
		adapter = new MoreFriendSearchDialogAdapter(mContext);
		return v;
	}

	public void showSoftInput() {
		if (edit_contact_search_editorinfo != null) {
			edit_contact_search_editorinfo.requestFocus();
			InputMethodManager imm = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(edit_contact_search_editorinfo,
					0);
		}
	}
	
	public void hideSoftInput() {
		if(edit_contact_search_editorinfo != null) {
	        InputMethodManager inputManager =(InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);         
	        inputManager.hideSoftInputFromWindow(edit_contact_search_editorinfo.getWindowToken(), 0);  
		}
	}
	
	@Override
	public void onDestroyView() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if(adapter != null) {
			adapter.destroy();
		}
		super.onDestroyView();
	}

	private void initUI(View v) {
		layout_view = (LinearLayout) v
				.findViewById(R.id.layout_contact_search_info);
		edit_contact_search_editorinfo = (EditText) v
				.findViewById(R.id.edit_contact_search_editorinfo);
		ImageView img_icon_friend_add = (ImageView) v
				.findViewById(R.id.img_icon_friend_add);
		img_icon_friend_add.setOnClickListener(this);
		friend_list = (ListView) v.findViewById(R.id.friend_list);
		no_list = (TextView) v.findViewById(R.id.no_list);
		no_list.setVisibility(View.GONE);
		friend_list.setVisibility(View.VISIBLE);
		friend_list.setOnScrollListener(this);

		getActivity()
				.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
								| WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int) (Setting.getScreenHeight(mContext) * 0.9));
		layout.gravity = Gravity.CENTER_VERTICAL;
		layout_view.setLayoutParams(layout);
	}

	private void initParams() {
		jsonService = new DaJsonServiceImpl();
	}

	public String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			// The alternation removes every whitespace run, so " ab c\n" becomes "abc"; null input
			// gives an empty string.
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	private void showNoListInfo(int contentId) {
		no_list.setText(contentId);
		no_list.setVisibility(View.VISIBLE);
		friend_list.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_icon_friend_add:
			if(adapter!=null){
				InputMethodManager inputManager = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(
						edit_contact_search_editorinfo.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				
				// The analytics event is logged on each click, before the query is checked.
				FlurryUtil.onEvent(mContext, "PersonalInfo_ClickSearchFriendBtn", null);
				
				String account = edit_contact_search_editorinfo.getText()
						.toString();
				currentSearch = replaceBlank(account);

				if (StringUtil.isNotNullOrEmpty(currentSearch)) {
					if (ConnectionTools.isNetworkAvailable(mContext)) {
						// Repeating the last query sends no request. historySearch changes after
						// a new search has been started and is cleared when a search fails.
						if (!historySearch.equals(currentSearch)) {
							dialog = new LoadingDialog(mContext);
							dialog.showDialog(8);
							initList();
							// The task's result is posted back to the UI thread after this click
							// handler returns, so historySearch already holds this query when
							// onPostExecute compares against it.
							getFriendList(currentPage, currentSearch);
							historySearch = currentSearch;
						}
					} else {
						showNoListInfo(R.string.net_error_tips_text);
					}
				} else {
					// An empty query, after whitespace is removed, only shakes the search box and
					// sends nothing.
					Animation shake = AnimationUtils.loadAnimation(mContext,
							R.anim.shake);
					edit_contact_search_editorinfo.startAnimation(shake);
				}
				
			}
			break;
		}
	}

	/**
	 * Each call starts one background request for the given page and query; results are applied on
	 * the UI thread in onPostExecute.
	 */
	private void getFriendList(final int page, final String content) {
		isLoadingfinsh = false;
		new AsyncTask<Void, Void, PageVO<ClientVO>>() {

			@Override
			protected PageVO<ClientVO> doInBackground(Void... params) {
				return jsonService.searchClient(content, page);
			}

			@Override
			protected void onPostExecute(PageVO<ClientVO> client) {
				// A result for any query other than the latest one is dropped, so a slow earlier
				// search cannot overwrite newer results.
				if (!content.equals(historySearch)) {
					return;
				}
				pageVO = client;
				if (client != null) {
					friendInfoList = pageVO.getDatas();
					if (friendInfoList != null && friendInfoList.size() > 0) {
						initShowListInfo();

						adapter.setList(friendInfoList);

						// Pages are zero-based: with a pageCount of 3, page 0 adds the loading
						// footer, page 1 keeps it visible and page 2 removes it.
						currentPage = client.getPageNum();
						totalPageCount = client.getPageCount();

						if (currentPage == totalPageCount - 1) {
							friend_list.removeFooterView(loadingView);
							loadingView.setVisibility(View.GONE);
						} else {
							if (currentPage == 0) {
								friend_list.addFooterView(loadingView);
							}
							loadingView.setVisibility(View.VISIBLE);
						}

						friend_list.setAdapter(adapter);
						// visibleItem holds the item count recorded by the last onScroll, so the
						// list is positioned near where the user was before the adapter was reset.
						friend_list.setSelection(visibleItem);
					} else {
						// An empty page and a null response both show the server error and clear
						// historySearch, so the same query can be retried.
						showNoListInfo(R.string.server_error_tips_text);
						historySearch = "";
					}
				} else {
					showNoListInfo(R.string.server_error_tips_text);
					historySearch = "";
				}
				// Set on every outcome for the current search, so a failed page does not block
				// later loads from onScroll. A stale result has returned above without it.
				isLoadingfinsh = true;
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			}
		}.execute();
	}

	/**
	 * Resets paging and clears the footer and rows before page 0 of a new query is requested.
	 */
	private void initList() {
		currentPage = 0;
		friend_list.removeFooterView(loadingView);
		loadingView.setVisibility(View.GONE);
		adapter.setList(null);
		friend_list.setAdapter(adapter);
	}

	private void initShowListInfo() {
		no_list.setVisibility(View.GONE);
		friend_list.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// A load needs the last row on screen, the list scrolled past its first four rows, more
		// pages left and no request in flight; e.g. first 8, visible 7 and total 15 meets the
		// first condition.
		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& firstVisibleItem > 3 && (currentPage < totalPageCount - 1)
				&& isLoadingfinsh) {
			currentPage = currentPage + 1;
			getFriendList(currentPage, currentSearch);
		}
		this.visibleItem = totalItemCount;
	}
}
