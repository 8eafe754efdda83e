/*
 * Reads the properties file named by the first argument, has FilterConfigurationLoader turn it
 * into filter settings with environment variables as global variable values, and prints each one.
 * It then starts an embedded Tomcat on the loopback address, with a connector built from the
 * protocol, port and secure-flag arguments. One servlet answers every path. For each request it
 * sets the thread's current rule trigger, replies with the worker thread name, the secure flag and
 * RuleTriggerManager.retryOnException(), and then releases the trigger. The main thread then
 * blocks until the server is shut down.
 */
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.AprLifecycleListener;
import org.apache.catalina.startup.Tomcat;

import com.tibco.cep.driver.http.server.FilterConfiguration;
import com.tibco.cep.driver.http.server.impl.FilterConfigurationLoader;
import com.tibco.cep.driver.http.server.impl.tomcat.CustomConnectorFactory;
import com.tibco.cep.kernel.model.entity.Event;
import com.tibco.cep.kernel.service.impl.RuleTriggerManager;
import com.tibco.cep.repo.GlobalVariables;

/**
 * Arguments: a filters properties file, a protocol (BIO, NIO or APR), a port and the secure flag.
 * Prints the filters, then serves on the loopback address until stopped.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		try(Reader reader = new FileReader(args[0])) {
			properties.load(reader);
		}
		// Each %%NAME%% reference in the filter properties takes the value of the environment
		// variable NAME; a reference with no such variable stays as written.
		for(FilterConfiguration filter : new FilterConfigurationLoader().load(properties, new GlobalVariables(System.getenv()))) {
			System.out.println(filter.getName() + " " + filter.getClassName() + " " + filter.getUrlPatterns() + " " + filter.getParameters());
		}

		// Boolean.parseBoolean gives true only for "true" in any letter case, so any other fourth
		// argument gives a plain connection; a non-numeric port throws NumberFormatException.
		Connector connector = CustomConnectorFactory.createConnector(args[1], InetAddress.getLoopbackAddress(),
				Integer.parseInt(args[2]), Boolean.parseBoolean(args[3]), 4);
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(System.getProperty("java.io.tmpdir"));
		tomcat.getServer().addLifecycleListener(new AprLifecycleListener());
		tomcat.getService().addConnector(connector);
		// Setting the connector here makes Tomcat use this one instead of creating its default
		// connector.
		tomcat.setConnector(connector);
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "trigger", new HttpServlet() {
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				String retry = request.getParameter("retry");
				Event event = () -> Boolean.parseBoolean(retry);
				// With no retry parameter, the request object itself is the trigger, and
				// RuleTriggerManagerTest expects a non-Event trigger to report retry as true; with
				// ?retry=false the lambda Event makes it report false.
				RuleTriggerManager.setCurrentTrigger(null == retry ? request : event);
				response.getWriter().println(Thread.currentThread().getName() + " secure=" + request.isSecure()
						+ " retryOnException=" + RuleTriggerManager.retryOnException());
				// Clears this worker thread's trigger so a pooled thread does not carry it into
				// its next request.
				RuleTriggerManager.release();
			}
		});
		context.addServletMapping("/*", "trigger");
		tomcat.start();
		tomcat.getServer().await();
	}
}
