package br.com.jalvalio.jwinter.persistence.search;

import java.util.List;

/**
 * The rows of one page of a search and the count of all rows that match it.
 */
public class Page<T> {

	private final List<T> list;
	private final long count;

	public Page(List<T> list, long count){
		this.list = list;
		this.count = count;
	}

	public List<T> getList(){
		return this.list;
	}

	public long getCount(){
		return this.count;
	}

}
