/*
 * Declares the persistence operations that callers perform on entities passed as plain Objects:
 * saving, removing one entity or a list, and finding by example, by ID or list of IDs, by named
 * query with a parameter map, or by a SearchCriteria that yields a Page. Each method may throw any
 * Exception.
 */
package br.com.jalvalio.jwinter.persistence.service;

import br.com.jalvalio.jwinter.persistence.search.Page;
import br.com.jalvalio.jwinter.persistence.search.SearchCriteria;

import java.util.List;
import java.util.Map;

public interface PersistenceService {
	Object persist(Object entity) throws Exception; 
	
	List<Object> findAll(Object entity) throws Exception;
	
	Object findByExample(Object entity) throws Exception;
	
	List<Object> findAllByExample(Object entity, String sortData) throws Exception;
	
	void remove(Object entity) throws Exception;
	
	void removeList(List<Object> entities) throws Exception;
	
	Page<Object> findAllByExpression(SearchCriteria criteria) throws Exception;

	Object findByID(Object entityClass, Object id) throws Exception;
	
	List<Object> findAllByIDs(Object entityClass, List<Object> ids) throws Exception;
	
	Object findByNamedQuery(String name, Map parameters) throws Exception;
	
	List<Object> findAllByNamedQuery(String name, Map parameters) throws Exception;
}
