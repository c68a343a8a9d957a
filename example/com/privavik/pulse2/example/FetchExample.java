/*
 * Runs a command-line fetch of each URL argument: it starts an OSGi framework found through
 * ServiceLoader, starts the httpclient Activator on that framework's bundle context, activates an
 * HttpClientCommunicationsLibrary, and then browses and retrieves each URL through the library's
 * ECF factories. Browse and retrieve each block on a CompletableFuture that the ECF listener
 * completes, so one URL is fully handled before the next begins. failed prints each failure with
 * its ECF error code and makes the exit status 1. On the normal path, teardown runs in the reverse
 * order of setup.
 */
package com.privavik.pulse2.example;

import com.privavik.pulse2.common.http.CommunicationsLibrary;
import com.privavik.pulse2.common.http.httpclient.internal.Activator;
import com.privavik.pulse2.common.http.httpclient.internal.ecf.HttpClientCommunicationsLibrary;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;

import org.eclipse.ecf.core.security.ConnectContextFactory;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.filetransfer.BrowseFileTransferException;
import org.eclipse.ecf.filetransfer.IRemoteFileInfo;
import org.eclipse.ecf.filetransfer.IncomingFileTransferException;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveDoneEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveStartEvent;
import org.eclipse.ecf.filetransfer.events.IRemoteFileSystemBrowseEvent;
import org.eclipse.ecf.filetransfer.identity.IFileID;
import org.eclipse.ecf.filetransfer.service.IRemoteFileSystemBrowser;
import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransfer;
import org.eclipse.ecf.provider.filetransfer.identity.FileTransferID;
import org.eclipse.ecf.provider.filetransfer.identity.FileTransferNamespace;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** The example host that the README describes. */
public class FetchExample {

	public static void main( String[] args ) throws Exception {
		Map<String, String> configuration = new HashMap<String, String>();
		// Passes the osgi.debug system property on to the framework, so a debug options file named
		// on the command line takes effect inside it.
		if ( System.getProperty( "osgi.debug" ) != null ) {
			configuration.put( "osgi.debug", System.getProperty( "osgi.debug" ) );
		}
		// Takes the first FrameworkFactory on the class path; next() throws NoSuchElementException
		// when none is registered.
		Framework framework = ServiceLoader.load( FrameworkFactory.class ).iterator().next()
				.newFramework( configuration );
		framework.start();
		// Started by hand on the framework's context, before the library is activated, and stopped
		// only after the library is deactivated.
		Activator activator = new Activator();
		activator.start( framework.getBundleContext() );
		HttpClientCommunicationsLibrary library = new HttpClientCommunicationsLibrary();
		library.activate();

		boolean allSucceeded = true;
		for ( String arg : args ) {
			URL url = new URL( arg );
			IConnectContext connectContext = null;
			// Credentials come from the URL's user-info part. It is split at the first colon only,
			// so a password may itself contain colons, and with no colon the password is empty.
			// Example: user:pa:ss gives the user "user" and the password pa:ss.
			if ( url.getUserInfo() != null ) {
				String[] userPassword = url.getUserInfo().split( ":", 2 );
				connectContext = ConnectContextFactory.createUsernamePasswordConnectContext(
						userPassword[0], userPassword.length > 1 ? userPassword[1] : "" );
			}
			IFileID fileID = new FileTransferID( new FileTransferNamespace(), url );
			// The non-short-circuit & makes retrieve run even when browse fails, and &= keeps
			// allSucceeded false once any URL has failed.
			allSucceeded &= browse( library, fileID, connectContext ) & retrieve( library, fileID, connectContext );
		}

		library.deactivate();
		activator.stop( framework.getBundleContext() );
		framework.stop();
		framework.waitForStop( 10000 );
		// Exit status 0 only when every browse and every retrieve succeeded.
		System.exit( allSucceeded ? 0 : 1 );
	}

	private static boolean browse( CommunicationsLibrary library, IFileID fileID,
			IConnectContext connectContext ) throws Exception {
		CompletableFuture<IRemoteFileSystemBrowseEvent> done = new CompletableFuture<IRemoteFileSystemBrowseEvent>();
		IRemoteFileSystemBrowser browser = library.getBrowseFileTransferFactory().newInstance();
		browser.setConnectContextForAuthentication( connectContext );
		// The browser reports through a single event; completing the future with that event lets
		// this thread wait for it below.
		browser.sendBrowseRequest( fileID, event -> done.complete( ( IRemoteFileSystemBrowseEvent )event ) );
		// A failed browse reports its exception inside the event instead of throwing it.
		Exception e = done.get().getException();
		if ( e != null ) {
			return failed( "browse", fileID, e );
		}
		// Only the info of the first remote file in the event is read.
		IRemoteFileInfo info = done.get().getRemoteFiles()[0].getInfo();
		System.out.println( "browse " + fileID.getURL() + ": " + info.getLength() + " bytes, last modified "
				+ new Date( info.getLastModified() ) );
		return true;
	}

	private static boolean retrieve( CommunicationsLibrary library, IFileID fileID,
			IConnectContext connectContext ) throws Exception {
		CompletableFuture<IIncomingFileTransferReceiveDoneEvent> done = new CompletableFuture<IIncomingFileTransferReceiveDoneEvent>();
		String path = fileID.getURL().getPath();
		File file = new File( path.substring( path.lastIndexOf( '/' ) + 1 ) );
		IRetrieveFileTransfer transfer = library.getRetrieveFileTransferFactory().newInstance();
		transfer.setConnectContextForAuthentication( connectContext );
		try {
			// The start event receives into the file. A failure in receive completes the future
			// exceptionally, so done.get() below throws an ExecutionException, which the catch
			// turns into a failed result.
			transfer.sendRetrieveRequest( fileID, event -> {
				if ( event instanceof IIncomingFileTransferReceiveStartEvent ) {
					try {
						( ( IIncomingFileTransferReceiveStartEvent )event ).receive( file );
					} catch ( Exception e ) {
						done.completeExceptionally( e );
					}
				} else if ( event instanceof IIncomingFileTransferReceiveDoneEvent ) {
					done.complete( ( IIncomingFileTransferReceiveDoneEvent )event );
				}
			}, null );
			// An exception carried by the done event is rethrown, so the same catch reports it.
			if ( done.get().getException() != null ) {
				throw done.get().getException();
			}
		} catch ( Exception e ) {
			return failed( "retrieve", fileID, e );
		}
		System.out.println( "retrieve " + fileID.getURL() + ": " + done.get().getSource().getBytesReceived()
				+ " bytes saved to " + file );
		return true;
	}

	private static boolean failed( String what, IFileID fileID, Exception e ) throws Exception {
		// Both ECF exception types carry an error code, and the tests expect 404 and 407 from
		// browse; any other exception reports -1.
		int code = e instanceof IncomingFileTransferException ? ( ( IncomingFileTransferException )e ).getErrorCode()
				: e instanceof BrowseFileTransferException ? ( ( BrowseFileTransferException )e ).getErrorCode() : -1;
		System.out.println( what + " " + fileID.getURL() + " failed: " + e.getMessage() + " (code " + code + ")" );
		return false;
	}
}
