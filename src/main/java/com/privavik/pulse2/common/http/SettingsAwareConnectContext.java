/*
 * Pairs connection settings with an optional ECF connect context, so one object carries both
 * through APIs that accept only an IConnectContext; the callback handler is delegated to the
 * wrapped context.
 */
package com.privavik.pulse2.common.http;

import com.privavik.pulse2.common.http.ecf.IConnectionSettingsConnectContext;

import org.eclipse.ecf.core.security.CallbackHandler;
import org.eclipse.ecf.core.security.IConnectContext;

/**
 * A connect context that carries the connection settings to use beside the wrapped context.
 */
public class SettingsAwareConnectContext implements IConnectionSettingsConnectContext {

	private final AbstractConnectionSettings settings;

	private final IConnectContext connectContext;

	public SettingsAwareConnectContext( AbstractConnectionSettings settings,
			IConnectContext connectContext ) {
		this.settings = settings;
		this.connectContext = connectContext;
	}

	public AbstractConnectionSettings getConnectionSettings() {
		return settings;
	}

	public CallbackHandler getCallbackHandler() {
		// A null wrapped context yields no callback handler, so settings can travel even without
		// credentials.
		return connectContext == null ? null : connectContext.getCallbackHandler();
	}
}
