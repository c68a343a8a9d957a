/*
 * Checks that newHttpClient returns a commons-httpclient client that takes its settings from
 * shared state: stored cookies and the library's User-Agent on a direct request, and the
 * http.proxy* system properties for routing and proxy credentials. Each test starts a local server
 * with serve from the base class, which records every request in requests, then runs one GET and
 * checks what the server received. The base class restores the system properties after each test.
 */
package com.privavik.pulse2.common.http.httpclient.internal.ecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.common.http.services.Cookie;
import com.privavik.pulse2.common.http.services.CookieManager;
import com.sun.net.httpserver.HttpExchange;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.Test;

public class HttpClientCommunicationsLibraryTest extends LocalServerTest {

	private final HttpClientCommunicationsLibrary library = new HttpClientCommunicationsLibrary();

	@Test
	public void newHttpClientSendsUserAgentAndStoredCookies() throws Exception {
		// The handler answers every request with 200, so exactly one request is recorded.
		int port = serve( exchange -> respond( exchange, 200, "ok" ) );
		CookieManager.getCookieContainer().addCookie(
				new Cookie( "127.0.0.1", "session", "abc", "/", null, false ) );
		URL url = new URL( "http://127.0.0.1:" + port + "/page" );

		HttpClient client = ( HttpClient )library.newHttpClient( url );

		assertEquals( 200, client.executeMethod( new GetMethod( url.toString() ) ) );
		HttpExchange request = requests.get( 0 );
		assertEquals( library.getPulseUserAgentValue(), request.getRequestHeaders().getFirst( "User-Agent" ) );
		// The check uses contains, not equals, because the Cookie header may hold other cookies or
		// attributes.
		assertTrue( request.getRequestHeaders().getFirst( "Cookie" ).contains( "session=abc" ) );
	}

	@Test
	public void newHttpClientGoesThroughTheSelectedProxyWithItsCredentials() throws Exception {
		// The first attempt has no Proxy-Authorization and gets a 407 with a Basic challenge. The
		// client must retry with credentials, which gives two recorded requests.
		int proxyPort = serve( exchange -> {
			if ( exchange.getRequestHeaders().containsKey( "Proxy-Authorization" ) ) {
				respond( exchange, 200, "proxied" );
			} else {
				respond( exchange, 407, "", "Proxy-Authenticate", "Basic realm=\"proxy\"" );
			}
		} );
		System.setProperty( "http.proxyHost", "127.0.0.1" );
		System.setProperty( "http.proxyPort", String.valueOf( proxyPort ) );
		// An empty nonProxyHosts keeps the target host from being exempted from the proxy.
		System.setProperty( "http.nonProxyHosts", "" );
		System.setProperty( "http.proxyUser", "DOM\\user" );
		System.setProperty( "http.proxyPassword", "secret" );
		// A .invalid host never resolves, so a 200 can only arrive through the proxy.
		URL url = new URL( "http://pulse.invalid/file" );

		HttpClient client = ( HttpClient )library.newHttpClient( url );

		assertEquals( 200, client.executeMethod( new GetMethod( url.toString() ) ) );
		// An absolute URI in the request line shows the client sent a proxy request; index 0 is
		// the unauthenticated first try.
		assertEquals( url.toString(), requests.get( 0 ).getRequestURI().toString() );
		assertEquals( "Basic " + Base64.getEncoder().encodeToString(
				"DOM\\user:secret".getBytes( StandardCharsets.US_ASCII ) ),
				requests.get( 1 ).getRequestHeaders().getFirst( "Proxy-Authorization" ) );
		// The lookup with scheme ntlm shows the client also holds NT credentials for the proxy,
		// with the name split at the backslash.
		NTCredentials ntlm = ( NTCredentials )client.getState().getProxyCredentials(
				new AuthScope( "any", 1, "any", "ntlm" ) );
		assertEquals( "DOM", ntlm.getDomain() );
		assertEquals( "user", ntlm.getUserName() );
	}
}
