/*
 * Carries how a search is ordered and which slice of rows it returns: the sort field and
 * direction, a switch for natural ordering, and a first-row index with a page size. It has
 * accessors only; nothing is checked or derived here.
 */
package br.com.jalvalio.jwinter.persistence.search;

/**
 * Sorting and paging of a search. sortDescending and disableNaturalSort are unboxed by
 * ExpressionBuilder, so they start false.
 */
public class SearchPage {

	private String sortFieldName;
	private Boolean sortDescending = false;
	private Boolean disableNaturalSort = false;
	/**
	 * Counted from zero, so 2 skips two rows and the page starts at the third.
	 */
	private int firstResult;
	private int maxResults;

	public String getSortFieldName(){
		return this.sortFieldName;
	}

	public void setSortFieldName(String sortFieldName){
		this.sortFieldName = sortFieldName;
	}

	public Boolean getSortDescending(){
		return this.sortDescending;
	}

	public void setSortDescending(Boolean sortDescending){
		this.sortDescending = sortDescending;
	}

	public Boolean getDisableNaturalSort(){
		return this.disableNaturalSort;
	}

	public void setDisableNaturalSort(Boolean disableNaturalSort){
		this.disableNaturalSort = disableNaturalSort;
	}

	public int getFirstResult(){
		return this.firstResult;
	}

	public void setFirstResult(int firstResult){
		this.firstResult = firstResult;
	}

	public int getMaxResults(){
		return this.maxResults;
	}

	public void setMaxResults(int maxResults){
		this.maxResults = maxResults;
	}

}
