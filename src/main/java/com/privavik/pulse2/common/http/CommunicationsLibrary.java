/*
 * Base for a library that holds one retrieve factory and one browse factory, both fixed at
 * construction. Activation, deactivation and HTTP client creation are left to subclasses. Callers
 * such as FetchExample activate the library, use its factories and then deactivate it.
 */
package com.privavik.pulse2.common.http;

import java.net.URL;

import org.eclipse.ecf.filetransfer.service.IRemoteFileSystemBrowserFactory;
import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransferFactory;

/**
 * A communications library hands the client its HTTP clients and its ECF transfer factories.
 */
public abstract class CommunicationsLibrary {

	private final IRetrieveFileTransferFactory retrieveFileTransferFactory;

	private final IRemoteFileSystemBrowserFactory browseFileTransferFactory;

	protected CommunicationsLibrary( IRetrieveFileTransferFactory retrieveFileTransferFactory,
			IRemoteFileSystemBrowserFactory browseFileTransferFactory ) {
		this.retrieveFileTransferFactory = retrieveFileTransferFactory;
		this.browseFileTransferFactory = browseFileTransferFactory;
	}

	public IRetrieveFileTransferFactory getRetrieveFileTransferFactory() {
		return retrieveFileTransferFactory;
	}

	public IRemoteFileSystemBrowserFactory getBrowseFileTransferFactory() {
		return browseFileTransferFactory;
	}

	public abstract void activate();

	public abstract void deactivate();

	/**
	 * Declared as Object; callers cast the result to the subclass's client type, as the wire debug
	 * test casts it to HttpClient.
	 */
	public abstract Object newHttpClient( URL targetURL );

	/**
	 * Reads os.name, os.version and java.version at each call, so the value follows the running
	 * JVM.
	 */
	public String getPulseUserAgentValue() {
		return "Pulse/2 (" + System.getProperty( "os.name" ) + " " + System.getProperty( "os.version" )
				+ "; Java " + System.getProperty( "java.version" ) + ")";
	}
}
