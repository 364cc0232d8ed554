/*
 * Describes one search condition: a field name, an operation, a value, and options for grouping,
 * alias, ordering, counting, comparison, collection examples and wildcard handling. It is a
 * mutable bean that can be filled through setters, through the full constructor, or by chaining
 * the fluent alias, fieldName, operation and value methods. Through its expressions list a
 * condition can hold child conditions, so instances can form a tree. clone produces a new instance
 * from the fields the full constructor accepts.
 */
package br.com.jalvalio.jwinter.persistence.search;

import java.util.List;

public class SearchExpression implements Cloneable{

	private String  fieldName;
	private String  operation;
	private Object	value;
	private String	conditionalGroup;
	private String	alias;
	private boolean ordered;
	private String	mappedBy;
	private Object	collectionExample;
	private String	collectionExampleName;
	private String  countOperation;
	private String  comparator;
	/**
	 * Child conditions of this expression; only setExpressions assigns this field, since neither
	 * constructor takes it, so it is null until that call.
	 */
	private List<SearchExpression> expressions;
	/**
	 * Like ordered, this flag is false after the no-argument constructor.
	 */
	private boolean disableWildcard;
	
	public SearchExpression(){
	}

	/**
	 * Copies each argument into the field of the same name; every field except the nested
	 * expressions list is set here.
	 */
	public SearchExpression(String fieldName, String operation, Object value, 
							String conditionalGroup, String alias, boolean ordered, 
							String mappedBy, Object collectionExample, String collectionExampleName, 
							String countOperation, String comparator,
							boolean disableWildcard){
		
		this.fieldName = fieldName;
		this.operation = operation;
		this.value = value;
		this.conditionalGroup = conditionalGroup;
		this.alias = alias;
		this.ordered = ordered;
		this.mappedBy = mappedBy;
		this.collectionExample = collectionExample;
		this.collectionExampleName = collectionExampleName;
		this.countOperation = countOperation;
		this.comparator = comparator;
		this.disableWildcard = disableWildcard;
	}

    public String getFieldName(){
    	return this.fieldName;
    }
    
    public void setFieldName(String fieldName){
    	this.fieldName = fieldName;
    }
    
    public String getOperation(){
    	return this.operation;
    }
    
    public void setOperation(String operation){
    	this.operation = operation;
    }
    
    public Object getValue(){
    	return this.value;
    }
    
    public void setValue(Object value){
    	this.value = value;
    }
    
    public String getConditionalGroup(){
    	return this.conditionalGroup;
    }
    
    public void setConditionalGroup(String conditionalGroup){
    	this.conditionalGroup = conditionalGroup;
    }
	
    public String getAlias(){
    	return this.alias;
    }
    
    public void setAlias(String alias){
    	this.alias = alias;
    }

    /**
     * Returns the same flag as isOrdered, so callers can use either accessor name.
     */
    public boolean getOrdered(){
    	return this.ordered;
    }

    public boolean isOrdered(){
    	return this.ordered;
    }
    
    public void setOrdered(boolean ordered){
    	this.ordered = ordered;
    }
    
    public String getMappedBy(){
    	return this.mappedBy;
    }
    
    public void setMappedBy(String mappedby){
    	this.mappedBy = mappedby;
    }
    
    public Object getCollectionExample(){
    	return this.collectionExample;
    }
    
    public void setCollectionExample(Object collectionExample){
    	this.collectionExample = collectionExample;
    }
    
    public String getCollectionExampleName(){
    	return this.collectionExampleName;
    }
    
    public void setCollectionExampleName(String collectionExampleName){
    	this.collectionExampleName = collectionExampleName;
    }
    
    public String getCountOperation(){
    	return this.countOperation;
    }
    
    public void setCountOperation(String countOperation){
    	this.countOperation = countOperation;
    }

    public String getComparator(){
    	return this.comparator;
    }
    
    public void setComparator(String comparator){
    	this.comparator = comparator;
    }

    public List<SearchExpression> getExpressions(){
    	return this.expressions;
    }
    
    public void setExpressions(List<SearchExpression> expressions){
    	this.expressions = expressions;
    }
    
    public boolean isDisableWildcard(){
    	return this.disableWildcard;
    }
    
    public void setDisableWildcard(boolean disableWildcard){
    	this.disableWildcard = disableWildcard;
    }

    /**
     * Fluent setters: each one assigns a single field and returns this same instance, not a copy,
     * so calls chain on one object, e.g. new SearchExpression().fieldName("name").value(v) sets
     * both fields on the object it returns.
     */
    public SearchExpression alias(String alias){
    	this.alias = alias;
    	return this;
    }

    public SearchExpression fieldName(String name){
    	this.fieldName = name;
    	return this;
    }

    public SearchExpression operation(String operation){
    	this.operation = operation;
    	return this;
    }
    
    public SearchExpression value(Object value){
    	this.value = value;
    	return this;
    }
    
    /**
     * Builds the copy with the twelve-argument constructor instead of super.clone, so no
     * CloneNotSupportedException can arise and the return type narrows to SearchExpression.
     * Reference fields such as value and collectionExample are copied as references, so the
     * original and the copy share those objects.
     */
    @Override
	public SearchExpression clone(){
    	return new SearchExpression(
    				this.fieldName,
    				this.operation,
    				this.value,
    				this.conditionalGroup,
    				this.alias,
    				this.ordered,
    				this.mappedBy,
    				this.collectionExample,
    				this.collectionExampleName,
    				this.countOperation,
    				this.comparator,
    				this.disableWildcard
    				);
    }
    
}
