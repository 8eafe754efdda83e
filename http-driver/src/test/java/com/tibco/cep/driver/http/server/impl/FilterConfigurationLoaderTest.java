/*
 * Builds filter properties of the form be.http.filter.<name>.class, .urlpattern.<key> and
 * .param.<key>, loads them through FilterConfigurationLoader, and checks the result. The test
 * expects filters ordered by name and %%NAME%% references substituted in class names, patterns and
 * parameter values. It also expects duplicate patterns merged, filters that lack a class or a
 * pattern dropped, and other keys ignored.
 */
package com.tibco.cep.driver.http.server.impl;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import com.tibco.cep.driver.http.server.FilterConfiguration;
import com.tibco.cep.repo.GlobalVariables;

public class FilterConfigurationLoaderTest {

	@Test
	public void loadsFiltersInNameOrderWithVariablesSubstituted() {
		Properties properties = new Properties();
		properties.setProperty("be.http.filter.zip.class", "org.example.ZipFilter");
		properties.setProperty("be.http.filter.zip.urlpattern.1", "/%%ROOT%%/*");
		properties.setProperty("be.http.filter.zip.urlpattern.2", "/%%ROOT%%/*");
		properties.setProperty("be.http.filter.zip.urlpattern.3", "*.txt");
		properties.setProperty("be.http.filter.auth.class", "%%PACKAGE%%.AuthFilter");
		// The part after urlpattern. need not be a number; "all" is accepted as a key.
		properties.setProperty("be.http.filter.auth.urlpattern.all", "/*");
		// UNKNOWN has no value, so its reference is expected to stay in the text unchanged.
		properties.setProperty("be.http.filter.auth.param.realm", "%%REALM%% of %%UNKNOWN%%");
		properties.setProperty("be.http.filter.auth.other", "ignored");
		// Having a pattern but no class, this filter is expected to be left out.
		properties.setProperty("be.http.filter.noclass.urlpattern.1", "/*");
		properties.setProperty("be.http.filter.nopattern.class", "org.example.NoPattern");
		Map<String, String> values = new HashMap<String, String>();
		values.put("ROOT", "docs");
		values.put("PACKAGE", "org.example");
		values.put("REALM", "users");

		List<FilterConfiguration> filters = new FilterConfigurationLoader().load(properties, new GlobalVariables(values));

		// Four filter names are given, but noclass has no class and nopattern has no URL pattern,
		// so only auth and zip remain.
		assertEquals(2, filters.size());
		// Auth comes first although zip was set first: Properties keeps no insertion order, so the
		// order checked is by name.
		FilterConfiguration auth = filters.get(0);
		assertEquals("auth", auth.getName());
		assertEquals("org.example.AuthFilter", auth.getClassName());
		assertEquals(Collections.singleton("/*"), auth.getUrlPatterns());
		assertEquals(Collections.singletonMap("realm", "users of %%UNKNOWN%%"), auth.getParameters());
		FilterConfiguration zip = filters.get(1);
		assertEquals("zip", zip.getName());
		assertEquals(new HashSet<String>(Arrays.asList("/docs/*", "*.txt")), zip.getUrlPatterns());
		assertEquals(Collections.emptyMap(), zip.getParameters());
	}
}
