/*
 * Reads private fields and calls private methods of ECF's httpclient provider classes by
 * reflection. getField and invoke both look the member up on an explicitly given declaring class,
 * because getDeclaredField and getDeclaredMethod do not search superclasses. Each nested class is
 * a thin typed wrapper over these two for one provider class. Any reflective failure becomes an
 * unchecked IllegalStateException, so a member that is absent or renamed surfaces at the call
 * instead of at compile time.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.eclipse.ecf.core.util.Proxy;
import org.eclipse.ecf.provider.filetransfer.browse.AbstractFileSystemBrowser;
import org.eclipse.ecf.provider.filetransfer.httpclient.HttpClientFileSystemBrowser;
import org.eclipse.ecf.provider.filetransfer.httpclient.HttpClientRetrieveFileTransfer;

/**
 * Reads members of ECF's httpclient provider that it does not open to subclasses.
 */
public class ECFAccessor {

	/**
	 * owner must be the class that declares name, which can differ from the runtime class of
	 * target; getProxy, for example, reads proxy from AbstractFileSystemBrowser.
	 */
	private static Object getField( Object target, Class<?> owner, String name ) {
		try {
			Field field = owner.getDeclaredField( name );
			field.setAccessible( true );
			return field.get( target );
		} catch ( ReflectiveOperationException e ) {
			throw new IllegalStateException( e );
		}
	}

	private static Object invoke( Object target, Class<?> owner, String name, Object... args ) {
		try {
			// Parameter types are taken from the runtime classes of args, so a method matches only
			// when its declared types are exactly those classes. No args selects the no-argument
			// method, and a null argument throws NullPointerException here.
			Class<?>[] types = new Class<?>[args.length];
			for ( int i = 0; i < args.length; i++ ) {
				types[i] = args[i].getClass();
			}
			Method method = owner.getDeclaredMethod( name, types );
			method.setAccessible( true );
			return method.invoke( target, args );
		} catch ( InvocationTargetException e ) {
			// A RuntimeException thrown by the called method is rethrown unchanged, while a
			// checked one is wrapped.
			if ( e.getCause() instanceof RuntimeException ) {
				throw ( RuntimeException )e.getCause();
			}
			throw new IllegalStateException( e.getCause() );
		} catch ( ReflectiveOperationException e ) {
			throw new IllegalStateException( e );
		}
	}

	public static class AccessHttpClientRetrieveFileTransfer {

		public static HttpClient getHttpClient( HttpClientRetrieveFileTransfer transfer ) {
			return ( HttpClient )getField( transfer, HttpClientRetrieveFileTransfer.class, "httpClient" );
		}

		public static HostConfiguration getHostConfiguration( HttpClientRetrieveFileTransfer transfer ) {
			return ( HostConfiguration )getField( transfer, HttpClientRetrieveFileTransfer.class,
					"hostConfiguration" );
		}

		public static GetMethod getGetMethod( HttpClientRetrieveFileTransfer transfer ) {
			return ( GetMethod )getField( transfer, HttpClientRetrieveFileTransfer.class, "getMethod" );
		}

		public static String getUsername( HttpClientRetrieveFileTransfer transfer ) {
			return ( String )getField( transfer, HttpClientRetrieveFileTransfer.class, "username" );
		}

		public static String getHostFromURL( String url ) {
			// A static method, so the target is null.
			return ( String )invoke( null, HttpClientRetrieveFileTransfer.class, "getHostFromURL", url );
		}

		public static int getPortFromURL( String url ) {
			// The cast to Integer unboxes the value that invoke returns boxed.
			return ( Integer )invoke( null, HttpClientRetrieveFileTransfer.class, "getPortFromURL", url );
		}
	}

	public static class AccessHttpClientFileSystemBrowser {

		public static Proxy getProxy( HttpClientFileSystemBrowser browser ) {
			// proxy is declared on the superclass AbstractFileSystemBrowser, so it is looked up
			// there rather than on the browser's own class.
			return ( Proxy )getField( browser, AbstractFileSystemBrowser.class, "proxy" );
		}

		public static String getHostConfigHelper_getTargetRelativePath(
				HttpClientFileSystemBrowser browser ) {
			// Called with no arguments, so it resolves the no-argument method of that name.
			return ( String )invoke( browser, HttpClientFileSystemBrowser.class, "getTargetRelativePath" );
		}

		public static Collection<?> getConnectingSockets( HttpClientFileSystemBrowser browser ) {
			return ( Collection<?> )getField( browser, HttpClientFileSystemBrowser.class,
					"connectingSockets" );
		}

		public static HostConfiguration getHostConfiguration( HttpClientFileSystemBrowser browser ) {
			return ( HostConfiguration )getField( browser, HttpClientFileSystemBrowser.class,
					"hostConfiguration" );
		}

		public static long getLastModifiedTimeFromHeader( HttpClientFileSystemBrowser browser ) {
			return ( Long )invoke( browser, HttpClientFileSystemBrowser.class,
					"getLastModifiedTimeFromHeader" );
		}
	}
}
