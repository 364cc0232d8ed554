/*
 * Defines the entity the tests save and search: a generated identity id, a required name, number,
 * money, timestamp, flag and enum columns, and a link to a manager with its team. toString returns
 * the name, which is what the tests compare.
 */
package br.com.jalvalio.jwinter.persistence;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Test entity: manager.manager is the two-level @ManyToOne path, team the @OneToMany collection.
 */
@Entity
@NamedQuery(name = "Person.byName", query = "select p from Person p where p.name = :name")
public class Person {

	public enum Status { ACTIVE_MEMBER, INACTIVE_MEMBER, BLOCKED }

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	Long id;
	@Column(nullable = false)
	String name;
	Integer age;
	Long code;
	@Column(precision = 12, scale = 2)
	BigDecimal salary;
	@Temporal(TemporalType.TIMESTAMP)
	Date birth;
	Boolean active;
	/**
	 * Stored as the constant's name rather than its ordinal.
	 */
	@Enumerated(EnumType.STRING)
	Status status;
	@ManyToOne
	Person manager;
	/**
	 * Inverse side: the link lives in the manager column, so team holds the people whose manager
	 * is this one.
	 */
	@OneToMany(mappedBy = "manager")
	List<Person> team;

	public Person() {
	}

	public Person(String name, Integer age, Long code, BigDecimal salary, Date birth, Boolean active, Status status, Person manager) {
		this.name = name;
		this.age = age;
		this.code = code;
		this.salary = salary;
		this.birth = birth;
		this.active = active;
		this.status = status;
		this.manager = manager;
	}

	@Override
	public String toString() {
		return this.name;
	}

}
