/*
 * Stand-in for TextUtil of the maker's commons library, which can't be had: only the member
 * that ExpressionBuilder calls.
 */
package br.com.jalvalio.novelty2.commons.utility;

import java.util.Objects;

public class TextUtil {

	public static boolean isEmpty(Object value) {
		return Objects.isNull(value) || value.toString().trim().isEmpty();
	}

}
