package com.dalbemex.dankeassistant.server.json.vo;

import java.io.Serializable;
import java.util.List;

/**
 * One page of results as the app reads it. Page numbers start at 0; an unset count reads 0.
 */
public class PageVO<T> implements Serializable {
	private static final long serialVersionUID = -6773057697043943726L;
	private int pageNum;
	private int pageCount;
	private int resultCount;
	private List<T> datas;

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public void setResultCount(int resultCount) {
		this.resultCount = resultCount;
	}

	public List<T> getDatas() {
		return datas;
	}

	public void setDatas(List<T> datas) {
		this.datas = datas;
	}
}
