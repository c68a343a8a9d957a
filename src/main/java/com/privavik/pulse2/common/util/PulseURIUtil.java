package com.privavik.pulse2.common.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class PulseURIUtil {

	/**
	 * Returns url as a URI, or null when url is null or no valid URI.
	 */
	public static URI toPossiblyNullURI( URL url ) {
		if ( url == null ) {
			return null;
		}
		try {
			return url.toURI();
		} catch ( URISyntaxException e ) {
			return null;
		}
	}
}
