/*
 * A java.util.logging handler that formats each record with SimpleFormatter and writes it as UTF-8
 * into a gzip stream over the file. publish, flush and close are synchronized on the handler, so
 * records from different threads do not interleave inside the compressed stream. I/O failures go
 * to the handler's ErrorManager instead of being thrown.
 */
package com.privavik.pulse2.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.zip.GZIPOutputStream;

/**
 * Writes log records to a gzipped file. Each flush makes what was written readable; close
 * finishes the file.
 */
public class GZippedFileHandler extends Handler {

	private final Writer writer;

	public GZippedFileHandler( File file ) throws IOException {
		// The true argument turns on sync flush, so flushing the writer also flushes the
		// compressor and makes the bytes written so far decompressible. Opening the file truncates
		// any earlier content.
		writer = new OutputStreamWriter( new GZIPOutputStream( new FileOutputStream( file ), true ),
				StandardCharsets.UTF_8 );
		setFormatter( new SimpleFormatter() );
	}

	@Override
	public synchronized void publish( LogRecord record ) {
		// Skips records below the handler's level or rejected by its filter.
		if ( !isLoggable( record ) ) {
			return;
		}
		try {
			writer.write( getFormatter().format( record ) );
		} catch ( IOException e ) {
			reportError( null, e, ErrorManager.WRITE_FAILURE );
		}
	}

	@Override
	public synchronized void flush() {
		try {
			writer.flush();
		} catch ( IOException e ) {
			reportError( null, e, ErrorManager.FLUSH_FAILURE );
		}
	}

	@Override
	public synchronized void close() {
		try {
			writer.close();
		} catch ( IOException e ) {
			reportError( null, e, ErrorManager.CLOSE_FAILURE );
		}
	}
}
