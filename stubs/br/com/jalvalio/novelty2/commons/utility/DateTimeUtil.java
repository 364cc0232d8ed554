/*
 * Stand-in for DateTimeUtil of the maker's commons library, which can't be had: only the members
 * that ExpressionBuilder calls.
 */
package br.com.jalvalio.novelty2.commons.utility;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtil {

	/**
	 * Strict parse: the Date, or null when the whole text does not fit the pattern.
	 */
	public static Date parse(String text, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date result = format.parse(text, position);
		return position.getIndex() == text.length() ? result : null;
	}

	public static Date changeFirstTime(Date date) {
		return changeTime(date, 0, 0, 0, 0);
	}

	public static Date changeLastTime(Date date) {
		return changeTime(date, 23, 59, 59, 999);
	}

	protected static Date changeTime(Date date, int hour, int minute, int second, int millisecond) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, millisecond);
		return calendar.getTime();
	}

}
