package com.tibco.cep.driver.http.server;

import java.util.Map;
import java.util.Set;

/**
 * A servlet filter's settings: its name, class, init parameters and URL patterns.
 */
public interface FilterConfiguration {

	String getName();

	String getClassName();

	Map<String, String> getParameters();

	Set<String> getUrlPatterns();
}
