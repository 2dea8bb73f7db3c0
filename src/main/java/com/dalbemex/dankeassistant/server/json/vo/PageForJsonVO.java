package com.dalbemex.dankeassistant.server.json.vo;

import java.io.Serializable;
import java.util.List;

/**
 * One page of results as the JSON answer carries it, counts as Strings.
 */
public class PageForJsonVO<T> implements Serializable {
	private static final long serialVersionUID = -7456995648990718245L;
	private String pageNum;
	private String pageCount;
	private String resultCount;
	private List<T> datas;

	public String getPageNum() {
		return pageNum;
	}

	public String getPageCount() {
		return pageCount;
	}

	public String getResultCount() {
		return resultCount;
	}

	public List<T> getDatas() {
		return datas;
	}
}
