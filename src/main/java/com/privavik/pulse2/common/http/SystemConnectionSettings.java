/*
 * Answers timeouts and proxy choice from the JVM on every call. selectProxy asks the default
 * ProxySelector about a URI rebuilt from the scheme and host alone, and turns the first answer
 * into Eclipse proxy data, with credentials taken from http.proxyUser and http.proxyPassword.
 */
package com.privavik.pulse2.common.http;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.eclipse.core.internal.net.ProxyData;
import org.eclipse.core.net.proxy.IProxyData;

/**
 * The active settings, taken from the JVM's standard networking properties (http.proxyHost,
 * https.proxyHost, socksProxyHost, http.nonProxyHosts, http.proxyUser, http.proxyPassword and
 * sun.net.client.defaultConnectTimeout / defaultReadTimeout).
 */
@SuppressWarnings( "restriction" )
public class SystemConnectionSettings extends AbstractConnectionSettings {

	private static final int DEFAULT_TIMEOUT = 30000;

	@Override
	public int getConnectTimeout() {
		// Integer.getInteger falls back to 30000 ms both when the property is unset and when its
		// value is not a decimal integer.
		return Integer.getInteger( "sun.net.client.defaultConnectTimeout", DEFAULT_TIMEOUT );
	}

	@Override
	public int getReadTimeout() {
		return Integer.getInteger( "sun.net.client.defaultReadTimeout", DEFAULT_TIMEOUT );
	}

	@Override
	public IProxyData selectProxy( URI uri, boolean isHttps ) {
		if ( uri == null || uri.getHost() == null ) {
			return null;
		}
		Proxy proxy = ProxySelector.getDefault()
				.select( URI.create( ( isHttps ? "https://" : "http://" ) + uri.getHost() ) ).get( 0 );
		if ( proxy.type() == Proxy.Type.DIRECT ) {
			return null;
		}
		InetSocketAddress address = ( InetSocketAddress )proxy.address();
		// A SOCKS answer takes precedence; otherwise the type follows isHttps.
		String type = proxy.type() == Proxy.Type.SOCKS ? IProxyData.SOCKS_PROXY_TYPE
				: isHttps ? IProxyData.HTTPS_PROXY_TYPE : IProxyData.HTTP_PROXY_TYPE;
		String user = System.getProperty( "http.proxyUser" );
		// The flag argument is true exactly when http.proxyUser is set. The same user and password
		// are attached whatever the proxy type.
		ProxyData proxyData = new ProxyData( type, address.getHostString(), address.getPort(),
				user != null, null );
		proxyData.setUserid( user );
		proxyData.setPassword( System.getProperty( "http.proxyPassword" ) );
		return proxyData;
	}
}
