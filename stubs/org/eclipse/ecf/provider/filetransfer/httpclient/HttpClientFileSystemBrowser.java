/*
 * Stand-in for the file system browser of ECF's commons-httpclient 3 provider, which no registry
 * serves. Written from this project's callers: only what they use; runRequest is the subclass's.
 */
package org.eclipse.ecf.provider.filetransfer.httpclient;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.core.security.UnsupportedCallbackException;
import org.eclipse.ecf.core.util.Proxy;
import org.eclipse.ecf.filetransfer.IRemoteFileSystemListener;
import org.eclipse.ecf.filetransfer.identity.IFileID;
import org.eclipse.ecf.provider.filetransfer.browse.AbstractFileSystemBrowser;

public abstract class HttpClientFileSystemBrowser extends AbstractFileSystemBrowser {

	/** Set to true to answer NTLM proxy challenges with the proxy's credentials. */
	public static final String FORCE_NTLM_PROXY_PROPERTY = "org.eclipse.ecf.provider.filetransfer.httpclient.forceNTLMProxy";

	protected HttpClient httpClient;

	protected HeadMethod headMethod;

	protected String username;

	protected String password;

	private final HostConfiguration hostConfiguration = new HostConfiguration();

	/** Sockets being connected, which a cancel would close; none are tracked here. */
	private final Collection<Socket> connectingSockets = new ArrayList<Socket>();

	public HttpClientFileSystemBrowser(HttpClient httpClient, IFileID fileID, IRemoteFileSystemListener listener, URL url, IConnectContext connectContext, Proxy proxy) {
		super(fileID, listener, url, connectContext, proxy);
		this.httpClient = httpClient;
	}

	private String getTargetRelativePath() {
		return HttpClientRetrieveFileTransfer.getRelativePath(directoryOrFile);
	}

	/** Last-Modified of the response, 0 when absent or unreadable. */
	private long getLastModifiedTimeFromHeader() {
		Header header = headMethod.getResponseHeader("Last-Modified");
		try {
			return header == null ? 0 : DateUtil.parseDate(header.getValue()).getTime();
		} catch (DateParseException e) {
			return 0;
		}
	}

	protected void setupHostAndPort(CredentialsProvider credentialsProvider, String target) {
		hostConfiguration.setHost(HttpClientRetrieveFileTransfer.getHostFromURL(target), HttpClientRetrieveFileTransfer.getPortFromURL(target), directoryOrFile.getProtocol());
		httpClient.getParams().setParameter(CredentialsProvider.PROVIDER, credentialsProvider);
	}

	protected boolean hasForceNTLMProxyOption() {
		return Boolean.getBoolean(FORCE_NTLM_PROXY_PROPERTY);
	}

	protected Credentials getFileRequestCredentials() throws UnsupportedCallbackException, IOException {
		String[] namePassword = HttpClientRetrieveFileTransfer.askNameAndPassword(connectContext);
		if (namePassword == null)
			return null;
		username = namePassword[0];
		password = namePassword[1];
		return new UsernamePasswordCredentials(username, password);
	}

	/** Not reached: the subclass sets proxies up in its own setupProxies. */
	protected void setupProxy(Proxy proxy) {
	}
}
