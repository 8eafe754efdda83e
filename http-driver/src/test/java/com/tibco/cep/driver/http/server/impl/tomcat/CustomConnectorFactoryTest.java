/*
 * Checks CustomConnectorFactory in two ways. The first test runs the BIO, NIO and APR connectors
 * in turn on an embedded Tomcat whose catch-all servlet replies with the thread name and
 * request.isSecure(). For each protocol it checks the worker thread's name, that secure is
 * reported as true, that the connector is reachable only on the given address, and that its worker
 * threads end after Tomcat stops. The second test checks which protocol handler each protocol word
 * selects.
 */
package com.tibco.cep.driver.http.server.impl.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.AprLifecycleListener;
import org.apache.catalina.startup.Tomcat;
import org.apache.coyote.http11.Http11AprProtocol;
import org.apache.coyote.http11.Http11NioProtocol;
import org.junit.Test;

public class CustomConnectorFactoryTest {

	@Test
	public void servesOnEachProtocolOnTheAddressGivenAndSecureThenEndsItsWorkers() throws Exception {
		for(String protocol : new String[] {"BIO", "NIO", "APR"}) {
			// Port 0 lets the system choose a free port; the chosen port is read back from the
			// connector once Tomcat has started.
			Connector connector = CustomConnectorFactory.createConnector(protocol, InetAddress.getByName("127.0.0.1"), 0, true, 2);
			Tomcat tomcat = new Tomcat();
			tomcat.setBaseDir(System.getProperty("java.io.tmpdir"));
			tomcat.getServer().addLifecycleListener(new AprLifecycleListener());
			tomcat.getService().addConnector(connector);
			tomcat.setConnector(connector);
			Context context = tomcat.addContext("", null);
			Tomcat.addServlet(context, "answer", new HttpServlet() {
				@Override
				protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
					response.getWriter().print(Thread.currentThread().getName() + " " + request.isSecure());
				}
			});
			context.addServletMapping("/*", "answer");
			tomcat.start();
			try {
				int port = connector.getLocalPort();
				URLConnection request = new URL("http://127.0.0.1:" + port + "/").openConnection();
				// A kept-alive connection would hold a BIO worker until it times out.
				request.setRequestProperty("Connection", "close");
				try(InputStream in = request.getInputStream()) {
					String answer = new Scanner(in).nextLine();
					// The reply has no line break, so nextLine returns the whole body, for example
					// "HTTP-NIO-Worker-1-3 true".
					assertTrue(answer, answer.matches("HTTP-" + protocol + "-Worker-1-\\d+ true"));
				}
				try(Socket socket = new Socket("127.0.0.2", port)) {
					fail(protocol + " listens on every interface");
				} catch(ConnectException expected) {
				}
			} finally {
				// Done in finally so that a failed assertion still frees the port and its threads
				// before the next protocol is tried.
				tomcat.stop();
				tomcat.destroy();
			}
			for(Thread thread : Thread.getAllStackTraces().keySet()) {
				if(thread.getName().startsWith("HTTP-" + protocol + "-Worker-")) {
					// Waits up to 5000 ms for each worker to finish winding down, then requires
					// that it has ended.
					thread.join(5000);
					assertFalse(thread.getName() + " outlives its connector", thread.isAlive());
				}
			}
		}
	}

	@Test
	public void protocolWordChoosesTheHandler() throws Exception {
		// The word is trimmed before matching, so " NIO " still selects the NIO handler.
		assertEquals(Http11NioProtocol.class, handlerFor(" NIO "));
		// Matching is case-sensitive, and any word other than the exact BIO or NIO falls back to
		// the APR handler, so lowercase "nio" is expected to give APR.
		for(String protocol : new String[] {"APR", "nio", "other"}) {
			assertEquals(protocol, Http11AprProtocol.class, handlerFor(protocol));
		}
	}

	private static Class<?> handlerFor(String protocol) throws Exception {
		// The handler class can be read without starting Tomcat, so a null address and port 0 are
		// enough.
		Connector connector = CustomConnectorFactory.createConnector(protocol, null, 0, false, 1);
		return connector.getProtocolHandler().getClass();
	}
}
