/*
 * Supports tests that need a throwaway HTTP server. serve starts it, the test's handler replies
 * through respond, and the @After method stops the server and puts back the properties captured
 * when the instance was built.
 */
package com.privavik.pulse2.common.http.httpclient.internal.ecf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;

/** A server on 127.0.0.1 that records its requests; system properties are restored after each test. */
public abstract class LocalServerTest {

	/**
	 * JUnit builds a new instance for each test method, so this snapshot is taken before every
	 * test.
	 */
	private final Properties savedProperties = ( Properties )System.getProperties().clone();

	/**
	 * The server's dispatcher thread adds to this list while the test thread reads it, which is
	 * why it is a copy-on-write list.
	 */
	protected final List<HttpExchange> requests = new CopyOnWriteArrayList<HttpExchange>();

	protected HttpServer server;

	protected int serve( HttpHandler handler ) throws IOException {
		// Port 0 lets the OS pick a free port, which serve returns. A backlog of 0 means the
		// system default.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		// The context "/" matches every path, so each request is recorded in arrival order before
		// the handler runs.
		server.createContext( "/", exchange -> {
			requests.add( exchange );
			handler.handle( exchange );
		} );
		server.start();
		return server.getAddress().getPort();
	}

	/**
	 * Headers are name/value pairs: ("Proxy-Authenticate", "Basic realm=\"proxy\"") adds one
	 * header. An odd count fails on the last index.
	 */
	protected static void respond( HttpExchange exchange, int code, String body, String... headers )
			throws IOException {
		for ( int i = 0; i < headers.length; i += 2 ) {
			exchange.getResponseHeaders().add( headers[i], headers[i + 1] );
		}
		byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
		boolean head = "HEAD".equals( exchange.getRequestMethod() );
		// A length of -1 declares no body, which HEAD responses must not have.
		exchange.sendResponseHeaders( code, head ? -1 : bytes.length );
		if ( !head ) {
			exchange.getResponseBody().write( bytes );
		}
		exchange.close();
	}

	@After
	public void restoreProperties() {
		if ( server != null ) {
			// Stopping with a delay of 0 closes the server without waiting for open exchanges.
			server.stop( 0 );
		}
		System.setProperties( savedProperties );
	}
}
