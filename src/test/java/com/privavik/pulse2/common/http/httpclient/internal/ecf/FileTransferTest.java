/*
 * Tests browse and retrieve through HttpClientCommunicationsLibrary's ECF factories against local
 * servers from LocalServerTest, whose requests list shows what the servers received. retrieve and
 * browse turn the listener callbacks into blocking calls limited to 20 seconds, and retrieve is
 * also used by the wire debug test. Tests set system properties for throttling, HEAD and proxies
 * to steer the library.
 */
package com.privavik.pulse2.common.http.httpclient.internal.ecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.util.DateUtil;
import org.eclipse.ecf.core.security.ConnectContextFactory;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.filetransfer.BrowseFileTransferException;
import org.eclipse.ecf.filetransfer.IRemoteFileInfo;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveDoneEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveStartEvent;
import org.eclipse.ecf.filetransfer.events.IRemoteFileSystemBrowseEvent;
import org.eclipse.ecf.filetransfer.identity.IFileID;
import org.eclipse.ecf.filetransfer.service.IRemoteFileSystemBrowser;
import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransfer;
import org.eclipse.ecf.provider.filetransfer.identity.FileTransferID;
import org.eclipse.ecf.provider.filetransfer.identity.FileTransferNamespace;
import org.junit.Test;

public class FileTransferTest extends LocalServerTest {

	private final HttpClientCommunicationsLibrary library = new HttpClientCommunicationsLibrary();

	static IFileID fileID( String url ) throws Exception {
		return new FileTransferID( new FileTransferNamespace(), new URL( url ) );
	}

	byte[] retrieve( IFileID fileID, IConnectContext connectContext ) throws Exception {
		// Completed with the done event's exception, or with the one thrown while receiving; null
		// means success.
		CompletableFuture<Exception> done = new CompletableFuture<Exception>();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		IRetrieveFileTransfer transfer = library.getRetrieveFileTransferFactory().newInstance();
		transfer.setConnectContextForAuthentication( connectContext );
		transfer.sendRetrieveRequest( fileID, event -> {
			try {
				if ( event instanceof IIncomingFileTransferReceiveStartEvent ) {
					( ( IIncomingFileTransferReceiveStartEvent )event ).receive( body );
				} else if ( event instanceof IIncomingFileTransferReceiveDoneEvent ) {
					done.complete( ( ( IIncomingFileTransferReceiveDoneEvent )event ).getException() );
				}
			} catch ( Exception e ) {
				// An exception from receive completes the future too, so the waiting thread does
				// not hang until the timeout.
				done.complete( e );
			}
		}, null );
		// get throws TimeoutException after 20 seconds if no done event arrives.
		Exception failure = done.get( 20, TimeUnit.SECONDS );
		if ( failure != null ) {
			throw failure;
		}
		return body.toByteArray();
	}

	private int browseErrorCode( String url ) throws Exception {
		// Expects the browse to fail with a BrowseFileTransferException and returns its code, for
		// example 404 for a missing file.
		return ( ( BrowseFileTransferException )browse( url ).getException() ).getErrorCode();
	}

	private IRemoteFileSystemBrowseEvent browse( String url ) throws Exception {
		CompletableFuture<IRemoteFileSystemBrowseEvent> done = new CompletableFuture<IRemoteFileSystemBrowseEvent>();
		IRemoteFileSystemBrowser browser = library.getBrowseFileTransferFactory().newInstance();
		browser.sendBrowseRequest( fileID( url ),
				event -> done.complete( ( IRemoteFileSystemBrowseEvent )event ) );
		return done.get( 20, TimeUnit.SECONDS );
	}


	@Test
	public void retrieveSendsKnownHostNameAndAcceptAndAnswersChallengeWithContextCredentials()
			throws Exception {
		String authorization = "Basic dXNlcjpwdw=="; // user:pw
		// The server accepts only this header and answers any other request with a 401 Basic
		// challenge, so a 200 shows the library retried with the context's credentials.
		int port = serve( exchange -> {
			if ( authorization.equals( exchange.getRequestHeaders().getFirst( "Authorization" ) ) ) {
				respond( exchange, 200, "the file" );
			} else {
				respond( exchange, 401, "", "WWW-Authenticate", "Basic realm=\"files\"" );
			}
		} );

		byte[] body = retrieve( fileID( "http://127.0.0.1:" + port + "/file.txt" ),
				ConnectContextFactory.createUsernamePasswordConnectContext( "user", "pw" ) );

		assertEquals( "the file", new String( body, StandardCharsets.UTF_8 ) );
		Headers last = requests.get( requests.size() - 1 ).getRequestHeaders();
		assertEquals( "localhost:" + port, last.getFirst( "Host" ) );
		assertEquals( "*/*", last.getFirst( "Accept" ) );
	}

	@Test
	public void throttledRetrieveDeliversEveryByteWithinTheLimit() throws Exception {
		String content = "x".repeat( 30000 );
		int port = serve( exchange -> respond( exchange, 200, content ) );
		// A limit of 20000 bytes per second.
		System.setProperty( "com.privavik.pulse.client.throttle", "20000" );
		long start = System.nanoTime();

		byte[] body = retrieve( fileID( "http://127.0.0.1:" + port + "/big" ), null );

		assertEquals( content, new String( body, StandardCharsets.UTF_8 ) );
		// By the Pacer's arithmetic, 30000 bytes at 20000 per second take 1500 ms; the 1400 ms
		// bound leaves margin for timer imprecision.
		assertTrue( System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos( 1400 ) );
	}

	@Test
	public void browseReportsLengthAndDateOn200AndTheCodeOtherwise() throws Exception {
		String lastModified = "Tue, 01 Dec 2026 10:00:00 GMT";
		int port = serve( exchange -> {
			if ( exchange.getRequestURI().getPath().equals( "/file" ) ) {
				respond( exchange, 200, "12345", "Last-Modified", lastModified, "Content-Length", "5" );
			} else {
				respond( exchange, 404, "" );
			}
		} );

		IRemoteFileInfo info = browse( "http://127.0.0.1:" + port + "/file" ).getRemoteFiles()[0].getInfo();
		assertEquals( 5, info.getLength() );
		assertEquals( DateUtil.parseDate( lastModified ).getTime(), info.getLastModified() );
		// HEAD is used by default.
		assertEquals( "HEAD", requests.get( 0 ).getRequestMethod() );
		assertEquals( "localhost:" + port, requests.get( 0 ).getRequestHeaders().getFirst( "Host" ) );
		// The second request; a 404 comes back as the browse error code.
		assertEquals( 404, browseErrorCode( "http://127.0.0.1:" + port + "/missing" ) );

		System.setProperty( "com.privavik.pulse.client.http.head", "false" );
		browse( "http://127.0.0.1:" + port + "/file" );
		// The third request, sent after HEAD was turned off, uses GET.
		assertEquals( "GET", requests.get( 2 ).getRequestMethod() );
	}

	@Test
	public void browseFailsWith407OnNtlmProxyChallenge() throws Exception {
		int proxyPort = serve( exchange -> respond( exchange, 407, "", "Proxy-Authenticate", "NTLM" ) );
		System.setProperty( "https.proxyHost", "127.0.0.1" );
		System.setProperty( "https.proxyPort", String.valueOf( proxyPort ) );
		// An empty exclusion list keeps any host from bypassing the proxy.
		System.setProperty( "http.nonProxyHosts", "" );

		// The .invalid domain never resolves, so only the proxy can answer; its NTLM challenge
		// must end as error code 407.
		assertEquals( 407, browseErrorCode( "http://pulse.invalid/file" ) );
		// The request line sent to the proxy carries the full absolute URL, as HTTP proxies
		// require.
		assertEquals( "http://pulse.invalid/file", requests.get( 0 ).getRequestURI().toString() );
	}
}
