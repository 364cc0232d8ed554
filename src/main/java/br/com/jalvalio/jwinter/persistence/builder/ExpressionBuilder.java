/*
 * Turns a SearchCriteria of loosely typed SearchExpression filters into a JPA query over the
 * example's entity. adjustSearchCriteria first rewrites each expression in place. It resolves the
 * field's declared type by reflection, converts the raw value to that type, and fills in a default
 * alias, conditional group and JPQL operation fragment; expressions whose value cannot be used are
 * dropped. buildJPQLInstruction then renders select, where and order by from the adjusted tree:
 * mappedBy expressions become count subqueries and conditional groups become or-joined blocks.
 * setParameters binds each value by its alias, so build runs these steps in that order, and
 * innersToLeft optionally rewrites nested paths into left joins first.
 */
package br.com.jalvalio.jwinter.persistence.builder;

import br.com.jalvalio.jwinter.persistence.search.SearchCriteria;
import br.com.jalvalio.jwinter.persistence.search.SearchExpression;
import br.com.jalvalio.novelty2.commons.utility.DateTimeUtil;
import br.com.jalvalio.novelty2.commons.utility.ObjectUtil;
import br.com.jalvalio.novelty2.commons.utility.TextUtil;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;

public class ExpressionBuilder {

	/**
	 * adjustDateExpression tries these in list order and the first pattern that DateTimeUtil
	 * parses wins, so for a string that fits several patterns the earlier one decides the date.
	 */
	protected static final List<String> DATE_PATTERNS = Arrays.asList("yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "dd/MM/yyyy", "yyyyMMdd", "d/M/yyyy", "d/MM/yyyy", "dd/M/yyyy", "dd/MM/yyyy", "ddMMyyyy");

	private static final Pattern DOT_PATTERN = Pattern.compile("\\.");

	private static final Pattern COMMA_PATTERN = Pattern.compile(",");

	/**
	 * Used only when the text holds a comma; after the dots are removed and the comma becomes a
	 * dot, every character outside this class (letters, spaces, a minus sign) is stripped.
	 */
	private static final Pattern NON_DIGIT_OR_DOT_PATTERN = Pattern.compile("[^(\\d|.)]");

	/**
	 * Matches every non-digit except a minus at the very start, so "-1.234" becomes "-1234" and
	 * "12a3" becomes "123".
	 */
	private static final Pattern NON_DIGIT_PATTERN = Pattern.compile("(?!^-)\\D");

	/**
	 * Finds a path step such as "p.address." off the root alias p, the shape of an implicit join.
	 */
	private static final Pattern NESTED_PATH_PATTERN = Pattern.compile("p\\.\\w+\\.");

	/**
	 * Locates the root range variable "from Entity p" so that joins can be spliced in right after
	 * it.
	 */
	private static final Pattern FROM_PATTERN = Pattern.compile("from\\s\\w+\\sp");

	/**
	 * Numbers the count-subquery aliases s0, s1 and so on; it only ever increments, so aliases
	 * stay distinct across every query this instance renders.
	 */
	protected int subQueryPrefixIndex;

	/**
	 * Mutates the given criteria in place and returns the same object; when the criteria is null
	 * or its expressions are reported empty, nothing is changed.
	 */
	public SearchCriteria adjustSearchCriteria(SearchCriteria searchCriteria) throws NoSuchFieldException {
		if (Objects.nonNull(searchCriteria) && !ObjectUtil.isEmpty(searchCriteria.getExpressions())) {
			this.adjustExpressionList(searchCriteria, searchCriteria.getExpressions());
		}
		return searchCriteria;
	}

	/**
	 * Adjusts the parent before recursing, so children created while adjusting it, such as
	 * wildcard pieces or the end-of-range date, are adjusted too. Removals are collected and
	 * applied after the loop because removing while iterating would throw
	 * ConcurrentModificationException.
	 */
	protected void adjustExpressionList(SearchCriteria searchCriteria, List<SearchExpression> expressions) throws NoSuchFieldException {
		List<SearchExpression> expressionsToRemove = new LinkedList<>();
		for (SearchExpression expression : expressions) {
			// Adjusters add children to this list, so it must exist before any of them runs.
			if (expression.getExpressions() == null) {
				expression.setExpressions(new LinkedList<>());
			}
			// With no operation, an expression is a plain value filter: without a value it filters
			// nothing and is dropped, otherwise it gets a default alias and group.
			if (TextUtil.isEmpty(expression.getOperation())) {
				if (TextUtil.isEmpty(expression.getValue())) {
					expressionsToRemove.add(expression);
					continue;
				} else {
					if (TextUtil.isEmpty(expression.getAlias())) {
						// Dots become underscores, so the path "address.city" gives the
						// named-parameter alias "address_city".
						expression.setAlias(StringUtils.replaceAll(expression.getFieldName(), "\\.", "_"));
					}
					if (TextUtil.isEmpty(expression.getConditionalGroup())) {
						// All such expressions share this group, and
						// buildWhereFromConditionalGroup joins a group's members with or, so
						// several free-value filters match when any one of them does.
						expression.setConditionalGroup("operationNullGroup");
					}
				}
			}
			Class<?> fieldClass = getFieldClass(expression, searchCriteria);
			if (Objects.nonNull(fieldClass)) {
				adjustExpressionByType(fieldClass, expression, expressionsToRemove);
			} else {
				// A null type means no class in the hierarchy declares the field, and the
				// expression is dropped rather than rendered.
				expressionsToRemove.add(expression);
			}
			if ((expression.getExpressions() != null) && !expression.getExpressions().isEmpty()) {
				this.adjustExpressionList(searchCriteria, expression.getExpressions());
			}
		}
		// removeAll compares with equals, so which entries go depends on SearchExpression's
		// equality.
		expressions.removeAll(expressionsToRemove);
	}

	/**
	 * Chooses a converter by comparing exact type names; any other field type, String included,
	 * takes the default text handling.
	 */
	protected void adjustExpressionByType(Class<?> fieldClass, SearchExpression expression, List<SearchExpression> expressionsToRemove) {
		if (fieldClass.isEnum()) {
			adjustEnumExpression(expression, expressionsToRemove, (Class<? extends Enum>) fieldClass);
		} else if (fieldClass.getTypeName().equals(Long.class.getName()) || fieldClass.getTypeName().equals(long.class.getName())) {
			ajustLongExpression(expression, expressionsToRemove);
		} else if (fieldClass.getTypeName().equals(BigInteger.class.getName()) || fieldClass.getTypeName().equals(Integer.class.getName()) || fieldClass.getTypeName().equals(int.class.getName())) {
			ajustBigIntegerExpression(expression, expressionsToRemove);
		} else if (fieldClass.getTypeName().equals(Date.class.getName())) {
			this.adjustDateExpression(expression, expressionsToRemove);
		} else if (fieldClass.getTypeName().equals(Boolean.class.getName()) || fieldClass.getTypeName().equals(boolean.class.getName())) {
			adjustBooleanExpression(expression, expressionsToRemove);
		} else if (fieldClass.getTypeName().equals(Number.class.getName()) || fieldClass.getTypeName().equals(BigDecimal.class.getName()) || fieldClass.getTypeName().equals(double.class.getName())) {
			ajustBigDecimalExpression(expression, expressionsToRemove);
		} else {
			this.adjustDefaultExpression(expression, expressionsToRemove);
		}
	}

	/**
	 * A list result from the lookup becomes an IN filter and a single constant becomes an equality
	 * filter; an empty list drops the expression only when no operation was given. An explicit
	 * operation is kept and only the value is replaced.
	 */
	protected void adjustEnumExpression(SearchExpression expression, List<SearchExpression> expressionsToRemove, Class<? extends Enum> enumClass) {
		Object enumValueFromString = getEnumValueFromString(enumClass, expression.getValue().toString());
		if (Objects.nonNull(enumValueFromString)) {
			if (StringUtils.isEmpty(expression.getOperation())) {
				if (enumValueFromString instanceof List) {
					if (((List) enumValueFromString).isEmpty()) {
						expressionsToRemove.add(expression);
					} else {
						expression.setOperation(this.getInOperation(expression));
					}
				} else {
					expression.setOperation(this.getEqOperation(expression));
				}
			}
			expression.setValue(enumValueFromString);
		} else {
			expressionsToRemove.add(expression);
		}
	}

	/**
	 * Tries the exact name, then the upper-cased name, then a substring match on each constant's
	 * toString. With constants ACTIVE and INACTIVE, "inact" matches only INACTIVE and returns that
	 * constant, while "act" matches both and returns a two-element list.
	 */
	protected Object getEnumValueFromString(Class<? extends Enum> enumClass, String enumName) {
		Object result = getEnumFromString(enumClass, enumName);
		if (Objects.isNull(result)) {
			result = getEnumFromString(enumClass, enumName.toUpperCase());
			if (Objects.isNull(result)) {
				// Falls back to a partial, case-insensitive match; a single hit is unwrapped
				result = Arrays.stream(enumClass.getEnumConstants())
					.filter(it -> StringUtils.contains(it.toString().toUpperCase(), enumName.toUpperCase()))
					.collect(Collectors.toList());
				if ((Objects.nonNull(result)) && (((List) result).size() == 1)) {
					result = ((List) result).get(0);
				}
			}
		}
		return result;
	}

	/**
	 * Any exception from ObjectUtil becomes null so that the caller moves on to its next strategy.
	 */
	protected Object getEnumFromString(Class<? extends Enum> enumClass, String enumName) {
		Object result;
		try {
			result = ObjectUtil.getEnumFromString(enumClass, enumName);
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * Consumes the leading piece and sets the expression's own LIKE value. A non-empty first piece
	 * gives a prefix match ("AB" gives "AB%"). An empty one means the value began with *, so the
	 * next piece gives "%CD", with a trailing % added when more pieces follow.
	 */
	protected void buildFirstWildcardExpression(SearchExpression expression, List<String> list) {
		String initial = list.remove(0);
		if (StringUtils.isEmpty(initial)) {
			expression.setValue(new StringBuilder("%").append(list.remove(0)).toString());
			if (!list.isEmpty()) {
				expression.setValue(expression.getValue() + "%");
				// For "*ab*" the pieces are "", "AB" and "". After "%AB%" is set, only the
				// trailing empty piece remains, and removing it leaves nothing for the last-piece
				// step.
				if ((list.size() == 1) && StringUtils.isEmpty(list.get(0))) {
					list.remove(0);
				}
			}
		} else {
			expression.setValue(new StringBuilder(initial).append("%").toString());
		}
	}

	/**
	 * Consumes the last piece and adds it as a child LIKE filter with alias suffix _end. A
	 * non-empty last piece gives an ends-with pattern "%EF". An empty one means the value ended
	 * with *, so the piece before it becomes a contains pattern instead.
	 */
	protected void buildLastWildcardExpression(SearchExpression expression, List<String> list) {
		String last = list.remove(list.size() - 1);
		String alias = new StringBuilder(String.valueOf(expression.getAlias())).append("_end").toString();
		SearchExpression newExpression = new SearchExpression()
			.alias(alias)
			.fieldName(expression.getFieldName())
			.operation(new StringBuilder("UPPER(")
				.append(expression.getFieldName())
				.append(") LIKE :")
				.append(alias)
				.toString())
		;
		if (StringUtils.isEmpty(last)) {
			if (!list.isEmpty()) {
				expression.getExpressions().add(newExpression.value(new StringBuilder("%").append(list.remove(list.size() - 1)).append("%").toString()));
			}
		} else {
			expression.getExpressions().add(newExpression.value(new StringBuilder("%").append(last).toString()));
		}
	}

	protected void adjustWildcardExpression(SearchExpression expression, List<SearchExpression> expressionsToRemove) {
		if ("*".equals(expression.getValue().toString())) {
			expressionsToRemove.add(expression);
		} else {
			// The -1 limit keeps empty leading and trailing pieces, which is how the first and
			// last steps detect a * at either end. "ab*cd*ef" splits into AB, CD and EF: the
			// expression gets "AB%", child _end gets "%EF" and child _1 gets "%CD%".
			List<String> likeList = new LinkedList<>(Arrays.asList(expression.getValue().toString().trim().toUpperCase().split("\\*", -1)));
			this.buildFirstWildcardExpression(expression, likeList);
			if (!likeList.isEmpty()) {
				if (Objects.isNull(expression.getExpressions())) {
					expression.setExpressions(new ArrayList<>());
				}
				buildLastWildcardExpression(expression, likeList);
				if (!likeList.isEmpty()) {
					// Pieces left between first and last become contains filters named alias_1,
					// alias_2 and so on. A parent reaching this point always has a conditional
					// group, so buildWhereFromConditionalGroup renders these children and-joined
					// under it.
					expression.getExpressions().addAll(
						IntStream.range(0, likeList.size())
							.mapToObj(i -> {
								String alias = new StringBuilder(String.valueOf(expression.getAlias())).append("_").append(i + 1).toString();
								return new SearchExpression()
									.alias(alias)
									.fieldName(expression.getFieldName())
									.operation(new StringBuilder("UPPER(")
										.append(expression.getFieldName())
										.append(") LIKE :")
										.append(alias)
										.toString())
									.value(new StringBuilder("%").append(likeList.get(i)).append("%").toString());
							})
							.collect(Collectors.toList())
					);
				}
			}
		}
	}

	/**
	 * A LIKE comparator is cleared so the equality default applies, and != becomes the JPQL
	 * inequality <>; other comparators pass through unchanged.
	 */
	protected void adjustComparator(SearchExpression expression) {
		if (!TextUtil.isEmpty(expression.getComparator())) {
			if ("LIKE".equals(expression.getComparator().toUpperCase())) {
				expression.setComparator(null);
			} else if ("!=".equals(expression.getComparator().toUpperCase())) {
				expression.setComparator("<>");
			}
		}
	}

	/**
	 * A list value becomes an IN over the upper-cased field with upper-cased entries, or NOT IN
	 * when an existing operation mentions NOT, replacing any given operation. A single value with
	 * no operation becomes a contains LIKE, or a wildcard pattern when * is present and wildcards
	 * are enabled: "john" on field name gives "UPPER(name) LIKE :name" with value "%JOHN%".
	 */
	protected void adjustDefaultExpression(SearchExpression expression, List<SearchExpression> expressionsToRemove) {
		if (expression.getValue() instanceof List) {
			String operation = "IN";
			if (!TextUtil.isEmpty(expression.getOperation()) && expression.getOperation().contains("NOT")) {
				operation = new StringBuilder(" NOT ").append(operation).toString();
			}
			expression.setOperation(new StringBuilder("UPPER(")
				.append(expression.getFieldName())
				.append(") ")
				.append(operation)
				.append(" :")
				.append(expression.getAlias())
				.toString()
			);
			expression.setValue(
				((List<Object>) expression.getValue()).stream()
					.map(it -> it.toString().toUpperCase())
					.collect(Collectors.toList())
			);
		} else if (TextUtil.isEmpty(expression.getOperation())) {
			expression.setOperation(new StringBuilder("UPPER(").append(expression.getFieldName()).append(") LIKE :").append(expression.getAlias()).toString());
			if (!expression.isDisableWildcard() && expression.getValue().toString().contains("*")) {
				this.adjustWildcardExpression(expression, expressionsToRemove);
			} else {
				expression.setValue(new StringBuilder("%").append(expression.getValue().toString().toUpperCase()).append("%").toString());
			}
		}
	}

	/**
	 * Only recognized words keep the filter, as an equality on the Boolean; unrecognized text
	 * drops it, while a null value maps to false and is kept.
	 */
	protected void adjustBooleanExpression(SearchExpression expression, List<SearchExpression> expressionsToRemove) {
		Boolean booleanValue = this.getBooleanValue(expression.getValue());
		if (booleanValue != null) {
			if (TextUtil.isEmpty(expression.getOperation())) {
				expression.setOperation(this.getEqOperation(expression));
			}
			expression.setValue(booleanValue);
		} else {
			expressionsToRemove.add(expression);
		}
	}

	/**
	 * Comparators are normalized before parsing. A null value leaves the expression as it is and
	 * keeps it; a value that no pattern parses drops it.
	 */
	protected void adjustDateExpression(SearchExpression expression, List<SearchExpression> expressionsToRemove) {
		this.adjustComparator(expression);
		if (Objects.nonNull(expression.getValue())) {
			Logger dtuLogger = Logger.getLogger(DateTimeUtil.class.getName());
			Level oldLevel = dtuLogger.getLevel();
			// The DateTimeUtil logger is switched off during the attempts and its previous level
			// restored afterwards, so anything DateTimeUtil logs meanwhile is suppressed.
			dtuLogger.setLevel(Level.OFF);
			Date value = null;
			if (expression.getValue() instanceof Date) {
				value = (Date) expression.getValue();
			} else {
				// Stops at the first pattern that returns a non-null Date.
				for (int index = 0; Objects.isNull(value) && index < DATE_PATTERNS.size(); index++) {
					value = DateTimeUtil.parse(expression.getValue().toString(), DATE_PATTERNS.get(index));
				}
			}
			dtuLogger.setLevel(oldLevel);
			if (Objects.nonNull(value)) {
				expression.setValue(value);
				if (TextUtil.isEmpty(expression.getOperation())) {
					boolean isEquals = TextUtil.isEmpty(expression.getComparator()) || "=".equals(expression.getComparator());
					if (isEquals) {
						// Equality on a date becomes a range covering the whole day
						expression.setOperation(getGOEOperation(expression));
						// The clone keeps field and value but takes alias suffix fim and a <=
						// operation, and becomes a child. setDefaultParameter then moves the >=
						// bound with changeFirstTime and the <= bound with changeLastTime.
						SearchExpression endExp = expression.clone();
						endExp.setAlias(new StringBuilder(String.valueOf(endExp.getAlias())).append("fim").toString());
						endExp.setOperation(getLOEOperation(endExp));
						expression.getExpressions().add(endExp);
					} else {
						// Any other comparator is used directly: comparator > on field dueDate
						// gives "dueDate > :dueDate".
						expression.setOperation(getOperation(expression));
					}
				}
			} else {
				expressionsToRemove.add(expression);
			}
		}
	}

	/**
	 * Normalizes the comparator, cleans the value as decimal text and hands the BigDecimal, a list
	 * of them, or null to adjustNumberExpression.
	 */
	protected void ajustBigDecimalExpression(SearchExpression expression, List<SearchExpression> expressionsToRemove) {
		this.adjustComparator(expression);
		adjustNumberExpression(getBigDecimalValue(expression), expression, expressionsToRemove);
	}

	/**
	 * Same flow, but only digits and a leading minus survive before BigInteger parsing; Integer
	 * and int fields also come here.
	 */
	protected void ajustBigIntegerExpression(SearchExpression expression, List<SearchExpression> expressionsToRemove) {
		this.adjustComparator(expression);
		adjustNumberExpression(getBigIntegerValue(expression), expression, expressionsToRemove);
	}

	/**
	 * Same digit-only cleanup parsed with Long.parseLong, so text beyond the long range converts
	 * to null and drops the expression.
	 */
	protected void ajustLongExpression(SearchExpression expression, List<SearchExpression> expressionsToRemove) {
		this.adjustComparator(expression);
		adjustNumberExpression(getLongValue(expression), expression, expressionsToRemove);
	}

	/**
	 * A null converted value, from unparseable text or a list with no usable entries, drops the
	 * expression. Otherwise, unless an operation was given, a list gets an IN and a single value a
	 * comparison built from the comparator, defaulting to =.
	 */
	protected void adjustNumberExpression(Object valueAsNum, SearchExpression expression, List<SearchExpression> expressionsToRemove) {
		if (Objects.nonNull(valueAsNum)) {
			if (StringUtils.isEmpty(expression.getOperation())) {
				if (valueAsNum instanceof List) {
					expression.setOperation(getInOperation(expression));
				} else {
					expression.setOperation(getOperation(expression));
				}
			}
			expression.setValue(valueAsNum);
		} else {
			expressionsToRemove.add(expression);
		}
	}

	/**
	 * Prepares text for BigDecimal. With a comma, dots are taken as grouping and the comma as the
	 * decimal mark: "$ 1.234,56" becomes "1234.56". Without a comma but with several dots, only
	 * the last dot stays as the decimal mark: "1.234.567" becomes "1234.567". Null gives the empty
	 * string, which then fails to parse.
	 */
	protected String getNumberValue(Object value) {
		String result = "";
		if (Objects.nonNull(value)) {
			if (value.toString().contains(",")) {
				result = NON_DIGIT_OR_DOT_PATTERN.matcher(
					COMMA_PATTERN.matcher(
						DOT_PATTERN.matcher(value.toString()).replaceAll("")
					)
					.replaceAll(".")
				)
					.replaceAll("");
			} else {
				result = value.toString();
				if (StringUtils.countMatches(result, ".") > 1) {
					List<String> list = Arrays.asList(result.split("\\."));
					result = new StringBuilder(list.subList(0, list.size() - 1).stream().collect(Collectors.joining()))
						.append(".")
						.append(list.get(list.size() - 1))
						.toString()
					;
				}
			}
		}
		return result;
	}

	/**
	 * Lower-cases the text and checks it against fixed English and Portuguese words; unknown text
	 * returns null, a null value returns false.
	 */
	protected Boolean getBooleanValue(Object value) {
		Boolean result = false;
		if (Objects.nonNull(value)) {
			if (Arrays.asList("true", "yes", "sim", "s", "t").contains(value.toString().toLowerCase())) {
				result = true;
			} else if (Arrays.asList("false", "no", "nao", "não", "n", "f").contains(value.toString().toLowerCase())) {
				result = false;
			} else {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Null gives the empty string, which list conversion skips and single conversion fails to
	 * parse.
	 */
	protected String getOnlyNumberValue(Object value) {
		String result = "";
		if (Objects.nonNull(value)) {
			result = NON_DIGIT_PATTERN.matcher(value.toString()).replaceAll("");
		}
		return result;
	}

	/**
	 * An empty list is reported as null so that adjustNumberExpression drops the expression
	 * instead of emitting an IN with no values.
	 */
	protected Object getValidList(List value) {
		Object result = null;
		if (Objects.nonNull(value) && !value.isEmpty()) {
			result = value;
		}
		return result;
	}

	/**
	 * A parse failure returns null instead of throwing; the two converters below behave the same
	 * way.
	 */
	protected Object convertToBigDecimal(Object value) {
		Object result = null;
		try {
			result = new BigDecimal(value.toString());
		} catch (Exception ignored) { }
		return result;
	}

	protected Object convertToBigInteger(Object value) {
		Object result = null;
		try {
			result = new BigInteger(value.toString());
		} catch (Exception ignored) { }
		return result;
	}

	protected Object convertToLong(Object value) {
		Object result = null;
		try {
			result = Long.parseLong(value.toString());
		} catch (Exception ignored) { }
		return result;
	}

	/**
	 * Each list entry is cleaned, entries that clean to empty text are skipped and the rest
	 * converted; a single value is cleaned and converted directly.
	 */
	protected Object getBigDecimalValue(SearchExpression expression) {
		Object result;
		if (expression.getValue() instanceof List) {
			result = getValidList(
				(List) ((List) expression.getValue()).stream()
					.map(this::getNumberValue)
					.filter(it -> StringUtils.isNotEmpty((String)it))
					.map(this::convertToBigDecimal)
					.collect(Collectors.toList())
			);
		} else {
			result = convertToBigDecimal(getNumberValue(expression.getValue()));
		}
		return result;
	}

	/**
	 * Same shape as getBigDecimalValue, with digit-only cleaning and BigInteger conversion.
	 */
	protected Object getBigIntegerValue(SearchExpression expression) {
		Object result;
		if (expression.getValue() instanceof List) {
			result = getValidList(
				(List) ((List) expression.getValue()).stream()
					.map(this::getOnlyNumberValue)
					.filter(it -> StringUtils.isNotEmpty((String)it))
					.map(this::convertToBigInteger)
					.collect(Collectors.toList())
			);
		} else {
			result = convertToBigInteger(getOnlyNumberValue(expression.getValue()));
		}
		return result;
	}

	/**
	 * Same shape again, with digit-only cleaning and Long conversion.
	 */
	protected Object getLongValue(SearchExpression expression) {
		Object result;
		if (expression.getValue() instanceof List) {
			result = getValidList(
				(List) ((List) expression.getValue()).stream()
					.map(this::getOnlyNumberValue)
					.filter(it -> StringUtils.isNotEmpty((String)it))
					.map(this::convertToLong)
					.collect(Collectors.toList())
			);
		} else {
			result = convertToLong(getOnlyNumberValue(expression.getValue()));
		}
		return result;
	}

	protected String getInOperation(SearchExpression expression) {
		return this.getOperation(expression, " IN :");
	}

	protected String getEqOperation(SearchExpression expression) {
		return this.getOperation(expression, " = :");
	}

	protected String getGOEOperation(SearchExpression expression) {
		return this.getOperation(expression, " >= :");
	}

	protected String getLOEOperation(SearchExpression expression) {
		return this.getOperation(expression, " <= :");
	}

	/**
	 * Uses the bare field name, which buildOperation later prefixes with the query alias; for
	 * field status with alias status, getInOperation gives "status IN :status".
	 */
	protected String getOperation(SearchExpression expression, String comparator) {
		return new StringBuilder(String.valueOf(expression.getFieldName()))
			.append(comparator)
			.append(expression.getAlias())
			.toString()
		;
	}

	/**
	 * A missing comparator defaults to =, so comparator > on field age with alias age gives "age >
	 * :age".
	 */
	protected String getOperation(SearchExpression expression) {
		String comparator = new StringBuilder(" ")
			.append(Optional.ofNullable(expression.getComparator()).orElse("="))
			.append(" :")
			.toString()
		;
		return this.getOperation(expression, comparator);
	}

	public Query build(EntityManager entityManager, SearchCriteria criteria) throws NoSuchFieldException {
		return this.build(entityManager, criteria, false);
	}

	/**
	 * adjustSearchCriteria must run first: it fills aliases, operations and typed values and
	 * removes unusable expressions before the JPQL is rendered. It returns the same object it
	 * received, so setParameters then binds the adjusted values to the aliases the JPQL names.
	 */
	public Query build(EntityManager entityManager, SearchCriteria criteria, boolean innersToLeft) throws NoSuchFieldException {
		Query query = this.buildQuery(entityManager, adjustSearchCriteria(criteria), innersToLeft);
		return this.setParameters(query, criteria);
	}

	/**
	 * Renders the criteria without adjusting it, so expressions must already carry their
	 * operations and aliases.
	 */
	public Query buildQuery(EntityManager entityManager, SearchCriteria criteria) {
		return this.buildQuery(entityManager, criteria, false);
	}

	public Query buildQuery(EntityManager entityManager, SearchCriteria criteria, boolean innersToLeft) {
		String jpql = this.buildJPQLInstruction(criteria);
		if (innersToLeft) { jpql = this.parseInnersToLeft(jpql); }
		return entityManager.createQuery(jpql);
	}

	/**
	 * The entity name comes from the example's simple class name, so the example must be non-null
	 * and that name must be the entity name. The where and order by parts are empty strings when
	 * there is nothing to filter or sort.
	 */
	public String buildJPQLInstruction(SearchCriteria criteria) {
		return new StringBuilder(" select p ")
			.append(" from ")
			.append(criteria.getExample().getClass().getSimpleName())
			.append(" ")
			.append("p")
			.append(" ")
			.append(this.buildWhere(criteria.getExpressions(), "p", true))
			.append(" ")
			.append(this.buildOrderBy(criteria.getExpressions(), criteria.getSortFieldName(), criteria.getSortDescending(), criteria.getSortExpression(), criteria.getDisableNaturalSort()))
			.append(" ")
			.toString()
		;
	}

	/**
	 * Binds each expression in the tree, nested ones included, whose value is non-null and whose
	 * field type resolves.
	 */
	public Query setParameters(Query query, SearchCriteria criteria) throws NoSuchFieldException {
		if (!Objects.isNull(criteria.getExpressions()) && !criteria.getExpressions().isEmpty()) {
			// Flattening reaches children such as wildcard pieces and end-of-range dates, whose
			// aliases also appear in the JPQL.
			List<SearchExpression> expressions = getAllExpressions(criteria.getExpressions());
			for (SearchExpression expression : expressions) {
				if (expression.getValue() != null) {
					Class<?> fieldClass = getFieldClass(expression, criteria);
					if (Objects.nonNull(fieldClass)) {
						this.setDefaultParameter(query, fieldClass, expression);
					}
				}
			}
		}
		return query;
	}

	/**
	 * Enum fields holding a string are converted here too. String fields get upper-cased text to
	 * match the UPPER applied in the operation, Date bounds are moved according to the operation's
	 * comparator, and anything else is bound as is.
	 */
	protected void setDefaultParameter(Query query, Class<?> fieldClass, SearchExpression expression) {
		if (fieldClass.isEnum() && (expression.getValue() instanceof String)) {
			query.setParameter(expression.getAlias(), this.getEnumValueFromString((Class) fieldClass, expression.getValue().toString()));
		} else if (fieldClass == String.class && !(expression.getValue() instanceof Collection)) {
			query.setParameter(expression.getAlias(), expression.getValue().toString().toUpperCase());
		} else if (fieldClass == Date.class) {
			Date date = (Date) expression.getValue();
			// The trailing space in "< " and "> " keeps <= and >= out of those checks, and ">=" is
			// tested first, so a >= operation always gets changeFirstTime.
			if (expression.getOperation().contains(">=") || expression.getOperation().contains("< ")) {
				date = DateTimeUtil.changeFirstTime(date);
			} else if (expression.getOperation().contains("<=") || expression.getOperation().contains("> ")) {
				date = DateTimeUtil.changeLastTime(date);
			}
			query.setParameter(expression.getAlias(), date);
		} else {
			query.setParameter(expression.getAlias(), expression.getValue());
		}
	}

	/**
	 * A dotted fieldName such as address.city is resolved step by step through getClassFromField.
	 */
	protected Class<?> getFieldClass(SearchExpression expression, SearchCriteria criteria) throws NoSuchFieldException {
		Class<?> fieldClass;
		if (Objects.nonNull(expression.getCollectionExample())) {
			fieldClass = getClassFromField(expression.getFieldName(), expression.getCollectionExample().getClass());
		} else {
			fieldClass = this.getClassFromField(expression.getFieldName(), criteria.getExample().getClass());
		}
		return fieldClass;
	}

	/**
	 * Flattens depth first with an explicit stack; pop order reverses list order, which makes no
	 * difference when binding by name.
	 */
	protected List<SearchExpression> getAllExpressions(List<SearchExpression> expressions) {
		Stack<SearchExpression> stack = new Stack<>();
		stack.addAll(expressions);
		List<SearchExpression> result = new LinkedList<>();
		while (!stack.empty()) {
			SearchExpression current = stack.pop();
			result.add(current);
			if (Objects.nonNull(current.getExpressions())) {
				current.getExpressions().forEach(child -> stack.push(child));
			}
		}
		return result;
	}

	/**
	 * Ungrouped expressions are joined with and in list order, each giving only its own operation,
	 * or a count subquery when mappedBy is set. Grouped expressions are only collected here by
	 * group name in first-seen order and appended afterwards as one and-joined block. A null or
	 * empty list gives the empty string, so no where keyword is emitted.
	 */
	public String buildWhere(List<SearchExpression> expressions, String prefix, Boolean showWhereClause) {
		String where = "";
		if (!Objects.isNull(expressions) && !expressions.isEmpty()) {
			int count = 0;
			List<String> conditionalsGroups = new LinkedList<>();
			for (SearchExpression expression : expressions) {
				if (TextUtil.isEmpty(expression.getConditionalGroup())) {
					if (count > 0) {
						where = new StringBuilder(where).append(" and ").toString();
					}
					if (Objects.nonNull(expression.getMappedBy())) {
						where = new StringBuilder(where).append(this.buildSubJPQLInstruction(expression, new StringBuilder("s").append(subQueryPrefixIndex++).toString())).toString();
					} else {
						where = new StringBuilder(where).append(this.buildOperation(expression, prefix)).toString();
					}
					++count;
				} else if (!conditionalsGroups.contains(expression.getConditionalGroup())) {
					conditionalsGroups.add(expression.getConditionalGroup());
				}
			}
			String whereConditionalGroup = this.buildWhereFromConditionalGroup(expressions, conditionalsGroups, prefix);
			if (!TextUtil.isEmpty(whereConditionalGroup)) {
				if (count > 0) {
					where = new StringBuilder(where).append(" and ").toString();
				}
				where = new StringBuilder(where).append(whereConditionalGroup).toString();
			}
			if (showWhereClause) {
				where = new StringBuilder(" where ").append(where).toString();
			}
		}
		return where;
	}

	/**
	 * Renders a correlated count subquery over the collection example's entity, aliased by prefix
	 * and tied to the outer p through mappedBy. Its where holds the expression's children plus a
	 * copy of the expression without mappedBy and children, so the copy renders as a plain
	 * condition instead of another subquery. With countOperation > and prefix s0 it reads "(
	 * select count(s0) from Item s0 where s0.order = p and ... ) > 0".
	 */
	protected String buildSubJPQLInstruction(SearchExpression expression, String prefix) {
		List<SearchExpression> expressions = new LinkedList<>();
		SearchExpression subQueryExpression = expression.clone();
		if (Objects.nonNull(expression.getExpressions())) {
			expressions.addAll(expression.getExpressions());
		}
		subQueryExpression.setMappedBy(null);
		subQueryExpression.setExpressions(null);
		expressions.add(subQueryExpression);
		return new StringBuilder("( select count(")
			.append(prefix)
			.append(") ")
			.append(" from ")
			.append(expression.getCollectionExample().getClass().getSimpleName())
			.append(" ")
			.append(prefix)
			.append(" where ")
			.append(prefix)
			.append(".")
			.append(expression.getMappedBy())
			.append(" = p ")
			.append(" and ")
			.append(this.buildWhere(expressions, prefix, false))
			.append(" ) ")
			.append(expression.getCountOperation())
			.append(" 0 ")
			.toString()
		;
	}

	/**
	 * disableNaturalSort is unboxed, so it must be non-null. Otherwise the field is cast to text,
	 * upper-cased and passed through the database functions unaccent and naturalsort, which the
	 * database must provide.
	 */
	protected String getFieldOrderBy(String sortFieldName, Boolean disableNaturalSort) {
		return disableNaturalSort ? new StringBuilder("p.").append(sortFieldName).append(" ").toString() :
			new StringBuilder("function('naturalsort', function('unaccent', upper(cast(p.")
				.append(sortFieldName)
				.append(" as text)))) ")
				.toString()
			;
	}

	/**
	 * sortExpression takes precedence over sortFieldName, with each @ replaced by the direction,
	 * so "p.name @" becomes "p.name DESC". Ordered, non-subquery expressions of this list follow
	 * without a direction of their own, and p.id in the requested direction ends the list as a
	 * final tie-breaker. sortDescending is unboxed whenever anything is sorted, so it must then be
	 * non-null.
	 */
	protected String buildOrderBy(List<SearchExpression> expressions, String sortFieldName, Boolean sortDescending, String sortExpression, Boolean disableNaturalSort) {
		String orderBy = "";
		if (Objects.nonNull(sortExpression)) {
			orderBy = new StringBuilder(orderBy).append(sortExpression.replace("@", sortDescending ? "DESC" : "ASC")).append(", ").toString();
		} else if (Objects.nonNull(sortFieldName)) {
			orderBy = new StringBuilder(orderBy)
				.append(this.getFieldOrderBy(sortFieldName, disableNaturalSort))
				.append(sortDescending ? "DESC" : "ASC")
				.append(", ")
				.toString()
			;
		}
		if (Objects.nonNull(expressions)) {
			for (SearchExpression expression : expressions) {
				if (expression.isOrdered() && Objects.isNull(expression.getMappedBy())) {
					orderBy = new StringBuilder(orderBy)
						.append(this.getFieldOrderBy(expression.getFieldName(), disableNaturalSort))
						.append(", ")
						.toString();
				}
			}
		}
		if (!(orderBy.equals(""))) {
			orderBy = new StringBuilder(" order by ")
				.append(orderBy)
				.append("p.id ")
				.append(sortDescending ? "DESC" : "ASC")
				.append(" ")
				.toString()
			;
		}
		return orderBy;
	}

	/**
	 * Prefixes only the first occurrence of the field name, which in the generated operations
	 * comes before the parameter: "UPPER(name) LIKE :name" with prefix p becomes "UPPER(p.name)
	 * LIKE :name".
	 */
	protected String buildOperation(SearchExpression expression, String prefix) {
		String operation = expression.getOperation();
		return operation.replaceFirst(
			expression.getFieldName(),
			new StringBuilder(String.valueOf(prefix)).append(".").append(expression.getFieldName()).toString()
		);
	}

	/**
	 * Each group becomes a parenthesized block of members joined with or, and the blocks are
	 * joined with and inside one outer pair of parentheses. A plain member with children is
	 * followed by " and (children)"; because and binds tighter than or, those children constrain
	 * only their own parent, as wildcard pieces and end-of-range dates need.
	 */
	protected String buildWhereFromConditionalGroup(List<SearchExpression> expressions, List<String> conditionalsGroups, String prefix) {
		String where = "";
		if (!conditionalsGroups.isEmpty()) {
			where = new StringBuilder(where).append(" (").toString();
			for (int index = 0; index < conditionalsGroups.size(); ++index) {
				String conditionalGroup = conditionalsGroups.get(index);
				if (index > 0) {
					where = new StringBuilder(where).append(" and ").toString();
				}
				where = new StringBuilder(where).append(" ( ").toString();
				int count = 0;
				for (SearchExpression expression : expressions) {
					if (!TextUtil.isEmpty(expression.getConditionalGroup()) && expression.getConditionalGroup().equals(conditionalGroup)) {
						if (count > 0) {
							where = new StringBuilder(where).append(" or ").toString();
						}
						if (Objects.nonNull(expression.getMappedBy())) {
							where = new StringBuilder(where).append(this.buildSubJPQLInstruction(expression, new StringBuilder("s").append(subQueryPrefixIndex++).toString())).toString();
						} else {
							where = new StringBuilder(where).append(this.buildOperation(expression, prefix)).toString();
							if (Objects.nonNull(expression.getExpressions()) && !expression.getExpressions().isEmpty()) {
								where = new StringBuilder(where)
									.append(" and (")
									.append(this.buildWhere(expression.getExpressions(), prefix, false))
									.append(") ")
									.toString();
							}
						}
						++count;
					}
				}
				where = new StringBuilder(where).append(") ").toString();
			}
			where = new StringBuilder(where).append(") ").toString();
		}
		return where;
	}

	/**
	 * Splits the dotted path, finds the first step on clazz or the nearest superclass declaring
	 * it, and recurses on the rest with that field's type, so "address.city" gives the type of
	 * city on address's type. When no class up to Object declares the step, the result is null.
	 */
	protected Class<?> getClassFromField(String fieldName, Class clazz) throws NoSuchFieldException {
		String[] fields = DOT_PATTERN.split(fieldName);
		Field field = null;
		try {
			field = clazz.getDeclaredField(fields[0]);
		} catch (NoSuchFieldException e) {
			// getDeclaredField only sees fields declared on that exact class, so inherited fields
			// are found by climbing the hierarchy.
			while (Objects.isNull(field) && Objects.nonNull(clazz.getSuperclass())) {
				try {
					field = clazz.getSuperclass().getDeclaredField(fields[0]);
				} catch (NoSuchFieldException exception) {
					if (Objects.isNull(clazz.getSuperclass())) {
						throw exception;
					}
					clazz = clazz.getSuperclass();
				}
			}
		}
		Class<?> result = null;
		if (Objects.nonNull(field)) {
			result = field.getType();
			if (fields.length > 1) {
				result = this.getClassFromField(fieldName.substring(fieldName.indexOf('.') + 1), field.getType());
			}
		}
		return result;
	}

	// Replaces each nested path "param.field." with a join alias and collects the matching left joins
	private String replaceAllMatches(String jpql, String param, List<String> occurrences, List<String> adicionados) {
		int count = 1;
		String paramFinal = param;
		// Tries param, then param_1, param_2 and so on, until no occurrence of the alias
		// surrounded by spaces is in the text.
		while (jpql.contains(new StringBuilder(" ").append(paramFinal).append(" ").toString())) {
			paramFinal = new StringBuilder(param).append("_").append(count).toString();
			count += 1;
		}
		String resultJpql = jpql;

		int itemCount = 1;

		// The top-level call looks for steps off the root p; a recursive call looks for steps off
		// the join alias just created, which chains joins for deeper paths.
		Pattern pattern = "itl".equals(paramFinal) ? NESTED_PATH_PATTERN : Pattern.compile(new StringBuilder(param).append("\\.\\w+\\.").toString());
		Matcher matcher = pattern.matcher(jpql);
		// Matching runs over this call's input, not the text being rewritten, and adicionados
		// skips paths already joined, so a path used twice gets one join.
		while (matcher.find()) {
			String item = jpql.substring(matcher.start(), matcher.end());
			String paramItem = new StringBuilder(paramFinal).append("_").append(itemCount).toString();
			if (!adicionados.contains(item)) {
				adicionados.add(item);
				// The position is taken before recursing, so this join lands ahead of the deeper
				// joins the recursion adds and each alias is defined before use. For
				// "p.address.city.name" the joins become "left join p.address itl_1" and "left
				// join itl_1.city itl_1_1", and the path reads "itl_1_1.name".
				int position = occurrences.size();

				// Dots are escaped because replaceAll reads its first argument as a regex.
				String itemEscaped = DOT_PATTERN.matcher(item).replaceAll("\\\\.");

				resultJpql = replaceAllMatches(resultJpql.replaceAll(itemEscaped, new StringBuilder(paramItem).append(".").toString()), paramItem, occurrences, adicionados);

				occurrences.add(position,
					new StringBuilder("left join ")
						.append(item.substring(0, item.length() - 1))
						.append(" ")
						.append(paramItem)
						.toString()
				);
				itemCount += 1;
			}
		}
		return resultJpql;
	}

	/**
	 * Collects the joins for every nested path off p and splices them in right after the first
	 * "from Entity p" match.
	 */
	private String parseInnersToLeft(String jpql) {
		List<String> occurrences = new ArrayList<>();
		List<String> adicionados = new ArrayList<>();
		String resultJpql = this.replaceAllMatches(jpql, "itl", occurrences, adicionados);
		if (!occurrences.isEmpty()) {

			Matcher from = FROM_PATTERN.matcher(resultJpql);
			if (from.find()) {
				resultJpql = new StringBuilder(resultJpql.substring(0, from.end()))
					.append(" ")
					.append(String.join(" ", occurrences))
					.append(resultJpql.substring(from.end())).toString();
			}
		}
		return resultJpql;
	}

}
