package com.tibco.cep.repo;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Global variables' values by name, put in place of their references %%NAME%% in a text.
 */
public class GlobalVariables {

	private static final Pattern REFERENCE_PATTERN = Pattern.compile("%%([^%]+)%%");

	private final Map<String, String> values;

	public GlobalVariables(Map<String, String> values) {
		this.values = values;
	}

	/**
	 * A reference to a variable that has no value stays as it is written.
	 */
	public CharSequence substituteVariables(CharSequence text) {
		Matcher matcher = REFERENCE_PATTERN.matcher(text);
		StringBuffer result = new StringBuffer();
		while(matcher.find()) {
			String value = values.get(matcher.group(1));
			matcher.appendReplacement(result, Matcher.quoteReplacement(null == value ? matcher.group() : value));
		}
		matcher.appendTail(result);
		return result;
	}
}
