/*
 * Stand-in for the proxy credential provider of ECF's commons-httpclient 3 provider, which no
 * registry serves. Written from this project's callers.
 */
package org.eclipse.ecf.internal.provider.filetransfer.httpclient;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.eclipse.ecf.core.util.Proxy;

/**
 * Answers proxy challenges from the ECF proxy: NTLM through getNTLMCredentials, other schemes
 * with the proxy's user and password.
 */
public abstract class HttpClientProxyCredentialProvider implements CredentialsProvider {

	protected abstract Proxy getECFProxy();

	protected abstract Credentials getNTLMCredentials(Proxy proxy);

	public Credentials getCredentials(AuthScheme scheme, String host, int port, boolean isProxyChallenge) {
		Proxy proxy = getECFProxy();
		if (!isProxyChallenge || proxy == null)
			return null;
		if ("ntlm".equalsIgnoreCase(scheme.getSchemeName()))
			return getNTLMCredentials(proxy);
		return proxy.getUsername() == null ? null : new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword());
	}
}
