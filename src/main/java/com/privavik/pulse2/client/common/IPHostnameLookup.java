package com.privavik.pulse2.client.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPHostnameLookup {

	/**
	 * Returns the name that the system resolver knows for an IP address, or null for a host name
	 * (never looked up) and for an address without a name.
	 */
	public static String getHostNameForIP( String host ) {
		if ( host == null || !( host.matches( "[0-9.]+" ) || host.contains( ":" ) ) ) {
			return null;
		}
		try {
			InetAddress address = InetAddress.getByName( host );
			String name = address.getHostName();
			return name.equals( address.getHostAddress() ) ? null : name;
		} catch ( UnknownHostException e ) {
			return null;
		}
	}
}
