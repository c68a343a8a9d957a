/*
 * Provides the communications library built on Apache commons-httpclient: the constructor gives
 * the base class its retrieve and browse transfer factories, activate turns on wire-level debug
 * logging to a gzipped file when asked to, and newHttpClient builds ready-to-use clients. Each new
 * client first gets pool, timeout, retry and cookie settings through
 * HttpClientConfigurator.setupParameters, then a proxy through setupProxies when the active
 * settings select one for the target URL. enableDebug can be called on its own, but only its first
 * successful call takes effect.
 */
package com.privavik.pulse2.common.http.httpclient.internal.ecf;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsLibrary;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.SettingsAwareConnectContext;
import com.privavik.pulse2.common.http.httpclient.internal.Activator;
import com.privavik.pulse2.common.util.GZippedFileHandler;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.core.util.Proxy;
import org.eclipse.osgi.service.debug.DebugOptions;

@SuppressWarnings({ "restriction" })
public class HttpClientCommunicationsLibrary extends CommunicationsLibrary {

	// Non-null once debug logging is set up, so later enableDebug calls return early and never
	// attach a second handler.
	private GZippedFileHandler debugHandler;

	// java.util.logging keeps loggers only weakly, so the configured ones are held here.
	private final List<Logger> debugLoggers = new ArrayList<Logger>();

	// Logger names whose records are redirected to the debug file.
	public static final String[] HTTP_DEBUG = new String[] {
			"org.apache.commons.httpclient", "httpclient.wire" };

	public HttpClientCommunicationsLibrary() {
		super( new PulseHttpClientRetrieveFileTransferFactory(),
				new PulseHttpClientBrowseFileTransferFactory() );
	}

	@Override
	public void activate() {

		// The system property wins; the OSGi debug option is read only when the property is not
		// exactly "true", and a missing DebugOptions service leaves debug off.
		boolean debugEnabled = "true".equals( System
				.getProperty( "com.privavik.pulse.client.wire.debug" ) );

		if ( !debugEnabled ) {
			DebugOptions debugOptions = Activator
					.getService( DebugOptions.class );
			if ( debugOptions != null )
				debugEnabled = debugOptions.getBooleanOption(
						"com.privavik.pulse2.common.http/debug", false );
		}

		if ( debugEnabled ) {
			File tempDir;
			try {
				// The client logs directory is preferred; if PulseClientPaths throws
				// IllegalStateException, the temp directory is found by creating and deleting a
				// throwaway file, and if that fails too, from the java.io.tmpdir property.
				tempDir = PulseClientPaths.getInstance().getLogsDirectory();
			} catch ( IllegalStateException e ) {
				try {
					File tempFile = File.createTempFile( "oneinstall", "temp" );
					tempDir = tempFile.getParentFile();
					tempFile.delete();
				} catch ( IOException ex ) {
					tempDir = new File( System.getProperty( "java.io.tmpdir" ) );
				}
			}
			File logFile = new File( tempDir, "communications.log.gz" );
			enableDebug( logFile );
		}
	}

	public void enableDebug( File logFile ) {

		if ( debugHandler != null )
			return;

		try {
			debugHandler = new GZippedFileHandler( logFile );
			debugHandler.setLevel( Level.FINEST );
			// For each category, removing existing handlers and turning off parent handlers sends
			// its records only to the gzip file, and FINEST lets every level through.
			for ( String category : HTTP_DEBUG ) {
				Logger httpClientLogger = Logger.getLogger( category );
				for ( Handler h : httpClientLogger.getHandlers() ) {
					httpClientLogger.removeHandler( h );
				}
				httpClientLogger.setUseParentHandlers( false );
				httpClientLogger.setLevel( Level.FINEST );
				httpClientLogger.addHandler( debugHandler );
				debugLoggers.add( httpClientLogger );
			}
		} catch ( IOException e ) {
			// If the file cannot be opened, the handler constructor throws before debugHandler is
			// assigned, so it stays null and a later call can try again.
			Logger.getLogger( getClass().getName() ).log( Level.WARNING,
					"Could not enable debugging", e );
		}

	}

	@Override
	public void deactivate() {
	}

	@Override
	public Object newHttpClient( URL targetURL ) {
		// Every call builds a new client with its own multi-threaded connection manager, so
		// clients share no pool.
		HttpClient client = new HttpClient(
				new MultiThreadedHttpConnectionManager() );
		client.getParams().setParameter( HttpMethodParams.USER_AGENT,
				getPulseUserAgentValue() );
		AbstractConnectionSettings settings = CommunicationsServices
				.getActiveSettings();
		// The context wraps the currently active settings, and setupParameters reads its timeouts
		// from them.
		IConnectContext connectContext = new SettingsAwareConnectContext(
				settings, null );
		HttpClientConfigurator.setupParameters( client, connectContext );
		// When selectProxy returns null for this URL, no proxy or proxy credentials are set up.
		IProxyData proxyData = settings.selectProxy( PulseURIUtil
				.toPossiblyNullURI( targetURL ) );
		if ( proxyData != null ) {
			Proxy proxy = CommunicationsServices.createProxy( proxyData );
			HttpClientConfigurator.setupProxies( targetURL, client, proxy,
					connectContext, client.getHostConfiguration() );
		}
		return client;
	}

}
