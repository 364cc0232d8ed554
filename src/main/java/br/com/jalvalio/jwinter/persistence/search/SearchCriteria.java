/*
 * Holds the inputs of one search: an example object, a list of SearchExpression conditions, a sort
 * string, a fetch mode and a class name, together with whatever it inherits from SearchPage. It is
 * a plain mutable bean with no checks, and each of its own fields stays null until its setter
 * runs.
 */
package br.com.jalvalio.jwinter.persistence.search;

import java.util.List;

public class SearchCriteria extends SearchPage {

	private Object example;
	private List<SearchExpression> expressions;
	private String sortExpression;
	private FetchType fetchType;
	private String className;
	
    public SearchCriteria(){
    }
    
    /**
     * A criteria object may carry ALL, PAGED or, when never set, null, so code that reads
     * getFetchType has to handle all three.
     */
    public static enum FetchType {
        ALL,
        PAGED;
    }
	
    public Object getExample(){
    	return this.example;
    }
    
    public void setExample(Object example){
    	this.example = example;
    }
    
    public List<SearchExpression> getExpressions(){
    	return this.expressions;
    }
    
    public void setExpressions(List<SearchExpression> expressions){
    	this.expressions = expressions;
    }

    public String getSortExpression(){
    	return this.sortExpression;
    }
    
    public void setSortExpression(String sortexpression){
    	this.sortExpression = sortexpression;
    }

    public FetchType getFetchType(){
    	return this.fetchType;
    }
    
    public void setFetchType(FetchType fetchType){
    	this.fetchType = fetchType;
    }

    public String getClassName(){
    	return this.className;
    }
    
    public void setClassName(String className){
    	this.className = className;
    }

}
