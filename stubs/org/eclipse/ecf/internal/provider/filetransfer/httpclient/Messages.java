/*
 * Stand-in for the messages of ECF's commons-httpclient 3 provider, which no registry serves:
 * the texts that this project uses.
 */
package org.eclipse.ecf.internal.provider.filetransfer.httpclient;

public class Messages {

	public static String HttpClientRetrieveFileTransfer_Unauthorized = "Unauthorized";

	public static String HttpClientRetrieveFileTransfer_Proxy_Auth_Required = "Proxy authentication required";

	public static String HttpClientRetrieveFileTransfer_ERROR_GENERAL_RESPONSE_CODE = "Request failed with response code {0}";

	public static String HttpClientRetrieveFileTransfer_EXCEPTION_COULD_NOT_CONNECT = "Could not connect to {0}";
}
