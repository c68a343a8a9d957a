/*
 * Keeps this bundle's OSGi context when the bundle starts so the static getService helper can look
 * up services, and exposes the running instance through getDefault until stop clears it.
 */
package com.privavik.pulse2.common.http.httpclient.internal;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator extends Plugin {

	public static final String PLUGIN_ID = "com.privavik.pulse2.common.http.httpclient";

	private static Activator plugin;

	private static BundleContext activatorContext;

	public void start( BundleContext context ) throws Exception {
		super.start( context );
		activatorContext = context;
		Activator.plugin = this;
	}

	public void stop( BundleContext context ) throws Exception {
		Activator.plugin = null;
		super.stop( context );
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static <E> E getService( Class<E> clazz ) {
		// Returns null before start has run or when no service is registered under the class name.
		if ( activatorContext == null ) {
			return null;
		}

		ServiceReference ref = activatorContext.getServiceReference( clazz.getName() );
		if ( ref == null ) {
			return null;
		}

		E service = ( E )activatorContext.getService( ref );
		// The reference is released right after the object is fetched, so this bundle holds no use
		// count on the service it returns.
		activatorContext.ungetService( ref );
		return service;
	}
}
