package com.privavik.pulse2.common.http.services;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cookies that every new HTTP client of the client sends.
 */
public class CookieContainer {

	private final List<Cookie> cookies = new CopyOnWriteArrayList<Cookie>();

	public void addCookie( Cookie cookie ) {
		cookies.add( cookie );
	}

	public boolean hasCookies() {
		return !cookies.isEmpty();
	}

	public List<Cookie> getCookies() {
		return new ArrayList<Cookie>( cookies );
	}
}
