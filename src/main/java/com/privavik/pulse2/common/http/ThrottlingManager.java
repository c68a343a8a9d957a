/*
 * Limits stream throughput by wrapping input and output streams while the throttle property is
 * positive. Each wrapped stream gets its own Pacer, so the limit applies to each stream
 * separately, not across streams. The property is read on every call, so a change affects streams
 * wrapped afterwards.
 */
package com.privavik.pulse2.common.http;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Keeps transfers at or under -Dcom.privavik.pulse.client.throttle bytes per second; 0 or unset
 * turns throttling off.
 */
public class ThrottlingManager {

	private static final ThrottlingManager defaultManager = new ThrottlingManager();

	public static ThrottlingManager getDefault() {
		return defaultManager;
	}

	private long getBytesPerSecond() {
		return Long.getLong( "com.privavik.pulse.client.throttle", 0L );
	}

	public boolean isEnabled() {
		return getBytesPerSecond() > 0;
	}

	/**
	 * One second of the limit, at most 64 KiB.
	 */
	public int getSocketReadBufferSize() {
		// Example: a limit of 20000 gives a 20000-byte buffer, while 1000000 is capped at 65536.
		return ( int )Math.min( getBytesPerSecond(), 64 * 1024 );
	}

	public InputStream wrapIfNecessary( InputStream in ) {
		if ( !isEnabled() ) {
			return in;
		}
		final Pacer pacer = new Pacer();
		return new FilterInputStream( in ) {

			@Override
			public int read() throws IOException {
				int b = super.read();
				// End of stream (-1) counts as no bytes.
				pacer.pace( b < 0 ? 0 : 1 );
				return b;
			}

			@Override
			public int read( byte[] b, int off, int len ) throws IOException {
				// A -1 from the wrapped read is passed on, and pace counts it as zero.
				return pacer.pace( super.read( b, off, len ) );
			}
		};
	}

	public OutputStream wrapIfNecessary( OutputStream out ) {
		if ( !isEnabled() ) {
			return out;
		}
		final Pacer pacer = new Pacer();
		return new FilterOutputStream( out ) {

			@Override
			public void write( int b ) throws IOException {
				// Writes straight to the wrapped stream, and paces only after the bytes are out.
				out.write( b );
				pacer.pace( 1 );
			}

			@Override
			public void write( byte[] b, int off, int len ) throws IOException {
				// One write of the whole range, instead of FilterOutputStream's default of one
				// write call per byte.
				out.write( b, off, len );
				pacer.pace( len );
			}
		};
	}

	/**
	 * Sleeps until the bytes counted so far fit the limit since the stream was wrapped.
	 */
	private class Pacer {

		/**
		 * The rate is captured when the stream is wrapped; later property changes do not affect
		 * this stream.
		 */
		private final long bytesPerSecond = getBytesPerSecond();

		private final long start = System.nanoTime();

		private long bytes;

		int pace( int count ) throws IOException {
			bytes += Math.max( count, 0 );
			// Milliseconds the counted bytes should have taken, minus the milliseconds actually
			// elapsed. Example: 30000 bytes at 20000 per second need 1500 ms, so if 200 ms have
			// passed it sleeps 1300 ms.
			long wait = bytes * 1000 / bytesPerSecond - ( System.nanoTime() - start ) / 1000000;
			if ( wait > 0 ) {
				try {
					Thread.sleep( wait );
				} catch ( InterruptedException e ) {
					// Restores the interrupt flag and reports the interrupt as an I/O failure that
					// stream callers already handle.
					Thread.currentThread().interrupt();
					throw new InterruptedIOException();
				}
			}
			return count;
		}
	}
}
