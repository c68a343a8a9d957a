/*
 * Static helpers that apply connection settings to a commons-httpclient HttpClient.
 * setupParameters sets pool limits, timeouts, the socket receive buffer, a retry handler and, when
 * any are stored, cookies; setupProxies finds or takes a proxy and installs it with basic and NTLM
 * proxy credentials. Both read settings from the connect context when it carries them and fall
 * back to the globally active settings otherwise. The local host name used for NTLM is resolved
 * once, when the class loads.
 */
package com.privavik.pulse2.common.http.httpclient.internal.ecf;

import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.ThrottlingManager;
import com.privavik.pulse2.common.http.ecf.IConnectionSettingsConnectContext;
import com.privavik.pulse2.common.http.ecf.SocksHelper;
import com.privavik.pulse2.common.http.services.Cookie;
import com.privavik.pulse2.common.http.services.CookieContainer;
import com.privavik.pulse2.common.http.services.CookieManager;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.core.util.Proxy;

public class HttpClientConfigurator {

	/**
	 * Resolved once in the static block below, falling back to "localhost" when the lookup fails;
	 * sent as the workstation name in NTLM credentials.
	 */
	private static String localHostName;

	static {
		try {
			localHostName = InetAddress.getLocalHost().getHostName();
		} catch ( UnknownHostException e ) {
			localHostName = "localhost";
		}
	}

	public static void setupParameters( HttpClient client,
			IConnectContext connectContext ) {

		AbstractConnectionSettings settings;

		if ( connectContext instanceof IConnectionSettingsConnectContext ) {
			settings = ( ( IConnectionSettingsConnectContext )connectContext )
					.getConnectionSettings();
		} else {
			settings = CommunicationsServices.getActiveSettings();
		}

		HttpConnectionManagerParams params = client
				.getHttpConnectionManager().getParams();
		// At most 16 connections to one host and 50 in total per connection manager.
		params.setDefaultMaxConnectionsPerHost( 16 );
		params.setMaxTotalConnections( 50 );
		params.setSoTimeout( settings.getReadTimeout() );
		// The connect timeout also bounds how long a request waits for a free pooled connection.
		params.setConnectionTimeout( settings.getConnectTimeout() );
		if ( ThrottlingManager.getDefault().isEnabled() ) {
			params.setReceiveBufferSize( ThrottlingManager.getDefault()
					.getSocketReadBufferSize() );
		} else {
			// Resetting to -1 matters because this runs again on clients that already have
			// parameters, so a buffer size set while throttling was on does not linger.
			params.setReceiveBufferSize( -1 );
		}

		HttpClientParams methodParams = client.getParams();
		methodParams.setConnectionManagerTimeout( settings.getConnectTimeout() );
		methodParams.setParameter( HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler() {

					@Override
					public boolean retryMethod( HttpMethod method, IOException ex,
							int executionCount ) {
						// The decision depends only on executionCount, not on the exception or the
						// method's state as in the default handler.
						if ( executionCount > 0 ) {
							return false;
						}

						return true;
					}
				} );

		setupCookies( client );
	}

	private static void setupCookies( HttpClient client ) {
		CookieContainer cookieContainer = CookieManager.getCookieContainer();
		// With no container or no cookies, the cookie policy and client state are left untouched.
		if ( cookieContainer == null || !cookieContainer.hasCookies() ) {
			return;
		}

		// setup cookie policy
		HttpClientParams methodParams = client.getParams();
		// Browser-compatible parsing, with all cookies sent in a single Cookie header.
		methodParams.setParameter( HttpClientParams.COOKIE_POLICY,
				CookiePolicy.BROWSER_COMPATIBILITY );
		methodParams.setParameter(
				HttpClientParams.SINGLE_COOKIE_HEADER, true );

		HttpState httpState = client.getState();
		for ( Cookie cookie : cookieContainer.getCookies() ) {
			// Each stored cookie is copied field by field into the client's state.
			httpState.addCookie( new org.apache.commons.httpclient.Cookie(
					cookie.getDomain(), cookie.getName(), cookie.getValue(),
					cookie.getPath(), cookie.getExpiryDate(), cookie.isSecure() ) );
		}
	}

	public static Proxy setupProxies( URL url, HttpClient client,
			Proxy proxy, IConnectContext connectContext,
			HostConfiguration hostConfig ) {
		// Passes isHttps as true; the flag only matters when no proxy is given and one has to be
		// looked up.
		return setupProxies( url, client, proxy, connectContext, hostConfig,
				true );
	}

	public static Proxy setupProxies( URL url, HttpClient client,
			Proxy proxy, IConnectContext connectContext,
			HostConfiguration hostConfig, boolean isHttps ) {

		AbstractConnectionSettings settings;

		if ( connectContext instanceof IConnectionSettingsConnectContext ) {
			settings = ( ( IConnectionSettingsConnectContext )connectContext )
					.getConnectionSettings();
		} else {
			settings = CommunicationsServices.getActiveSettings();
		}

		// A proxy passed in is kept as is; a lookup in the settings happens only when it is null.
		if ( proxy == null ) {
			IProxyData proxyData = settings.selectProxy( PulseURIUtil
					.toPossiblyNullURI( url ), isHttps );
			if ( proxyData != null ) {
				proxy = CommunicationsServices.createProxy( proxyData );
			}
		}

		// Runs even when no proxy was found.
		SocksHelper.setupProxy( proxy );
		if ( proxy != null ) {
			// Registered for any scope; a null username becomes the empty string, while the
			// password is passed unchanged.
			client.getState().setProxyCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials( (
							proxy.getUsername() == null ? "" : proxy
									.getUsername() ), proxy.getPassword() ) );
			// SOCKS proxies are not set as the host configuration's HTTP proxy and are left to the
			// SocksHelper step above.
			if ( proxy.getType() != Proxy.Type.SOCKS ) {
				hostConfig.setProxy( proxy.getAddress().getHostName(), proxy
						.getAddress().getPort() );
			}
			// These are added after the any-scope credentials; their scope names the "ntlm"
			// scheme, so NTLM challenges match them more closely than the basic ones.
			setupNtlmProxyCredentials( client, proxy );
		}
		return proxy;
	}

	private static void setupNtlmProxyCredentials( HttpClient client,
			Proxy proxy ) {
		String username = proxy.getUsername();
		if ( username == null ) {
			return;
		}

		String password = proxy.getPassword();

		String ntlmDomainName = getNTLMDomainName( username );
		String userName = getNTLMUserName( username );
		NTCredentials ntCredentials = new NTCredentials( userName, password,
				localHostName, ntlmDomainName == null ? "" : ntlmDomainName );
		client.getState().setProxyCredentials(
				new AuthScope( AuthScope.ANY_HOST, AuthScope.ANY_PORT,
						AuthScope.ANY_REALM, "ntlm" ), ntCredentials );
	}

	private static String getNTLMDomainName( String ecfUsername ) {
		if ( ecfUsername == null ) {
			return null;
		}
		// Only the first backslash splits, so "A\B\c" gives domain "A" and user "B\c".
		int index = ecfUsername.indexOf( '\\' );
		if ( index == -1 ) {
			return null;
		}
		return ecfUsername.substring( 0, index );
	}

	private static String getNTLMUserName( String ecfUsername ) {
		if ( ecfUsername == null ) {
			return null;
		}
		int index = ecfUsername.indexOf( '\\' );
		if ( index == -1 ) {
			return ecfUsername;
		}
		return ecfUsername.substring( index + 1 );
	}

}
