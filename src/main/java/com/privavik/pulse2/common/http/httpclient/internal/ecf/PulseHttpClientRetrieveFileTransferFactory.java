/*
 * Each newInstance builds a PulseHttpClientRetrieveFileTransfer over its own HttpClient and
 * multi-threaded connection manager, so transfers share no connections.
 */
package com.privavik.pulse2.common.http.httpclient.internal.ecf;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransfer;
import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransferFactory;

public class PulseHttpClientRetrieveFileTransferFactory implements IRetrieveFileTransferFactory {

	public IRetrieveFileTransfer newInstance() {
		return new PulseHttpClientRetrieveFileTransfer( new HttpClient(
				new MultiThreadedHttpConnectionManager() ) );
	}
}
