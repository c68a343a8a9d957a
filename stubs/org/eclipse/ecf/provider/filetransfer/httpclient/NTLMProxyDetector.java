/*
 * Stand-in for the NTLM proxy detector of ECF's commons-httpclient 3 provider, which no registry
 * serves. Written from this project's callers.
 */
package org.eclipse.ecf.provider.filetransfer.httpclient;

import java.net.HttpURLConnection;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;

public class NTLMProxyDetector {

	/** True when the response is 407 and a Proxy-Authenticate header offers NTLM. */
	public static boolean detectNTLMProxy(HttpMethod method) {
		if (method.getStatusCode() != HttpURLConnection.HTTP_PROXY_AUTH)
			return false;
		Header[] challenges = method.getResponseHeaders("Proxy-Authenticate");
		for (int i = 0; i < challenges.length; i++)
			if (challenges[i].getValue().trim().toUpperCase().startsWith("NTLM"))
				return true;
		return false;
	}
}
