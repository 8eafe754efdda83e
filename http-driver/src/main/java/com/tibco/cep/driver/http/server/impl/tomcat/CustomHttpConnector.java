/*
 * Provides a Tomcat connector whose protocol handler is created by reflection from a given class
 * and gets a fixed-size worker pool of its own. The constructor sets address and port, installs
 * the handler, then attaches the pool. destroyInternal shuts that pool down after the connector's
 * own teardown, and ConnectorThreadFactory names the workers after the protocol type.
 */
package com.tibco.cep.driver.http.server.impl.tomcat;

import java.net.InetAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.coyote.ProtocolHandler;
import org.apache.coyote.http11.AbstractHttp11Protocol;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.coyote.http11.Http11Protocol;
import org.apache.tomcat.util.IntrospectionUtils;

public class CustomHttpConnector extends Connector {

	public CustomHttpConnector(Class<?> protocolHandlerClass, InetAddress address, int port, boolean secure,
                               int threadPoolSize)
			throws Exception {
		super(protocolHandlerClass.getName());
		if (address != null) {
			String nameStr = address.toString();
			if (nameStr != null) {
				int index = nameStr.indexOf('/');
				if (index != -1) {
					nameStr = nameStr.substring(index + 1);
				}
			}
			// Host name/address
			IntrospectionUtils.setProperty(this, "address", nameStr);
		}
		// Port
		IntrospectionUtils.setProperty(this, "port", "" + port);

		// The handler built by the superclass is replaced with a fresh instance, so port and
		// address are set on it directly below. The class must extend AbstractHttp11Protocol, or
		// the cast throws ClassCastException.
		this.protocolHandler = (ProtocolHandler) protocolHandlerClass.newInstance();
		AbstractHttp11Protocol protocol = (AbstractHttp11Protocol) this.protocolHandler;
		protocol.setPort(port);
		protocol.setAddress(address);
		setSecure(secure);

		// Executors.newFixedThreadPool throws IllegalArgumentException if threadPoolSize is below
		// one.
		Executor threadPool = Executors.newFixedThreadPool(threadPoolSize, new ConnectorThreadFactory(protocolHandlerClass));
		protocol.setExecutor(threadPool);
	}

	@Override
	protected void destroyInternal() throws LifecycleException {
		super.destroyInternal();
		// The protocol handler shuts down only a pool of its own, so this one ends with the connector.
		((ExecutorService) getProtocolHandler().getExecutor()).shutdown();
	}

	class ConnectorThreadFactory implements ThreadFactory {
		private ThreadGroup group;
		private AtomicInteger threadNumber = new AtomicInteger(1);
		private AtomicInteger poolNumber = new AtomicInteger(1);
		private String namePrefix;

		private static final String NIO_WORKER_PREFIX = "HTTP-NIO-Worker-";
		private static final String BIO_WORKER_PREFIX = "HTTP-BIO-Worker-";
		private static final String APR_WORKER_PREFIX = "HTTP-APR-Worker-";

		public ConnectorThreadFactory(final Class<?> protocolHandlerClass) {
			SecurityManager securityManager = System.getSecurityManager();
			this.group = (securityManager != null) ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
			// poolNumber belongs to this factory and starts at 1, so with an NIO handler the
			// threads are named HTTP-NIO-Worker-1-1, HTTP-NIO-Worker-1-2 and so on.
			this.namePrefix = prefixFor(protocolHandlerClass.getName()) + poolNumber.getAndIncrement();

		}


		public Thread newThread(Runnable r) {
			Thread thread = new Thread(group, r, this.namePrefix + "-" + threadNumber.getAndIncrement());

			// A new thread inherits daemon status and priority from the thread that creates it, so
			// both are reset here: workers are always non-daemon and run at normal priority.
			if (thread.isDaemon()) {
				thread.setDaemon(false);
			}

			if (thread.getPriority() != Thread.NORM_PRIORITY) {
				thread.setPriority(Thread.NORM_PRIORITY);
			}

			return thread;
		}


		private String prefixFor(String protocolHandlerClassName) {
			return (protocolHandlerClassName.trim().equals(Http11Protocol.class.getName())) ? BIO_WORKER_PREFIX :
				   (protocolHandlerClassName.trim().equals(Http11NioProtocol.class.getName())) ? NIO_WORKER_PREFIX :
					APR_WORKER_PREFIX;
		}

	}
}
