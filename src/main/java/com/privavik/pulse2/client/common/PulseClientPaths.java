package com.privavik.pulse2.client.common;

import java.io.File;

/**
 * The folders of the client under ~/.pulse2.
 */
public class PulseClientPaths {

	private static final PulseClientPaths instance = new PulseClientPaths();

	public static PulseClientPaths getInstance() {
		return instance;
	}

	/**
	 * Returns ~/.pulse2/logs, created when missing.
	 *
	 * @throws IllegalStateException when it cannot be created
	 */
	public File getLogsDirectory() {
		File logs = new File( new File( System.getProperty( "user.home" ), ".pulse2" ), "logs" );
		if ( !logs.isDirectory() && !logs.mkdirs() ) {
			throw new IllegalStateException( "Cannot create the logs directory " + logs );
		}
		return logs;
	}
}
