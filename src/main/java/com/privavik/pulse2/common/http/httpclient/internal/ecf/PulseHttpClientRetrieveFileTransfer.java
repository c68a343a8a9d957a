/*
 * Retrieves remote files through ECF's HttpClient transfer, passing its input and output streams
 * through ThrottlingManager and applying the shared parameters and proxies from
 * HttpClientConfigurator. When the remote host is an IP address with a known host name, that name
 * becomes the GET request's virtual host and a second credential scope. The client, GET method,
 * host configuration and username of the base class are reached through ECFAccessor.
 */
package com.privavik.pulse2.common.http.httpclient.internal.ecf;

import com.privavik.pulse2.client.common.IPHostnameLookup;
import com.privavik.pulse2.client.common.eclipseaccess.ECFAccessor;
import com.privavik.pulse2.common.http.ThrottlingManager;
import com.privavik.pulse2.common.http.httpclient.internal.Activator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.auth.AuthScope;
import org.eclipse.ecf.core.security.UnsupportedCallbackException;
import org.eclipse.ecf.core.util.Trace;
import org.eclipse.ecf.filetransfer.InvalidFileRangeSpecificationException;
import org.eclipse.ecf.provider.filetransfer.httpclient.HttpClientRetrieveFileTransfer;

public class PulseHttpClientRetrieveFileTransfer extends
		HttpClientRetrieveFileTransfer {

	public PulseHttpClientRetrieveFileTransfer(HttpClient httpClient) {
		super(httpClient);
	}

	@Override
	protected void setInputStream(InputStream in) {
		// The base class stores and uses whatever wrapIfNecessary returns, so a throttling
		// wrapper, if any, is in place for all reads.
		super.setInputStream(ThrottlingManager.getDefault()
				.wrapIfNecessary(in));
	}

	@Override
	protected void setOutputStream(OutputStream out) {
		// The output side goes through the same manager, so writing the file is covered as well.
		super.setOutputStream(ThrottlingManager.getDefault()
				.wrapIfNecessary(out));
	}

	protected void setupParameters() {
		HttpClientConfigurator.setupParameters(ECFAccessor.AccessHttpClientRetrieveFileTransfer.getHttpClient(this), connectContext);
	}
	protected void setupProxies() {
		// The proxy is looked up for the remote file URL only when none is set, through the
		// overload that passes isHttps as true.
		proxy = HttpClientConfigurator.setupProxies(getRemoteFileURL(),
				ECFAccessor.AccessHttpClientRetrieveFileTransfer.getHttpClient(this), proxy, connectContext, ECFAccessor.AccessHttpClientRetrieveFileTransfer.getHostConfiguration(this));
	}

	protected void setRequestHeaderValues()
			throws InvalidFileRangeSpecificationException {
		// The base headers are set first, so the Accept value below replaces any Accept header the
		// base class set.
		super.setRequestHeaderValues();
		
		// Use a known host name for an IP address as the virtual host
		final String hostNameForIP = IPHostnameLookup.getHostNameForIP(getRemoteFileURL().getHost());
		if (hostNameForIP != null) {
			ECFAccessor.AccessHttpClientRetrieveFileTransfer.getGetMethod(this).getParams().setVirtualHost(hostNameForIP);
		}
		
		// Set the accept header to any type by default.
		if (ECFAccessor.AccessHttpClientRetrieveFileTransfer.getGetMethod(this) != null) {
			ECFAccessor.AccessHttpClientRetrieveFileTransfer.getGetMethod(this).setRequestHeader("Accept", "*/*");
		}
	}

	protected void setupAuthentication(String target)
			throws UnsupportedCallbackException, IOException {
		// Setup authentication now
		Credentials creds = null;
		// Same rule as the browser: credentials are fetched only when no username is set, and
		// registered only when some came back and a username exists afterwards.
		if (ECFAccessor.AccessHttpClientRetrieveFileTransfer.getUsername(this) == null) {
			creds = getFileRequestCredentials();
		}
		if (creds != null && ECFAccessor.AccessHttpClientRetrieveFileTransfer.getUsername(this) != null) {
			final String host = HttpClientRetrieveFileTransfer.getHostFromURL(target);
			final int port = HttpClientRetrieveFileTransfer.getPortFromURL(target);
			// Then create authscope
			AuthScope authScope = new AuthScope(host, port,
					AuthScope.ANY_REALM);
			Trace
					.trace(Activator.PLUGIN_ID,
							"retrieve credentials for " + authScope);
			
			ECFAccessor.AccessHttpClientRetrieveFileTransfer.getHttpClient(this).getState().setCredentials(authScope, creds);

			// For an IP host with a known name, the credentials are registered a second time under
			// that name with the same port.
			final String hostNameForIP = IPHostnameLookup.getHostNameForIP(host);
			if (hostNameForIP != null) {
				AuthScope authScope2 = new AuthScope(hostNameForIP, port, AuthScope.ANY_REALM);
				Trace
				.trace(Activator.PLUGIN_ID,
						"retrieve credentials for " + authScope2);			
				
				ECFAccessor.AccessHttpClientRetrieveFileTransfer.getHttpClient(this).getState().setCredentials(authScope2, creds);
			}
		}
	}

}
