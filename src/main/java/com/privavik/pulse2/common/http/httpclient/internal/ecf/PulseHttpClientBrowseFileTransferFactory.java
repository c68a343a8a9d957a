/*
 * Creates browsers whose browse requests each run on a fresh HttpClient with its own
 * multi-threaded connection manager. The anonymous browser only stores the connect context and
 * proxy set on it. sendBrowseRequest hands both, with the file ID and the listener, to
 * PulseHttpClientFileSystemBrowser and returns that browser's request. The setters therefore take
 * effect only when called before sendBrowseRequest.
 */
package com.privavik.pulse2.common.http.httpclient.internal.ecf;

import java.net.MalformedURLException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.eclipse.ecf.core.identity.Namespace;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.core.util.Proxy;
import org.eclipse.ecf.filetransfer.IRemoteFileSystemListener;
import org.eclipse.ecf.filetransfer.IRemoteFileSystemRequest;
import org.eclipse.ecf.filetransfer.RemoteFileSystemException;
import org.eclipse.ecf.filetransfer.identity.IFileID;
import org.eclipse.ecf.filetransfer.service.IRemoteFileSystemBrowser;
import org.eclipse.ecf.filetransfer.service.IRemoteFileSystemBrowserFactory;
import org.eclipse.ecf.provider.filetransfer.identity.FileTransferNamespace;

public class PulseHttpClientBrowseFileTransferFactory implements IRemoteFileSystemBrowserFactory {

	public IRemoteFileSystemBrowser newInstance() {
		return new IRemoteFileSystemBrowser() {

			private IConnectContext connectContext;

			private Proxy proxy;

			public Namespace getBrowseNamespace() {
				// A new namespace object on each call.
				return new FileTransferNamespace();
			}

			public IRemoteFileSystemRequest sendBrowseRequest( IFileID fileID,
					IRemoteFileSystemListener listener ) throws RemoteFileSystemException {
				try {
					// fileID.getURL() may throw MalformedURLException, which is rethrown as a
					// RemoteFileSystemException.
					return new PulseHttpClientFileSystemBrowser( new HttpClient(
							new MultiThreadedHttpConnectionManager() ), fileID, listener,
							fileID.getURL(), connectContext, proxy ).sendBrowseRequest();
				} catch ( MalformedURLException e ) {
					throw new RemoteFileSystemException( e );
				}
			}

			public void setConnectContextForAuthentication( IConnectContext connectContext ) {
				this.connectContext = connectContext;
			}

			public void setProxy( Proxy proxy ) {
				this.proxy = proxy;
			}

			// No adapters are offered; every lookup yields null.
			public <T> T getAdapter( Class<T> adapter ) {
				return null;
			}
		};
	}
}
