package app.download;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Splits a Set-Cookie header on ";" and keeps the name of its first name=value pair, the cookie's
 * own.
 */
public final class SetCookieParser {
	private String cookieName;

	public static SetCookieParser parse(String s) {
		SetCookieParser setCookieParser = new SetCookieParser();
		for (String part : s.split("\\s*;\\s*")) {
		    int i = part.indexOf('=');
		    if (i >= 0) {
	            String attrName = part.substring(0, i).toLowerCase();
	            String attrValue = part.substring(i + 1);
	            if ("expires".equals(attrName)) {
	                // The date is read with dashes or spaces between its parts; any other form throws
	                // a RuntimeException.
	                DateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss ZZZ", Locale.US);
	                try {
	                    dateFormat.parse(attrValue.replace('-', ' '));
	                } catch (ParseException ex) {
	                    throw new RuntimeException(ex.getMessage(), ex);
	                }
	            } else if (!"domain".equals(attrName) && !"path".equals(attrName)) {
	                // The name is stored in lowercase, so mixed-case cookie names come back
	                // lowercased.
	                if (setCookieParser.cookieName == null) setCookieParser.cookieName = attrName;
	            }
		    }
		}
		return setCookieParser;
	}

	public final String getCookieName() {
		return this.cookieName;
	}
}
