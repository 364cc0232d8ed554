/*
 * Exercises PersistenceServiceImpl against persistence unit jwinter. The factory is shared by the
 * class, while each test gets its own EntityManager and service and starts from an empty Person
 * table, so tests don't see each other's rows. Expected lists compare toString values, which are
 * names.
 */
package br.com.jalvalio.jwinter.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import br.com.jalvalio.jwinter.persistence.search.Page;
import br.com.jalvalio.jwinter.persistence.search.SearchCriteria;
import br.com.jalvalio.jwinter.persistence.search.SearchExpression;
import br.com.jalvalio.jwinter.persistence.service.PersistenceService;
import br.com.jalvalio.jwinter.persistence.service.PersistenceServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PersistenceServiceImplTest {

	private static EntityManagerFactory factory;
	private EntityManager entityManager;
	private PersistenceService service;

	@BeforeClass
	public static void createFactory() {
		factory = Persistence.createEntityManagerFactory("jwinter");
	}

	@AfterClass
	public static void closeFactory() {
		factory.close();
	}

	@Before
	public void createService() {
		this.entityManager = factory.createEntityManager();
		this.service = new PersistenceServiceImpl(this.entityManager);
		// The delete runs in its own transaction, committed before the test, so no transaction is
		// active when the service's writes begin theirs.
		this.entityManager.getTransaction().begin();
		this.entityManager.createQuery("delete from Person").executeUpdate();
		this.entityManager.getTransaction().commit();
	}

	@After
	public void close() {
		this.entityManager.close();
	}

	private Person save(String name, Integer age) throws Exception {
		return (Person) this.service.persist(example(name, age));
	}

	private static Person example(String name, Integer age) {
		// Null fields are left out of query by example, so only name and age take part.
		return new Person(name, age, null, null, null, null, null, null);
	}

	private static List<String> names(List<?> rows) {
		return rows.stream().map(Object::toString).collect(Collectors.toList());
	}

	@Test
	public void persistNewThenUpdateDetached() throws Exception {
		Person ana = this.save("Ana", 30);
		assertNotNull(ana.id);
		// Clearing detaches ana, so the second persist must merge a detached copy and update the
		// row rather than insert one. The later clear makes findAll read from the database.
		this.entityManager.clear();
		ana.name = "Ana Maria";
		this.service.persist(ana);
		this.entityManager.clear();
		assertEquals(Arrays.asList("Ana Maria"), names(this.service.findAll(new Person())));
	}

	@Test
	public void findByIdAndByIds() throws Exception {
		Person ana = this.save("Ana", 30);
		Person bia = this.save("Bia", 40);
		this.save("Cris", 40);
		assertEquals("Ana", this.service.findByID(Person.class, ana.id).toString());
		assertNull(this.service.findByID(Person.class, -1L));
		// The in query has no order, so names are sorted before comparing.
		assertEquals(Arrays.asList("Ana", "Bia"), names(this.service.findAllByIDs(Person.class, Arrays.asList(ana.id, bia.id))).stream().sorted().collect(Collectors.toList()));
		assertEquals(0, this.service.findAllByIDs(Person.class, new ArrayList<>()).size());
	}

	@Test
	public void findByExample() throws Exception {
		this.save("Ana", 30);
		this.save("Bia", 40);
		this.save("Cris", 40);
		assertEquals("Ana", this.service.findByExample(example("Ana", null)).toString());
		// No row is both Ana and 40, showing that every non-null field must match.
		assertNull(this.service.findByExample(example("Ana", 40)));
		assertEquals(Arrays.asList("Cris", "Bia"), names(this.service.findAllByExample(example(null, 40), "name desc")));
		// Age desc puts the two aged 40 first, name breaks their tie, and Ana at 30 comes last.
		assertEquals(Arrays.asList("Bia", "Cris", "Ana"), names(this.service.findAllByExample(new Person(), "age desc, name")));
	}

	@Test
	public void removeDetachedThenWriteAfterAFailure() throws Exception {
		Person ana = this.save("Ana", 30);
		Person bia = this.save("Bia", 40);
		Person cris = this.save("Cris", 40);
		this.service.remove(ana);
		// After clear, bia and cris are detached, so removeList has to merge them before removing.
		this.entityManager.clear();
		this.service.removeList(Arrays.asList(bia, cris));
		assertEquals(0, this.service.findAll(new Person()).size());
		try {
			// name is not nullable, so the commit fails. The rollback leaves the manager usable,
			// which the final save checks.
			this.save(null, 50);
			fail("a person without name was saved");
		} catch (RuntimeException expected) {
		}
		try {
			// A String is not an entity, so merging it throws inside the transaction.
			this.service.remove("no entity");
			fail("a text was removed");
		} catch (RuntimeException expected) {
		}
		this.save("Dani", 50);
		assertEquals(Arrays.asList("Dani"), names(this.service.findAll(new Person())));
	}

	@Test
	public void namedQueries() throws Exception {
		this.save("Ana", 30);
		assertEquals("Ana", this.service.findByNamedQuery("Person.byName", Collections.singletonMap("name", "Ana")).toString());
		// No match gives null rather than NoResultException.
		assertNull(this.service.findByNamedQuery("Person.byName", Collections.singletonMap("name", "Nobody")));
		assertEquals(1, this.service.findAllByNamedQuery("Person.byName", Collections.singletonMap("name", "Ana")).size());
	}

	@Test
	public void findAllByExpressionAllAndPaged() throws Exception {
		for (String name : Arrays.asList("Ana 1", "Ana 2", "Ana 3", "Ana 4", "Ana 10", "Bia")) {
			this.save(name, 30);
		}
		SearchCriteria criteria = new SearchCriteria();
		criteria.setClassName(Person.class.getName());
		criteria.setExpressions(new ArrayList<>(Arrays.asList(new SearchExpression().fieldName("name").value("ana"))));
		criteria.setSortFieldName("name");
		Page<Object> all = this.service.findAllByExpression(criteria);
		// Natural sort puts Ana 10 after Ana 4; Bia doesn't contain ana.
		assertEquals(Arrays.asList("Ana 1", "Ana 2", "Ana 3", "Ana 4", "Ana 10"), names(all.getList()));
		assertEquals(5, all.getCount());
		criteria.setFetchType(SearchCriteria.FetchType.PAGED);
		criteria.setFirstResult(2);
		criteria.setMaxResults(2);
		// First 2 and max 2 skip Ana 1 and Ana 2, while the count still covers all five matches.
		Page<Object> page = this.service.findAllByExpression(criteria);
		assertEquals(Arrays.asList("Ana 3", "Ana 4"), names(page.getList()));
		assertEquals(5, page.getCount());
	}

}
