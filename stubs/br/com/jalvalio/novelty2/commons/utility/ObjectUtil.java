/*
 * Stand-in for ObjectUtil of the maker's commons library, which can't be had: only the members
 * that ExpressionBuilder calls.
 */
package br.com.jalvalio.novelty2.commons.utility;

import java.util.List;
import java.util.Objects;

public class ObjectUtil {

	public static boolean isEmpty(List<?> list) {
		return Objects.isNull(list) || list.isEmpty();
	}

	/**
	 * The constant of exactly that name; throws IllegalArgumentException when there is none.
	 */
	public static Object getEnumFromString(Class<? extends Enum> enumClass, String name) {
		return Enum.valueOf(enumClass, name);
	}

}
