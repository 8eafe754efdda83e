/*
 * Creates Tomcat connectors backed by CustomHttpConnector, mapping a protocol name to the HTTP/1.1
 * protocol handler class that the connector will instantiate.
 */
package com.tibco.cep.driver.http.server.impl.tomcat;

import java.net.InetAddress;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.http11.Http11AprProtocol;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.coyote.http11.Http11Protocol;

public class CustomConnectorFactory {

	private static final String BIO_PROTOCOL = "BIO";
	private static final String NIO_PROTOCOL = "NIO";
	public static final String APR_CONNECTOR_PROTOCOL = "APR";

	@SuppressWarnings("unchecked")
	public static <C extends Connector> C createConnector(String protocol, InetAddress address, int port, boolean secure,
													 int threadPoolSize)
			throws Exception {
		Class<?> protocolHandlerClass = resolveProtocolClass(protocol);
		return (C) new CustomHttpConnector(protocolHandlerClass, address, port, secure, threadPoolSize);
	}

	private static Class<?> resolveProtocolClass(String protocol) {
		// The trimmed name is compared case-sensitively: "BIO" picks Http11Protocol and "NIO"
		// picks Http11NioProtocol. Every other value, including "APR" or "nio", falls through to
		// Http11AprProtocol.
		return (protocol.trim().equals(BIO_PROTOCOL)) ? Http11Protocol.class :
			   ((protocol.trim().equals(NIO_PROTOCOL)) ? Http11NioProtocol.class :
				Http11AprProtocol.class);
	}



}
