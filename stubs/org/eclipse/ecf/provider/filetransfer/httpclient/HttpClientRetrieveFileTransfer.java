/*
 * Stand-in for the retrieve transfer of ECF's commons-httpclient 3 provider, which no registry
 * serves. Written from this project's callers: only what they use.
 */
package org.eclipse.ecf.provider.filetransfer.httpclient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.eclipse.ecf.core.security.Callback;
import org.eclipse.ecf.core.security.CallbackHandler;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.core.security.NameCallback;
import org.eclipse.ecf.core.security.ObjectCallback;
import org.eclipse.ecf.core.security.UnsupportedCallbackException;
import org.eclipse.ecf.core.util.Proxy;
import org.eclipse.ecf.filetransfer.IncomingFileTransferException;
import org.eclipse.ecf.filetransfer.InvalidFileRangeSpecificationException;
import org.eclipse.ecf.internal.provider.filetransfer.httpclient.Messages;
import org.eclipse.ecf.provider.filetransfer.retrieve.AbstractRetrieveFileTransfer;
import org.eclipse.osgi.util.NLS;

public class HttpClientRetrieveFileTransfer extends AbstractRetrieveFileTransfer {

	private final HttpClient httpClient;

	private final HostConfiguration hostConfiguration = new HostConfiguration();

	private GetMethod getMethod;

	private String username;

	private String password;

	public HttpClientRetrieveFileTransfer(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/** The proxy has been set up by sendRetrieveRequest before this runs. */
	protected void openStreams() throws IncomingFileTransferException {
		String url = getRemoteFileURL().toString();
		try {
			setupParameters();
			setupAuthentication(url);
			hostConfiguration.setHost(getHostFromURL(url), getPortFromURL(url), getRemoteFileURL().getProtocol());
			getMethod = new GetMethod(getRelativePath(getRemoteFileURL()));
			setRequestHeaderValues();
			int code = httpClient.executeMethod(hostConfiguration, getMethod);
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				getMethod.releaseConnection();
				throw new IncomingFileTransferException(code == HttpURLConnection.HTTP_UNAUTHORIZED ? Messages.HttpClientRetrieveFileTransfer_Unauthorized
						: code == HttpURLConnection.HTTP_PROXY_AUTH ? Messages.HttpClientRetrieveFileTransfer_Proxy_Auth_Required
								: NLS.bind(Messages.HttpClientRetrieveFileTransfer_ERROR_GENERAL_RESPONSE_CODE, Integer.valueOf(code)), code);
			}
			setFileLength(getMethod.getResponseContentLength());
			setInputStream(getMethod.getResponseBodyAsStream());
			fireReceiveStartEvent();
		} catch (Exception e) {
			throw e instanceof IncomingFileTransferException ? (IncomingFileTransferException) e
					: new IncomingFileTransferException(NLS.bind(Messages.HttpClientRetrieveFileTransfer_EXCEPTION_COULD_NOT_CONNECT, url), e);
		}
	}

	protected void setupParameters() {
		httpClient.getParams().setSoTimeout(getSocketReadTimeout());
	}

	/** Sets no headers of its own: a hook for subclasses. */
	protected void setRequestHeaderValues() throws InvalidFileRangeSpecificationException {
	}

	protected void setupAuthentication(String target) throws UnsupportedCallbackException, IOException {
		Credentials credentials = getFileRequestCredentials();
		if (credentials != null)
			httpClient.getState().setCredentials(new AuthScope(getHostFromURL(target), getPortFromURL(target), AuthScope.ANY_REALM), credentials);
	}

	/**
	 * Asks the connect context for a name and password; null without a context or a name.
	 */
	protected Credentials getFileRequestCredentials() throws UnsupportedCallbackException, IOException {
		String[] namePassword = askNameAndPassword(connectContext);
		if (namePassword == null)
			return null;
		username = namePassword[0];
		password = namePassword[1];
		return new UsernamePasswordCredentials(username, password);
	}

	static String[] askNameAndPassword(IConnectContext context) throws UnsupportedCallbackException, IOException {
		CallbackHandler handler = context == null ? null : context.getCallbackHandler();
		if (handler == null)
			return null;
		NameCallback name = new NameCallback("");
		ObjectCallback password = new ObjectCallback();
		handler.handle(new Callback[] {name, password});
		return name.getName() == null ? null : new String[] {name.getName(), (String) password.getObject()};
	}

	static String getRelativePath(URL url) {
		String path = url.getPath().length() == 0 ? "/" : url.getPath();
		return url.getQuery() == null ? path : path + "?" + url.getQuery();
	}

	private static URL toURL(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	protected static String getHostFromURL(String url) {
		return toURL(url).getHost();
	}

	protected static int getPortFromURL(String url) {
		URL u = toURL(url);
		return u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
	}

	/**
	 * NTLM credentials from the proxy's DOMAIN\\user name, with the local host as workstation.
	 */
	public static Credentials createNTLMCredentials(Proxy proxy) {
		if (proxy == null || proxy.getUsername() == null)
			return null;
		String user = proxy.getUsername();
		int slash = user.indexOf('\\');
		String workstation;
		try {
			workstation = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			workstation = "localhost";
		}
		return new NTCredentials(user.substring(slash + 1), proxy.getPassword(), workstation, slash < 0 ? "" : user.substring(0, slash));
	}

	/** Not reached: the subclass sets proxies up in its own setupProxies. */
	protected void setupProxy(Proxy proxy) {
	}

	protected void hardClose() {
		super.hardClose();
		if (getMethod != null)
			getMethod.releaseConnection();
	}

	/**
	 * Pause and resume are always refused in this stub, since both methods return false. The ECF
	 * provider can pause an open transfer and resume it later.
	 */
	protected boolean doPause() {
		return false;
	}

	protected boolean doResume() {
		return false;
	}
}
