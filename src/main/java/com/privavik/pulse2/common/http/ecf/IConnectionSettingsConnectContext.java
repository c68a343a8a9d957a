/*
 * An ECF connect context that also exposes the connection settings a transfer should use.
 */
package com.privavik.pulse2.common.http.ecf;

import com.privavik.pulse2.common.http.AbstractConnectionSettings;

import org.eclipse.ecf.core.security.IConnectContext;

public interface IConnectionSettingsConnectContext extends IConnectContext {

	AbstractConnectionSettings getConnectionSettings();
}
