/*
 * String checks in which null counts as both blank and empty. A whitespace-only string such as "
 * " is blank but not empty.
 */
package app.utils;

import java.util.regex.Pattern;

public final class StringUtils
{
	/**
	 * Without the UNICODE_CHARACTER_CLASS flag, \s matches only ASCII whitespace, so other Unicode
	 * spaces make a string non-blank.
	 */
	private static final Pattern BLANK_PATTERN = Pattern.compile("^\\s*$");
	public static boolean isBlank(final String value)
	{
		return value == null || StringUtils.BLANK_PATTERN.matcher(value).matches();
	}

	public static boolean isEmpty(final String value)
	{
		return value == null || value.length() == 0;
	}
}
