/*
 * Holds one cookie's domain, name, value, path, expiry and secure flag in final fields that only
 * the constructor sets.
 */
package com.privavik.pulse2.common.http.services;

import java.util.Date;

public class Cookie {

	private final String domain;

	private final String name;

	private final String value;

	private final String path;

	/**
	 * The given Date object is stored and returned as it is.
	 */
	private final Date expiryDate;

	private final boolean secure;

	public Cookie( String domain, String name, String value, String path, Date expiryDate,
			boolean secure ) {
		this.domain = domain;
		this.name = name;
		this.value = value;
		this.path = path;
		this.expiryDate = expiryDate;
		this.secure = secure;
	}

	public String getDomain() {
		return domain;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getPath() {
		return path;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public boolean isSecure() {
		return secure;
	}
}
