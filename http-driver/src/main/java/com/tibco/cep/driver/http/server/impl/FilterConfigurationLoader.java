/*
 * Builds filter configurations from properties whose keys take the forms
 * be.http.filter.<name>.class, be.http.filter.<name>.urlpattern.<suffix> or
 * be.http.filter.<name>.param.<param>. collectConfigData groups the matching entries by filter
 * name into mutable holders and runs each value through global-variable substitution. load then
 * turns each complete holder into a read-only FilterConfiguration, in filter-name order.
 */
package com.tibco.cep.driver.http.server.impl;

import com.tibco.cep.driver.http.server.FilterConfiguration;
import com.tibco.cep.repo.GlobalVariables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterConfigurationLoader {

	/**
	 * Group 1 is the filter name, which cannot contain a dot. Group 2 is set only for .class keys,
	 * group 3 holds the urlpattern suffix and group 4 holds the parameter name. The urlpattern
	 * suffix only keeps keys distinct; the pattern itself is the property value.
	 */
	private static final Pattern FILTER_PATTERN = Pattern.compile("be\\.http\\.filter\\.([^\\.]+)(?:(\\.class)|(?:\\.urlpattern\\.(.+))|(?:\\.param\\.(.+)))");

	public List<FilterConfiguration> load(Properties properties, GlobalVariables globalVariables) {
		List<FilterConfiguration> result = new ArrayList<FilterConfiguration>();
		for(MutableConfigData data : collectConfigData(properties, globalVariables)) {
			// A filter with parameters but no .class entry, or with a class but no urlpattern
			// entry, yields no configuration.
			if(null != data && null != data.className && !data.urlPatterns.isEmpty()) {
				result.add(new FilterConfigurationImpl(data.name, data.className, data.params, data.urlPatterns));
			}
		}
		return result ;
	}

	private Collection<MutableConfigData> collectConfigData(Properties properties, GlobalVariables globalVariables) {
		// TreeMap keeps holders sorted by filter name, so load returns filters in that order
		// rather than in the Properties' hash order.
		Map<String, MutableConfigData> result = new TreeMap<String, MutableConfigData>();
		for(Map.Entry<Object, Object> entry : properties.entrySet()) {
			Object keyObj = entry.getKey();
			if(null == keyObj) continue;
			Object valueObj = entry.getValue();
			if(null == valueObj) continue;
			Matcher matcher = FILTER_PATTERN.matcher(keyObj.toString());
			if(matcher.matches()) {
				String filterName = matcher.group(1);
				// Example: the keys be.http.filter.auth.class and be.http.filter.auth.urlpattern.1
				// both yield group 1 "auth" and fill the same holder.
				MutableConfigData data = result.get(filterName);
				if(null == data) {
					data = new MutableConfigData(filterName);
					result.put(filterName, data);
				}
				if(null != matcher.group(2)) {
					data.className = globalVariables.substituteVariables((String)valueObj).toString();
				} else if(null != matcher.group(3)) {
					// Patterns go into a set, so two urlpattern keys with the same value end up as
					// a single entry.
					data.urlPatterns.add(globalVariables.substituteVariables((String)valueObj).toString());
				} else {
					String name = matcher.group(4);
					if(null != name && !name.isEmpty()) {
						data.params.put(name, globalVariables.substituteVariables((String)valueObj).toString());
					}
				}
			}
		}
		return result.values();
	}

	private class MutableConfigData {

		public final String name;

		public String className;

		public final Set<String> urlPatterns = new HashSet<String>();

		public final Map<String, String> params = new HashMap<String, String>();

		public MutableConfigData(String name) {
			this.name = name;
		}
	}

	private class FilterConfigurationImpl implements FilterConfiguration {

		private final String name;

		private final String className;

		private final Set<String> urlPatterns;

		private final Map<String, String> parameters;

		private FilterConfigurationImpl(String name, String className, Map<String, String> parameters, Set<String> urlPatterns) {
			this.name = name;
			this.className = className;
			// Callers get read-only views over the holder's collections, and the holders are
			// discarded once load returns, so the views do not change afterwards.
			this.urlPatterns = Collections.unmodifiableSet(urlPatterns);
			this.parameters = Collections.unmodifiableMap(parameters);
		}

		@Override
		public String getClassName() {
			return className;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Map<String, String> getParameters() {
			return parameters;
		}

		@Override
		public Set<String> getUrlPatterns() {
			return urlPatterns;
		}
	}
}
