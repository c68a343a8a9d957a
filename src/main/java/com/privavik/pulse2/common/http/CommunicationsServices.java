/*
 * Static access to the process-wide connection settings, a converter from Eclipse proxy data to an
 * ECF Proxy, and the switch that turns HEAD requests on or off.
 */
package com.privavik.pulse2.common.http;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.ecf.core.util.Proxy;
import org.eclipse.ecf.core.util.ProxyAddress;

public class CommunicationsServices {

	/**
	 * One SystemConnectionSettings for the process. It reads system properties on each call, so
	 * later property changes still apply.
	 */
	private static final AbstractConnectionSettings activeSettings = new SystemConnectionSettings();

	public static AbstractConnectionSettings getActiveSettings() {
		return activeSettings;
	}

	public static Proxy createProxy( IProxyData proxyData ) {
		// Only the SOCKS type maps to SOCKS; HTTP and HTTPS proxy data both become an HTTP proxy.
		Proxy.Type type = IProxyData.SOCKS_PROXY_TYPE.equals( proxyData.getType() ) ? Proxy.Type.SOCKS
				: Proxy.Type.HTTP;
		return new Proxy( type, new ProxyAddress( proxyData.getHost(), proxyData.getPort() ),
				proxyData.getUserId(), proxyData.getPassword() );
	}

	/**
	 * HEAD requests are sent unless -Dcom.privavik.pulse.client.http.head=false.
	 */
	public static boolean isHttpHEADEnabled() {
		// Only the exact lowercase string false disables HEAD.
		return !"false".equals( System.getProperty( "com.privavik.pulse.client.http.head" ) );
	}
}
