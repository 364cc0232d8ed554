/*
 * Checks how ExpressionBuilder turns SearchExpressions into queries over five people saved once
 * for the whole class; no test writes, so they all share those rows. John's manager is Ana 10 and
 * hers is Ana 9. Most checks go through found, which compares sorted names so only membership
 * counts. names keeps query order and lets a test choose whether inner joins become left joins.
 */
package br.com.jalvalio.jwinter.persistence.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.jalvalio.jwinter.persistence.Person;
import br.com.jalvalio.jwinter.persistence.Person.Status;
import br.com.jalvalio.jwinter.persistence.search.SearchCriteria;
import br.com.jalvalio.jwinter.persistence.search.SearchExpression;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.eclipse.persistence.jpa.JpaQuery;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExpressionBuilderTest {

	private static EntityManagerFactory factory;
	private static EntityManager entityManager;

	@BeforeClass
	public static void createRows() throws Exception {
		factory = Persistence.createEntityManagerFactory("jwinter");
		entityManager = factory.createEntityManager();
		entityManager.getTransaction().begin();
		Person ana9 = new Person("Ana 9", 60, 4000L, new BigDecimal("100"), date("1960-01-01 08:00"), null, Status.ACTIVE_MEMBER, null);
		Person ana10 = new Person("Ana 10", 50, 3000L, new BigDecimal("9000"), date("1970-01-01 08:00"), true, Status.BLOCKED, ana9);
		for (Person person : Arrays.asList(ana9, ana10,
				new Person("John", 30, 1000L, new BigDecimal("1234.56"), date("1990-05-10 14:30"), true, Status.ACTIVE_MEMBER, ana10),
				new Person("Joan", 25, 2000L, new BigDecimal("500"), date("1990-05-11 00:00"), false, Status.INACTIVE_MEMBER, null),
				new Person("Álvaro", 40, 5000L, new BigDecimal("2000"), date("1980-01-01 08:00"), false, Status.BLOCKED, null))) {
			entityManager.persist(person);
		}
		entityManager.getTransaction().commit();
	}

	@AfterClass
	public static void close() {
		entityManager.close();
		factory.close();
	}

	private static Date date(String text) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
	}

	private static SearchExpression expression(String fieldName, Object value) {
		return new SearchExpression().fieldName(fieldName).value(value);
	}

	private static SearchExpression expression(String fieldName, String comparator, Object value) {
		SearchExpression expression = expression(fieldName, value);
		expression.setComparator(comparator);
		return expression;
	}

	private static SearchCriteria criteria(SearchExpression... expressions) {
		SearchCriteria criteria = new SearchCriteria();
		criteria.setExample(new Person());
		criteria.setExpressions(new ArrayList<>(Arrays.asList(expressions)));
		return criteria;
	}

	private static List<String> names(SearchCriteria criteria, boolean innersToLeft) throws Exception {
		List<?> rows = new ExpressionBuilder().build(entityManager, criteria, innersToLeft).getResultList();
		return rows.stream().map(Object::toString).collect(Collectors.toList());
	}

	/**
	 * Plain String order puts "Ana 10" before "Ana 9", and "Álvaro" last since Á sorts after every
	 * ASCII letter.
	 */
	private static List<String> found(SearchExpression... expressions) throws Exception {
		return names(criteria(expressions), false).stream().sorted().collect(Collectors.toList());
	}

	@Test
	public void textContainsWildcardsAndLists() throws Exception {
		assertEquals(Arrays.asList("Ana 10", "Ana 9"), found(expression("name", "aNa")));
		assertEquals(Arrays.asList("Joan", "John"), found(expression("name", "jo*n")));
		// With a wildcard the whole name must fit the pattern: "*an" takes Joan but not Ana 9.
		// Plain "aNa" above matched inside names, ignoring case.
		assertEquals(Arrays.asList("Joan"), found(expression("name", "*an")));
		assertEquals(5, found(expression("name", "*")).size());
		SearchExpression literal = expression("name", "jo*n");
		literal.setDisableWildcard(true);
		assertEquals(Arrays.asList(), found(literal));
		// A list value matches any of its items, ignoring case.
		assertEquals(Arrays.asList("Joan", "John"), found(expression("name", Arrays.asList("john", "JOAN"))));
	}

	@Test
	public void numbers() throws Exception {
		// Number text uses dot for thousands and comma for decimals: "2.000" is 2000 and
		// "1.234,56" is 1234.56.
		assertEquals(Arrays.asList("Joan"), found(expression("code", "2.000")));
		assertEquals(Arrays.asList("Ana 10", "Ana 9"), found(expression("age", ">", "40")));
		assertEquals(Arrays.asList("John"), found(expression("salary", "1.234,56")));
		// Only John, aged 30, is left out.
		assertEquals(Arrays.asList("Ana 10", "Ana 9", "Joan", "Álvaro"), found(expression("age", "!=", "30")));
		assertEquals(Arrays.asList("Ana 10", "John"), found(expression("code", Arrays.asList("1000", "3000"))));
	}

	@Test
	public void datesCoverTheWholeDay() throws Exception {
		// A date covers its whole day, so 1990-05-10 matches John, born at 14:30. The same day
		// also parses from 10/05/1990, and 11051990 gives Joan's day.
		assertEquals(Arrays.asList("John"), found(expression("birth", "1990-05-10")));
		assertEquals(Arrays.asList("John"), found(expression("birth", "10/05/1990")));
		assertEquals(Arrays.asList("Joan"), found(expression("birth", "11051990")));
		// < compares with the start of the day, so Joan, born at 00:00 on the 11th, is not before
		// it.
		assertEquals(Arrays.asList("Ana 10", "Ana 9", "John", "Álvaro"), found(expression("birth", "<", "1990-05-11")));
		// Month 13 does not parse, so the expression is dropped and all five come back.
		assertEquals(5, found(expression("birth", "2024-13-45")).size());
	}

	@Test
	public void booleansAndEnums() throws Exception {
		// sim means true and não false; Ana 9, whose flag is null, matches neither.
		assertEquals(Arrays.asList("Ana 10", "John"), found(expression("active", "sim")));
		assertEquals(Arrays.asList("Joan", "Álvaro"), found(expression("active", "não")));
		assertEquals(Arrays.asList("Ana 10", "Álvaro"), found(expression("status", "BLOCKED")));
		assertEquals(Arrays.asList("Ana 10", "Álvaro"), found(expression("status", "blocked")));
		// Enum text matches constant names ignoring case and in part: "member" takes ACTIVE_MEMBER
		// and INACTIVE_MEMBER.
		assertEquals(Arrays.asList("Ana 9", "Joan", "John"), found(expression("status", "member")));
	}

	@Test
	public void conditionalGroups() throws Exception {
		SearchExpression john = expression("name", "john");
		SearchExpression blocked = expression("status", "blocked");
		SearchExpression active = expression("active", "sim");
		john.setConditionalGroup("name");
		blocked.setConditionalGroup("name");
		active.setConditionalGroup("active");
		// Expressions sharing a group are ORed and the groups ANDed. (john or blocked) and active
		// gives John and Ana 10, while Álvaro is blocked but not active.
		assertEquals(Arrays.asList("Ana 10", "John"), found(john, blocked, active));
		// John qualifies through his manager's manager, Ana 9. Inner joins drop Joan, who has no
		// manager, though her name matches.
		assertEquals(Arrays.asList("John"), found(expression("name", "joan"), expression("manager.manager.name", "ana 9")));
		// With inner joins turned into left joins, Joan comes back.
		List<String> left = names(criteria(expression("name", "joan"), expression("manager.manager.name", "ana 9")), true);
		assertEquals(Arrays.asList("Joan", "John"), left.stream().sorted().collect(Collectors.toList()));
		String jpql = new ExpressionBuilder().build(entityManager, criteria(expression("manager.manager.name", "ana")), true).unwrap(JpaQuery.class).getDatabaseQuery().getJPQLString();
		// The join to p.manager must be declared before the nested join that uses its alias; the
		// JPQL is the failure message.
		assertTrue(jpql, jpql.indexOf("p.manager itl_1 ") < jpql.indexOf("itl_1.manager itl_1_1"));
	}

	@Test
	public void collectionCount() throws Exception {
		SearchExpression hasJohn = expression("name", "john");
		hasJohn.setMappedBy("manager");
		hasJohn.setCollectionExample(new Person());
		hasJohn.setCountOperation(">");
		// Finds people whose team, those they manage, contains a John: only Ana 10.
		assertEquals(Arrays.asList("Ana 10"), found(hasJohn));
		SearchExpression noJohn = hasJohn.clone().value("john");
		noJohn.setCountOperation("=");
		// With = the result is everyone else, the four with no John in their team.
		assertEquals(Arrays.asList("Ana 9", "Joan", "John", "Álvaro"), found(noJohn));
	}

	@Test
	public void sorting() throws Exception {
		SearchCriteria natural = criteria();
		natural.setSortFieldName("name");
		// Natural order puts Álvaro first and Ana 9 before Ana 10, unlike plain String order.
		assertEquals(Arrays.asList("Álvaro", "Ana 9", "Ana 10", "Joan", "John"), names(natural, false));
		natural.setSortDescending(true);
		assertEquals(Arrays.asList("John", "Joan", "Ana 10", "Ana 9", "Álvaro"), names(natural, false));
		natural.setSortDescending(false);
		natural.setDisableNaturalSort(true);
		List<String> plain = names(natural, false);
		// Without natural sort, plain order puts Ana 10 before Ana 9.
		assertTrue(plain.indexOf("Ana 10") < plain.indexOf("Ana 9"));
		SearchCriteria byExpression = criteria();
		byExpression.setSortExpression("p.age @");
		byExpression.setSortDescending(true);
		// Ages 60, 50, 40, 30, 25 in descending order.
		assertEquals(Arrays.asList("Ana 9", "Ana 10", "Álvaro", "John", "Joan"), names(byExpression, false));
		SearchExpression age = expression("age", ">", "20");
		age.setOrdered(true);
		// An ordered expression sorts by its field ascending: ages 25 up to 60.
		assertEquals(Arrays.asList("Joan", "John", "Álvaro", "Ana 10", "Ana 9"), names(criteria(age), false));
	}

	@Test
	public void emptyNullAndUnknownExpressionsAreDropped() throws Exception {
		// Empty and null values and an unknown field are dropped, leaving no filter.
		assertEquals(5, found(expression("name", ""), expression("name", null), expression("nothing", "x")).size());
	}

}
