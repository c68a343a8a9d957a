/*
 * Checks one remote URL with a HEAD request, or a GET when HEAD is disabled, and reports it as a
 * single remote file with its length and last-modified time. runRequest fixes the order: proxies,
 * authentication, host and port, method creation, parameters, then execution, with the shared
 * HttpClientConfigurator supplying pool, timeout, cookie and proxy settings. Fields of the ECF
 * base class that are not otherwise reachable are read through ECFAccessor. When the host is an IP
 * address with a known host name, that name is also used as the virtual host and as a second
 * credential scope.
 */
package com.privavik.pulse2.common.http.httpclient.internal.ecf;

import com.privavik.pulse2.client.common.IPHostnameLookup;
import com.privavik.pulse2.client.common.eclipseaccess.ECFAccessor;
import com.privavik.pulse2.common.http.CommunicationsServices;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.core.security.UnsupportedCallbackException;
import org.eclipse.ecf.core.util.Proxy;
import org.eclipse.ecf.core.util.Trace;
import org.eclipse.ecf.filetransfer.BrowseFileTransferException;
import org.eclipse.ecf.filetransfer.IRemoteFile;
import org.eclipse.ecf.filetransfer.IRemoteFileSystemListener;
import org.eclipse.ecf.filetransfer.identity.IFileID;
import org.eclipse.ecf.internal.provider.filetransfer.httpclient.HttpClientProxyCredentialProvider;
import org.eclipse.ecf.internal.provider.filetransfer.httpclient.Messages;
import org.eclipse.ecf.provider.filetransfer.browse.URLRemoteFile;
import org.eclipse.ecf.provider.filetransfer.httpclient.HttpClientFileSystemBrowser;
import org.eclipse.ecf.provider.filetransfer.httpclient.HttpClientRetrieveFileTransfer;
import org.eclipse.ecf.provider.filetransfer.httpclient.NTLMProxyDetector;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("restriction")
public class PulseHttpClientFileSystemBrowser extends
		HttpClientFileSystemBrowser {

	public PulseHttpClientFileSystemBrowser(HttpClient httpClient,
			IFileID targetID, IRemoteFileSystemListener listener,
			URL directoryUrl, IConnectContext connectContext, Proxy proxy) {
		super(httpClient, targetID, listener, directoryUrl, connectContext,
				proxy);
	}

	@Override
	protected void runRequest() throws Exception {
		Trace
				.entering("org.eclipse.ecf.provider.filetransfer.httpclient",
						"org.eclipse.ecf.provider.filetransfer.httpclient/debug/methods/entering",
						this.getClass(), "runRequest");
		// setup proxies
		setupProxies();
		// The full URL string serves as the source of the credential scope and appears in trace
		// and error messages.
		String target = directoryOrFile.toString();
		// The provider looks up the proxy through ECFAccessor when it is asked, so it sees
		// whatever proxy setupProxies stored; NTLM credentials are given only when the forced-NTLM
		// option is set.
		HttpClientProxyCredentialProvider credentialProvider = new HttpClientProxyCredentialProvider() {

			/* (non-Javadoc)
			 * @see org.eclipse.ecf.internal.provider.filetransfer.httpclient.HttpClientProxyCredentialProvider#getECFProxy()
			 */
			@Override
			protected Proxy getECFProxy() {
				return ECFAccessor.AccessHttpClientFileSystemBrowser
						.getProxy(PulseHttpClientFileSystemBrowser.this);
			}

			/* (non-Javadoc)
			 * @see org.eclipse.ecf.internal.provider.filetransfer.httpclient.HttpClientProxyCredentialProvider#getNTLMCredentials(org.eclipse.ecf.core.util.Proxy)
			 */
			@Override
			protected Credentials getNTLMCredentials(Proxy prxy) {
				// If the user has forced NTLM proxy settings then we return the
				// NTLM credentials
				if (hasForceNTLMProxyOption())
					return HttpClientRetrieveFileTransfer
							.createNTLMCredentials(prxy);
				// Otherwise we don't return anything
				else
					return null;
			}
		};
		// createHeadMethod must run before setupParameters, because setupParameters changes
		// headMethod and skips those steps while it is null.
		setupAuthentication(target);
		setupHostAndPort(credentialProvider, target);
		// Create HEAD method
		createHeadMethod();
		// Setup params
		setupParameters();
		headMethod.setFollowRedirects(true);
		// Set the credential provider
		headMethod.getParams().setParameter(
				CredentialsProvider.PROVIDER,
				credentialProvider);
		// max-age=0 asks any cache on the way to revalidate with the server instead of answering
		// from a stored copy.
		headMethod.addRequestHeader("Cache-Control", "max-age=0");
		// These defaults are replaced only on a 200 response.
		long length = 0L;
		long lastModified = -1L;
		ECFAccessor.AccessHttpClientFileSystemBrowser.getConnectingSockets(this).clear();
		// Stays -1 if executeMethod throws, and that -1 is then passed to the wrapping exception
		// as the response code.
		int resp = -1;
		try {
			Trace.trace("org.eclipse.ecf.provider.filetransfer.httpclient", "browse=" + target);
			resp = httpClient.executeMethod(
					ECFAccessor.AccessHttpClientFileSystemBrowser.getHostConfiguration(this),
					headMethod);
			Trace.trace("org.eclipse.ecf.provider.filetransfer.httpclient", "browse resp=" + resp);
			// Checked before the status code, so an NTLM proxy challenge without the forced-NTLM
			// option always fails with 407 and the message above.
			if (NTLMProxyDetector.detectNTLMProxy(headMethod)
					&& !hasForceNTLMProxyOption())
				throw new BrowseFileTransferException(
						"HttpClient Provider is not configured to support NTLM proxy authentication.",
						HttpURLConnection.HTTP_PROXY_AUTH);
			// Only 200 succeeds; every other code throws, including other 2xx codes, e.g. 404
			// gives "File not found: " followed by the URL.
			if (resp == HttpURLConnection.HTTP_OK) {
				length = headMethod.getResponseContentLength();
				lastModified = ECFAccessor.AccessHttpClientFileSystemBrowser.getLastModifiedTimeFromHeader(this);
			} else if (resp == HttpURLConnection.HTTP_NOT_FOUND)
				throw new BrowseFileTransferException(NLS.bind("File not found: {0}", target),
						resp);
			else if (resp == HttpURLConnection.HTTP_UNAUTHORIZED)
				throw new BrowseFileTransferException(
						Messages.HttpClientRetrieveFileTransfer_Unauthorized,
						resp);
			else if (resp == HttpURLConnection.HTTP_FORBIDDEN)
				throw new BrowseFileTransferException("Forbidden", resp);
			else if (resp == HttpURLConnection.HTTP_PROXY_AUTH)
				throw new BrowseFileTransferException(
						Messages.HttpClientRetrieveFileTransfer_Proxy_Auth_Required,
						resp);
			else
				throw new BrowseFileTransferException(NLS.bind(
						Messages.HttpClientRetrieveFileTransfer_ERROR_GENERAL_RESPONSE_CODE,
						new Integer(resp)), resp);
			this.remoteFiles = new IRemoteFile[] { new URLRemoteFile(
					lastModified, length, fileID) };
		} catch (Exception e) {
			Trace.throwing("org.eclipse.ecf.provider.filetransfer.httpclient",
					"org.eclipse.ecf.provider.filetransfer.httpclient/debug/exceptions/throwing", this
							.getClass(), "runRequest", e);
			// A BrowseFileTransferException is rethrown unchanged; any other exception is wrapped
			// with the could-not-connect message, the URL and the last response code.
			throw (e instanceof BrowseFileTransferException ? (BrowseFileTransferException) e
					: new BrowseFileTransferException(
							NLS.bind(
									Messages.HttpClientRetrieveFileTransfer_EXCEPTION_COULD_NOT_CONNECT,
									target), e, resp));
		} finally {
			// Runs on success and failure alike, returning the connection to the manager's pool.
			headMethod.releaseConnection();
		}
	}
	
	/**
	 * Applies the shared client parameters, then the virtual host and Accept header of headMethod,
	 * so it runs right after createHeadMethod.
	 */
	protected void setupParameters() {
		// Configure parameters for HttpClient
		HttpClientConfigurator.setupParameters(httpClient, connectContext);		
		
		// Use a known host name for an IP address as the virtual host
		final String hostNameForIP = IPHostnameLookup.getHostNameForIP(directoryOrFile.getHost());
		// A null lookup result keeps the host from the URL as the virtual host.
		if (hostNameForIP != null && headMethod != null) {
			headMethod.getParams().setVirtualHost(hostNameForIP);
		}
		
		// Set the accept header to any type by default.
		if (headMethod != null) {
			headMethod.setRequestHeader("Accept", "*/*");
		}
	}
	
	protected void createHeadMethod() {
		// When HEAD is disabled, the request line says GET, but the object is still a HeadMethod,
		// so runRequest handles both the same way.
		if (CommunicationsServices.isHttpHEADEnabled()) {
			headMethod = new HeadMethod(ECFAccessor.AccessHttpClientFileSystemBrowser
					.getHostConfigHelper_getTargetRelativePath(this));			
		} else {
			// Use a HeadMethod override that actually issues a GET request
			headMethod = new HeadMethod(ECFAccessor.AccessHttpClientFileSystemBrowser
					.getHostConfigHelper_getTargetRelativePath(this)) {

				public String getName() {
					return "GET";
				}
			};
		}		
	}
	
	protected void setupProxies()  {
		// The resolved proxy is stored back, so later steps see a proxy found in the settings when
		// none was given.
		proxy = HttpClientConfigurator.setupProxies(directoryOrFile,
				httpClient, proxy, connectContext,
				ECFAccessor.AccessHttpClientFileSystemBrowser.getHostConfiguration(this));
	}

	protected void setupAuthentication(String target)
			throws UnsupportedCallbackException, IOException {
		// Setup authentication now
		Credentials creds = null;
		// Credentials are fetched only when no username is set yet.
		if (username == null) {
			creds = getFileRequestCredentials();
		}
		// They are registered only when credentials came back and username is non-null at this
		// point.
		if (creds != null && username != null) {
			final String host = ECFAccessor.AccessHttpClientRetrieveFileTransfer.getHostFromURL(target);
			final int port = ECFAccessor.AccessHttpClientRetrieveFileTransfer.getPortFromURL(target);
			// Then create authscope
			AuthScope authScope = new AuthScope(host, port,
					AuthScope.ANY_REALM);
			Trace.trace("org.eclipse.ecf.provider.filetransfer.httpclient", "browse credentials for "
					+ authScope);
			httpClient.getState().setCredentials(authScope, creds);
			
			// The same credentials are registered under the known host name too; e.g. for an IP
			// URL on port 80 with a known name, scopes for both the IP and the name on port 80 are
			// set.
			final String hostNameForIP = IPHostnameLookup.getHostNameForIP(host);
			if (hostNameForIP != null) {
				AuthScope authScope2 = new AuthScope(hostNameForIP, port, AuthScope.ANY_REALM);
				Trace.trace("org.eclipse.ecf.provider.filetransfer.httpclient", "browse credentials for "
						+ authScope2);
				httpClient.getState().setCredentials(authScope2, creds);				
			}
		}
	}

}
