package com.privavik.pulse2.common.http.services;

public class CookieManager {

	private static final CookieContainer cookieContainer = new CookieContainer();

	/**
	 * The one cookie container of the process.
	 */
	public static CookieContainer getCookieContainer() {
		return cookieContainer;
	}
}
