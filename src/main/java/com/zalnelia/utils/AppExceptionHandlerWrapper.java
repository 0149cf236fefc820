/*
 * Loads a list of handled exceptions, each pairing an exception name with a class name, from JSON
 * through Gson. It also decides whether a captured exception text matches one of them.
 * parseExceptionStack splits the text at the first newline-tab into the exception name and a
 * lowercased stack. checkStateHandled then accepts the first entry whose exception name equals the
 * stack's name and whose class name appears in the stack. parseJson swaps in a whole new holder on
 * success and keeps the previous one on a syntax error.
 */
package com.zalnelia.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the list of handled exceptions from JSON.
 */
public class AppExceptionHandlerWrapper {
	private static final String DELIM_STACK = "\n\t";
	private ExceptionEntities mExceptionEntities = new ExceptionEntities();

	public AppExceptionHandlerWrapper() {
		// Starts with an empty array so checkStateHandled finds no match before any JSON has been
		// parsed.
		mExceptionEntities.exceptions = new ExceptionEntity[]{};
	}

	public ExceptionEntity[] getExceptionEntities() {
		return mExceptionEntities.exceptions;
	}

	public void setExceptionEntities(ExceptionEntity[] exceptionEntities) {
		mExceptionEntities.exceptions = exceptionEntities;
	}

	private String replaceJsonsBlank(String json) {
		// Matches a colon, optional spaces and two quote marks, so `"className": ""` becomes
		// `"className":null` and Gson leaves the field null.
		Pattern pattern = Pattern.compile(":(?: +)?\"\"");
		Matcher matcher = pattern.matcher(json);
		return matcher.replaceAll(":null");
	}

	/**
	 * parse json file.
	 */
	public void parseJson(String json) {
		try {
			// correct json error format.
			json = replaceJsonsBlank(json);
			Gson gson = new Gson();
			mExceptionEntities = gson.fromJson(json, ExceptionEntities.class);

		} catch (JsonSyntaxException e) {
			// malformed json: keep the current entities
		}
	}

	/**
	 * Convert String format to local ExceptionStack object
	 */
	public static ExceptionStack parseExceptionStack(String exception) {
		ExceptionStack exceptionStack = new ExceptionStack();

		// Without the delimiter both fields stay null, so isValid is false and hasClassName never
		// matches.
		if (!StringUtils.isEmpty(exception) && exception.contains(DELIM_STACK)) {
			exceptionStack.exceptionName = exception.substring(0, exception.indexOf(DELIM_STACK));
			// The +2 skips the newline and tab: "java.lang.NullPointerException\n\tat com.Foo.bar"
			// yields name "java.lang.NullPointerException" and stack "at com.foo.bar".
			exceptionStack.stackStrings = exception.substring(exception.indexOf(DELIM_STACK) + 2);
			// convert stack strings to lowercase.
			if (!StringUtils.isEmpty(exceptionStack.stackStrings)) {
				exceptionStack.stackStrings = exceptionStack.stackStrings.toLowerCase();
			}
		}

		return exceptionStack;
	}

	public boolean checkStateHandled(final ExceptionStack exception) {
		// we iterate over all handled exceptions
		boolean handled = false;
		for (ExceptionEntity ex : getExceptionEntities()) {
			if (StringUtils.equals(exception.getExceptionName(), ex.getExceptionName())) {
				if (exception.hasClassName(ex.getClassName())) {
					handled = true;
					break;
				}
			}
		}
		return handled;
	}

	// ----------------------- Inner Class ---------------------

	public static class ExceptionEntities {
		ExceptionEntity[] exceptions;
	}

	public static class ExceptionEntity {
		String className;
		String exceptionName;

		public String getExceptionName() {
			return exceptionName;
		}

		public String getClassName() {
			return className;
		}
	}

	public static class ExceptionStack {
		String exceptionName = null;
		String stackStrings = null;

		public boolean isValid() {
			return !StringUtils.isEmpty(exceptionName) && !StringUtils.isEmpty(stackStrings);
		}

		public boolean hasClassName(String name) {
			// The name is lowercased to match the lowercased stack, and the test is a plain
			// substring search, so a package prefix also matches.
			return isValid() && name != null && stackStrings.contains(name.toLowerCase());
		}

		public String getExceptionName() {
			return exceptionName;
		}
	}
}
