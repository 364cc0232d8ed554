/*
 * Serves every call from the one EntityManager the caller passes in. Writes go through
 * executeInTransaction, which begins, commits and rolls back whatever is still active. Reads use
 * JPQL strings built from the class's simple name with the alias p, EclipseLink query-by-example
 * queries, named queries, or ExpressionBuilder queries on that same manager. Since a write begins
 * a new transaction, none may already be active on the manager when it is called.
 */
package br.com.jalvalio.jwinter.persistence.service;

import br.com.jalvalio.jwinter.persistence.builder.ExpressionBuilder;
import br.com.jalvalio.jwinter.persistence.search.Page;
import br.com.jalvalio.jwinter.persistence.search.SearchCriteria;
import br.com.jalvalio.novelty2.commons.utility.ObjectUtil;
import br.com.jalvalio.novelty2.commons.utility.TextUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.eclipse.persistence.jpa.JpaHelper;
import org.eclipse.persistence.queries.ReadAllQuery;

/**
 * PersistenceService over the caller's EntityManager. Each write runs in a transaction of its own.
 */
public class PersistenceServiceImpl implements PersistenceService {

	private final EntityManager entityManager;

	public PersistenceServiceImpl(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Override
	public Object persist(Object entity) throws Exception {
		// Merge inserts a new entity or copies a detached one onto its managed row. The managed
		// copy is returned, not the argument, and after commit it carries any generated id.
		return this.executeInTransaction(() -> this.entityManager.merge(entity));
	}

	@Override
	public List<Object> findAll(Object entity) throws Exception {
		// Only the argument's class is used; its field values play no part.
		return this.entityManager.createQuery(this.selectFrom(entity.getClass())).getResultList();
	}

	@Override
	public Object findByExample(Object entity) throws Exception {
		// No ordering is given, so which of several matches comes back is up to the database.
		List<Object> result = this.createExampleQuery(entity, null).setMaxResults(1).getResultList();
		return result.isEmpty() ? null : result.get(0);
	}

	@Override
	public List<Object> findAllByExample(Object entity, String sortData) throws Exception {
		return this.createExampleQuery(entity, sortData).getResultList();
	}

	@Override
	public void remove(Object entity) throws Exception {
		this.removeList(Collections.singletonList(entity));
	}

	@Override
	public void removeList(List<Object> entities) throws Exception {
		this.executeInTransaction(() -> {
			// remove needs a managed instance, so a detached one is merged first. All entities
			// share one transaction, so a failure on any rolls back the removals before it.
			entities.forEach(entity -> this.entityManager.remove(this.entityManager.contains(entity) ? entity : this.entityManager.merge(entity)));
			return null;
		});
	}

	@Override
	public Page<Object> findAllByExpression(SearchCriteria criteria) throws Exception {
		// This must come first, because both the builder and the count query take the entity class
		// from the example.
		if (Objects.isNull(criteria.getExample())) {
			criteria.setExample(Class.forName(criteria.getClassName()).getDeclaredConstructor().newInstance());
		}
		ExpressionBuilder expressionBuilder = new ExpressionBuilder();
		Query query = expressionBuilder.build(this.entityManager, criteria);
		if (SearchCriteria.FetchType.PAGED == criteria.getFetchType()) {
			query.setFirstResult(criteria.getFirstResult()).setMaxResults(criteria.getMaxResults());
			// The count query reuses the where clause under the same alias p and gets the same
			// parameters bound, so the count is the total of matches, not the page size. Five
			// matches with first 2 and max 2 give two rows and a count of 5.
			Query countQuery = this.entityManager.createQuery(new StringBuilder("select count(p) from ")
				.append(criteria.getExample().getClass().getSimpleName())
				.append(" p ")
				.append(expressionBuilder.buildWhere(criteria.getExpressions(), "p", true))
				.toString()
			);
			return new Page<>(query.getResultList(), (Long) expressionBuilder.setParameters(countQuery, criteria).getSingleResult());
		}
		List<Object> list = query.getResultList();
		return new Page<>(list, list.size());
	}

	@Override
	public Object findByID(Object entityClass, Object id) throws Exception {
		return this.entityManager.find((Class<?>) entityClass, id);
	}

	@Override
	public List<Object> findAllByIDs(Object entityClass, List<Object> ids) throws Exception {
		// A null or empty id list returns an empty list without building an in clause.
		if (ObjectUtil.isEmpty(ids)) {
			return new LinkedList<>();
		}
		return this.entityManager.createQuery(new StringBuilder(this.selectFrom((Class<?>) entityClass)).append(" where p.id in :ids").toString())
			.setParameter("ids", ids)
			.getResultList();
	}

	@Override
	public Object findByNamedQuery(String name, Map parameters) throws Exception {
		try {
			// Only the no-row case maps to null; more than one row still throws from
			// getSingleResult.
			return this.createNamedQuery(name, parameters).getSingleResult();
		} catch (NoResultException e) {
			return null;
		}
	}

	@Override
	public List<Object> findAllByNamedQuery(String name, Map parameters) throws Exception {
		return this.createNamedQuery(name, parameters).getResultList();
	}

	protected String selectFrom(Class<?> entityClass) {
		return new StringBuilder("select p from ").append(entityClass.getSimpleName()).append(" p").toString();
	}

	protected Query createNamedQuery(String name, Map<?, ?> parameters) {
		Query query = this.entityManager.createNamedQuery(name);
		parameters.forEach((key, value) -> query.setParameter(key.toString(), value));
		return query;
	}

	/**
	 * Query by example: the entity's non-null fields must match. sortData is "field [desc], ...".
	 */
	protected Query createExampleQuery(Object entity, String sortData) {
		ReadAllQuery query = new ReadAllQuery(entity.getClass());
		query.setExampleObject(entity);
		if (!TextUtil.isEmpty(sortData)) {
			// For "age desc, name" the pieces are "age desc" and "name": the first sorts
			// descending, the second ascending. Any second word other than desc, or none, means
			// ascending.
			for (String sort : sortData.split(",")) {
				String[] parts = sort.trim().split("\\s+");
				if ((parts.length > 1) && "desc".equalsIgnoreCase(parts[1])) {
					query.addDescendingOrdering(parts[0]);
				} else {
					query.addAscendingOrdering(parts[0]);
				}
			}
		}
		return JpaHelper.createQuery(query, this.entityManager);
	}

	protected <T> T executeInTransaction(Supplier<T> work) {
		EntityTransaction transaction = this.entityManager.getTransaction();
		transaction.begin();
		try {
			T result = work.get();
			transaction.commit();
			return result;
		} finally {
			// Reached after a failed commit or an exception from the work. Rolling back leaves no
			// transaction active, so the next write can begin again.
			if (transaction.isActive()) {
				transaction.rollback();
			}
		}
	}

}
