package com.privavik.pulse2.common.http;

import java.net.URI;

import org.eclipse.core.net.proxy.IProxyData;

/**
 * Connection settings of the client: timeouts in milliseconds and the proxy for a target.
 */
public abstract class AbstractConnectionSettings {

	public abstract int getConnectTimeout();

	public abstract int getReadTimeout();

	/**
	 * Returns the proxy to use for uri, or null for a direct connection.
	 */
	public abstract IProxyData selectProxy( URI uri, boolean isHttps );

	public IProxyData selectProxy( URI uri ) {
		return selectProxy( uri, uri != null && "https".equalsIgnoreCase( uri.getScheme() ) );
	}
}
