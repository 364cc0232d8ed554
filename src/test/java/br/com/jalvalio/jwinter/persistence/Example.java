/*
 * Runnable demonstration against persistence unit jwinter. It saves three people through the
 * service, searches names containing "ana" with the name sort, and reloads the last saved person
 * by its generated id. The manager is closed before the factory that made it.
 */
package br.com.jalvalio.jwinter.persistence;

import br.com.jalvalio.jwinter.persistence.search.Page;
import br.com.jalvalio.jwinter.persistence.search.SearchCriteria;
import br.com.jalvalio.jwinter.persistence.search.SearchExpression;
import br.com.jalvalio.jwinter.persistence.service.PersistenceService;
import br.com.jalvalio.jwinter.persistence.service.PersistenceServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * The README's example: saves a few people, searches them by name in natural order, finds one by id.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		EntityManagerFactory factory = Persistence.createEntityManagerFactory("jwinter");
		EntityManager entityManager = factory.createEntityManager();
		PersistenceService service = new PersistenceServiceImpl(entityManager);
		Person saved = null;
		for (String name : Arrays.asList("Ana 10", "Bia", "Ana 9")) {
			// persist returns the merged copy, which holds the generated id, so saved ends as the
			// copy of the last name, Ana 9.
			saved = (Person) service.persist(new Person(name, 30, null, null, null, true, Person.Status.ACTIVE_MEMBER, null));
		}
		SearchCriteria criteria = new SearchCriteria();
		// An empty Person supplies only the entity class, so className need not be set.
		criteria.setExample(new Person());
		criteria.setExpressions(new ArrayList<>(Arrays.asList(new SearchExpression().fieldName("name").value("ana"))));
		criteria.setSortFieldName("name");
		Page<Object> page = service.findAllByExpression(criteria);
		System.out.println(new StringBuilder("Search \"ana\" sorted by name: ").append(page.getList()).append(", count ").append(page.getCount()));
		System.out.println(new StringBuilder("findByID(").append(saved.id).append("): ").append(service.findByID(Person.class, saved.id)));
		entityManager.close();
		factory.close();
	}

}
