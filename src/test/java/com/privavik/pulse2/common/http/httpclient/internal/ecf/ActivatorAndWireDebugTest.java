/*
 * Tests the Activator and the wire logging of HttpClientCommunicationsLibrary inside one OSGi
 * framework that all tests share. The framework starts with a debug options file that turns debug
 * on for two plug-ins. Later tests start the Activator themselves. The tests change global state
 * (system properties, System.out and the loggers named in
 * HttpClientCommunicationsLibrary.HTTP_DEBUG), and restoreLogging resets the loggers after each
 * test.
 */
package com.privavik.pulse2.common.http.httpclient.internal.ecf;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.common.http.httpclient.internal.Activator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.ServiceLoader;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.eclipse.ecf.core.security.ConnectContextFactory;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** The methods run in name order: the first sees the Activator before start. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ActivatorAndWireDebugTest extends LocalServerTest {

	@ClassRule
	public static final TemporaryFolder folder = new TemporaryFolder();

	private static Framework framework;

	@BeforeClass
	public static void startFramework() throws Exception {
		File optionsFile = folder.newFile( ".options" );
		// Enables debug for the common http plug-in and for the Activator's plug-in; osgi.debug
		// points the framework at this file.
		Files.writeString( optionsFile.toPath(), "com.privavik.pulse2.common.http/debug=true\n" + Activator.PLUGIN_ID + "/debug=true\n" );
		framework = ServiceLoader.load( FrameworkFactory.class ).iterator().next().newFramework(
				Collections.singletonMap( "osgi.debug", optionsFile.getAbsolutePath() ) );
		framework.start();
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop( 10000 );
	}

	@After
	public void restoreLogging() {
		// Removes and closes every handler on these loggers, which finishes any gzipped log, then
		// restores parent handlers and inherited levels so the next test starts clean.
		for ( String category : HttpClientCommunicationsLibrary.HTTP_DEBUG ) {
			Logger logger = Logger.getLogger( category );
			for ( Handler handler : logger.getHandlers() ) {
				logger.removeHandler( handler );
				handler.close();
			}
			logger.setUseParentHandlers( true );
			logger.setLevel( null );
		}
	}

	@Test
	public void a_activatorAnswersServicesOnlyAfterStart() throws Exception {
		BundleContext context = framework.getBundleContext();
		// Before any start, the static lookup has no context and answers null.
		assertNull( Activator.getService( DebugOptions.class ) );

		new Activator().start( context );

		assertSame( context.getService( context.getServiceReference( DebugOptions.class ) ),
				Activator.getService( DebugOptions.class ) );
	}

	@Test
	public void b_retrieveTraceLeavesThePasswordOut() throws Exception {
		// The ECF identity activator is started on the same context before the retrieve runs.
		new org.eclipse.ecf.internal.core.identity.Activator().start( framework.getBundleContext() );
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Captures stdout, where the debug trace goes, while a retrieve with credentials runs; the
		// trace must mention credentials but never contain the password.
		System.setOut( new PrintStream( trace ) );
		new FileTransferTest().retrieve( FileTransferTest.fileID(
				"http://127.0.0.1:" + serve( exchange -> respond( exchange, 200, "ok" ) ) ),
				ConnectContextFactory.createUsernamePasswordConnectContext( "user", "secret" ) );
		System.setOut( out );
		String text = trace.toString();
		assertTrue( text, text.contains( "retrieve credentials" ) && !text.contains( "secret" ) );
	}

	@Test
	public void c_wireDebugLogFollowsTheDebugOptionAndTheProperty() throws Exception {
		new Activator().start( framework.getBundleContext() );
		int port = serve( exchange -> respond( exchange, 200, "ok" ) );

		assertRequestIsLogged( port, folder.newFolder( "option" ) );

		// Second case: the debug option is off and the property is on, so the logging must come
		// from the property alone.
		Activator.getService( DebugOptions.class ).setDebugEnabled( false );
		System.setProperty( "com.privavik.pulse.client.wire.debug", "true" );
		assertRequestIsLogged( port, folder.newFolder( "property" ) );
	}

	private void assertRequestIsLogged( int port, File userHome ) throws Exception {
		// Points user.home at a fresh folder, so the log under .pulse2/logs lands there and each
		// case reads its own file.
		System.setProperty( "user.home", userHome.getPath() );
		HttpClientCommunicationsLibrary library = new HttpClientCommunicationsLibrary();
		library.activate();
		URL url = new URL( "http://127.0.0.1:" + port + "/logged" );
		( ( HttpClient )library.newHttpClient( url ) ).executeMethod( new GetMethod( url.toString() ) );
		// Closing the handlers finishes the gzip stream before the file is read.
		restoreLogging();

		File log = new File( userHome, ".pulse2/logs/communications.log.gz" );
		String text = new String( new GZIPInputStream( new FileInputStream( log ) ).readAllBytes(),
				StandardCharsets.UTF_8 );
		// The wire log marks outgoing data with >> and quotes it, so this request line proves the
		// GET was logged.
		assertTrue( text, text.contains( ">> \"GET /logged" ) );
	}
}
