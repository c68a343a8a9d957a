package com.privavik.pulse2.common.http.ecf;

import org.eclipse.ecf.core.util.Proxy;

/**
 * commons-httpclient 3 cannot route through SOCKS itself, but its plain sockets follow the JVM's
 * socksProxyHost and socksProxyPort properties.
 */
public class SocksHelper {

	public static void setupProxy( Proxy proxy ) {
		if ( proxy != null && proxy.getType() == Proxy.Type.SOCKS ) {
			System.setProperty( "socksProxyHost", proxy.getAddress().getHostName() );
			System.setProperty( "socksProxyPort", String.valueOf( proxy.getAddress().getPort() ) );
		} else {
			System.clearProperty( "socksProxyHost" );
			System.clearProperty( "socksProxyPort" );
		}
	}
}
